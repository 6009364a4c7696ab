/*
 * Callback that receives the image element going full screen.
 */
package com.ralvavan.dp.reader.layoutelements.image;

public interface OnLEImageFullScreenListener {
    void onLEImageFullScreen(LEImage leImage);
}
