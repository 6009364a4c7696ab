/*
 * Gives the pager a tab mode in which scroll gestures drive a SnapView, and the SnapView's snaps
 * become pager screen changes. buildUI lays the SnapView over the pager or puts the pager inside
 * it, and getNewLayout returns that container. beginGesture decides per gesture whether the
 * SnapView takes it; scroll, fling and end calls follow that choice. A static list of SnapViews
 * lets each instance hold back while another is off its center screen. A SnapView switch off the
 * center starts a one-screen pager switch, and a finished pager switch snaps the SnapView back.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.SnapView;

import java.util.ArrayList;
import java.util.List;

public class PagerLayoutTabEventWell extends PagerLayoutEventWell implements SnapView.OnScreenSwitchListener, PagerLayout.OnScreenSwitchListener {

    protected static final int TOUCH_STATE_REST = 0;
    protected static final int TOUCH_STATE_SCROLLING = 1;

    // Index of the center screen of a SnapView
    private static final int CENTER_SCREEN = 2;

    protected LinearLayout _arrowLayout;
    private SnapView _snapView;

    protected LinearLayout.LayoutParams _arrowLayoutParams;
    protected LinearLayout _arrowLayoutR;

    protected int mTouchState = TOUCH_STATE_REST;

    /**
     * Shared by every instance. Each instance adds its SnapView in buildUI, removes it when the
     * SnapView is detached from its window and adds it again when it is attached.
     */
    protected static List<SnapView> _snapViews = new ArrayList<SnapView>();

    /**
     * True while the current gesture is routed to the SnapView; set in beginGesture and cleared in
     * endGesture.
     */
    protected boolean _isHandledBySnapView = false;

    private FrameLayout _frameLayout;
    /**
     * Picks the layout built in buildUI: SnapView over the pager when true, pager inside the
     * SnapView when false.
     */
    protected boolean _overlay = false;

    /**
     * The view returned by getNewLayout: the FrameLayout in overlay mode, otherwise the SnapView.
     */
    private ViewGroup _container;

    /**
     * Constructor for a {@link PagerLayoutTabEventWell} object
     * 
     * @param pagerLayout the {@link PagerLayout} to create the well
     * @param overlay whether the SnapView is laid over the pager
     */
    public PagerLayoutTabEventWell(PagerLayout pagerLayout, boolean overlay) {
        super(pagerLayout);
        _pagerLayout.setActivatedDefaultTouchEvent(false);
        // Listens to the pager so that a finished switch recenters the SnapView.
        _pagerLayout.addOnScreenSwitchListener(this);
        // Must be set before buildUI, which reads it.
        _overlay = overlay;
        buildUI();
    }

    @Override
    public void actionEventDown() {
        // Unlike the scroll and swipe modes nothing is aborted here; the state is SCROLLING only
        // if the pager's scroller is still running at touch down.
        mTouchState = !_pagerLayout.getScroller().isFinished() ? TOUCH_STATE_SCROLLING : TOUCH_STATE_REST;
    }

    /**
     * Moves are accepted but do nothing; scrolling goes through scrollHorizontal and
     * scrollVertical.
     */
    @Override
    public boolean actionEventMoveX(MotionEvent ev, int dx) {
        return true;
    }

    @Override
    public boolean actionEventMoveY(MotionEvent ev, int dy) {
        return true;
    }

    @Override
    public void actionEventUp() {
    }

    @Override
    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return AVEDocument.NavigationModeType.TAB;
    }

    /**
     * Build the SnapView and the container holding the pager
     */
    protected void buildUI() {
        final Context context = _pagerLayout.getContext();

        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // The pager fills its parent, whichever container holds it.
        _pagerLayout.setLayoutParams(frameParams);

        // In overlay mode a FrameLayout holds the pager with the SnapView on top. Otherwise the
        // SnapView itself contains the pager. Both of its axes are built, since beginGesture
        // turns it to the pager's orientation, which may be vertical.
        if (_overlay) {
            // Lay the SnapView over the pager
            _snapView = new SnapView(context, 50, 1.5f, true);
            _frameLayout = new FrameLayout(context);
            // Added first, so the SnapView added next draws on top of it.
            _frameLayout.addView(_pagerLayout);
            _frameLayout.addView(_snapView);
            _container = _frameLayout;
        } else {
            // Add the layout to the snapview
            _snapView = new SnapView(context, _pagerLayout, 50, 1.5f, true);
            _container = _snapView;
        }

        // This well receives the SnapView's switch callbacks and turns them into pager switches.
        _snapView.setOnScreenSwitchListener(this);
        // Registered in the shared list at once, so other instances see it from construction on,
        // before any attach.
        _snapViews.add(_snapView);
        _snapView.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The contains check avoids a duplicate entry, since the view was already added in
                // buildUI and may be attached again after a detach.
                if (!_snapViews.contains(_snapView)) {
                    _snapViews.add(_snapView);
                }
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // A detached SnapView drops out of the shared list, so it no longer holds back
                // other instances' gestures.
                _snapViews.remove(_snapView);
            }
        });
    }

    @Override
    public ViewGroup getNewLayout() {
        return _container;
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A fling goes to the SnapView only when this gesture belongs to it and no other SnapView
        // in the shared list is off its center screen; otherwise false is returned.
        if (_isHandledBySnapView) {
            boolean otherHandled = false;
            for (SnapView snapView : _snapViews) {
                if (snapView != _snapView
                        && snapView.getCurrentScreen() != CENTER_SCREEN) {
                    otherHandled = true;
                }
            }

            // Null events are passed; only the velocities are forwarded.
            if (!otherHandled)
                return _snapView.fling(null, null, velocityX, velocityY);
            else
                return false;
        } else
            return false;
    }

    @Override
    public boolean beginGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction,
            Constants.Point point) {
        boolean handled = false;
        // Cleared on each new gesture so routing never carries over from the previous one.
        _isHandledBySnapView = false;
        if (isHandledScroll(gestureType, direction, null)) {
            if (gestureType == ITouchEventWell.GestureType.ScrollHorizontal || gestureType == ITouchEventWell.GestureType.ScrollVertical) {
                // The SnapView is turned to the pager's axis before the loop below reads
                // orientations.
                _snapView.setOrientation(_pagerLayout.getOrientation());

                for (SnapView snapView : _snapViews) {
                    // Any SnapView, this one included, lying across the gesture's axis and away
                    // from its center screen claims the gesture; then this SnapView's beginGesture
                    // is not called, though later scroll calls still go to it.
                    if ((gestureType == ITouchEventWell.GestureType.ScrollVertical && snapView.getOrientation() == LinearLayout.HORIZONTAL && snapView.getCurrentScreen() != CENTER_SCREEN)
                            || (gestureType == ITouchEventWell.GestureType.ScrollHorizontal && snapView.getOrientation() == LinearLayout.VERTICAL
                                    && snapView.getCurrentScreen() != CENTER_SCREEN)) {

                        handled = true;
                    }
                }

                if (!handled) {
                    // Otherwise this SnapView decides whether it takes the scroll.
                    handled = _snapView.beginGesture(gestureType, direction, point);
                }
            }
            // Routing for the rest of the gesture follows this flag.
            _isHandledBySnapView = handled;
        }

        // An unclaimed gesture goes to the base class; a claimed one returns true.
        return !handled ? super.beginGesture(gestureType, direction, point)
                : handled;
    }

    @Override
    public ITouchEventWell.GestureReturn scrollVertical(MotionEvent event, float distance) {
        // Routes to the SnapView only while it holds the gesture.
        if (_isHandledBySnapView) {
            return _snapView.scrollVertical(event, distance);
        } else
            return super.scrollVertical(event, distance);
    }

    @Override
    public ITouchEventWell.GestureReturn scrollHorizontal(MotionEvent event, float distance) {
        if (_isHandledBySnapView) {
            return _snapView.scrollHorizontal(event, distance);
        } else
            return super.scrollHorizontal(event, distance);
    }

    @Override
    public boolean endGesture(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection direction) {
        boolean ended = false;
        if (_isHandledBySnapView) {
            ended = _snapView.endGesture(gestureType, direction);
        } else
            ended = super.endGesture(gestureType, direction);

        // Cleared whatever the end result, so the next gesture starts unrouted.
        _isHandledBySnapView = false;
        return ended;
    }

    @Override
    public boolean onScreenScrolled(PagerLayout pager, int screenId, ITouchEventWell eventWell, float scrollX) {
        // Scroll and fling callbacks from the pager are acknowledged with true and otherwise
        // ignored.
        return true;
    }

    @Override
    public void onScreenBeginSwitching(PagerLayout pager, int screenId, ITouchEventWell eventWell) {

    }

    @Override
    public void onScreenReturnToCurrent(PagerLayout pager, int screenId, ITouchEventWell eventWell) {
    }

    @Override
    public void onHorizontalScrollFinished() {
    }

    @Override
    public boolean onScreenFlinged(float velocityX, float velocityY) {
        return true;
    }

    /**
     * After the pager has switched, the SnapView is snapped back to its center screen, ready for
     * the next swipe.
     */
    @Override
    public void onScreenSwitched(PagerLayout pager, int screenId, ITouchEventWell eventWell) {
        // Bring the SnapView back to its center screen
        _snapView.snapToScreen(CENTER_SCREEN);
    }

    @Override
    public void onSwitchStart(SnapView snapView, int screenStart) {
    }

    /**
     * Turns a SnapView switch off the center into a one-screen pager switch: a starting screen
     * above the new one means back, below means forward. Example: start 2, next 3 gives
     * currentScreen + 1; landing on the center does nothing.
     */
    @Override
    public void onScreenSwitched(SnapView snapView, int nextScreen, int screenStart) {
        int currentScreen = _pagerLayout.getCurrentScreen();
        // if a screen had been switched -> notify the change
        if (nextScreen != CENTER_SCREEN) {
            if (screenStart > nextScreen) {
                _pagerLayout.performScreenBeginSwitching(this, currentScreen - 1);
            } else if (screenStart < nextScreen) {
                _pagerLayout.performScreenBeginSwitching(this, currentScreen + 1);
            }
        }
    }

    @Override
    public void onSwitchCanceled(SnapView snapView, int screenStart) {

    }
}
