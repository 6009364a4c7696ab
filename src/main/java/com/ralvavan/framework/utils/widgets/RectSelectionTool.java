package com.ralvavan.framework.utils.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * The RectSelectionTool is a rectangular selection tool, with some preconfigured options. The selection can be kept within an available surface, and it can be resized with its ratio preserved.
 */
public class RectSelectionTool extends View implements ScaleGestureDetector.OnScaleGestureListener, GestureDetector.OnGestureListener {

    public static final int BORDER_SELECTION_DISTANCE = 25;

    Paint _paintOutZone = new Paint();
    Paint _paintSelectInner = new Paint();
    ScaleGestureDetector _scaleGestureDetector;
    GestureDetector _gestureDetector;
    RectF _currentSelection;
    RectF _availableSurface;
    RectSelectionToolListener _listener = null;
    IRectLimitSelectionToolExecutor _limitExecutor;

    boolean _leftBorderSelected = false;
    boolean _topBorderSelected = false;
    boolean _rightBorderSelected = false;
    boolean _bottomBorderSelected = false;
    boolean _enableHandlesDraw = true;
    boolean _enableBorderTouch = true;
    boolean _enableKeepRatio = false;

    private int _minimumRectSize = 32;

    public RectSelectionTool(Context context) {
        this(context, null, null, null);
    }

    public RectSelectionTool(Context context, Rect availableSurface, Rect initialSelectionRect, RectSelectionToolListener listener) {
        super(context);

        _paintOutZone.setColor(0x99000000);
        _paintSelectInner.setColor(0xBBCCCCCC);
        _paintSelectInner.setStyle(Paint.Style.STROKE);
        // The dash lengths derive from the minimum size at construction: 32 gives about 5.3 px on
        // and 7.3 px off. Later calls to setMinimumRectSize do not change them.
        _paintSelectInner.setPathEffect(new DashPathEffect(new float[] { _minimumRectSize / 6f, _minimumRectSize / 6f + 2 }, 0));

        _scaleGestureDetector = new ScaleGestureDetector(getContext(), this);
        _gestureDetector = new GestureDetector(getContext(), this);

        if (availableSurface != null) {
            _availableSurface = new RectF(availableSurface);
        }
        if (initialSelectionRect != null) {
            _currentSelection = new RectF(initialSelectionRect);
        }

        // Check if the current selection is in the available surface
        if (initialSelectionRect != null && availableSurface != null) {
            // A selection that lies wholly outside the surface is dropped, and onLayout then
            // replaces it with a centred default.
            if (RectF.intersects(_availableSurface, _currentSelection)) {
                boundToAvailableSurface(true);
            } else {
                _currentSelection = null;
            }
        }

        _listener = listener;
    }

    private boolean canDoInset(float dx, float dy) {
        // dx and dy are the growth of width and height. Both results must lie strictly between the
        // minimum size and the surface size.
        float rectWidth = _currentSelection.width() + dx;
        float rectHeight = _currentSelection.height() + dy;

        if (rectWidth > _minimumRectSize && rectWidth < _availableSurface.width() && rectHeight > _minimumRectSize && rectHeight < _availableSurface.height()) {
            return true;
        }
        return false;
    }

    private boolean checkDistance(float touchPosition, float selectionPoint) {
        // True when the touch lies strictly less than BORDER_SELECTION_DISTANCE from the edge
        // coordinate, on either side.
        return touchPosition - BORDER_SELECTION_DISTANCE < selectionPoint && touchPosition + BORDER_SELECTION_DISTANCE > selectionPoint;
    }

    private boolean checkDistanceRange(float touchPosition, float rangeMin, float rangeMax) {
        return touchPosition > rangeMin - BORDER_SELECTION_DISTANCE && touchPosition < rangeMax + BORDER_SELECTION_DISTANCE;
    }

    private void performRectUserInteractionEnd() {
        if (_listener != null) {
            _listener.onRectUserInteractionEnd();
        }
    }

