package com.ralvavan.dp.reader.layoutelements.specific;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * The gestures of the tap actions of a menu; its buttons take their own clicks.
 */
public class LEMenuEventWellListener extends LayoutElementEventWellListener<LEMenu> {

    public LEMenuEventWellListener(LEMenu layoutElement) {
        super(layoutElement);
    }
}
