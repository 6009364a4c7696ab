/*
 * Adds touch panning, pinch zooming, flinging and edge snapping to the tiled image view by passing
 * touch events to a scale detector and a gesture detector. Drags and pinches go to pan() and
 * zoom(). Flings and snaps run an OverScroller, and computeScroll() copies its position into
 * _transform on each frame. _transformedImageBounds holds the image rectangle under the transform
 * and backs the scroll bar metrics, while the _flinging and _snapping flags decide how the grid is
 * refreshed.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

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

/**
 * TiledImageView driver with pan and zoom capacities.
 */
public class InteractiveTiledImageView extends TiledImageView implements
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener
{

    protected Matrix _tmp = new Matrix();
    protected RectF _transformedImageBounds = new RectF();

    protected ScaleGestureDetector _scaleDetector;
    protected GestureDetectorCompat _gestureDetector;
    protected OverScroller _scroller;

    boolean _flinging = false;
    boolean _snapping = false;

    public InteractiveTiledImageView(Context context) {
        this(context, null);
    }

    public InteractiveTiledImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public InteractiveTiledImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        _scaleDetector = new ScaleGestureDetector(context, this);
        _gestureDetector = new GestureDetectorCompat(context, this);
        _scroller = new OverScroller(context);
    }

    @Override
    protected int computeHorizontalScrollOffset() {
        // When the image is scrolled it sits left of the view origin, so its negated left edge is
        // the offset; a left edge of -300 reports 300.
        return (int) -_transformedImageBounds.left;
    }

    @Override
    protected int computeHorizontalScrollRange() {
        return (int) _transformedImageBounds.width();
    }

    @Override
    public void computeScroll() {
        super.computeScroll();

        // The scroller isn't finished, meaning post/computeScrollOffset() should be called again.
        if (_scroller.computeScrollOffset()) {
            // Rebuild the transform so the image's top-left corner lands at the scroller position:
            // first cancel the current offset, then apply the new one.
            _transform.mapRect(_transformedImageBounds, _imageBounds);
            _transform.postTranslate(-_transformedImageBounds.left, -_transformedImageBounds.top);
            _transform.postTranslate(_scroller.getCurrX(), _scroller.getCurrY());

            if (_activeGrid != null) {
                if (_flinging) {         // while flinging, only the visible tile rect is recomputed
                    _activeGrid.updateTileRect();
                } else if (_snapping) {  // while snapping, tiles are fully updated
                    _activeGrid.updateTiles(true);
                }
            }
        } else if (_flinging) {
            _flinging = false;
            if (_activeGrid != null) {
                _activeGrid.resume();
            }
        } else {
            // Instead of invalidating the view after the last computeScrollOffset, we stop here.
            if (_snapping) _snapping = false;
            return;
        }

        invalidate();
    }

    @Override
    protected int computeVerticalScrollOffset() {
        return (int) -_transformedImageBounds.top;
    }

    @Override
    protected int computeVerticalScrollRange() {
        return (int) _transformedImageBounds.height();
    }

    @Override
    public boolean onDown(MotionEvent e) {
        _scroller.abortAnimation();
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        _transform.mapRect(_transformedImageBounds, _imageBounds);

        final int edgeSlop = ViewConfiguration.get(getContext()).getScaledEdgeSlop();
        // Only an image larger than the view in both directions can fling; otherwise the snap on
        // release handles placement.
        if (_transformedImageBounds.width() <= _viewBounds.width() || _transformedImageBounds.height() <= _viewBounds.height()) {
            return false;
        }

        if (!(_transformedImageBounds.left < _viewBounds.left + edgeSlop && _transformedImageBounds.right > _viewBounds.right - edgeSlop
                && _transformedImageBounds.top < _viewBounds.top + edgeSlop && _transformedImageBounds.bottom > _viewBounds.bottom - edgeSlop))
        {
            // Image is pulled past the view edges, no fling
            return false;
        }

        // The left edge is bounded between the view width minus the image width and 0, so for a
        // 1000 pixel view and a 1500 pixel image it stays in [-500, 0]; the same holds vertically.
        _scroller.fling(
                (int)_transformedImageBounds.left, (int)_transformedImageBounds.top,  // start position
                (int)velocityX, (int)velocityY,                                      // velocities
                (int)(_viewBounds.width() - _transformedImageBounds.width()), 0,     // X minmax
                (int)(_viewBounds.height() - _transformedImageBounds.height())       // Y minmax
                ,0
        );

        _flinging = true;

        if (_activeGrid != null) {
            _activeGrid.pause();
            Matrix transform = new Matrix();
            // The grid is paused for the fling and given the translation from the start to the
            // final scroller position.
            transform.setTranslate(_scroller.getFinalX() - _scroller.getStartX(), _scroller.getFinalY() - _scroller.getStartY());
            _activeGrid.prefectTilesForTransform(transform, true);
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        zoom(detector.getFocusX(), detector.getFocusY(), detector.getScaleFactor());

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Preview the bounds after this move on a scratch matrix without touching _transform;
        // distances are the previous minus the current position, hence the negation.
        _tmp.set(_transform);
        _tmp.postTranslate(-distanceX, -distanceY);
        _tmp.mapRect(_transformedImageBounds, _imageBounds);

        // No fitmode is activated and the image is narrower than the view, don't allow movement.
        if (_fitMode == null && _viewBounds.width() > _transformedImageBounds.width()) {
            distanceX = 0;
        }
        // Moving past the image edges, dampen the movement.
        else if ((distanceX < 0f && _transformedImageBounds.left > _viewBounds.left) || (distanceX > 0f &&_transformedImageBounds.right < _viewBounds.right)) {
            // Dragging an edge further into the view moves at a fifth of the finger distance, so a
            // 50 pixel drag moves the image 10 pixels.
            distanceX /= 5f;
        }

        if (_fitMode == null && _viewBounds.height() > _transformedImageBounds.height()) {
            distanceY = 0;
        } else if ((distanceY < 0f && _transformedImageBounds.top > _viewBounds.top) || (distanceY > 0f && _transformedImageBounds.bottom < _viewBounds.bottom)) {
            distanceY /= 5f;
        }

        awakenScrollBars();
        pan(distanceX, distanceY);

        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL || (event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1)) {
            // Snap on cancel or when the last finger lifts, before the detectors see the event; a
            // fling accepted on this same event then restarts the scroller and replaces the snap.
            snap();
        }

        // Each detector is called in its own statement, so both always receive the event; the
        // view's own handling runs only when neither consumed it.
        boolean one = _scaleDetector.onTouchEvent(event);
        boolean zero = _gestureDetector.onTouchEvent(event);
        return (one || zero) || super.onTouchEvent(event);
    }

    @Override
    public void reset() {
        super.reset();
        // Empty bounds make the scroll metrics report zero until the next gesture recomputes them.
        _transformedImageBounds.setEmpty();
    }

    protected void snap() {
        // Update the transformed frame
        _transform.mapRect(_transformedImageBounds, _imageBounds);
        boolean horizontal = _transformedImageBounds.width() > _viewBounds.width();
        boolean vertical = _transformedImageBounds.height() > _viewBounds.height();

        // If the image is smaller than the viewer and fit is defined, try to fit it
        if (_fitMode != null && (!horizontal && !vertical)) {
            Matrix snappedTransform = new Matrix();
            getRectMatrix(snappedTransform, _imageBounds, _fitMode);
            animateToTransform(snappedTransform, new LinearInterpolator(), 250);
        }

        // Set up a snapping
        else {
            int dl = (int) (_viewBounds.left - _transformedImageBounds.left);
            int dt = (int) (_viewBounds.top - _transformedImageBounds.top);
            int dr = (int) (_viewBounds.right - _transformedImageBounds.right);
            int db = (int) (_viewBounds.bottom - _transformedImageBounds.bottom);

            // When the image is larger than the view, only a gap on one side is closed: view
            // 0..1000 and image 100..1600 give dl -100 and dr -600, so dx is -100. When it is not
            // larger, it is centered: image 100..500 gives dl -100 and dr 500, so dx is 200 and
            // the image ends at 300..700.
            int dx = horizontal ? ((dl >= 0 ? 0 : dl) + (dr > 0 ? dr : 0)) : ((dl + dr) / 2);
            int dy = vertical ? ((dt >= 0 ? 0 : dt) + (db > 0 ? db : 0)) : ((dt + db) / 2);

            // The scroller moves the top-left corner by dx and dy, and computeScroll applies each
            // step; while _snapping is set, it fully updates the tiles.
            _scroller.startScroll((int)_transformedImageBounds.left, (int)_transformedImageBounds.top, dx, dy);
            _snapping = true;
            invalidate();
        }
    }

}
