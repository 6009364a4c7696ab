package com.ralvavan.storekit.view.itemdecoration.sticky;

import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * Routes touches on a sticky header. Vertical drags go to the intercepting view. Horizontal drags
 * go first to the header's children and fall back to the intercepting view when no child consumes
 * them.
 */
public class StickyHeaderGestureDispatcher
{
    /**
     * MotionEvent of the ACTION_DOWN
     */

    private
    MotionEvent _lastDownEvent;

    /**
     * View receiving the intercepted gestures
     */

    private
    View _viewToIntercept;

    /**
     * Boolean indicating that the scrolling on the vertical axis is in progress
     */

    private
    boolean _scrollStateIsVertical = false;

    /**
     * Boolean indicating that the scrolling on the horizontal axis is in progress
     */

    private
    boolean _scrollStateIsHorizontal = false;

    /**
     * Boolean indicating that something is currently being scrolled and should not be dispatched to the underlying view
     */

    private
    boolean _isScrollLocked = false;
    private boolean _isScrollLockedHorizontal = false;

    /**
     * Offers the event to each child in order until one consumes it. Coordinates are not
     * translated into child space. Returns false for a view that is not a ViewGroup.
     */
    private
    boolean dispatchEventToView (View pView, MotionEvent event)
    {
        boolean lReturn = false;

        if (pView == null || event == null)
            return lReturn;

        if (!(pView instanceof ViewGroup))
            return lReturn;

        for (int i = 0, children = ((ViewGroup) pView).getChildCount(); i < children && !lReturn; i++)
        {
            View child = ((ViewGroup) pView).getChildAt(i);
            lReturn = child.dispatchTouchEvent(event);
        }

        return lReturn;
    }

    private
    boolean dispatchEventToView (View pView, MotionEvent event, int lxDelta, int lyDelta)
    {
        boolean lReturn = false;
        if (event != null)
        {
            event.offsetLocation(lxDelta, lyDelta);
            lReturn = dispatchEventToView(pView, event);
        }
        return lReturn;
    }

    public static
    boolean isHorizontallyScrolling (float xDistance, float yDistance, int touchSlop)
    {
        // Equal distances above the slop count as horizontal, because the vertical test needs a
        // strictly larger y distance. At most one of the two tests is true.
        return Math.abs(xDistance) >= Math.abs(yDistance) && Math.abs(xDistance) > touchSlop;
    }

    public static
    boolean isVerticallyScrolling (float xDistance, float yDistance, int touchSlop)
    {
        return Math.abs(yDistance) > Math.abs(xDistance) && Math.abs(yDistance) > touchSlop;
    }

    /**
     * Reset all states
     */
    private
    void resetStates ()
    {
        _isScrollLocked = false;
        _scrollStateIsHorizontal = _scrollStateIsVertical = false;
        _isScrollLockedHorizontal = false;
    }

    public
    View getViewToInterceptGesture (View view)
    {
        // Defaults to the direct parent of the view.
        return _viewToIntercept != null ? _viewToIntercept : (View) view.getParent();
    }

    public
    boolean onInterceptTouchEvent (View view, MotionEvent event)
    {
        int action = event.getAction();

        if (view == null)
            return false;

        // Keep a copy of the MotionEvent as soon as the Down Action occurs
        if (action == MotionEvent.ACTION_DOWN)
        {
            // A copy is kept because the framework reuses the original event after dispatch.
            if (_lastDownEvent != null)
                _lastDownEvent.recycle();
            _lastDownEvent = MotionEvent.obtain(event);
            //reset all states
            resetStates();
        }

        if (action == MotionEvent.ACTION_MOVE)
        {
            if (_lastDownEvent != null)
            {
                // Get the current scroll amounts
                int lxscroll = Math.round(event.getX() - _lastDownEvent.getX());
                int lyscroll = Math.round(event.getY() - _lastDownEvent.getY());

                final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

                // Proceed if a scroll is performed
                if (isVerticallyScrolling(lxscroll, lyscroll, touchSlop) || isHorizontallyScrolling(lxscroll, lyscroll, touchSlop))
                    return true;
            }
        }

        return false;
    }

