/*
 * Rotates a view about the vertical axis by an angle proportional to its distance from the center,
 * capped at plus or minus 60 degrees and scaled by the interpolated time. The pivot is the given
 * center point. applyTransformation uses the Camera made in initialize, so initialize must run
 * first.
 */
package com.ralvavan.utils.widgets.galleryview;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Transformation;

/**
 * Animation rotating around the y axis depending on the distance from the center
 * 
 */
public class RotateGalleryAnimation extends AbsGalleryAnimation {

    private float _maxRotationAngle = 60.0f;

    private Camera _camera;

    private float _distance;
    private float _centerX;
    private float _centerY;

    public RotateGalleryAnimation(float distanceFromCenter, float centerX, float centerY) {
        _distance = distanceFromCenter;
        _centerX = centerX;
        _centerY = centerY;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation transformation) {


        // Distance 0.5 gives 30 degrees, and distance -2 gives -120, which is clamped to -60.
        float rotateY = _distance * _maxRotationAngle;

        if (Math.abs(rotateY) > _maxRotationAngle) {
            if (rotateY < 0.0f) {
                rotateY = -_maxRotationAngle;
            } else {
                rotateY = _maxRotationAngle;
            }

        }

        // At time 0 there is no rotation; at time 0.5 a capped 60 becomes 30.
        rotateY *= interpolatedTime;

        float centerX = _centerX;
        float centerY = _centerY;
        Camera camera = _camera;

        final Matrix matrix = transformation.getMatrix();

        camera.save();
        camera.rotateY(rotateY);
        camera.getMatrix(matrix);
        camera.restore();

        // The camera rotates about the origin, so translating by minus the center before and plus
        // the center after moves the pivot to (centerX, centerY).
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        _camera = new Camera();
    }

	@Override
	public void setDistanceFromCenter(float value) {
		// The new distance is used at the next applyTransformation.
		_distance = value;
	}
}
