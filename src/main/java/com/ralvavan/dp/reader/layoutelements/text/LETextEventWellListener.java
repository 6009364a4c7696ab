package com.ralvavan.dp.reader.layoutelements.text;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * The gestures of the tap actions of a text element; its web view scrolls by itself.
 */
public class LETextEventWellListener extends LayoutElementEventWellListener<LEText> {

    public LETextEventWellListener(LEText layoutElement) {
        super(layoutElement);
    }
}
