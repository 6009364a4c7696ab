/*
 * Routes touch input from a transparent FrameLayout to an ordered queue of ITouchEventWell
 * receivers. Each recognised gesture (down, taps, long press, scroll, fling, scale, touch up) is
 * offered to receivers in queue order through beginGesture until one accepts it. onTouchEvent
 * sends single-pointer events to a GestureDetector and multi-pointer events to a
 * ScaleGestureDetector, and optionally to a ClippingGestureDetector; their callbacks land back on
 * this class. During a scroll the accepting horizontal and vertical receivers are remembered as
 * priority views, so later scroll steps, fling and the final touch up go straight to them until
 * endScroll runs on ACTION_UP. getInstance keeps one instance per Context in a static map until
 * releaseInstance removes it, and GlobalGestureListener objects are told when a scroll axis or
 * scale ends.
 */
package com.ralvavan.dp.reader.engine;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.OnScaleGestureListener;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureReturn;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerEventWellListener;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutContainerEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.gesture.ClippingGestureDetector;
import com.ralvavan.utils.gesture.ClippingGestureDetector.OnClippingGestureListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the detector listener interfaces itself, so the three detectors built in the fields
 * and constructor call straight back into this object, and all per-gesture state below is shared
 * between those callbacks and onTouchEvent.
 */
public class EventWellLayout extends FrameLayout implements OnScaleGestureListener, OnGestureListener, OnDoubleTapListener, OnClippingGestureListener {

    private static final boolean DEBUG_LOCKS = false;

    /**
     * Static, so switching clipping on or off applies to every instance in the process;
     * onTouchEvent reads it on each multi-pointer event.
     */
    private static boolean sEnableClippingGesture = false;

    /**
     * Records which axis found the current scroll receivers; onScroll forces a new search after
     * DispatchNotHandled only when the failing axis matches this type or the type is Pan.
     */
    public static enum ScrollPriorityType {
        Horizontal, Vertical, Pan
    }

    /**
     * Directions for the current scroll, taken from the sign of the distances in
     * dispatchScrollX/Y, passed to endGesture and touchUp, and reset to None by endScroll.
     */
    private GestureDirection _gestureDirectionHorizontal = GestureDirection.None, _gestureDirectionVertical = GestureDirection.None;
    /**
     * When _isActivated is false, onTouchEvent skips all detectors. _isScaleEnded is set by
     * onScaleEnd so the first single-finger callbacks after a pinch are ignored.
     * _needToRestoreGesture makes onScroll search again after a receiver reports
     * DispatchNotHandled.
     */
    private boolean _isActivated = true, _isScaleEnded = false, _needToRestoreGesture;
    /**
     * True at construction and after endScroll, so the first onScroll of each gesture searches the
     * queue instead of reusing the previous receivers.
     */
    private boolean _needInitPriorityView;
    // Layout position calculation options
    private boolean _positionfromScreen;
    /**
     * One-shot flag set by interceptNextEvent and consumed by onInterceptTouchEvent.
     */
    protected boolean _interceptNext = false;

    /**
     * Strongly keyed by Context, so an instance and its Context stay referenced until
     * releaseInstance removes the entry.
     */
    private static final Map<Context, EventWellLayout> _instances = new HashMap<>();
    /**
     * Reused Points: calculatePoint always returns the same _pointRecycle object, so a caller
     * keeping the result sees it overwritten by the next call; wouldGestureBeHandled uses the
     * other object.
     */
    private Point _awesomeCustomPointClass = new Point(), _pointRecycle = new Point();
    /**
     * Reused buffer for getLocationOnScreen, shared by calculatePoint,
     * handleEventByAnotherLayoutElement and onBridgeTouchEvent.
     */
    private int[] _locationOnScreenRecycle = new int[2];
    private ScrollPriorityType _scrollPriorityType;

    /**
     * Receiver queue where index 0 is asked first. Copy-on-write iteration works on a snapshot, so
     * a receiver may add or remove entries from inside a callback without a
     * ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ITouchEventWell> _viewsWantEvents = new CopyOnWriteArrayList<ITouchEventWell>();
    /**
     * Listeners notified by performOnGestureEnded.
     */
    private CopyOnWriteArrayList<GlobalGestureListener> _viewHandelGesture = new CopyOnWriteArrayList<>();

    /**
     * The scale receiver lives from onScaleBegin to onScaleEnd. The scroll receivers are chosen in
     * onScroll and are often the same object for both axes. The previous pair is kept only so
     * onScroll can compare it with a fresh search.
     */
    private ITouchEventWell _scalePriorityView = null, _scrollHorizontalPriorityView = null, _scrollVerticalPriorityView = null, _previousHorizontalPriorityView = null,
            _previousVerticalPriorityView = null;

