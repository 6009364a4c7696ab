/*
 * Computes a per-frame transformation for a group item in a gallery view. setDistanceFromCenter
 * clamps the item's offset, and applyTransformation shifts the item sideways by that amount
 * through a Camera. Sizes are read from the view when the animation is built. initialize must run
 * before the first frame because it creates the Camera.
 */
package com.ralvavan.dp.reader.gallery;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.Transformation;

import com.ralvavan.utils.widgets.galleryview.AbsGalleryAnimation;

public class GalleryItemGroupAnimation extends AbsGalleryAnimation {

    private GroupGalleryItem _view;

    public float _distance;
    private float _textViewSize;
    private float _maxZoom;
    private float _centerY;
    private float _centerX;
    private Camera _camera;

    public GalleryItemGroupAnimation(View view) {
        super();
        _view = (GroupGalleryItem) view;
        _centerY = _view.getLayoutParams().height / 2;
        _centerX = _view.getLayoutParams().width / 2;
        // The view's width at construction; this is 0 if the view has not been laid out yet.
        _maxZoom = _view.getWidth();
        _textViewSize = _view.getTextViewSize();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Only negative distances move the item; Math.abs then turns them into a shift of that
        // magnitude along x.
        float distance = _distance < 0 ? _distance : 0;

        float centerX = this._centerX;
        float centerY = this._centerY;
        Camera camera = this._camera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        camera.translate(Math.abs(distance), 0.0f, 0.0f);
        camera.getMatrix(matrix);
        camera.restore();

        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        _camera = new Camera();
    }

    @Override
    public void setDistanceFromCenter(float distanceFromCenter) {
        float dist = 0.0f;
        // Clamp the offset so the item does not move past its own width
        if (_maxZoom - 1 > -distanceFromCenter + _textViewSize) {
            dist = distanceFromCenter;
        } else {
            if (_maxZoom - 1 < -distanceFromCenter) {
                dist = 0.0f;
            } else {
                dist = -(_maxZoom - (_textViewSize));
            }
        }
        _distance = dist;
    }
}
