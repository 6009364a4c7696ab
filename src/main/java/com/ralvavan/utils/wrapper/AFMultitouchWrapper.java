/*
 * Keeps one pinch's state across calls: a second finger going down starts it, moves with at least
 * two pointers update scale and focus, and any finger lifting or a cancel ends it. Outside a
 * pinch, events return false so the caller can handle them.
 */
package com.ralvavan.utils.wrapper;

import android.graphics.Point;
import android.view.MotionEvent;

/**
 * Turns two-finger touch events into scale events: begin, change and end of a pinch, with the
 * scale relative to the distance of the fingers at its start.
 */
public class AFMultitouchWrapper {

    public interface OnScaleCustomListener {
        void onScaleBegin(float scale, float focusX, float focusY, Point firstPointerPosition, Point secondPointerPosition);

        void onScaleEvent(float scale, float focusX, float focusY);

        void onScaleEnd(float scale, float focusX, float focusY);
    }

    private OnScaleCustomListener _listener;
    private boolean _scaling;
    private float _startDistance;
    private float _scale = 1f;
    private float _focusX;
    private float _focusY;

    public void setOnScaleCustomListener(OnScaleCustomListener listener) {
        _listener = listener;
    }

    /**
     * @return true when the event belongs to a pinch and was consumed
     */
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        // Only the down that makes exactly two pointers starts a pinch; a third finger's down
        // during a pinch is consumed but changes nothing.
        if (action == MotionEvent.ACTION_POINTER_DOWN && event.getPointerCount() == 2) {
            _startDistance = distance(event);
            _scale = 1f;
            // Two fingers on one spot give distance 0; no pinch starts then, so the later scale
            // division never divides by zero.
            _scaling = _startDistance > 0;
            if (_scaling && _listener != null) {
                updateFocus(event);
                _listener.onScaleBegin(_scale, _focusX, _focusY,
                        new Point((int) event.getX(0), (int) event.getY(0)),
                        new Point((int) event.getX(1), (int) event.getY(1)));
            }
            return _scaling;
        }
        if (!_scaling) {
            return false;
        }
        if (action == MotionEvent.ACTION_MOVE && event.getPointerCount() >= 2) {
            // Scale is relative to the start, and only pointers 0 and 1 count: fingers 100 px
            // apart at the start and 150 px now give 1.5.
            _scale = distance(event) / _startDistance;
            updateFocus(event);
            if (_listener != null) {
                _listener.onScaleEvent(_scale, _focusX, _focusY);
            }
        } else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP
                || action == MotionEvent.ACTION_CANCEL) {
            // Lifting any finger ends the pinch, even if two stay down; the end call reports the
            // last scale and focus.
            _scaling = false;
            if (_listener != null) {
                _listener.onScaleEnd(_scale, _focusX, _focusY);
            }
        }
        return true;
    }

    private void updateFocus(MotionEvent event) {
        _focusX = (event.getX(0) + event.getX(1)) / 2;
        _focusY = (event.getY(0) + event.getY(1)) / 2;
    }

    private static float distance(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1);
        float dy = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(dx * dx + dy * dy);
    }
}
