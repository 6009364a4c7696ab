/*
 * Draws a drawee image through a caller-controlled matrix and offers fitting and animated
 * transitions between matrices. onDraw applies _transform and then _frescoInverse, the inverse of
 * a centred image-to-view fit, so drawing effectively starts from image pixel coordinates and
 * _transform alone decides where they land in the view. _imageBounds comes from the loaded bitmap
 * size through the controller listener, and _viewBounds comes from layout. Both feed
 * _frescoInverse and getRectMatrix, so fit results depend on both having been set. Animations
 * drive setTransform through an ObjectAnimator, and _tmp is scratch space shared by several
 * methods.
 */
package com.ralvavan.framework.utils.widgets.fresco;

import android.animation.ObjectAnimator;
import android.animation.TimeInterpolator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;

import com.ralvavan.framework.interfaces.ITransformable;
import com.ralvavan.framework.utils.graphics.MatrixUtils;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.controller.b_2;
import com.facebook.drawee.drawable.ScalingUtils$ScaleType;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;

import s2.a_2;
import s2.c_2;

public class TransformableSimpleDraweeView extends SimpleDraweeView implements ITransformable {

    /**
     * Listener attached in setImageURI; only onFinalImageSet and onRelease add behaviour, and the
     * other overrides defer to the superclass.
     */
    private final ControllerListener mControllerListener = new b_2<Object>() {
        @Override
        public void onFailure(String id, Throwable throwable) {
            super.onFailure(id, throwable);
        }

        @Override
        public void onFinalImageSet(
                String id,
                @Nullable final Object imageInfo,
                @Nullable Animatable animatable) {
            // Only static bitmaps update _imageBounds; any other image info leaves the previous
            // bounds and inverse in place, though the hook below still runs.
            if (imageInfo instanceof CloseableStaticBitmap) {
                CloseableStaticBitmap bitmap = (CloseableStaticBitmap) imageInfo;
                _imageBounds.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
                invalidateFrescoInverse();
            }
            TransformableSimpleDraweeView.this.onFinalImageSet();
        }

        @Override
        public void onIntermediateImageFailed(String id, Throwable throwable) {
            super.onIntermediateImageFailed(id, throwable);
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
            super.onIntermediateImageSet(id, imageInfo);
        }

        @Override
        public void onRelease(String id) {
            TransformableSimpleDraweeView.this.onRelease();
        }

        @Override
        public void onSubmit(String id, Object callerContext) {
            super.onSubmit(id, callerContext);
        }
    };

    /**
     * Maps image pixel coordinates to view coordinates. getTransform hands out this live instance,
     * so a caller who changes it changes what is drawn on the next invalidate.
     */
    protected Matrix _transform = new Matrix();

    /**
     * Inverse of the centred fit of _imageBounds into _viewBounds, rebuilt whenever either of them
     * changes.
     */
    protected Matrix _frescoInverse = new Matrix();

    /**
     * Scratch matrix overwritten by getRectMatrix, invalidateFrescoInverse and the subclass's
     * onScroll; it holds no state between calls.
     */
    protected Matrix _tmp = new Matrix();

    protected RectF _imageBounds = new RectF();
    protected RectF _viewBounds = new RectF();

    /**
     * Null means no fit: fit() does nothing, and snapping in the interactive subclass only clamps
     * or centres.
     */
    protected Matrix.ScaleToFit _fitMode = null;

    public TransformableSimpleDraweeView(Context context) {
        super(context);
        init();
    }

    public TransformableSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransformableSimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public TransformableSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    private void invalidateFrescoInverse() {
        // Example: a 200x100 image in a 400x400 view is scaled by 2 and sits at y 100..300; the
        // inverse maps that area back onto 0..200 by 0..100. _tmp receives the inverse before it
        // is copied back.
        _frescoInverse.setRectToRect(_imageBounds, _viewBounds, Matrix.ScaleToFit.CENTER);
        _frescoInverse.invert(_tmp);
        _frescoInverse.set(_tmp);
        invalidate();
    }

    public void animateRectToRect(@NonNull RectF srcRect, @NonNull RectF dstRect) {
        animateRectToRect(srcRect, dstRect, Matrix.ScaleToFit.CENTER);
    }

    public void animateRectToRect(@NonNull RectF srcRect, @NonNull RectF dstRect, @NonNull Matrix.ScaleToFit fitMode) {
        animateRectToRect(srcRect, dstRect, fitMode, 250);
    }

    public void animateRectToRect(@NonNull RectF srcRect, @NonNull RectF dstRect, @NonNull Matrix.ScaleToFit fitMode, int duration) {
        animateRectToRect(srcRect, dstRect, fitMode, new LinearInterpolator(), duration);
    }

