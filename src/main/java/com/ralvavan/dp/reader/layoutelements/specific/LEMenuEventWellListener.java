package com.ralvavan.dp.reader.layoutelements.specific;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * Runs the tap actions of a menu; its buttons take their own clicks.
 */
public class LEMenuEventWellListener extends LayoutElementEventWellListener<LEMenu> {

    public LEMenuEventWellListener(LEMenu layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
