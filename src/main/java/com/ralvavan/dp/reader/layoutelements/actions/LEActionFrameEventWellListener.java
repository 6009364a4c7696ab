package com.ralvavan.dp.reader.layoutelements.actions;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * The gestures of an action frame: its tap actions, as every element runs them.
 */
public class LEActionFrameEventWellListener extends LayoutElementEventWellListener<LEActionFrame> {

    public LEActionFrameEventWellListener(LEActionFrame layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
