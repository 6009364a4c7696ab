/*
 * Adds touch panning, pinch zoom, flinging and edge snapping to the transformable drawee view by
 * editing the inherited _transform matrix, which maps image coordinates into the view. Touch
 * events feed a ScaleGestureDetector and a GestureDetectorCompat, whose callbacks translate or
 * scale _transform directly. When the last finger lifts, snap() either animates back to the fit
 * matrix or starts an OverScroller run. computeScroll then moves the image's transformed top-left
 * corner to the scroller position on each frame, so fling and snap share one scroller and onDown
 * stops both.
 */
package com.ralvavan.framework.utils.widgets.fresco;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.view.animation.LinearInterpolator;
import android.widget.OverScroller;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class InteractiveTransformableSimpleDraweeView extends TransformableSimpleDraweeView implements GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener {
    /**
     * init runs from the superclass constructors, before this class's field initializers, so these
     * three fields are assigned there and have no initializers of their own; an initializer would
     * overwrite them after init had run.
     */
    GestureDetectorCompat _gestureDetector;
    ScaleGestureDetector _scaleDetector;
    OverScroller _scroller;

    /**
     * Scratch rect reused by the gesture callbacks to hold _imageBounds mapped through a matrix,
     * so no rect is allocated per event.
     */
    RectF _transformedImageBounds = new RectF();

    public InteractiveTransformableSimpleDraweeView(Context context) {
        super(context);
    }

    public InteractiveTransformableSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public InteractiveTransformableSimpleDraweeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public InteractiveTransformableSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    /**
     * Applies the scroller's current position during scroll animations
     */
    @Override
    public void computeScroll() {
        super.computeScroll();

        // True while a fling or snap scroll is running; the position it yields is the wanted
        // top-left corner of the transformed image.
        if (_scroller.computeScrollOffset()) {
            _transform.mapRect(_transformedImageBounds, _imageBounds);
            // Translating by the negated current corner and then by the scroller point puts the
            // image's top-left exactly at the scroller position without changing its scale.
            _transform.postTranslate(-_transformedImageBounds.left, -_transformedImageBounds.top);
            _transform.postTranslate(_scroller.getCurrX(), _scroller.getCurrY());
            // Redrawing leads to computeScroll being called again, which keeps the animation
            // stepping until the scroller finishes.
            invalidate();
        }
    }

    @Override
    protected void init() {
        super.init();

        _scaleDetector = new ScaleGestureDetector(getContext(), this);
        _gestureDetector = new GestureDetectorCompat(getContext(), this);
        _scroller = new OverScroller(getContext());
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // A new touch stops any fling or snap in progress; returning true makes the view accept
        // the rest of the gesture.
        _scroller.abortAnimation();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        _transform.mapRect(_transformedImageBounds, _imageBounds);
        int slop = ViewConfiguration.get(getContext()).getScaledEdgeSlop();
        // A fling is refused if the image is no larger than the view on either axis, or if any
        // edge has been pulled inward by the edge slop or more; in those cases the snap started on
        // finger up keeps running.
        if (_transformedImageBounds.width() <= _viewBounds.width() || _transformedImageBounds.height() <= _viewBounds.height() ||
           (_transformedImageBounds.left >= _viewBounds.left + slop || _transformedImageBounds.right <= _viewBounds.right - slop) ||
           (_transformedImageBounds.top >= _viewBounds.top + slop || _transformedImageBounds.bottom <= _viewBounds.bottom - slop)) {
            return false;
        }

        // The limits keep the image covering the view: with a 1000 px wide view and a 1500 px wide
        // image, the left edge may travel from -500 to 0. A fling started here replaces the snap
        // scroll begun for the same up event.
        _scroller.fling((int)_transformedImageBounds.left, (int)_transformedImageBounds.top, (int)velocityX, (int)velocityY,
                        (int)(_viewBounds.width() - _transformedImageBounds.width()), 0, (int)(_viewBounds.height() - _transformedImageBounds.height()), 0);
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        return;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Scales about the pinch focus point in view coordinates, so the point under the fingers
        // stays in place; each callback applies only the incremental factor.
        _transform.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        return;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A trial translation on _tmp shows where the image would land, without changing
        // _transform yet.
        _tmp.set(_transform);
        _tmp.postTranslate(-distanceX, -distanceY);
        _tmp.mapRect(_transformedImageBounds, _imageBounds);

        // implement edge effect hints to user
        // rubber band until user releases, at which point the edge behavior is snap()-ed
        if ((distanceX < 0 && _transformedImageBounds.left > _viewBounds.left) || (distanceX > 0 && _transformedImageBounds.right < _viewBounds.right)) {
            // Dragging an edge further inside the view moves the image at one fifth speed: a 50 px
            // drag right with the left edge already at 0 moves the image 10 px.
            distanceX /= 5;
        }

        if ((distanceY < 0 && _transformedImageBounds.top > _viewBounds.top) || (distanceY > 0 && _transformedImageBounds.bottom < _viewBounds.bottom)) {
            distanceY /= 5;
        }

        _transform.postTranslate(-distanceX, -distanceY);
        invalidate();
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        return;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Snap is computed before the detectors see the up event, so onFling, which the gesture
        // detector may call for this same event, can replace it.
        if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1) {
            snap();
        }

        boolean ret = _scaleDetector.onTouchEvent(event);
        // The gesture detector is called before the ||, so short-circuiting never skips either
        // detector.
        ret = _gestureDetector.onTouchEvent(event) || ret;
        return ret || super.onTouchEvent(event);
    }

    /**
     * Brings the image back into a valid position. It animates to the fit matrix when a fit mode
     * is set and the image fits inside the view on both axes; otherwise it scrolls by the offset
     * computed below.
     */
    protected void snap() {
        _transform.mapRect(_transformedImageBounds, _imageBounds);
        boolean doScrollX = _transformedImageBounds.width() > _viewBounds.width();
        boolean doScrollY = _transformedImageBounds.height() > _viewBounds.height();

        if (_fitMode != null && !doScrollX && !doScrollY) { // goal is fit, but not currently scrolling, then fit
            Matrix fitMatrix = new Matrix();
            getRectMatrix(fitMatrix, _imageBounds, _fitMode);
            animateToTransform(fitMatrix, new LinearInterpolator(), 250);
        } else {
            // A negative left or top means a gap between the view's leading edge and the image; a
            // positive right or bottom means a gap at the trailing edge.
            int left = (int)(_viewBounds.left - _transformedImageBounds.left);
            int top = (int)(_viewBounds.top - _transformedImageBounds.top);
            int right = (int)(_viewBounds.right - _transformedImageBounds.right);
            int bottom = (int)(_viewBounds.bottom - _transformedImageBounds.bottom);

            // clamp scroll to edges on axes larger than the view, center on the others
            int scrollx = doScrollX ? (left >= 0 ? 0 : left) + (right <= 0 ? 0 : right) : (left + right) / 2;
            // The y axis follows the same rule as x. For x, a 1200 px image at 100..1300 in a 1000
            // px view gives left -100 and right -300, so it scrolls by -100 to put its left edge
            // at 0. A 600 px image at 100..700 gives (-100 + 300) / 2 = 100, which centres it at
            // 200..800.
            int scrolly = doScrollY ? (top >= 0 ? 0 : top) + (bottom <= 0 ? 0 : bottom) : (top + bottom) / 2;
            // The scroller starts from the current corner, and computeScroll applies its progress
            // frame by frame.
            _scroller.startScroll((int)_transformedImageBounds.left, (int)_transformedImageBounds.top, scrollx, scrolly);
            invalidate();
        }
    }
}
