package com.ralvavan.utils.widgets.galleryview;

import android.content.Context;
import android.view.MotionEvent;

/**
 * Gallery the user cannot touch: it moves only through the touches its owner simulates.
 */
public class GalleryAbsSpinnerNoInteraction extends GalleryAbsSpinner {

    public GalleryAbsSpinnerNoInteraction(Context context) {
        super(context);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        return false;
    }

    /**
     * Handles the event as a touch of the user.
     */
    public boolean simulateTouchEvent(MotionEvent event) {
        return super.onTouchEvent(event);
    }
}