    private void performRectUserInteractionStart() {
        if (_listener != null) {
            _listener.onRectUserInteractionStart();
        }
    }

    /**
     * This method will apply any custom limit to the selection rect.
     */
    protected void applyLimitOnSelectionRect() {
        if (_limitExecutor != null) {
            // The executor's rectangle is copied into the selection. With no executor the
            // selection is left unchanged.
            _currentSelection.set(_limitExecutor.executeApplyLimits(this));
        }
    }

    public void applyScaleFactor(float scaleFactor) {
        // dw and dh are truncated to ints and then halved with integer division. Example: width
        // 200 at scale 1.1 gives dw -20 and grows each side by 10. Width 100 at scale 1.01 gives
        // dw -1, which halves to 0, so per-event changes under 2 px are dropped.
        int dw = (int) (_currentSelection.width() - _currentSelection.width() * scaleFactor);
        int dh = (int) (_currentSelection.height() - _currentSelection.height() * scaleFactor);
        _currentSelection.inset(dw / 2, dh / 2);
    }

    protected void boundToAvailableSurface(boolean borderStrict) {
        if (_currentSelection != null && _availableSurface != null) {
            // Order matters: the custom limit runs first, then the minimum size, then the maximum
            // size, then the position. So the size and surface rules always override what the
            // limit executor returned.
            applyLimitOnSelectionRect();

            float deltaHorizontal;
            float deltaVertical;

            // force the selection to fit the minimum dimension
            if (_currentSelection.width() < _minimumRectSize) {
                deltaHorizontal = _minimumRectSize - _currentSelection.width();
                deltaVertical = (deltaHorizontal / _currentSelection.width() * _currentSelection.height()) / 2f;
                if (_leftBorderSelected) {
                    _currentSelection.left -= deltaHorizontal;
                    if (_enableKeepRatio) {
                        _currentSelection.top -= deltaVertical;
                        _currentSelection.bottom += deltaVertical;
                    }
                } else {
                    _currentSelection.right += deltaHorizontal;
                    if (_enableKeepRatio) {
                        _currentSelection.top -= deltaVertical;
                        _currentSelection.bottom += deltaVertical;
                    }
                }
            }

            // This is checked after the width because a keep-ratio width fix has already changed
            // the height.
            if (_currentSelection.height() < _minimumRectSize) {
                deltaVertical = _minimumRectSize - _currentSelection.height();
                deltaHorizontal = (deltaVertical / _currentSelection.height() * _currentSelection.width()) / 2f;
                if (_topBorderSelected) {
                    _currentSelection.top -= deltaVertical;
                    if (_enableKeepRatio) {
                        _currentSelection.left -= deltaHorizontal;
                        _currentSelection.right += deltaHorizontal;
                    }
                } else {
                    _currentSelection.bottom += deltaVertical;
                    if (_enableKeepRatio) {
                        _currentSelection.left -= deltaHorizontal;
                        _currentSelection.right += deltaHorizontal;
                    }
                }
            }

            // forced selection to fit availablesurface
            if (_currentSelection.width() > _availableSurface.width()) {
                deltaHorizontal = _availableSurface.width() - _currentSelection.width();
                deltaVertical = (deltaHorizontal / _currentSelection.width() * _currentSelection.height()) / 2f;
                if (_leftBorderSelected) {
                    _currentSelection.left -= deltaHorizontal;
                    if (_enableKeepRatio) {
                        _currentSelection.top -= deltaVertical;
                        _currentSelection.bottom += deltaVertical;
                    }
                } else {
                    _currentSelection.right += deltaHorizontal;
                    if (_enableKeepRatio) {
                        _currentSelection.top -= deltaVertical;
                        _currentSelection.bottom += deltaVertical;
                    }
                }
            }

            if (_currentSelection.height() > _availableSurface.height()) {
                deltaVertical = _availableSurface.height() - _currentSelection.height();
                deltaHorizontal = (deltaVertical / _currentSelection.height() * _currentSelection.width()) / 2f;
                if (_topBorderSelected) {
                    _currentSelection.top -= deltaVertical;
                    if (_enableKeepRatio) {
                        _currentSelection.left -= deltaHorizontal;
                        _currentSelection.right += deltaHorizontal;
                    }
                } else {
                    _currentSelection.bottom += deltaVertical;
                    if (_enableKeepRatio) {
                        _currentSelection.left -= deltaHorizontal;
                        _currentSelection.right += deltaHorizontal;
                    }
                }
            }

            // Bound the selection rectangle to the available surface...
            if (borderStrict && !_enableKeepRatio) { // force selection to completely fit availablesurface
                // Clamping edges can change the size, so it is used only for strict bounding
                // without keep ratio. Otherwise the rect is translated, which keeps the size and
                // the ratio.
                if (_currentSelection.left < _availableSurface.left) {
                    _currentSelection.left = _availableSurface.left;
                }
                if (_currentSelection.top < _availableSurface.top) {
                    _currentSelection.top = _availableSurface.top;
                }
                if (_currentSelection.right > _availableSurface.right) {
                    _currentSelection.right = _availableSurface.right;
                }
                if (_currentSelection.bottom > _availableSurface.bottom) {
                    _currentSelection.bottom = _availableSurface.bottom;
                }
            } else {
                // Sizes were already fitted above, so one offset per axis normally brings the
                // whole rect inside without resizing it.
                if (_currentSelection.left < _availableSurface.left) {
                    _currentSelection.offset(_availableSurface.left - _currentSelection.left, 0);
                }
                if (_currentSelection.top < _availableSurface.top) {
                    _currentSelection.offset(0, _availableSurface.top - _currentSelection.top);
                }
                if (_currentSelection.right > _availableSurface.right) {
                    _currentSelection.offset(_availableSurface.right - _currentSelection.right, 0);
                }
                if (_currentSelection.bottom > _availableSurface.bottom) {
                    _currentSelection.offset(0, _availableSurface.bottom - _currentSelection.bottom);
                }
            }
        }
    }

