/*
 * Tells whether a touch gesture is a mostly horizontal drag, measured from the last ACTION_DOWN it
 * received, a copy of which is kept between calls.
 */
package com.ralvavan.storekit.view.recyclerview;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class HorizontalScrollGestureDetector {

    private MotionEvent _lastInterceptEvent;
    private Context _context;

    public HorizontalScrollGestureDetector(Context context) {
        this._context = context;
    }

    /**
     * Ties count as horizontal and the slop must be strictly exceeded, so dx 20, dy 10, slop 16
     * gives true but dx 16 gives false.
     */
    public boolean isHorizontallyScrolling(float deltaX, float deltaY, int touchSlop) {
        final float absoluteDX = Math.abs(deltaX);
        final float absoluteDY = Math.abs(deltaY);
        return absoluteDX >= absoluteDY && absoluteDX > touchSlop;
    }

    public boolean onInterceptTouchEvent(MotionEvent event) {
        final int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            if (_lastInterceptEvent != null) {
                _lastInterceptEvent.recycle();
            }
            _lastInterceptEvent = MotionEvent.obtain(event);
        }
        // Returns false only for an ACTION_MOVE judged horizontal; deltas are first rounded to
        // whole pixels.
        return !(action == MotionEvent.ACTION_MOVE && _lastInterceptEvent != null && isHorizontallyScrolling(
                Math.round(event.getX() - _lastInterceptEvent.getX()),
                Math.round(event.getY() - _lastInterceptEvent.getY()),
                ViewConfiguration.get(_context).getScaledTouchSlop()));
    }
}
