package com.ralvavan.utils.widgets.galleryview;

import android.view.View;

/**
 * Zoom of a gallery item around its own centre.
 */
public class ZoomCenterGalleryAnimation extends ZoomGalleryAnimation {

    public ZoomCenterGalleryAnimation(View view) {
        super(0f, view.getLayoutParams().width / 2f, view.getLayoutParams().height / 2f);
    }
}
