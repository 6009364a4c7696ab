package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * The gestures of the tap actions of a web view element; the web view takes its own touches.
 */
public class LEWebViewEventWellListener extends LayoutElementEventWellListener<LEWebView> {

    public LEWebViewEventWellListener(LEWebView layoutElement) {
        super(layoutElement);
    }
}
