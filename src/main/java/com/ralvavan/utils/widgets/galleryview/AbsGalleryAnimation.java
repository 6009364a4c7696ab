package com.ralvavan.utils.widgets.galleryview;

import android.view.animation.Animation;

/**
 * Transformation of a gallery item depending on its distance from the gallery's centre (0 at
 * the centre, 1 one item width away).
 */
public abstract class AbsGalleryAnimation extends Animation {

    public abstract void setDistanceFromCenter(float distance);
}
