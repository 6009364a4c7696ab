/*
 * Animates a TransformDraweeView from one Fresco scale type to another during a scene transition.
 * Start and end captures record the view's width, height and scale type. createAnimator builds an
 * animator only when both width and height change and the end size is positive. On each frame the
 * update listener measures the drawn image, blends the start and end scale factors by the animated
 * fraction, and sets the resulting centering matrix as the end view's custom transform. A
 * transition listener then detaches the scale-type listener and drops the transform on cancel, or
 * on end when it is close to identity.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.transition.Transition;
import android.transition.TransitionValues;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.framework.utils.graphics.MatrixUtils;
import com.facebook.drawee.drawable.ScalingUtils;

/**
 * A Simple Transition to ScalingType Transition
 *
 */
@Deprecated
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class TransformDraweeTransition extends Transition {

    /**
     * Keys under which captureValues stores each view's scale type, width and height in
     * TransitionValues.values.
     */
    private static final String PROPNAME_SCALE_TYPE =
            "com.ralvavan.dp.kioskwidgets:transformdraweetransition:scaletype";
    private static final String PROPNAME_WIDTH =
            "com.ralvavan.dp.kioskwidgets:transformdraweetransition:width";
    private static final String PROPNAME_HEIGHT =
            "com.ralvavan.dp.kioskwidgets:transformdraweetransition:height";

    /**
     * Holds the state for one animation and reuses one Matrix and one RectF across frames. It also
     * listens for scale-type changes on the end view, so a scale type read from a newly set image
     * becomes the target partway through.
     */
    private class TransformAnimatorUpdateListener implements
            ValueAnimator.AnimatorUpdateListener, TransformDraweeView.OnScaleTypeUpdateListener {

        final Matrix _transform = new Matrix();
        final RectF _bounds = new RectF();
        TransformDraweeView _endView;
        ScalingUtils.ScaleType _startScaleType;
        ScalingUtils.ScaleType _endScaleType;

        public TransformAnimatorUpdateListener(TransformDraweeView endView, ScalingUtils.ScaleType startScaleType, ScalingUtils.ScaleType endScaleType) {
            _endView = endView;
            _startScaleType = startScaleType;
            _endScaleType = endScaleType;
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

            // The layout size is the frame the image is centered in. The drawn size comes from the
            // hierarchy's actual image bounds, which are re-read every frame.
            final int imgLayoutWidth = _endView.getWidth();
            final int imgLayoutHeight = _endView.getHeight();
            _endView.getHierarchy().getActualImageBounds(_bounds);
            final int imgDrawWidth = (int) (_bounds.right - _bounds.left);
            final int imgDrawHeight = (int) (_bounds.bottom - _bounds.top);

            // The fraction is used instead of the animated value because the animator runs from 0
            // to 0; the fraction still advances from 0 to 1 through the interpolator.
            final float fraction = animation.getAnimatedFraction();
            updateTransformMatrix(_startScaleType, _endScaleType,
                    _transform, imgLayoutWidth, imgLayoutHeight, imgDrawWidth, imgDrawHeight, fraction);
            // Pre-translating by the negated bounds origin moves the drawn image's top-left corner
            // to (0,0) before the scale and the centering offset apply.
            _transform.preTranslate(-_bounds.left, -_bounds.top);

            _endView.setCustomTransform(_transform);
        }

        @Override
        public void onScaleTypeUpdate(ScalingUtils.ScaleType newScaleType) {
            _endScaleType = newScaleType;
        }
    }

    public TransformDraweeTransition() {
    }

    public TransformDraweeTransition(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Stores values only for TransformDraweeView instances. Other views get no entries, and
     * createAnimator checks the view type before it unboxes the stored integers.
     */
    private void captureValues(TransitionValues transitionValues) {
        final View view = transitionValues.view;
        if (!(view instanceof TransformDraweeView)) {
            return;
        }

        transitionValues.values.put(PROPNAME_WIDTH, view.getWidth());
        transitionValues.values.put(PROPNAME_HEIGHT, transitionValues.view.getHeight());
        transitionValues.values.put(PROPNAME_SCALE_TYPE, ((TransformDraweeView) transitionValues.view).getFrescoScaleType());
    }

    /**
     * Returns the uniform factor that maps an actualWidth x actualHeight image into a width x
     * height view, comparing aspect ratios by cross-multiplying. CENTER_CROP fills the view: with
     * view 100x100 and image 200x100, 200*100 > 100*100, so the factor is 100/100 = 1 and the
     * extra width overflows. FIT_CENTER and CENTER_INSIDE fit inside: with image 50x200, 50*100 <=
     * 100*200 gives 100/200 = 0.5, so the image draws at 25x100. Any other type gives 1.
     */
    private static float getScale(ScalingUtils.ScaleType _scaleType, int width, int height, int actualWidth, int actualHeight) {
        float aScale;

        if (_scaleType == ScalingUtils.ScaleType.CENTER_CROP) {
            if (actualWidth * height > width * actualHeight) {
                // actual image is wider than the view
                aScale = ((float) height) / ((float) actualHeight);
            } else {
                aScale = ((float) width) / ((float) actualWidth);
            }
        } else if (_scaleType == ScalingUtils.ScaleType.FIT_CENTER || _scaleType == ScalingUtils.ScaleType.CENTER_INSIDE ) {
            if (actualWidth * height <= width * actualHeight) {
                // actual image is not wider than the view
                aScale = ((float) height) / ((float) actualHeight);
            } else {
                aScale = ((float) width) / ((float) actualWidth);
            }
        } else {
            aScale = 1.f;
        }

        return aScale;
    }

    /**
     * Writes a uniform scale and a centering offset into transform. When the two types differ, the
     * factor is a linear blend: start 1, end 0.5 at fraction 0.25 gives 0.75 + 0.125 = 0.875.
     */
    private static void updateTransformMatrix(ScalingUtils.ScaleType _startScaleType, ScalingUtils.ScaleType _endScaleType, Matrix transform, int width, int height, int actualWidth, int actualHeight, float fraction) {
        float aScale;
        float aTranslateX;
        float aTranslateY;

        aScale = getScale(_endScaleType, width, height, actualWidth, actualHeight);
        if (_startScaleType != _endScaleType) {
            float aScaleStart = getScale(_startScaleType, width, height, actualWidth, actualHeight);
            aScale = aScaleStart * (1.f - fraction) + aScale * fraction;
        }

        // The offset is half of the leftover space and is negative when the scaled image
        // overflows. A view 100 wide with an image 80 wide at scale 1 gives 10; an image 200 wide
        // at 0.75 gives (100 - 150) * 0.5 = -25.
        aTranslateX = (width - actualWidth * aScale) * 0.5f;
        aTranslateY = (height - actualHeight * aScale) * 0.5f;

        transform.setScale(aScale, aScale);
        // setScale replaces the previous contents, so the reused matrix carries nothing over
        // between frames. The offset is rounded to whole pixels and applied after scaling.
        transform.postTranslate(Math.round(aTranslateX), Math.round(aTranslateY));
    }

    @Nullable
    @Override
    public Animator createAnimator(@NonNull ViewGroup sceneRoot, @Nullable TransitionValues startValues,
                                   @Nullable TransitionValues endValues) {
        // Both captures must exist and both views must be TransformDraweeView, because the casts
        // and unboxing below depend on it.
        if (startValues == null || endValues == null ||
                !(startValues.view instanceof TransformDraweeView) ||
                !(endValues.view instanceof TransformDraweeView)) {
            return null;
        }

        final TransformDraweeView endDraweeView = (TransformDraweeView) endValues.view;
        final int startWith = (int) startValues.values.get(PROPNAME_WIDTH);
        final int startHeight = (int) startValues.values.get(PROPNAME_HEIGHT);
        final int endWith = (int) endValues.values.get(PROPNAME_WIDTH);
        final int endHeight = (int) endValues.values.get(PROPNAME_HEIGHT);
        final ScalingUtils.ScaleType startScaleType = (ScalingUtils.ScaleType) startValues.values.get(PROPNAME_SCALE_TYPE);
        final ScalingUtils.ScaleType endScaleType = (ScalingUtils.ScaleType) endValues.values.get(PROPNAME_SCALE_TYPE);

        // Returns no animator unless the width and the height both change and the end size is
        // positive.
        if (!(endValues.view instanceof TransformDraweeView) ||
                startWith == endWith ||
                startHeight == endHeight || endWith <= 0 || endHeight <= 0) {
            return null;
        }

        ValueAnimator animator = ValueAnimator.ofFloat(0, 0);
        animator.setInterpolator(getInterpolator());

        final TransformAnimatorUpdateListener updateListener = new TransformAnimatorUpdateListener((TransformDraweeView) endValues.view, startScaleType, endScaleType);
        animator.addUpdateListener(updateListener);
        // The same listener is registered on the view so that a scale type read from a newly set
        // image redirects the animation's target.
        endDraweeView.setOnScaleTypeUpdateListener(updateListener);
        // Added to this transition each time an animator is created; it cleans up the end view
        // when the transition finishes.
        addListener(new TransitionListener() {

            private void resetTransform() {
                endDraweeView.setOnScaleTypeUpdateListener(null);
                if (endDraweeView.hasCustomTransform()) {
                    endDraweeView.resetCustomTransform();
                }
            }

            // At a normal end the final matrix stays applied unless MatrixUtils.isCloseToIdentity
            // judges it within 0.05 of identity.
            private void resetTransformIfIdentity() {
                endDraweeView.setOnScaleTypeUpdateListener(null);
                if (endDraweeView.hasCustomTransform()) {
                    Matrix mat = new Matrix();
                    endDraweeView.getCustomTransform(mat);
                    if (MatrixUtils.isCloseToIdentity(mat, 0.05f)) {
                        endDraweeView.resetCustomTransform();
                    }
                }
            }

            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                resetTransformIfIdentity();
            }

            @Override
            public void onTransitionCancel(Transition transition) {
                // A cancelled transition always clears the transform, so the view draws with its
                // own scale type.
                resetTransform();
            }

            @Override
            public void onTransitionPause(Transition transition) {

            }

            @Override
            public void onTransitionResume(Transition transition) {

            }
        });

        return animator;
    }

    @Override
    public void captureEndValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }

    @Override
    public void captureStartValues(TransitionValues transitionValues) {
        captureValues(transitionValues);
    }
}