    /**
     * Event last passed to onDoubleTapEvent; onDown compares by identity to skip it.
     */
    private MotionEvent _lastDoubleTapEvent = null;

    /**
     * Field initialisers run after the super constructor, so getContext() already returns the
     * context here.
     */
    private ScaleGestureDetector _scaleDetector = new ScaleGestureDetector(getContext(), this);

    private ClippingGestureDetector _clippingDetector = new ClippingGestureDetector(getContext(), this, this);

    /**
     * Gesture Detector
     */
    private android.view.GestureDetector _gestureDetector;

    /**
     * Creating the layout directly does not register it in the static map; only getInstance does.
     */
    public EventWellLayout(Context context) {
        super(context);
        _gestureDetector = new GestureDetector(context, this);
        // Without this listener onDoubleTap, onDoubleTapEvent and onSingleTapConfirmed would never
        // be called.
        _gestureDetector.setOnDoubleTapListener(this);
        _needInitPriorityView = true;
        _positionfromScreen = false;
        buildUI();
    }

    private void buildUI() {
        setBackgroundColor(Color.TRANSPARENT);
    }

    public static void enableClippingGesture(boolean enableClippingGesture) {
        sEnableClippingGesture = enableClippingGesture;
    }

    /**
     * Returns the instance cached for this Context, creating and caching it on the first call, so
     * two different Contexts get two separate layouts.
     */
    public static EventWellLayout getInstance(Context context) {
        EventWellLayout aufollowWellView = _instances.get(context);
        if (aufollowWellView == null) {
            aufollowWellView = new EventWellLayout(context);
            _instances.put(context, aufollowWellView);
        }
        return aufollowWellView;
    }

    /**
     * Once interceptNextEvent has been called, the next event heading to a child is taken by this
     * layout, so it and the rest of that gesture reach onTouchEvent; the flag is cleared at once,
     * so only one interception happens.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (_interceptNext) {
            _interceptNext = false;
            return true;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    public static boolean isClippingGestureEnable() {
        return sEnableClippingGesture;
    }

    public void activate() {
        this._isActivated = true;

    }

    /**
     * Add the newView to the last position in the request queue.
     * <p>
     * @param newView
     *            the new view
     */
    public void addViewLastToReceiveEvents(ITouchEventWell newView) {
        // Null is ignored; there is no duplicate check, so adding a view already queued makes it
        // appear, and be asked, twice.
        if (newView != null) {
            _viewsWantEvents.add(newView);
        }
    }

    /**
     * Null is ignored; the listener then receives onGestureEnded for every scroll axis or scale
     * that ends.
     */
    public void addViewToHandelGesture(GlobalGestureListener gestureHandler) {
        if (gestureHandler != null) {
            _viewHandelGesture.add(gestureHandler);
        }
    }

    /**
     * Add the newView to the requested position in the query queue.
     * <p>
     * @param newView
     *            the new view
     */
    public void addViewToReceiveEvents(int position, ITouchEventWell newView) {
        // The position must be between 0 and the queue size, as List.add requires, otherwise the
        // list throws.
        if (newView != null) {
            _viewsWantEvents.add(position, newView);
        }
    }

    /**
     * Add the newView to the first position in the request queue.
     * <p>
     * @param newView
     *            the new view
     */
    public void addViewToReceiveEvents(ITouchEventWell newView) {
        if (newView != null) {
            _viewsWantEvents.add(0, newView);
        }
    }

    /**
     * Add the newView just before the given view in the request queue, or to the first position if that view is not in it.
     * <p>
     * @param newView
     *            the new view
     */
    public void addViewToReceiveEventsBeforeView(ITouchEventWell newView, ITouchEventWell view) {
        // Example: with queue [A, B], inserting N before B gives [A, N, B], while inserting before
        // an unqueued view X gives [N, A, B].
        int index = _viewsWantEvents.indexOf(view);

        if (newView != null) {
            if (index != -1) {
                _viewsWantEvents.add(index, newView);
            } else {
                _viewsWantEvents.add(0, newView);
            }
        }
    }

    /**
     * Converts layout-local coordinates into the space receivers expect. When
     * setPositionFromScreen(true) was called, the layout's screen offset is added, so x = 10 with
     * the layout's left edge at 100 gives 110.
     */
    public Point calculatePoint(float x, float y) {
        _pointRecycle.x = x;
        _pointRecycle.y = y;
        if (_positionfromScreen) {
            getLocationOnScreen(_locationOnScreenRecycle);
            _pointRecycle.x += _locationOnScreenRecycle[0];
            _pointRecycle.y += _locationOnScreenRecycle[1];
        }
        return _pointRecycle;
    }

