/*
 * Gives a video element its tap behaviour. Once the base listener accepts a single tap, a prepared
 * player shows or hides its controller with an animation, while an unprepared one is started. The
 * element claims no scrolls.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * A tap on a video shows or hides its controller once it plays, and starts it before.
 */
public class LEVideoEventWellListener extends LayoutElementEventWellListener<LEVideo> {

    public LEVideoEventWellListener(LEVideo layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point screenPoint) {
        boolean output = super.beginGesture(type, direction, screenPoint);
        if (output && type == ITouchEventWell.GestureType.SingleTapUp) {
            // Until the player reports that it is prepared, each accepted tap calls startMedia
            // again rather than touching the controller.
            if (getLayoutElement().isMediaPlayerPrepared()) {
                getLayoutElement().toggleMediaControllerViewWithAnimation();
            } else {
                getLayoutElement().startMedia();
            }
        }
        return output;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
