/*
 * Scales an item about a fixed point by a factor that falls with its distance from the centre, the
 * distance being the one last set through setDistanceFromCenter.
 */
package com.ralvavan.utils.widgets.galleryview;

import android.view.animation.Transformation;

/**
 * Animation zooming an item out the farther it is from the centre (down to half its size).
 */
public class ZoomGalleryAnimation extends AbsGalleryAnimation {

    private static final float MIN_SCALE = 0.5f;

    private float _distance;
    private final float _centerX;
    private final float _centerY;

    public ZoomGalleryAnimation(float distanceFromCenter, float centerX, float centerY) {
        _distance = distanceFromCenter;
        _centerX = centerX;
        _centerY = centerY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {
        // The distance is taken as an absolute value capped at 1, and the shrink grows with
        // interpolatedTime. Example: distance 0.6 at full time gives 1 - 0.6 * 0.5 = 0.7, and
        // distance 2 or -2 gives 0.5.
        float scale = 1f - Math.min(1f, Math.abs(_distance)) * (1f - MIN_SCALE) * interpolatedTime;
        transformation.getMatrix().setScale(scale, scale, _centerX, _centerY);
    }

    @Override
    public void setDistanceFromCenter(float distance) {
        _distance = distance;
    }
}
