/*
 * Extends the reader engine's multiple-animation listener and overrides its changed, started,
 * stopped and ended callbacks, each of which only forwards its arguments to the superclass, so its
 * behaviour is the same as the parent's.
 */
package com.ralvavan.dp.reader.readingmotion;

import android.content.Context;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.engine.ReaderViewAnimationMultipleListener;

/**
 * ReaderView multiple animation listener
 * 
 */
public class ReadingMotionAnimationMultipleListener extends ReaderViewAnimationMultipleListener {

    /**
     * Default constructor
     * 
     * @param context
     * @param view
     */
    public ReadingMotionAnimationMultipleListener(Context context, ReaderView view) {
        // The context and view go to the parent unchanged, and this class keeps no state of its
        // own.
        super(context, view);
    }

    /**
     * @see ReaderViewAnimationMultipleListener#onAnimationMultipleChanged(Object, float[])
     */
    @Override
    public void onAnimationMultipleChanged(Object animation, float[] value) {
        // The value array is handed on as the same reference. Code added to adjust the values must
        // run before this call.
        super.onAnimationMultipleChanged(animation, value);
    }

    /**
     * @see ReaderViewAnimationMultipleListener#onAnimationMultipleEnded(Object)
     */
    @Override
    public void onAnimationMultipleEnded(Object animation) {
        super.onAnimationMultipleEnded(animation);
    }

    /**
     * @see ReaderViewAnimationMultipleListener#onAnimationMultipleStarted(Object)
     */
    @Override
    public void onAnimationMultipleStarted(Object animation) {
        super.onAnimationMultipleStarted(animation);
    }

    /**
     * @see ReaderViewAnimationMultipleListener#onAnimationMultipleStopped(Object)
     */
    @Override
    public void onAnimationMultipleStopped(Object animation) {
        super.onAnimationMultipleStopped(animation);
    }
}
