package com.ralvavan.dp.reader.layoutelements.text;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * Runs the tap actions of a text element; its web view scrolls by itself.
 */
public class LETextEventWellListener extends LayoutElementEventWellListener<LEText> {

    public LETextEventWellListener(LEText layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
