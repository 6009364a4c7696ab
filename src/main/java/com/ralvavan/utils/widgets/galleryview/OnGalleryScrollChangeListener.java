package com.ralvavan.utils.widgets.galleryview;

import android.view.MotionEvent;

/**
 * A view scrolled together with a gallery: it gets the gallery's touches and scrolls.
 */
public interface OnGalleryScrollChangeListener {

    boolean dispatchTouchEventFromGallery(MotionEvent event);

    /**
     * @param isTouchFirst whether this view received the touch before the gallery
     */
    void isTouchFirst(boolean isTouchFirst);

    void startScrollFromGallery(int distance);

    void startScrollFromGallery(int distance, int animationDuration);
}