    /**
     * Depending on the current scrolling axis, dispatches the touch either to the
     * children of the given view or to the view intercepting the gesture.
     *
     * @param view  The View the touch event has been dispatched to.
     * @param event The MotionEvent object containing full information about
     *              the event.
     * @return True if the event has been consumed, false otherwise.
     */
    public
    boolean onTouch (View view, MotionEvent event)
    {
        final int action = MotionEventCompat.getActionMasked(event);

        if (view == null)
            return false;

        boolean lReturn = false;

        switch (action)
        {
            case MotionEvent.ACTION_UP:
                if (_scrollStateIsVertical)
                {
                    //calculate touch on the view that intercept
                    event.offsetLocation(view.getLeft(), view.getTop());
                    lReturn = getViewToInterceptGesture(view).onTouchEvent(event);
                }
                if (_scrollStateIsHorizontal)
                {
                    lReturn = dispatchEventToView(view, event);
                    if (!lReturn)
                    {
                        //calculate touch on the view that intercept
                        event.offsetLocation(view.getLeft(), view.getTop());
                        lReturn = getViewToInterceptGesture(view).onTouchEvent(event);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Get the current scroll amounts
                int lxscroll = Math.round(event.getX() - _lastDownEvent.getX());
                int lyscroll = Math.round(event.getY() - _lastDownEvent.getY());

                final int touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();

                // If a scroll is already in progress, the scroll axis is kept and we only re-dispatch the event we receive.
                if (!_isScrollLocked || (!_scrollStateIsVertical && !_scrollStateIsHorizontal))
                {
                    final boolean lWasVertical = _scrollStateIsVertical;
                    final boolean lWasHorizontal = _scrollStateIsHorizontal;
                    _scrollStateIsVertical = isVerticallyScrolling(lxscroll, lyscroll, touchSlop);
                    _scrollStateIsHorizontal = isHorizontallyScrolling(lxscroll, lyscroll, touchSlop);

                    // Proceed if a scroll is performed
                    if (_scrollStateIsVertical && !lWasVertical)
                    {
                        //calculate initial event one time
                        _lastDownEvent.offsetLocation(view.getLeft(), view.getTop());
                        // Replays the stored down event so the receiver starts its gesture from
                        // the original touch point.
                        getViewToInterceptGesture(view).onTouchEvent(_lastDownEvent);
                        _lastDownEvent.offsetLocation(-view.getLeft(), -view.getTop());
                    }

                    if (_scrollStateIsHorizontal && !lWasHorizontal)
                    {
                        if (!dispatchEventToView(view, _lastDownEvent))
                        {
                            //calculate initial event one time
                            _lastDownEvent.offsetLocation(view.getLeft(), view.getTop());
                            getViewToInterceptGesture(view).onTouchEvent(_lastDownEvent);
                            _lastDownEvent.offsetLocation(-view.getLeft(), -view.getTop());
                        }
                    }
                }
                // The only movements that are paid attention here are those which are either pure
                // horizontal or pure vertical

                if (_scrollStateIsVertical)
                {
                    event.offsetLocation(view.getLeft(), view.getTop());
                    lReturn = getViewToInterceptGesture(view).onTouchEvent(event);
                }

                if (_scrollStateIsHorizontal)
                {
                    if (_isScrollLockedHorizontal)
                    {
                        lReturn = dispatchEventToView(view, event);
                    }
                    else
                    {
                        lReturn = dispatchEventToView(view, event);
                        // Once a child consumes a horizontal move, later moves go only to the
                        // children.
                        _isScrollLockedHorizontal = lReturn;

                        //the view can't handle the scroll, so we do it
                        if (!lReturn)
                        {
                            event.offsetLocation(view.getLeft(), view.getTop());
                            lReturn = getViewToInterceptGesture(view).onTouchEvent(event);
                        }
                    }
                }
                // The axis locks only while moves are consumed.
                _isScrollLocked = lReturn;
                break;
            default:
                // Down, cancel and pointer actions go to the children; a cancel during a drag also
                // goes to the intercepting view.
                final boolean handled = dispatchEventToView(view, event);
                lReturn = handled;
                if (action == MotionEvent.ACTION_CANCEL && (_scrollStateIsVertical || _scrollStateIsHorizontal))
                {
                    event.offsetLocation(view.getLeft(), view.getTop());
                    lReturn = getViewToInterceptGesture(view).onTouchEvent(event) || handled;
                }
        }

        return lReturn;
    }

    public
    void setViewToIntercept (View viewToIntercept)
    {
        _viewToIntercept = viewToIntercept;
    }
}// End of class