    public void drawDefaultStyle(Canvas canvas) {
        drawDefaultStyleGreyedZone(canvas);
        drawDefaultStyleSelectionAndHandles(canvas);
    }

    /**
     * This method is used to draw the greyed zone around the selection. Use the {@link #setOutPaintingZoneColor(int)} method to change the greyed zone color. For totally custom painting, use the
     * {@link RectSelectionToolListener#onSelectionDraw(Canvas, RectF)} listener drawing callback.
     *
     * @see RectSelectionToolListener
     *
     * @param canvas
     */
    public void drawDefaultStyleGreyedZone(final Canvas canvas) {
        drawDefaultStyleGreyedZone(canvas, _paintOutZone);
    }

    /**
     * This method is mainly internal, used to draw the greyed zone around the selection. You should consider using the {@link #drawDefaultStyleGreyedZone(Canvas)} instead. If you need to change color
     * or style of the greyed zone, use the {@link #setOutPaintingZoneColor(int)} method. You may also use the {@link RectSelectionToolListener#onSelectionDraw(Canvas, RectF)} listener method.
     *
     * @see RectSelectionToolListener
     *
     * @param canvas {@link Canvas}
     * @param paint {@link Paint}
     */
    public void drawDefaultStyleGreyedZone(final Canvas canvas, final Paint paint) {
        // The left and right strips take the full height, while the top and bottom strips are
        // limited to the selection width. The four rects never overlap, so the translucent paint
        // stays one shade.
        canvas.drawRect(0, 0, _currentSelection.left, canvas.getHeight(), paint);
        canvas.drawRect(_currentSelection.right, 0, canvas.getWidth(), canvas.getHeight(), paint);
        canvas.drawRect(_currentSelection.left, 0, _currentSelection.right, _currentSelection.top, paint);
        canvas.drawRect(_currentSelection.left, _currentSelection.bottom, _currentSelection.right, canvas.getHeight(), paint);
    }