    /**
     * Clear all the view in the request queue.
     */
    public void clearViewToReceiveEvents() {
        // Priority views are not reset, so a scroll or scale in progress keeps its receivers.
        _viewsWantEvents.clear();
    }

    /**
     * Also called by onClippingGesture; activate turns handling back on.
     */
    public void desactivate() {
        _isActivated = false;
    }

    /**
     * GestureDetector distances are previous minus current position, so a negative distanceX
     * (finger moving right) gives Right and a positive one gives Left.
     */
    public boolean dispatchScrollX(float distanceX, Point pt) {
        _gestureDirectionHorizontal = GestureDirection.None;
        if (distanceX < 0) {
            _gestureDirectionHorizontal = GestureDirection.Right;
        } else if (distanceX > 0) {
            _gestureDirectionHorizontal = GestureDirection.Left;
        }
        boolean isEventHandled = false;
        _scrollHorizontalPriorityView = null;

        // A pager already holding vertical scroll also takes horizontal scroll, and the step
        // counts as handled even when its beginGesture declines; this depends on the vertical
        // receiver being set before the call.
        if (_scrollVerticalPriorityView != null && _scrollVerticalPriorityView instanceof PagerLayoutEventWell) {
            _scrollHorizontalPriorityView = _scrollVerticalPriorityView;
            if (_scrollHorizontalPriorityView.beginGesture(GestureType.ScrollHorizontal, _gestureDirectionHorizontal, pt))
                performOnGestureHandled(_scrollHorizontalPriorityView, GestureType.ScrollHorizontal, _gestureDirectionHorizontal, pt);
            isEventHandled = true;
        }

        // Otherwise the first queue view to accept becomes the horizontal receiver; views after it
        // are not asked.
        if (_scrollHorizontalPriorityView == null) {
            for (ITouchEventWell view : _viewsWantEvents) {
                if (view != null) {
                    isEventHandled = view.beginGesture(GestureType.ScrollHorizontal, _gestureDirectionHorizontal, pt);
                    if (isEventHandled) {
                        _scrollHorizontalPriorityView = view;
                        performOnGestureHandled(view, GestureType.ScrollHorizontal, _gestureDirectionHorizontal, pt);
                        break;
                    }
                }
            }
        }
        // Reflects the answer of the last view asked, so it is false when nobody accepted.
        return isEventHandled;
    }

    /**
     * A negative distanceY (finger moving down) gives Bottom and a positive one gives Top.
     */
    public boolean dispatchScrollY(float distanceY, Point pt) {
        _gestureDirectionVertical = GestureDirection.None;

        if (distanceY < 0) {
            _gestureDirectionVertical = GestureDirection.Bottom;
        } else if (distanceY > 0) {
            _gestureDirectionVertical = GestureDirection.Top;
        }

        boolean isEventHandled = false;
        _scrollVerticalPriorityView = null;

        // A pager already holding horizontal scroll also takes vertical scroll and the step counts
        // as handled.
        if (_scrollHorizontalPriorityView != null && _scrollHorizontalPriorityView instanceof PagerLayoutEventWell) {
            _scrollVerticalPriorityView = _scrollHorizontalPriorityView;
            if (_scrollVerticalPriorityView.beginGesture(GestureType.ScrollVertical, _gestureDirectionVertical, pt)) {
                performOnGestureHandled(_scrollVerticalPriorityView, GestureType.ScrollVertical, _gestureDirectionVertical, pt);
            }
            isEventHandled = true;
        }

        // A top-level layout container already scrolling horizontally at scale 1 also takes
        // vertical scroll. Sub-containers, and containers at any other scale, fall through to the
        // queue search.
        if (_scrollHorizontalPriorityView != null && _scrollHorizontalPriorityView instanceof LayoutContainerEventWellListener
                && !(_scrollHorizontalPriorityView instanceof SubLayoutContainerEventWellListener)
                && ((LayoutContainerEventWellListener) _scrollHorizontalPriorityView).getLayoutContainer().getScale() == 1) {
            _scrollVerticalPriorityView = _scrollHorizontalPriorityView;
            if (_scrollVerticalPriorityView.beginGesture(GestureType.ScrollVertical, _gestureDirectionVertical, pt)) {
                performOnGestureHandled(_scrollVerticalPriorityView, GestureType.ScrollVertical, _gestureDirectionVertical, pt);
            }
            isEventHandled = true;
        }

        // Runs only if neither branch above claimed the axis; the first queue view to accept wins.
        if (_scrollVerticalPriorityView == null) {
            for (ITouchEventWell view : _viewsWantEvents) {
                if (view != null) {
                    isEventHandled = view.beginGesture(GestureType.ScrollVertical, _gestureDirectionVertical, pt);
                    if (isEventHandled) {
                        _scrollVerticalPriorityView = view;
                        performOnGestureHandled(view, GestureType.ScrollVertical, _gestureDirectionVertical, pt);
                        break;
                    }
                }
            }
        }
        return isEventHandled;
    }

