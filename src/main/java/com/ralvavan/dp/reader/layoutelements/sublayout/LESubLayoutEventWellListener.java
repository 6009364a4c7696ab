/*
 * Routes gestures received by a sub-layout element to an ordered list of child touch receivers.
 * beginGesture first asks the parent class whether the element accepts the gesture, then offers it
 * to the children in order. The first child that accepts a horizontal or vertical scroll becomes
 * the priority view for that axis. Later scroll and fling calls go straight to that view, and
 * endGesture clears it. With no priority view, a scroll goes to the first child that reports it
 * can handle the direction. Children are only consulted when the description's scroll direction is
 * non-zero; scale is forwarded to the current layout container when scaling is also enabled.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;

import java.util.ArrayList;
import java.util.List;

public class LESubLayoutEventWellListener extends LayoutElementEventWellListener<LESubLayout> {

    /**
     * Earlier entries get the first chance at every gesture; the add method keeps entries unique.
     */
    List<ITouchEventWell> _eventsReceivers = new ArrayList<ITouchEventWell>();

    /**
     * Set in beginGesture by an accepting child and cleared by endGesture of the same axis; the
     * vertical field below works the same way.
     */
    private ITouchEventWell _scrollHorizontalPriorityView;

    private ITouchEventWell _scrollVerticalPriorityView;

    public LESubLayoutEventWellListener(LESubLayout layoutElementView) {
        super(layoutElementView);
    }

    /**
     * A view already present is ignored and keeps its position; atBeginning puts a new view ahead
     * of all others.
     */
    public void addViewToReceiveEvents(ITouchEventWell view, boolean atBeginning) {
        if (!_eventsReceivers.contains(view)) {
            if (atBeginning) {
                _eventsReceivers.add(0, view);
            } else {
                _eventsReceivers.add(view);
            }
        }
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction, Constants.Point fingerPosition) {
        ITouchEventWell child;
        boolean handled;
        // If the element itself refuses the gesture, false is returned without offering it to any
        // child.
        handled = super.beginGesture(gestureType, direction, fingerPosition);
        if (handled) {
            // The parent's true only means the element accepts the gesture; from here on, handled
            // tracks whether a child took it.
            handled = false;
            // Stops at the first accepting child; with scroll direction 0 no child is asked.
            for (int i = 0; !handled && i < _eventsReceivers.size(); i++) {
                child = _eventsReceivers.get(i);
                if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
                    // the first child that begins the gesture becomes the priority view for scrolls
                    handled = child.beginGesture(gestureType, direction, fingerPosition);
                    if (handled) {
                        if (gestureType == ITouchEventWell.GestureType.ScrollHorizontal) {
                            _scrollHorizontalPriorityView = child;
                        }
                        if (gestureType == ITouchEventWell.GestureType.ScrollVertical) {
                            _scrollVerticalPriorityView = child;
                        }
                    }
                }
            }

            // A fling counts as handled when one non-null view holds both the horizontal and
            // vertical priority.
            if (gestureType == ITouchEventWell.GestureType.Fling) {
                if (_scrollHorizontalPriorityView == _scrollVerticalPriorityView && _scrollHorizontalPriorityView != null) {
                    handled = true;
                }
            }

            // An unclaimed scale is still accepted when scrolling and scaling are both enabled in
            // the description.
            if (gestureType.equals(ITouchEventWell.GestureType.Scale) && !handled) {
                handled = getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0 && getLayoutElement().getLayoutElementDescription().isScaleGestureEnable();
            }
        }

        return handled;

    }

    /**
     * Runs only the parent's acceptance check, without offering the gesture to children or setting
     * priority views.
     */
    public boolean canHandleGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction, Constants.Point fingerPosition){
        return super.beginGesture(gestureType, direction, fingerPosition);

    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {

        boolean handled = false;

        // The priority view alone receives the end and is cleared; the result is returned without
        // consulting other receivers.
        if (gestureType == ITouchEventWell.GestureType.ScrollHorizontal && _scrollHorizontalPriorityView != null) {
            handled = _scrollHorizontalPriorityView.endGesture(gestureType, direction);
            _scrollHorizontalPriorityView = null;
            return handled;
        }

        if (gestureType == ITouchEventWell.GestureType.ScrollVertical && _scrollVerticalPriorityView != null) {
            handled = _scrollVerticalPriorityView.endGesture(gestureType, direction);
            _scrollVerticalPriorityView = null;
            return handled;
        }

        // Without a matching priority view, the first receiver that handles the end stops the
        // loop.
        for (int i = 0; !handled && i < _eventsReceivers.size(); i++) {
            handled = _eventsReceivers.get(i).endGesture(gestureType, direction);
        }

        return handled;
    }


    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean handled = false;
        ITouchEventWell child;
        // Horizontal priority wins over vertical; the child receives only the velocities, with
        // null motion events.
        if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
            if (_scrollHorizontalPriorityView != null) {
                child = _scrollHorizontalPriorityView;
                handled = child.fling(null, null, velocityX, velocityY);
            } else if (_scrollVerticalPriorityView != null) {
                child = _scrollVerticalPriorityView;
                handled = child.fling(null, null, velocityX, velocityY);
            }
        }
        return handled;
    }

    public PagerLayoutEventWell getPager() {
        return getLayoutElement().getPager().getPagerLayoutEventWell();
    }

    @Override
    public boolean isHandledScroll(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {
        // Reports every scroll type and direction as handled.
        return true;
    }

    public void removeViewToReceiveEvents(ITouchEventWell view) {
        if (_eventsReceivers.contains(view)) {
            _eventsReceivers.remove(view);
        }
    }

    @Override
    public ITouchEventWell.GestureReturn scale(float focusX, float focusY, float scaleFactor) {
        ITouchEventWell.GestureReturn returnValue = ITouchEventWell.GestureReturn.DispatchNotHandled;

        if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0 &&
                getLayoutElement().getLayoutElementDescription().isScaleGestureEnable()) {
            // Delegates to the event well listener of the element's current layout container and
            // returns its result.
            returnValue = getLayoutElement().getCurrentLayoutContainer().getEventWellListener().scale(focusX, focusY, scaleFactor);
        }
        return returnValue;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent ev, float distanceX) {
        ITouchEventWell.GestureReturn ret = ITouchEventWell.GestureReturn.NotHandled;
        ITouchEventWell child;
        boolean handled = false;
        ITouchEventWell.GestureDirection direction;
        // E.g. distanceX of -12 maps to Right; 0 or any positive value maps to Left.
        if (distanceX < 0) {
            direction = ITouchEventWell.GestureDirection.Right;
        } else {
            direction = ITouchEventWell.GestureDirection.Left;
        }
        // A priority view that refuses this direction yields NotHandled, even if another child
        // could take the scroll.
        if (_scrollHorizontalPriorityView != null) {
            if (_scrollHorizontalPriorityView.isHandledScroll(ITouchEventWell.GestureType.ScrollHorizontal, direction)) {
                ret = _scrollHorizontalPriorityView.scrollHorizontal(ev, distanceX);
            }
        } else {
            if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
                // The first child accepting the direction receives the scroll, and its return
                // value is passed back.
                for (int i = 0; !handled && i < _eventsReceivers.size(); i++) {
                    child = _eventsReceivers.get(i);
                    handled = child.isHandledScroll(ITouchEventWell.GestureType.ScrollHorizontal, direction);
                    if (handled) {
                        ret = child.scrollHorizontal(ev, distanceX);
                    }
                }
            }
        }
        return ret;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollVertical(MotionEvent ev, float distanceY) {
        ITouchEventWell.GestureReturn ret = ITouchEventWell.GestureReturn.NotHandled;
        ITouchEventWell child;
        boolean handled = false;
        ITouchEventWell.GestureDirection direction;
        // E.g. distanceY of -5 maps to Bottom; 0 or any positive value maps to Top.
        if (distanceY < 0) {
            direction = ITouchEventWell.GestureDirection.Bottom;
        } else {
            direction = ITouchEventWell.GestureDirection.Top;
        }
        // Same rule as horizontal: a refusing priority view yields NotHandled without trying other
        // children.
        if (_scrollVerticalPriorityView != null) {
            if (_scrollVerticalPriorityView.isHandledScroll(ITouchEventWell.GestureType.ScrollVertical, direction)) {
                ret = _scrollVerticalPriorityView.scrollVertical(ev, distanceY);
            }
        } else {
            if (getLayoutElement().getLayoutElementDescription().getScrollDirection() != 0) {
                for (int i = 0; !handled && i < _eventsReceivers.size(); i++) {
                    child = _eventsReceivers.get(i);
                    handled = child.isHandledScroll(ITouchEventWell.GestureType.ScrollVertical, direction);
                    if (handled) {
                        ret = child.scrollVertical(ev, distanceY);
                    }
                }
            }
        }
        return ret;
    }
}
