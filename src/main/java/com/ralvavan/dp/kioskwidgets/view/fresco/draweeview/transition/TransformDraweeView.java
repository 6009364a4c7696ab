/*
 * A Fresco drawee view that can draw through an extra matrix and that tracks the scale type its
 * hierarchy uses. Each constructor calls init, which reads the scale type from the drawable tree.
 * Controllers passed to setController then report final and intermediate images, and each report
 * triggers a re-read. When a ScaleTypeDrawable is found, the registered OnScaleTypeUpdateListener
 * receives its type. onDraw concatenates the matrix given to setCustomTransform onto the canvas
 * until resetCustomTransform clears it.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.transition;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;

import com.ralvavan.dp.kioskwidgets.view.fresco.draweeview.CacheSimpleDraweeView;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.drawable.ScaleTypeDrawable;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.drawable.FadeDrawable;
import com.facebook.drawee.drawable.ForwardingDrawable;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.imagepipeline.image.ImageInfo;

/**
 * A view able to display an image with a matrix code that take care of Fresco ScaleType.
 * You can apply a custom Matrix using
 * <ul>
 *     <li>{@link #setCustomTransform(Matrix)}: to set matrix transform</li>
 *     <li>{@link #getCustomTransform(Matrix)}: to retrieve current matrix transform</li>
 *     <li>{@link #resetCustomTransform()}: to reset matrix transform</li>
 * </ul>
 */
@Deprecated
public class TransformDraweeView extends CacheSimpleDraweeView {

    /**
     * Used when no visible ScaleTypeDrawable is found in the drawable tree.
     */
    private static final ScalingUtils.ScaleType DEFAULT_ACTUAL_SCALE_TYPE = ScalingUtils.ScaleType.FIT_CENTER;

    public interface OnScaleTypeUpdateListener {
        void onScaleTypeUpdate(ScalingUtils.ScaleType newScaleType);
    }

    /**
     * Re-reads the scale type each time a final or intermediate image arrives with non-null info;
     * events without info leave the scale type unchanged.
     */
    private final ControllerListener mControllerListener = new BaseControllerListener<ImageInfo>() {

        private void onImageSet() {
            updateFrescoScaleType();
        }

        @Override
        public void onFinalImageSet(String id, @Nullable ImageInfo imageInfo, @Nullable Animatable animatable) {
            super.onFinalImageSet(id, imageInfo, animatable);
            if (imageInfo != null) {
                onImageSet();
            }
        }

        @Override
        public void onIntermediateImageSet(String id, @Nullable ImageInfo imageInfo) {
            super.onIntermediateImageSet(id, imageInfo);
            if (imageInfo != null) {
                onImageSet();
            }
        }
    };

    /**
     * The last scale type read from the drawable tree or set through setFrescoScaleType, exposed
     * through getFrescoScaleType.
     */
    protected ScalingUtils.ScaleType _scaleType;
    /**
     * onDraw decides whether to apply _customTransform from _hasCustomTransform, not from the
     * matrix contents, so an identity matrix with the flag set is still concatenated.
     */
    protected Matrix _customTransform = new Matrix();
    protected boolean _hasCustomTransform = false;

    /**
     * A single listener slot: setting a listener replaces the previous one, and null detaches it.
     */
    private OnScaleTypeUpdateListener _listener;

    public TransformDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public TransformDraweeView(Context context) {
        super(context);
        init();
    }

    public TransformDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TransformDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Searches the drawable tree for the first visible scale type drawable.
     */
    private static ScaleTypeDrawable getScaleTypeDrawable(Drawable drawable) {
        // Searches depth first. A ScaleTypeDrawable matches only when it is visible, forwarding
        // drawables are followed through getCurrent, and fade layers are tried in index order,
        // skipping layers that are off. The first match wins; anything else gives null.
        if (drawable instanceof ScaleTypeDrawable && drawable.isVisible()) {
            return (ScaleTypeDrawable) drawable;
        }
        if (drawable instanceof ForwardingDrawable) {
            Drawable draw = drawable.getCurrent();
            return getScaleTypeDrawable(draw);
        }
        if (drawable instanceof FadeDrawable) {
            FadeDrawable parent = (FadeDrawable) drawable;
            for (int i = 0; i < parent.getNumberOfLayers(); i++) {
                if (parent.isLayerOn(i)) {
                    ScaleTypeDrawable sc = getScaleTypeDrawable(parent.getDrawable(i));
                    if (sc != null) {
                        return sc;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The listener is told only about scale types found in the tree; falling back to the default
     * does not notify it.
     */
    private void updateFrescoScaleType() {
        final ScaleTypeDrawable scaleTypeDrawable = getScaleTypeDrawable(getTopLevelDrawable());
        if (scaleTypeDrawable == null) {
            _scaleType = DEFAULT_ACTUAL_SCALE_TYPE;
        } else {
            _scaleType = scaleTypeDrawable.getScaleType();
            if (_listener != null) {
                _listener.onScaleTypeUpdate(_scaleType);
            }
        }
    }

    /**
     * Leaves outMatrix untouched when no custom transform is set, so the caller's prior contents
     * remain.
     */
    public void getCustomTransform(@NonNull Matrix outMatrix) {
        if (hasCustomTransform()) {
            outMatrix.set(_customTransform);
        }
    }

    public ScalingUtils.ScaleType getFrescoScaleType() {
        return _scaleType;
    }

    public boolean hasCustomTransform() {
        return _hasCustomTransform;
    }

    protected void init() {
        updateFrescoScaleType();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!hasCustomTransform()) {
            super.onDraw(canvas);
        } else {
            // save and restoreToCount confine the concatenated matrix to this view's own drawing,
            // so later draws on the shared canvas are unaffected.
            final int saveCount = canvas.save();
            canvas.concat(_customTransform);
            super.onDraw(canvas);
            canvas.restoreToCount(saveCount);
        }
    }

    /**
     * Reset custom transform and invalidate this view
     */
    public void resetCustomTransform() {
        _hasCustomTransform = false;
        _customTransform.reset();
        invalidate();
    }

    @Override
    public void setController(@Nullable DraweeController draweeController) {
        super.setController(draweeController);

        // Only an AbstractDraweeController receives the listener; with any other controller,
        // images never trigger a scale-type re-read.
        if (draweeController != null && draweeController instanceof AbstractDraweeController) {
            ((AbstractDraweeController) draweeController).addControllerListener(mControllerListener);
        }
    }

    /**
     * Apply a custom matrix and invalidate this view
     */
    public void setCustomTransform(@NonNull Matrix matrix) {
        _hasCustomTransform = true;
        _customTransform.set(matrix);
        invalidate();
    }

    /**
     * Only stores the value; it neither notifies the listener nor redraws.
     */
    public void setFrescoScaleType(ScalingUtils.ScaleType scaleType) {
        _scaleType = scaleType;
    }

    public void setOnScaleTypeUpdateListener(OnScaleTypeUpdateListener listener) {
        _listener = listener;
    }
}
