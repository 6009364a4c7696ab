/*
 * Tracks two pointers from the moment the second one goes down. It stops tracking when another
 * finger goes down, a finger lifts, or a finger moves beyond the touch slop. It reports once both
 * fingers have stayed put for the long press timeout, handing the listener the rectangle between
 * the two start points in screen coordinates. Callers feed it each touch event of the view.
 */
package com.ralvavan.utils.gesture;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Detects the clipping gesture: two fingers held still on the view for a long press; the
 * rectangle between them is the zone to clip.
 */
public class ClippingGestureDetector {

    public interface OnClippingGestureListener {
        void onClippingGesture(Rect selectedRect);
    }

    private final OnClippingGestureListener _listener;
    private final View _view;
    private final int _touchSlop;
    private final long _holdDuration = ViewConfiguration.getLongPressTimeout();

    /**
     * Shared between events: set when two fingers are down and cleared on any cancel and after
     * reporting, so each hold reports at most once.
     */
    private boolean _tracking;
    private long _downTime;
    private float _x0, _y0, _x1, _y1;

    public ClippingGestureDetector(Context context, OnClippingGestureListener listener, View view) {
        _listener = listener;
        _view = view;
        _touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @return true when the event completed the gesture
     */
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger goes down with a count of three and stops tracking.
                if (event.getPointerCount() == 2) {
                    _tracking = true;
                    _downTime = event.getEventTime();
                    _x0 = event.getX(0);
                    _y0 = event.getY(0);
                    _x1 = event.getX(1);
                    _y1 = event.getY(1);
                } else {
                    _tracking = false;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (_tracking && event.getPointerCount() == 2) {
                    if (moved(event.getX(0), _x0) || moved(event.getY(0), _y0)
                            || moved(event.getX(1), _x1) || moved(event.getY(1), _y1)) {
                        _tracking = false;
                    } else if (event.getEventTime() - _downTime >= _holdDuration) {
                        _tracking = false;
                        int[] location = new int[2];
                        if (_view != null) {
                            _view.getLocationOnScreen(location);
                        }
                        Rect rect = new Rect((int) Math.min(_x0, _x1), (int) Math.min(_y0, _y1),
                                (int) Math.max(_x0, _x1), (int) Math.max(_y0, _y1));
                        // Event coordinates are relative to the view, so adding its screen
                        // location gives screen coordinates, e.g. points (10,50) and (110,20) in a
                        // view at (0,100) give (10,120)-(110,150); with no view the offset is 0.
                        rect.offset(location[0], location[1]);
                        _listener.onClippingGesture(rect);
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                _tracking = false;
                break;
            default:
                break;
        }
        return false;
    }

    private boolean moved(float value, float start) {
        return Math.abs(value - start) > _touchSlop;
    }
}