    /**
     * Ends both axes and marks the next onScroll for a fresh search. The priority fields
     * themselves are cleared by onTouchEvent after touchUp, not here. A view holding both axes
     * gets endGesture twice, once per axis.
     */
    public void endScroll() {
        _needInitPriorityView = true;
        if (_scrollHorizontalPriorityView != null) {
            _scrollHorizontalPriorityView.endGesture(GestureType.ScrollHorizontal, _gestureDirectionHorizontal);
            performOnGestureEnded(_scrollHorizontalPriorityView, GestureType.ScrollHorizontal, _gestureDirectionHorizontal);
        }
        if (_scrollVerticalPriorityView != null) {
            _scrollVerticalPriorityView.endGesture(GestureType.ScrollVertical, _gestureDirectionVertical);
            performOnGestureEnded(_scrollVerticalPriorityView, GestureType.ScrollVertical, _gestureDirectionVertical);
        }

        _gestureDirectionVertical = _gestureDirectionHorizontal = GestureDirection.None;
    }

    /**
     * GestureDetector passes the same event object to onDoubleTapEvent before onDown. Storing it
     * lets onDown skip it, so the second down of a double tap is not also offered as OnDown.
     */
    private void eventNotPerformedByOnDown(MotionEvent event) {
        _lastDoubleTapEvent = event;
    }

    /**
     * Hands the scale to the next willing receiver. Only views after oldView in the queue are
     * asked, so with [A, B, C] and oldView A it tries B, then C. If oldView is not in the queue,
     * nobody is asked and the result is null.
     */
    public ITouchEventWell findEligibleSacleView(ScaleGestureDetector detector, ITouchEventWell oldView) {
        boolean isEventHandled = false;
        boolean isAfterOldView = false;
        ITouchEventWell view = null;

        Point point = calculatePoint(detector.getFocusX(), detector.getFocusY());
        for (Iterator<ITouchEventWell> iterator = _viewsWantEvents.iterator(); iterator.hasNext();) {
            view = iterator.next();

            if (!isAfterOldView) {
                if (oldView == view) {
                    isAfterOldView = true;
                }
                continue;
            }

            isEventHandled = view.beginGesture(GestureType.Scale, GestureDirection.None, point);

            if (isEventHandled) {
                performOnGestureHandled(view, GestureType.Scale, GestureDirection.None, point);
                return view;
            }
        }

        return null;
    }

    /**
     * Returns the position of the view in the request queue.
     * <p>
     * @param view
     *            the view
     * @return the position in the request queue
     */
    public int getViewToReceiveEventPosition(ITouchEventWell view) {
        // A null view gives 0, while a non-null view that is not queued gives -1.
        if (view != null) {
            return _viewsWantEvents.indexOf(view);
        } else {
            return 0;
        }
    }

    /**
     * Returns true when a view with higher priority than callerView claims the point. The loop
     * walks from the end of the queue and, after passing callerView, checks isContainsGesture on
     * lower-index views until one matches. The point is the element's screen position plus the
     * event's local offset, so an element at (50, 200) and an event at (10, 5) give (60, 205)
     * before calculatePoint. It returns false if callerView is not queued.
     */
    public boolean handleEventByAnotherLayoutElement(LayoutElementEventWellListener<?> callerView, MotionEvent ev) {
        ITouchEventWell currentView;
        callerView.getLayoutElement().getLocationOnScreen(_locationOnScreenRecycle);

        Point pt = calculatePoint(_locationOnScreenRecycle[0] + (int) ev.getX(), _locationOnScreenRecycle[1] + (int) ev.getY());
        boolean hasReachedCallerView = false, isEventHandled = false;

        for (int i = _viewsWantEvents.size() - 1; i >= 0; i--) {
            currentView = _viewsWantEvents.get(i);
            if (currentView != null && callerView == currentView) {
                hasReachedCallerView = true;
            } else if (hasReachedCallerView) {
                isEventHandled = currentView.isContainsGesture(pt);
                if (isEventHandled)
                    break;
            }
        }
        return isEventHandled;
    }

    /**
     * Allows you to know if the view is in the request queue.
     * <p>
     * @param view
     *            the view
     * @return true if the view is in the request queue, false otherwise
     */
    public boolean hasViewToReceiveEvents(ITouchEventWell view) {
        // Uses equals, like List.contains.
        return _viewsWantEvents.contains(view);
    }

    /**
     * The next touch event passing through this layout is taken from its children; see
     * onInterceptTouchEvent.
     */
    public void interceptNextEvent() {
        _interceptNext = true;
    }