    /**
     * This method is used to draw the "default style" selection rectangle and the 8 selection handles. Use the {@link #setOutPaintingZoneColor(int)} method to change the color of the greyed zone. For
     * totally custom painting, use the {@link #drawDefaultStyleSelectionAndHandles(Canvas, Paint)} method or the {@link RectSelectionToolListener#onSelectionDraw(Canvas, RectF)} drawing callback.
     *
     * @see RectSelectionToolListener
     *
     * @param canvas {@link Canvas}
     */
    public void drawDefaultStyleSelectionAndHandles(final Canvas canvas) {
        drawDefaultStyleSelectionAndHandles(canvas, _paintSelectInner);
    }

    /**
     * Draws the RectSelectionTool selection rectangle and the 8 selection handles, but with a provided {@link Paint} for graphic customization. Use the {@link #drawDefaultStyleSelectionAndHandles(Canvas)}
     * method to draw the "default style" selection rectangle and handles. Use the {@link #setOutPaintingZoneColor(int)} method to change the color of the greyed zone. For totally custom painting, use
     * {@link RectSelectionToolListener#onSelectionDraw(Canvas, RectF)} drawing callback.
     *
     * @see RectSelectionToolListener
     *
     * @param canvas {@link Canvas}
     * @param paint {@link Paint}
     */
    public void drawDefaultStyleSelectionAndHandles(final Canvas canvas, final Paint paint) {
        canvas.drawRect(_currentSelection.left - 1, _currentSelection.top - 1, _currentSelection.right, _currentSelection.bottom, paint);

        // Integer division: the default minimum of 32 gives square handles 32 px across, equal to
        // the minimum selection size.
        float handleRadius = _minimumRectSize / 2;
        // With no border grabbed all eight handles are drawn. Otherwise only the corner or
        // mid-edge handle for the grabbed borders is drawn.
        boolean canDrawAllHandles = !hasActiveSelection(); // if no selection is active, we can draw all handles;

        if (_enableHandlesDraw) {
            if (canDrawAllHandles || (_leftBorderSelected && _topBorderSelected)) {
                canvas.drawRect(_currentSelection.left - handleRadius, _currentSelection.top - handleRadius, _currentSelection.left + handleRadius, _currentSelection.top + handleRadius, paint);
            }
            if (canDrawAllHandles || (_topBorderSelected && !_leftBorderSelected && !_rightBorderSelected)) {
                canvas.drawRect(_currentSelection.left + _currentSelection.width() / 2 - handleRadius, _currentSelection.top - handleRadius, _currentSelection.left + _currentSelection.width() / 2
                        + handleRadius, _currentSelection.top + handleRadius, paint);
            }
            if (canDrawAllHandles || (_rightBorderSelected && _topBorderSelected)) {
                canvas.drawRect(_currentSelection.right - handleRadius, _currentSelection.top - handleRadius, _currentSelection.right + handleRadius, _currentSelection.top + handleRadius, paint);
            }
            if (canDrawAllHandles || (_leftBorderSelected && !_topBorderSelected && !_bottomBorderSelected)) {
                canvas.drawRect(_currentSelection.left - handleRadius, _currentSelection.top + _currentSelection.height() / 2 - handleRadius, _currentSelection.left + handleRadius,
                        _currentSelection.top + _currentSelection.height() / 2 + handleRadius, paint);
            }

            if (canDrawAllHandles || (_rightBorderSelected && !_topBorderSelected && !_bottomBorderSelected)) {
                canvas.drawRect(_currentSelection.right - handleRadius, _currentSelection.top + _currentSelection.height() / 2 - handleRadius, _currentSelection.right + handleRadius,
                        _currentSelection.top + _currentSelection.height() / 2 + handleRadius, paint);
            }
            if (canDrawAllHandles || (_leftBorderSelected && _bottomBorderSelected)) {
                canvas.drawRect(_currentSelection.left - handleRadius, _currentSelection.bottom - handleRadius, _currentSelection.left + handleRadius, _currentSelection.bottom + handleRadius, paint);
            }
            if (canDrawAllHandles || (_bottomBorderSelected && !_leftBorderSelected && !_rightBorderSelected)) {
                canvas.drawRect(_currentSelection.left + _currentSelection.width() / 2 - handleRadius, _currentSelection.bottom - handleRadius, _currentSelection.left + _currentSelection.width() / 2
                        + handleRadius, _currentSelection.bottom + handleRadius, paint);
            }
            if (canDrawAllHandles || (_rightBorderSelected && _bottomBorderSelected)) {
                canvas.drawRect(_currentSelection.right - handleRadius, _currentSelection.bottom - handleRadius, _currentSelection.right + handleRadius, _currentSelection.bottom + handleRadius, paint);
            }
        }

    }

