package com.ralvavan.dp.reader.layoutelements.draw;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEDrawDescription;
import com.ralvavan.utils.DeviceUtils;

/**
 * Event well listener for {@link LEDraw}.
 */
public class LEDrawEventWellListener extends LayoutElementEventWellListener<LEDraw> {

    /**
     * _inGesture
     */
    private boolean _inGesture;

    private int[] _lePos = new int[2];
    private Constants.Point _lePoint = new Constants.Point();

    /**
     * Construct a new LEDrawEventWellListener for the provided {@link LEDraw}
     * 
     * @param draw
     *            The {@link LEDraw} to listen.
     */
    public LEDrawEventWellListener(LEDraw draw) {
        super(draw);
        // default
        _inGesture = false;
    }

    /**
     * Return <code>true</code> is the tool mode is brush, <code>false</code> otherwise.
     * 
     * @return <code>true</code> is the tool mode is brush, <code>false</code> otherwise.
     */
    private boolean brushMode() {
        // The eraser counts as brush mode because it goes through the same brushInit, brushUpdate
        // and brushStop calls.
        if (_layoutElement.getTool() == LEDrawDescription.Tool.BRUSH || _layoutElement.getTool() == LEDrawDescription.Tool.ERASER) {
            return true;
        }
        return false;
    }

    /**
     * Return <code>true</code> if the user zoomed and the element covers most of the screen, <code>false</code> otherwise.
     * 
     * @return <code>true</code> if the user zoomed and the element covers most of the screen, <code>false</code> otherwise.
     */
    private boolean ignorePointers() {
        // At scale 1.0 pointers are never ignored.
        double scale = _layoutElement.getParentScale();
        if (scale != 1.0) {
            Point size = DeviceUtils.getDisplaySize(_layoutElement.getContext());

            // A display-sized rectangle placed relative to the element's bounds and screen
            // position. It is compared with the element's own rectangle.
            Constants.Rect userVisibleRect = new Constants.Rect(_layoutElement.getBounds().origin.x - _lePos[0], _layoutElement.getBounds().origin.y - _lePos[1], size.x, size.y);
            Constants.Rect leRect = new Constants.Rect(_layoutElement.getBounds().origin.x, _layoutElement.getBounds().origin.y, _layoutElement.getWidth(), _layoutElement.getHeight());

            // Above 95 percent the gesture is declined, so it is not drawn on.
            if (userVisibleRect.percentSurface(leRect) > 95.0) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Update the point to the LE point.
     * 
     * @param x
     *            The x.
     * @param y
     *            The y.
     */
    private void updateLEPoint(double x, double y) {
        _lePoint.x = (int) (x - _lePos[0]);
        _lePoint.y = (int) (y - _lePos[1]);
    }

    /**
     * Update the point to the LE point.
     * 
     * @param point
     *            The screen point.
     */
    private void updateLEPoint(Constants.Point point) {
        updateLEPoint(point.x, point.y);
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection dir, Constants.Point point) {
        boolean ret = super.beginGesture(type, dir, point) && getLayoutElement().getVisibility() == View.VISIBLE;
        if (ret) {

            // Must run before ignorePointers, which reads _lePos.
            _layoutElement.getLocationOnScreen(_lePos);
            updateLEPoint(point);

            if (ignorePointers()) {
                return false;
            }

            // A pinch ends any stroke in progress so the zoom does not draw, and the gesture is
            // declined.
            if (type == ITouchEventWell.GestureType.Scale) {
                _inGesture = false;
                _layoutElement.brushStop();
                return false;
            }

            boolean isBeginning = type == ITouchEventWell.GestureType.OnDown;
            boolean isEnding = type == ITouchEventWell.GestureType.TouchUp;
            boolean isSimpleTap = type == ITouchEventWell.GestureType.SingleTapUp;

            if (isBeginning && brushMode()) {
                // _inGesture follows brushInit's result, so scroll updates only reach a stroke
                // that actually started.
                ret = _layoutElement.brushInit(_lePoint);
                _inGesture = ret;
            } else if (isSimpleTap) {
                switch (_layoutElement.getTool()) {
                case BRUSH:
                case ERASER:
                    _layoutElement.brushStampAt(_lePoint);
                    break;
                case FILL:
                    _layoutElement.fill(_lePoint);
                    break;
                default:
                    break;
                }
            } else if (isEnding) {
                // TouchUp always stops the brush, even when no stroke was started.
                _layoutElement.brushStop();
                _inGesture = false;
            }
        }

        return ret;
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType type, ITouchEventWell.GestureDirection dir) {
        return false;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent e, float distanceX) {
        if (_inGesture && brushMode()) {
            // Uses the screen origin captured at the gesture's start; _lePos is not refreshed
            // during the stroke.
            updateLEPoint(e.getRawX(), e.getRawY());
            _layoutElement.brushUpdate(_lePoint);
        }
        // Always reports Handled, even when no stroke is active.
        return ITouchEventWell.GestureReturn.Handled;
    }
}
