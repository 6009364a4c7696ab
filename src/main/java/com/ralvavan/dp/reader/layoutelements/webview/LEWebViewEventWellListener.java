package com.ralvavan.dp.reader.layoutelements.webview;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;

/**
 * Runs the tap actions of a web view element; the web view takes its own touches.
 */
public class LEWebViewEventWellListener extends LayoutElementEventWellListener<LEWebView> {

    public LEWebViewEventWellListener(LEWebView layoutElement) {
        super(layoutElement);
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection) {
        return false;
    }
}