    public RectF getAvailableSurface() {
        return _availableSurface;
    }

    public IRectLimitSelectionToolExecutor getLimitExecutor() {
        return _limitExecutor;
    }

    public int getMinimumRectSize() {
        return _minimumRectSize;
    }

    public RectF getSelection() {
        // This returns the tool's own rectangle, so changes made by the caller move the selection
        // directly.
        return _currentSelection;
    }

    /**
     * Indicate if there is an active selection (selection on one of it's border)
     *
     * @return {@code boolean} indicating if a selection is active.
     */
    public boolean hasActiveSelection() {
        return _leftBorderSelected || _topBorderSelected || _rightBorderSelected || _bottomBorderSelected;
    }

    public boolean isBottomBorderSelected() {
        return _bottomBorderSelected;
    }

    /**
     * Indicates if the touch event on border is considered.
     */
    public boolean isEnableBorderTouch() {
        return _enableBorderTouch;
    }

    public boolean isLeftBorderSelected() {
        return _leftBorderSelected;
    }

    public boolean isRightBorderSelected() {
        return _rightBorderSelected;
    }

    public boolean isTopBorderSelected() {
        return _topBorderSelected;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        if (_enableBorderTouch) {
            // A border is grabbed when the touch is within 25 px of it and within the edge's span
            // widened by 25 px. Two flags set together mean a corner.
            _leftBorderSelected = checkDistance(e.getX(), _currentSelection.left) && checkDistanceRange(e.getY(), _currentSelection.top, _currentSelection.bottom);
            _rightBorderSelected = checkDistance(e.getX(), _currentSelection.right) && checkDistanceRange(e.getY(), _currentSelection.top, _currentSelection.bottom);
            _topBorderSelected = checkDistance(e.getY(), _currentSelection.top) && checkDistanceRange(e.getX(), _currentSelection.left, _currentSelection.right);
            _bottomBorderSelected = checkDistance(e.getY(), _currentSelection.bottom) && checkDistanceRange(e.getX(), _currentSelection.left, _currentSelection.right);
        }

        // Handles stay hidden while the whole selection is being moved, and show only for a
        // grabbed border.
        _enableHandlesDraw = hasActiveSelection();

        // The hit area is temporarily enlarged by the minimum size on every side and then
        // restored. A down farther away returns false, so the gesture is not consumed and no
        // interaction start is reported.
        _currentSelection.inset(-_minimumRectSize, -_minimumRectSize);
        final boolean result = _currentSelection.contains((int) e.getX(), (int) e.getY());
        _currentSelection.inset(_minimumRectSize, _minimumRectSize);

        return result;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_currentSelection != null) {
            drawDefaultStyleGreyedZone(canvas);

            // The greyed zone is always drawn, and the listener replaces only the outline and
            // handles.
            if (_listener == null) {
                drawDefaultStyleSelectionAndHandles(canvas);
            } else {
                _listener.onSelectionDraw(canvas, _currentSelection);
            }
        }
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // The default selection is centred at half the width and height of the surface, or of the
        // view when no surface is set. Example: 800x600 from 0,0 gives 200,150,600,450.
        if (_currentSelection == null) {

            _currentSelection = new RectF();
            if (_availableSurface == null) {
                int hOffset = (right - left) / 4;
                int vOffset = (bottom - top) / 4;
                _currentSelection.left = hOffset;
                _currentSelection.right = (right - left) - hOffset;
                _currentSelection.top = vOffset;
                _currentSelection.bottom = (bottom - top) - vOffset;
            } else {
                float hOffset = _availableSurface.width() / 4f;
                float vOffset = _availableSurface.height() / 4f;
                _currentSelection.left = _availableSurface.left + hOffset;
                _currentSelection.right = _availableSurface.right - hOffset;
                _currentSelection.top = _availableSurface.top + vOffset;
                _currentSelection.bottom = _availableSurface.bottom - vOffset;
            }
        }

