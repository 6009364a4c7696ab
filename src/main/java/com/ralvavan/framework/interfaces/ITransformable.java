package com.ralvavan.framework.interfaces;

import android.animation.TimeInterpolator;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * A view whose content is drawn through a transform matrix that can be set or animated.
 */
public interface ITransformable {

    void animateRectToRect(RectF from, RectF to, Matrix.ScaleToFit fitType, TimeInterpolator interpolator, int duration);

    void animateToTransform(Matrix from, Matrix to, TimeInterpolator interpolator, int duration);

    void fit(boolean animate);

    /**
     * Computes in result the transform showing rect in the view.
     */
    void getRectMatrix(Matrix result, RectF rect, Matrix.ScaleToFit fitType);

    Matrix.ScaleToFit getScaleToFit();

    void setScaleToFit(Matrix.ScaleToFit fitType);

    Matrix getTransform();

    void setTransform(Matrix transform);

    void setTransformToRect(RectF visibleArea, Matrix.ScaleToFit fitType);
}