    @Override
    public void animateRectToRect(@NonNull RectF srcRect, @NonNull RectF dstRect, @NonNull Matrix.ScaleToFit fitMode, @NonNull TimeInterpolator interpolator, int duration) {
        Matrix fromTransform = new Matrix();
        Matrix toTransform = new Matrix();

        // Both endpoints use the same fit mode, so the animation moves from showing srcRect to
        // showing dstRect in the fitted area.
        getRectMatrix(fromTransform, srcRect, fitMode);
        getRectMatrix(toTransform, dstRect, fitMode);

        animateToTransform(fromTransform, toTransform, interpolator, duration);
    }

    public void animateToTransform(@NonNull Matrix transform, @NonNull TimeInterpolator interpolator, int duration) {
        // Copies the current transform as the start value, because _transform itself changes while
        // the animation runs.
        animateToTransform(new Matrix(_transform), transform, interpolator, duration);
    }

    @Override
    public void animateToTransform(@NonNull Matrix fromTransform, @NonNull Matrix toTransform, @NonNull TimeInterpolator interpolator, int duration) {
        // The property name "transform" makes ObjectAnimator call setTransform with each animated
        // value, so that setter's name and Matrix parameter must stay as they are.
        ObjectAnimator animator = ObjectAnimator.ofObject(this, "transform", new MatrixUtils.MatrixEvaluator(), fromTransform, toTransform
        ).setDuration(duration);

        animator.setInterpolator(interpolator);
        animator.start();
    }

    @Override
    public void fit(boolean animated) {
        if (_fitMode == null) {
            return;
        }

        // Animated fitting runs linearly from the current transform over 250 ms; otherwise
        // _transform is set at once.
        if (animated) {
            Matrix fitMatrix = new Matrix();
            getRectMatrix(fitMatrix, _imageBounds, _fitMode);
            animateToTransform(fitMatrix, new LinearInterpolator(), 250);
        } else {
            setTransformToRect(_imageBounds, _fitMode);
        }
    }

    @Override
    public void getRectMatrix(@NonNull Matrix matrix, @NonNull RectF rect, Matrix.ScaleToFit fitMode) {
        // The result maps rect onto _imageBounds and then fits _imageBounds into the view, so rect
        // fills the space the whole image would take when fitted. Passing _imageBounds itself
        // makes the first step the identity and yields the plain fit.
        _tmp.setRectToRect(_imageBounds, _viewBounds, fitMode);

        matrix.setRectToRect(rect, _imageBounds, fitMode);
        matrix.postConcat(_tmp);
    }

    @Nullable
    @Override
    public Matrix.ScaleToFit getScaleToFit() {
        return _fitMode;
    }

    @NonNull
    @Override
    public Matrix getTransform() {
        return _transform;
    }

    /**
     * Runs from every constructor, before subclass field initializers, and the interactive
     * subclass extends it.
     */
    protected void init(){
        getHierarchy().r(ScalingUtils$ScaleType.f);
        getHierarchy().t(0);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Order matters: _frescoInverse acts on the drawing first, turning the drawee's view-space
        // output back into image pixels, and _transform then places those pixels.
        int restoreCount = canvas.save();
        canvas.concat(getTransform());
        canvas.concat(_frescoInverse);

        super.onDraw(canvas);

        canvas.restoreToCount(restoreCount);
    }

    public void onFinalImageSet() {

    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The bounds are in the view's own coordinates, so left and top are always 0.
        _viewBounds.set(0, 0, right - left, bottom - top);

        // recompute the frescoInverse whenever the view rect changes
        invalidateFrescoInverse();

        // Refitting only when layout reports a change keeps the current zoom or pan across layout
        // passes that change nothing.
        if (changed) {
            fit(false);
        }
    }

    public void onRelease() {

    }

    @Override
    public void setImageURI(Uri uri, @Nullable Object callerContext) {
        // Replaces the controller with one built from the caller context, the uri, the current
        // controller and mControllerListener; that listener's onFinalImageSet is what fills
        // _imageBounds.
        setController(((c_2) a_2.e()
                .b(callerContext)
                .a(uri)
                .c(getController()))
                .v(mControllerListener)
                .build());
    }

    @Override
    public void setScaleToFit(@Nullable Matrix.ScaleToFit scaleToFit) {
        // Applies the new mode at once without animation; setting null leaves the current
        // transform unchanged.
        _fitMode = scaleToFit;
        fit(false);
    }

    @Override
    public void setTransform(@NonNull Matrix transform) {
        // Copies the values, so the caller's matrix, including each value the ObjectAnimator
        // passes in, is not kept.
        _transform.set(transform);
        invalidate();
    }

    @Override
    public void setTransformToRect(@NonNull RectF rect, Matrix.ScaleToFit fitMode) {
        // Builds the matrix directly into _transform, replacing any pan or zoom.
        getRectMatrix(_transform, rect, fitMode);
        invalidate();
    }
}