        // This is set after the selection so that the branch above used the view bounds.
        if (_availableSurface == null) {
            _availableSurface = new RectF(0, 0, right - left, bottom - top);
        }
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // Returning true makes the detector report each factor relative to the previous event, so
        // every call applies only the incremental change.
        applyScaleFactor(detector.getScaleFactor());
        boundToAvailableSurface(true);

        invalidate();
        return true;
    }

    @Override
    public boolean onScaleBegin(final ScaleGestureDetector detector) {
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (hasActiveSelection()) {

            if (!_enableKeepRatio) {
                // distanceX and distanceY are the previous position minus the current one, so
                // subtracting them makes the edge follow the finger.
                if (_leftBorderSelected) {
                    _currentSelection.left -= distanceX;
                }
                if (_rightBorderSelected) {
                    _currentSelection.right -= distanceX;
                }
                if (_topBorderSelected) {
                    _currentSelection.top -= distanceY;
                }
                if (_bottomBorderSelected) {
                    _currentSelection.bottom -= distanceY;
                }
            } else {
                if (_leftBorderSelected && _topBorderSelected) {

                    // The larger signed distance drives the drag, and the other axis is derived
                    // from the aspect ratio. Example: 200x100, distanceX 4, distanceY 1 gives dx 4
                    // and dy 4/200*100 = 2, so the result is 204x102. canDoInset gets the growth
                    // of width and height, so the right-bottom corner passes their negatives.
                    float dx = distanceX > distanceY ? distanceX : distanceY / _currentSelection.height() * _currentSelection.width();
                    float dy = distanceY > distanceX ? distanceY : distanceX / _currentSelection.width() * _currentSelection.height();

                    if (canDoInset(dx, dy)) {
                        _currentSelection.left -= dx;
                        _currentSelection.top -= dy;
                    }

                } else if (_rightBorderSelected && _bottomBorderSelected) {

                    float dx = distanceX > distanceY ? distanceX : distanceY / _currentSelection.height() * _currentSelection.width();
                    float dy = distanceY > distanceX ? distanceY : distanceX / _currentSelection.width() * _currentSelection.height();

                    if (canDoInset(-dx, -dy)) {
                        _currentSelection.right -= dx;
                        _currentSelection.bottom -= dy;
                    }

                } else if (_leftBorderSelected && _bottomBorderSelected) {

                    float dx = distanceX > distanceY ? distanceX : distanceY / _currentSelection.height() * _currentSelection.width();
                    float dy = distanceY > distanceX ? distanceY : distanceX / _currentSelection.width() * _currentSelection.height();

                    // After these two flips, dx is positive when distanceX is the larger signed
                    // value and negative when it is smaller, and dy the other way round, so the
                    // two always have opposite signs when the distances differ. Since left -= dx
                    // adds dx to the width while bottom -= dy subtracts dy from the height, width
                    // and height grow or shrink together. Example: 200x100, distanceX 4, distanceY
                    // -1 gives dx 4, dy 2 flipped to -2, so the result is 204x102.
                    if ((distanceX > distanceY && dx > 0) || (distanceX < distanceY && dx < 0)) {
                        // sign already matches, keep dx
                    } else {
                        dx = -dx;
                    }

                    if ((distanceY > distanceX && dy > 0) || (distanceY < distanceX && dy < 0)) {
                        // sign already matches, keep dy
                    } else {
                        dy = -dy;
                    }

                    if (canDoInset(dx, -dy)) {
                        _currentSelection.left -= dx;
                        _currentSelection.bottom -= dy;
                    }

                } else if (_rightBorderSelected && _topBorderSelected) {

                    float dx = distanceX > distanceY ? distanceX : distanceY / _currentSelection.height() * _currentSelection.width();
                    float dy = distanceY > distanceX ? distanceY : distanceX / _currentSelection.width() * _currentSelection.height();

                    // Same sign rule as the left-bottom corner. Here right -= dx subtracts dx from
                    // the width and top -= dy adds dy to the height, so opposite signs keep the
                    // ratio and the check uses (-dx, dy).
                    if ((distanceX > distanceY && dx > 0) || (distanceX < distanceY && dx < 0)) {
                        // sign already matches, keep dx
                    } else {
                        dx = -dx;
                    }

                    if ((distanceY > distanceX && dy > 0) || (distanceY < distanceX && dy < 0)) {
                        // sign already matches, keep dy
                    } else {
                        dy = -dy;
                    }

                    if (canDoInset(-dx, dy)) {
                        _currentSelection.right -= dx;
                        _currentSelection.top -= dy;
                    }

                } else if (_leftBorderSelected) {

                    // Half the proportional height change goes to each of top and bottom, so the
                    // ratio is kept and the edge stays vertically centred. Example: 200x100
                    // dragged by 10 gives dy 2.5 and a 210x105 result. These single-edge cases
                    // skip canDoInset, so only the boundToAvailableSurface call below limits the
                    // size.
                    float dy = (distanceX / _currentSelection.width()) * _currentSelection.height() / 2f;
                    _currentSelection.left -= distanceX;
                    _currentSelection.top -= dy;
                    _currentSelection.bottom += dy;

                } else if (_rightBorderSelected) {

                    float dy = (distanceX / _currentSelection.width()) * _currentSelection.height() / 2f;
                    _currentSelection.right -= distanceX;
                    _currentSelection.top += dy;
                    _currentSelection.bottom -= dy;

                } else if (_topBorderSelected) {

                    float dx = (distanceY / _currentSelection.height()) * _currentSelection.width() / 2f;
                    _currentSelection.top -= distanceY;
                    _currentSelection.left -= dx;
                    _currentSelection.right += dx;

                } else if (_bottomBorderSelected) {

                    float dx = (distanceY / _currentSelection.height()) * _currentSelection.width() / 2f;
                    _currentSelection.bottom -= distanceY;
                    _currentSelection.left += dx;
                    _currentSelection.right -= dx;

                }
            }
            boundToAvailableSurface(true);
        } else {
            // No border is grabbed, so this is a move. Deltas are truncated to whole pixels, and
            // non-strict bounding translates rather than clips, so the size is kept against the
            // surface edges.
            _currentSelection.offset((int) -distanceX, (int) -distanceY);
            boundToAvailableSurface(false);
        }
        invalidate();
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

        // The gesture detector is fed only while no pinch is in progress, so a pinch does not also
        // move or resize through onScroll.
        boolean consumed = _scaleGestureDetector.onTouchEvent(event);
        if (!_scaleGestureDetector.isInProgress()) {
            consumed = _gestureDetector.onTouchEvent(event);
        }

        // Start is reported only for a single-finger down that onDown accepted.
        if (consumed && event.getActionMasked() == MotionEvent.ACTION_DOWN && event.getPointerCount() == 1) {
            performRectUserInteractionStart();
        }

        // Only the last finger lifting, or a cancel, ends the interaction, clearing every border
        // flag and restoring all handles.
        if ((event.getActionMasked() == MotionEvent.ACTION_UP && event.getPointerCount() == 1) || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            _bottomBorderSelected = false;
            _rightBorderSelected = false;
            _topBorderSelected = false;
            _leftBorderSelected = false;
            _enableHandlesDraw = true;
            invalidate();
            performRectUserInteractionEnd();
        }

        return consumed || super.onTouchEvent(event);
    }

    public void setAvailableSurface(Rect availableSurface) {
        _availableSurface = new RectF(availableSurface);
        // The current selection is re-fitted immediately with strict clamping. With no selection
        // yet, nothing happens.
        boundToAvailableSurface(true);
    }

    /**
     * Allow to ignore touch event on the selection border. Default is true.
     *
     * @param enableBorderTouch {@code boolean}
     */
    public void setEnableBorderTouch(boolean enableBorderTouch) {
        _enableBorderTouch = enableBorderTouch;
    }

    /**
     * Defines if the selection should be resized with the ratio preserved
     *
     * @param enableKeepRatio {@code boolean}
     */
    public void setEnableKeepRatio(boolean enableKeepRatio) {
        _enableKeepRatio = enableKeepRatio;
    }

    public void setLimitExecutor(IRectLimitSelectionToolExecutor limitExecutor) {
        _limitExecutor = limitExecutor;
    }

    public void setMinimumRectSize(int minimumRectSize) {
        // This takes effect at the next bound or touch. The current selection is not resized here.
        _minimumRectSize = minimumRectSize;
    }

    public void setOutPaintingZoneColor(int color) {
        _paintOutZone.setColor(color);
    }

    /**
     * Keep current selection rect size and place it center with the current center point. If not contained in available surface, position the selection rect inside.
     *
     * @param centerX
     * @param centerY
     */
    protected void setRectCenter(float centerX, float centerY) {
        float left = centerX - _currentSelection.width() / 2;
        float top = centerY - _currentSelection.height() / 2;

        setSelection(left, top, left + _currentSelection.width(), top + _currentSelection.height());
        // Non-strict bounding translates, so the size is preserved when the new centre is near an
        // edge.
        boundToAvailableSurface(false);
    }

    public void setSelection(float left, float top, float right, float bottom) {
        if (_currentSelection == null) {
            _currentSelection = new RectF();
        }
        // No bounding is applied here, so the rect may lie outside the surface until the next
        // bound.
        _currentSelection.set(left, top, right, bottom);
        invalidate();
    }

    public void setSelection(Rect currentSelection) {
        // This neither bounds nor invalidates.
        _currentSelection = new RectF(currentSelection);
    }

    public interface IRectLimitSelectionToolExecutor {

        /**
         * This method is called through the process of RectSelection rectangle selection resizing. Implement it to apply the limitation you wish on the selection. For example, you may only allow
         * horizontal resizing or vertical resizing. Implementation is very simple : 1) Use the rectangle of the current selection as base. 2) Set the left, top, right and bottom as you need.
         * 3) Return the new rectangle.
         *
         * @param rect {@link RectSelectionTool} that calls the method
         * @return {@link RectF} that will serve as a base to do the selection.
         */
        RectF executeApplyLimits(final RectSelectionTool rect);
    }

    public interface RectSelectionToolListener {

        /**
         * This method is called at the end of a user interaction (touch of selection rect handles).
         */
        void onRectUserInteractionEnd();

        /**
         * This method is called at the start of a user interaction (touch of selection rect handles).
         */
        void onRectUserInteractionStart();

        /**
         * This method is called anytime there is a need to draw the selection rect. You are responsible to draw the selection. If you need to draw something over the selection rect (like a rule of
         * thirds, a zoom meter, etc..), you may ask for the tool current selection rect (while in this method) and do the drawing manually onto the canvas.
         *
         * @param canvas
         * @param selectionRect
         */
        void onSelectionDraw(final Canvas canvas, final RectF selectionRect);
    }

}