    /**
     * The caller's MotionEvent is shifted in place by the element's screen position and then runs
     * through the full onTouchEvent, detectors included.
     */
    public void onBridgeTouchEvent(LayoutElementEventWellListener<?> callerView, MotionEvent ev) {
        callerView.getLayoutElement().getLocationOnScreen(_locationOnScreenRecycle);
        ev.offsetLocation(_locationOnScreenRecycle[0], _locationOnScreenRecycle[1]);

        onTouchEvent(ev);
    }

    /**
     * Broadcasts the selected rectangle to every OnClippingRequest listener through
     * DispatchListenersManager, then deactivates, so touches are ignored until activate is called.
     */
    @Override
    public void onClippingGesture(final Rect selectedRect) {
        DispatchEvent<OnClippingRequest> dispatchEvent = new DispatchEvent<OnClippingRequest>(OnClippingRequest.class) {
            @Override
            public void dispatch(OnClippingRequest listener) {
                listener.requestClippingTool(selectedRect);
            }
        };
        DispatchListenersManager.getInstance().perform(dispatchEvent);
        desactivate();
    }

    /**
     * The first queue view to accept the double tap handles it; later views are not asked.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e) {
        boolean isEventHandled = false;
        Point point = calculatePoint(e.getX(), e.getY());
        for (ITouchEventWell view : _viewsWantEvents) {
            if (view == null) {
                continue;
            }
            isEventHandled = view.beginGesture(GestureType.DoubleTap, GestureDirection.None, point);
            if (isEventHandled) {
                performOnGestureHandled(view, GestureType.DoubleTap, GestureDirection.None, point);
                break;
            }
        }

        return isEventHandled;
    }

    /**
     * Returning false leaves the result to the other callbacks; the event is only remembered for
     * onDown.
     */
    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        eventNotPerformedByOnDown(e);
        return false;
    }

    /**
     * Unlike the tap handlers, the search does not stop at the first accepting view: after an
     * accept, non-container views are skipped but LayoutContainerEventWellListener views are still
     * asked. With [A (container), B, C (container), D], if A accepts, B is skipped and C is asked;
     * if C then declines, the flag becomes false again and D is asked. Coordinates are truncated
     * to int first. It always returns true so the detector goes on reporting the gesture.
     */
    @Override
    public boolean onDown(MotionEvent ev) {
        if (_lastDoubleTapEvent != ev) {
            boolean isEventHandled = false;
            Point point = calculatePoint((int) ev.getX(), (int) ev.getY());
            for (ITouchEventWell view : _viewsWantEvents) {
                if (view == null) {
                    continue;
                }

                if (isEventHandled && !(view instanceof LayoutContainerEventWellListener)) {
                    continue;
                }

                isEventHandled = view.beginGesture(GestureType.OnDown, GestureDirection.None, point);
                if (isEventHandled) {
                    performOnGestureHandled(view, GestureType.OnDown, GestureDirection.None, point);
                }
            }
        } else {
            // The skipped event is forgotten, so only one matching down is skipped.
            _lastDoubleTapEvent = null;
        }
        return true;
    }

    /**
     * A fling is forwarded only when both axes share one receiver, which
     * findViewForScrollHPriority/VPriority arrange; with no receiver, or different receivers per
     * axis, it is reported as unhandled.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        if (_scrollHorizontalPriorityView == _scrollVerticalPriorityView) {
            if (_scrollHorizontalPriorityView != null) {
                _scrollHorizontalPriorityView.fling(e1, e2, velocityX, velocityY);
                result = true;
            }
        }
        return result;
    }

    /**
     * The first queue view to accept the long press handles it.
     */
    @Override
    public void onLongPress(MotionEvent e) {
        boolean isEventHandled = false;
        Point point = calculatePoint(e.getX(), e.getY());
        for (ITouchEventWell view : _viewsWantEvents) {
            if (view == null) {
                continue;
            }
            isEventHandled = view.beginGesture(GestureType.LongPress, GestureDirection.None, point);
            if (isEventHandled) {
                performOnGestureHandled(view, GestureType.LongPress, GestureDirection.None, point);
                break;
            }
        }
    }

    /**
     * Returns false when no view accepted at onScaleBegin, or when hand-over ran out of receivers.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (_scalePriorityView == null) {
            return false;
        }

        boolean isEventHandled = false;
        GestureReturn gestureReturn = _scalePriorityView.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());

        // DispatchNotHandled passes the pinch to the next willing view after the current one, and
        // the same scale factor is applied to it at once. If none accepts, _scalePriorityView
        // becomes null and later onScale calls return false until the next onScaleBegin.
        if (gestureReturn == GestureReturn.DispatchNotHandled) {
            _scalePriorityView = findEligibleSacleView(detector, _scalePriorityView);
            gestureReturn = GestureReturn.NotHandled;
            if (_scalePriorityView != null) {
                gestureReturn = _scalePriorityView.scale(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
            }
        }

        if (gestureReturn != GestureReturn.NotHandled) {
            isEventHandled = true;
        }

        return isEventHandled;
    }

    /**
     * Picks the first queue view that accepts Scale at the pinch focus as the scale receiver. It
     * returns true even when none accepted, so the detector keeps calling onScale, which then
     * returns false.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        Point point = calculatePoint(detector.getFocusX(), detector.getFocusY());
        for (ITouchEventWell view : _viewsWantEvents) {
            if (view.beginGesture(GestureType.Scale, GestureDirection.None, point)) {
                performOnGestureHandled(view, GestureType.Scale, GestureDirection.None, point);
                _scalePriorityView = view;
                break;
            }
        }

        return true;
    }

    /**
     * Setting _isScaleEnded makes the single-finger callbacks that follow the pinch ignore it.
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scalePriorityView != null) {
            _scalePriorityView.endGesture(GestureType.Scale, GestureDirection.None);
            performOnGestureEnded(_scalePriorityView, GestureType.Scale, GestureDirection.None);
        }
        _scalePriorityView = null;
        _isScaleEnded = true;
    }

    /**
     * Find the most priority view for scroll.
     */
    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A scroll step reported while the scale-ended flag is still set is swallowed without
        // touching any receiver.
        if (_isScaleEnded) {
            return true;
        }

        Point pt = calculatePoint(e2.getX(), e2.getY());

        boolean isEventHandled = false;
        // The previous pair is saved before clearing so a restore search can be compared with what
        // held the gesture before.
        if (_needInitPriorityView || _needToRestoreGesture) {
            _previousHorizontalPriorityView = _scrollHorizontalPriorityView;
            _previousVerticalPriorityView = _scrollVerticalPriorityView;
            _scrollHorizontalPriorityView = null;
            _scrollVerticalPriorityView = null;

            // The dominant axis sets the search order: distanceX = -12 and distanceY = 3 search
            // horizontal receivers first.
            if (Math.abs(distanceX) > Math.abs(distanceY)) {
                isEventHandled = findViewForScrollHPriority(pt, distanceX, distanceY);
            } else {
                isEventHandled = findViewForScrollVPriority(pt, distanceX, distanceY);
            }

            // In a restore search (not the first of the gesture), a different pair clears the
            // restore flag. If the same pair comes back, the flag stays set and the next step
            // searches again.
            if (!_needInitPriorityView && (_previousHorizontalPriorityView != _scrollHorizontalPriorityView || _previousVerticalPriorityView != _scrollVerticalPriorityView)) {
                _needToRestoreGesture = false;
            }

            // Repeated restore searches continue only while the horizontal receiver is a layout
            // container.
            if (_needToRestoreGesture && !(_scrollHorizontalPriorityView instanceof LayoutContainerEventWellListener)) {
                _needToRestoreGesture = false;
            }

            _needInitPriorityView = false;
        }

        // try to scroll horizontally

        if (_scrollHorizontalPriorityView != null) {
            // Each step is sent to both axes; when one view holds both, it gets scrollHorizontal
            // and scrollVertical with the same event.
            GestureReturn gestureReturn = _scrollHorizontalPriorityView.scrollHorizontal(e2, distanceX);

            // DispatchNotHandled triggers a new search only for the prioritised axis or Pan, so
            // with Vertical priority a horizontal DispatchNotHandled is ignored.
            if (gestureReturn == GestureReturn.DispatchNotHandled && (_scrollPriorityType == ScrollPriorityType.Horizontal || _scrollPriorityType == ScrollPriorityType.Pan)) {
                _needInitPriorityView = true;
                _needToRestoreGesture = true;
            }
        }

        // then, try to scroll vertically
        if (_scrollVerticalPriorityView != null) {
            GestureReturn gestureReturn = _scrollVerticalPriorityView.scrollVertical(e2, distanceY);

            // Same rule for the vertical axis: the search is repeated only under Vertical or Pan
            // priority.
            if (gestureReturn == GestureReturn.DispatchNotHandled && (_scrollPriorityType == ScrollPriorityType.Vertical || _scrollPriorityType == ScrollPriorityType.Pan)) {
                _needInitPriorityView = true;
                _needToRestoreGesture = true;
            }
        }

        // Reflects only the search result, so steps that reuse the stored receivers return false.
        return isEventHandled;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A tap confirmed just after a pinch is ignored; otherwise the first accepting view
        // handles it.
        if (_isScaleEnded) {
            return false;
        }
        boolean isEventHandled = false;
        Point point = calculatePoint(e.getX(), e.getY());
        for (ITouchEventWell view : _viewsWantEvents) {
            if (view == null) {
                continue;
            }
            isEventHandled = view.beginGesture(GestureType.SingleTapUpConfirmed, GestureDirection.None, point);
            if (isEventHandled) {
                performOnGestureHandled(view, GestureType.SingleTapUpConfirmed, GestureDirection.None, point);
                break;
            }
        }
        return isEventHandled;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent ev) {
        // Ignored just after a pinch; coordinates are truncated to int, as in onDown.
        if (_isScaleEnded) {
            return false;
        }
        boolean isEventHandled = false;
        Point point = calculatePoint((int) ev.getX(), (int) ev.getY());
        for (ITouchEventWell view : _viewsWantEvents) {
            if (view == null) {
                continue;
            }
            isEventHandled = view.beginGesture(GestureType.SingleTapUp, GestureDirection.None, point);
            if (isEventHandled) {
                performOnGestureHandled(view, GestureType.SingleTapUp, GestureDirection.None, point);
                break;
            }
        }
        return isEventHandled;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean isEventHandled = false;

        // Pointer count chooses the detector: two or more fingers go to scale (and clipping if
        // enabled), one finger to the gesture detector.
        if (_isActivated) {
            try {
                if (event.getPointerCount() > 1) {
                    isEventHandled = _scaleDetector.onTouchEvent(event);
                    if (sEnableClippingGesture) {
                        isEventHandled |= _clippingDetector.onTouchEvent(event);
                    }

                } else if (event.getPointerCount() == 1) {
                    // the first single-finger event after a scale is still seen as "scale ended", then the flag is reset
                    isEventHandled = _gestureDetector.onTouchEvent(event);
                    if (_isScaleEnded) {
                        _isScaleEnded = false;
                    }
                }
                // On the final single-finger release the axes are ended first and touch up is sent
                // next, while the priority views are still set so touchUp can target them; only
                // then are they cleared for the next gesture.
                if (event.getPointerCount() == 1 && event.getAction() == MotionEvent.ACTION_UP) {
                    endScroll();
                    touchUp(calculatePoint(event.getX(), event.getY()));

                    _scrollHorizontalPriorityView = null;
                    _scrollVerticalPriorityView = null;
                }
            } catch (Exception e) {
                Log.e("EventWellLayout", e.toString());
                e.printStackTrace();
            }
        } else {
            // While deactivated, every event ends any scroll in progress and clears the scale
            // flag, and false is returned so the touch is not claimed.
            if (_isScaleEnded) {
                _isScaleEnded = false;
            }
            endScroll();
        }

        return isEventHandled;
    }

    // notifies the global gesture listeners that a gesture has ended
    public void performOnGestureEnded(ITouchEventWell view, GestureType gestureType, GestureDirection gestureDirection) {
        // The copy-on-write list lets a listener remove itself during this notification.
        for (GlobalGestureListener globalGestureListener : _viewHandelGesture) {
            globalGestureListener.onGestureEnded(view, gestureType, gestureDirection);
        }
    }

    // called after a gesture has been handled; does nothing by default
    public void performOnGestureHandled(ITouchEventWell view, GestureType gestureType, GestureDirection gestureDirection, Point interceptionPoint) {
    }

    /**
     * Only drops the map entry for this view's Context; the view, its queue and listeners are left
     * as they are.
     */
    public void releaseInstance() {
        _instances.remove(getContext());
    }

    public void removeViewToHandelGesture(GlobalGestureListener gestureHandler) {
        _viewHandelGesture.remove(gestureHandler);
    }

    /**
     * Removes the view from the query queue.
     * <p>
     * @param view
     *            the view
     */
    public void removeViewToReceiveEvents(ITouchEventWell view) {
        _viewsWantEvents.remove(view);
    }

    /**
     * Replaces the old view by the new view in the request queue (keeps the same position).
     * <p>
     * @param oldView
     *            the view to be removed
     * @param newView
     *            the new view
     */
    public void replaceViewToReceiveEvents(ITouchEventWell oldView, ITouchEventWell newView) {
        // Example: [A, B, C] with B replaced by N gives [A, N, C]. If oldView is absent nothing
        // changes. remove drops the first occurrence, which is the one indexOf found.
        int pos = _viewsWantEvents.indexOf(oldView);
        if (pos != -1) {
            _viewsWantEvents.remove(oldView);
            _viewsWantEvents.add(pos, newView);
        }
    }

    /**
     * Read by calculatePoint on every conversion, so the change applies from the next event.
     */
    public void setPositionFromScreen(boolean positionfromScreen) {
        _positionfromScreen = positionfromScreen;
    }

    /**
     * Position 0 has more priority.
     */
    public void setViewToReceiveEventsInOrder(List<ITouchEventWell> orderedViews) {
        // The queue becomes a new copy of orderedViews, so later changes to the caller's list do
        // not affect it.
        _viewsWantEvents = new CopyOnWriteArrayList<ITouchEventWell>(orderedViews);
    }

    public void touchUp(Point pt) {
        boolean isEventHandled = false;

        // Rules :
        // -> if we currently have a scrollHorizontalPriorityView, the TouchUp gesture is sent to it.
        // -> elsewhere, we do the same for scrollVPriorityView.
        // -> then the TouchUp event is sent to the other views, in order, until one handles it.

        if (_scrollHorizontalPriorityView != null) {
            isEventHandled = _scrollHorizontalPriorityView.beginGesture(GestureType.TouchUp, _gestureDirectionHorizontal, pt);
            if (isEventHandled) {
                performOnGestureHandled(_scrollHorizontalPriorityView, GestureType.TouchUp, _gestureDirectionHorizontal, pt);
            }
        } else if (_scrollVerticalPriorityView != null) {
            isEventHandled = _scrollVerticalPriorityView.beginGesture(GestureType.TouchUp, _gestureDirectionVertical, pt);
            if (isEventHandled) {
                performOnGestureHandled(_scrollVerticalPriorityView, GestureType.TouchUp, _gestureDirectionVertical, pt);
            }
        }

        // This loop runs whether or not a priority view accepted, and skips both priority views so
        // neither is asked twice.
        for (ITouchEventWell view : _viewsWantEvents) {
            if (view == null || view == _scrollHorizontalPriorityView || view == _scrollVerticalPriorityView) {
                continue;
            }
            isEventHandled = view.beginGesture(GestureType.TouchUp, GestureDirection.None, pt);
            if (isEventHandled) {
                performOnGestureHandled(view, GestureType.TouchUp, GestureDirection.None, pt);
                break;
            }
        }
    }

    /**
     * Returns the first queue view whose gesture area contains the raw point, without
     * calculatePoint's screen offset, or null. A separate Point is used so results held from
     * calculatePoint are not overwritten.
     */
    @Nullable
    public ITouchEventWell wouldGestureBeHandled(float x, float y) {
        _awesomeCustomPointClass.x = x;
        _awesomeCustomPointClass.y = y;
        for (ITouchEventWell view : _viewsWantEvents) {
            if (view.isContainsGesture(_awesomeCustomPointClass)) {
                return view;
            }
        }

        return null;
    }

    /**
     * Tries the horizontal axis first and falls back to vertical. Whichever axis finds a receiver,
     * that receiver is copied into the other axis so one view drives both, and the priority type
     * records which axis succeeded.
     */
    private boolean findViewForScrollHPriority(Point pt, float distanceX, float distanceY) {
        boolean isEventHandled = dispatchScrollX(distanceX, pt);

        if (!isEventHandled) {
            isEventHandled = dispatchScrollY(distanceY, pt);
            if (isEventHandled) {
                _scrollPriorityType = ScrollPriorityType.Vertical;
                _scrollHorizontalPriorityView = _scrollVerticalPriorityView;
            }
        } else {
            _scrollPriorityType = ScrollPriorityType.Horizontal;
            _scrollVerticalPriorityView = _scrollHorizontalPriorityView;
        }

        return isEventHandled;

    }

    /**
     * Mirror of findViewForScrollHPriority: vertical first, horizontal as fallback, with the
     * winner copied to both axes and its axis recorded as the priority type.
     */
    private boolean findViewForScrollVPriority(Point pt, float distanceX, float distanceY) {
        boolean isEventHandled = dispatchScrollY(distanceY, pt);

        if (!isEventHandled) {
            isEventHandled = dispatchScrollX(distanceX, pt);

            if (isEventHandled) {
                _scrollPriorityType = ScrollPriorityType.Horizontal;
                _scrollVerticalPriorityView = _scrollHorizontalPriorityView;
            }
        } else {
            _scrollPriorityType = ScrollPriorityType.Vertical;
            _scrollHorizontalPriorityView = _scrollVerticalPriorityView;
        }

        return isEventHandled;

    }

    /**
     * Listeners registered through addViewToHandelGesture; onGestureEnded is called from
     * performOnGestureEnded after each ended scroll axis or scale, with the receiver that held it.
     */
    public interface GlobalGestureListener {
        void onGestureEnded(ITouchEventWell view, GestureType gestureType, GestureDirection gestureDirection);

        void onGestureHandled(ITouchEventWell view, GestureType gestureType, GestureDirection gestureDirection, Point interceptionPoint);
    }
}
