/*
 * One callback, onLEStartFullscreen, taking no arguments and returning nothing.
 */
package com.ralvavan.dp.reader.engine;

public interface OnLEFullscreenListener {
    void onLEStartFullscreen();
}
