/*
 * Passes a single tap on a slice game to the element once the base listener has accepted the
 * gesture, and reports no scroll as the element's own.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;

/**
 * Hands the taps on a slice game to its strips.
 */
public class LESliceEventWellListener extends LayoutElementEventWellListener<LESlice> {

    public LESliceEventWellListener(LESlice layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection direction, Constants.Point screenPoint) {
        boolean output = super.beginGesture(type, direction, screenPoint);
        // A tap reaches the game only when the base class accepted it; other gestures and refused
        // taps just return the base result.
        if (output && type == ITouchEventWell.GestureType.SingleTapUp) {
            getLayoutElement().onSingleTapUp(screenPoint);
        }
        return output;
    }

    /**
     * Returning false for every type and direction leaves all scrolls to other handlers.
     */
    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
