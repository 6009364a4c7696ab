package com.ralvavan.dp.reader.sdk;

import android.view.MotionEvent;

/**
 * Receives the taps the reader forwards from its glasspane and navigator.
 */
public interface GestureListener {
    void onDoubleTap(MotionEvent e);

    void onLongPress(MotionEvent e);

    void onSingleTapConfirmed(MotionEvent e);

    void onSingleTapUp(MotionEvent e);
}
