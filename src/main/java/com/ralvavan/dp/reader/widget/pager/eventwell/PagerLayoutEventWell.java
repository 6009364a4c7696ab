/*
 * Handles touch gestures for a pager. It decides whether a scroll along the pager's orientation is
 * taken for page movement and passes the down, move and up phases to abstract hooks that
 * subclasses implement. beginGesture refuses while a navigation animation runs, snapshots the
 * pager's scroll bounds into _scrollBounds and asks isHandledScroll. The scroll callbacks then
 * call actionEventMoveX/Y and end a rejected move with actionEventUp. endGesture reports the
 * finish and clears the per-gesture axis flags. Taps post optional runnables, and flings are
 * reported to the pager but never consumed. An optional CustomHandledScroll can veto any scroll.
 */
package com.ralvavan.dp.reader.widget.pager.eventwell;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.ILayoutPager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerAnimManager;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.utils.DeviceUtils;

/**
 * {@link ITouchEventWell} implementation for handling scroll event between 2
 * pages.
 */
public abstract class PagerLayoutEventWell implements ITouchEventWell {

    protected PagerLayout _pagerLayout;

    /**
     * Starts true. When false, scrollHorizontal and scrollVertical skip the move hooks and return
     * DispatchNotHandled.
     */
    private boolean _isAllowedCatchScrollEvent;

    /**
     * Set by beginGesture when a scroll matches the pager's axis and cleared by endGesture after
     * any scroll. While set, a scroll on the other axis is still claimed.
     */
    protected boolean _isHandledScrollHorizontal;
    protected boolean _isHandledScrollVertical;

    /**
     * Bounds snapshot refreshed at each beginGesture and read by the two-argument isHandledScroll
     * for the rest of the gesture.
     */
    protected Rect _scrollBounds = new Rect();

    private Runnable _actionDoubleClickRunnable;
    private Runnable _actionOnClickRunnable;
    /**
     * Optional extra condition; null means no veto.
     */
    private CustomHandledScroll _customHandledScroll;


    public PagerLayoutEventWell(PagerLayout pagerLayout) {
        _pagerLayout = pagerLayout;
        _isAllowedCatchScrollEvent = true;
    }

    public abstract void actionEventDown();

    public abstract void actionEventUp();

    /**
     * Function which manages the move X for Touch event.
     */
    public abstract boolean actionEventMoveX(MotionEvent motionEvent, int distanceX);

    /**
     * Function which manages the move Y for Touch event.
     */
    public abstract boolean actionEventMoveY(MotionEvent motionEvent, int distanceY);

    /**
     * Function which manages the Type of the event switch page
     */
    public abstract AVEDocument.NavigationModeType getSwitchPageEventType();

    /**
     * Function which manages the new translateTo for the content to display
     */
    public abstract ViewGroup getNewLayout();

    @Override
    public boolean isContainsGesture(Constants.Point point) {
        // Gestures are accepted at any point on the pager.
        return true;
    }

    /**
     * Returns false when the gesture type does not match the pager's orientation. Otherwise it
     * compares the current scroll offset with the bounds edge in the gesture's direction. Any
     * direction other than the two checked for that axis also gives false.
     */
    public boolean isHandledScroll(GestureType gestureType, GestureDirection gestureDirection, Rect scrollBounds) {

        int scrollX = _pagerLayout.getScrollX();
        int scrollY = _pagerLayout.getScrollY();
        int orientation = _pagerLayout.getOrientation();
        boolean snap = _pagerLayout.canSnapPagerEventWell();
        int[] locationOnScreen = new int[2];
        _pagerLayout.getLocationOnScreen(locationOnScreen);

        Point deviceSize = DeviceUtils.getDisplaySize(_pagerLayout.getContext());

        // A null argument falls back to the pager's live bounds instead of the snapshot.
        if (scrollBounds == null) {
            scrollBounds = _pagerLayout.getScrollBounds();
        }

        boolean handledScroll;

        if (!_pagerLayout.isInversedReading()) {
            if (orientation == LinearLayout.VERTICAL) {
                if (gestureType == GestureType.ScrollVertical) {
                    if (gestureDirection == GestureDirection.Top) {
                        // Besides being inside the bounds, the pager must snap, fit within the
                        // display height, or have its bottom edge within 2 px of the display
                        // bottom. Example: display 1920, height 2000, top at -80 gives 1922 >=
                        // 1920, so the scroll is handled.
                        handledScroll = scrollY < scrollBounds.bottom && (snap || deviceSize.y >= _pagerLayout.getHeight() ||
                                deviceSize.y + 2 >= _pagerLayout.getHeight() + locationOnScreen[1]);
                    } else {
                        // Scrolling back also requires that the pager's top is not above the
                        // screen top unless it snaps.
                        handledScroll = gestureDirection == GestureDirection.Bottom && scrollY > scrollBounds.top && (snap || locationOnScreen[1] >= 0);
                    }
                } else {
                    handledScroll = false;
                }
            } else {
                if (gestureType == GestureType.ScrollHorizontal) {

                    // screenWidth < _pager.getWidth() = screen is scrolled, not responding

                    if (gestureDirection == GestureDirection.Left) {
                        // Horizontal counterpart of the Top case, with a 1 px tolerance on the
                        // right edge instead of 2 px.
                        handledScroll = scrollX < scrollBounds.right && (snap || deviceSize.x >= _pagerLayout.getWidth() || deviceSize.x + 1 >= _pagerLayout.getWidth() + locationOnScreen[0]);
                    } else {
                        handledScroll = gestureDirection == GestureDirection.Right && scrollX > scrollBounds.left && (snap || locationOnScreen[0] >= 0);
                    }
                } else {
                    handledScroll = false;
                }
            }
        } else {
            // In inversed reading only the scroll offset is compared, and each direction is tested
            // against the opposite bounds edge from the normal case. Screen position and snapping
            // are not consulted.
            if (orientation == LinearLayout.VERTICAL) {
                if (gestureType == GestureType.ScrollVertical) {
                    if (gestureDirection == GestureDirection.Top) {
                        handledScroll = scrollY < scrollBounds.top;
                    } else {
                        handledScroll = gestureDirection == GestureDirection.Bottom && scrollY > scrollBounds.bottom;
                    }
                } else {
                    handledScroll = false;
                }
            } else {
                if (gestureType == GestureType.ScrollHorizontal) {
                    if (gestureDirection == GestureDirection.Left) {
                        handledScroll = scrollX < scrollBounds.left;
                    } else {
                        handledScroll = gestureDirection == GestureDirection.Right && scrollX > scrollBounds.right;
                    }
                } else {
                    handledScroll = false;
                }
            }
        }

        return handledScroll;
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, GestureDirection gestureDirection) {
        Rect scrollBounds = _scrollBounds;
        // Defaults to true when no custom check is set; both the custom check and the bounds check
        // must pass.
        boolean customHansdled = true;
        if (_customHandledScroll != null) {
            customHansdled = _customHandledScroll.isHandledScroll(_pagerLayout, gestureType, gestureDirection);
        }
        return customHansdled && isHandledScroll(gestureType, gestureDirection, scrollBounds);
    }

    @Override
    public boolean beginGesture(GestureType gestureType, GestureDirection gestureDirection, Constants.Point position) {

        // Only a Pager exposes the navigation state. inAnimation is true only when the navigation
        // manager is running and either its own animation or the container's animation manager is
        // running.
        boolean inAnimation = false;
        if (_pagerLayout instanceof Pager) {
            ILayoutPager currentLayoutPager = ((Pager) _pagerLayout).getCurrentLayoutPager();
            if (currentLayoutPager != null) {
                LayoutContainer layoutContainer = currentLayoutPager.getLayoutContainer();
                if (layoutContainer != null) {
                    INavigationManager navigationManager = layoutContainer.getNavigationManager();
                    LayoutContainerAnimManager animationsManager = layoutContainer.getAnimationsManager();
                    inAnimation = navigationManager != null && navigationManager.isRunning() && (navigationManager.isAnimationRunning() || (animationsManager != null && animationsManager.isRunning()));
                }
            }
        }

        // instanceof is false for null, so a null pager reaches this check and the gesture is
        // refused.
        if (_pagerLayout == null || inAnimation) {
            return false;
        }
        boolean res = false;

        // Refreshed before isHandledScroll reads the snapshot through the two-argument overload.
        _scrollBounds = _pagerLayout.getScrollBounds();

        // Only a scroll along the pager's axis marks the axis flag and may start a drag through
        // actionEventDown.
        if ((gestureType == GestureType.ScrollHorizontal && (_pagerLayout.getOrientation() == LinearLayout.HORIZONTAL)) ||
                (gestureType == GestureType.ScrollVertical && (_pagerLayout.getOrientation() == LinearLayout.VERTICAL))) {
            if (gestureType == GestureType.ScrollHorizontal && (_pagerLayout.getOrientation() == LinearLayout.HORIZONTAL)) {
                _isHandledScrollHorizontal = true;
            }
            if (gestureType == GestureType.ScrollVertical && (_pagerLayout.getOrientation() == LinearLayout.VERTICAL)) {
                _isHandledScrollVertical = true;
            }
            if ((gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical)
                    && isHandledScroll(gestureType, gestureDirection)) {
                res = true;
                actionEventDown();
            }
        }

        // A cross-axis scroll is claimed once an along-axis scroll has begun and endGesture has
        // not yet cleared the flags, so the other axis is not dispatched elsewhere mid-gesture.
        if ((gestureType == GestureType.ScrollHorizontal && _isHandledScrollVertical) || (gestureType == GestureType.ScrollVertical && _isHandledScrollHorizontal)) {
            res = true;
        }

        if (gestureType == GestureType.DoubleTap && _actionDoubleClickRunnable != null) {
            res = true;
            // post queues the runnable on the view's message queue, so it runs after this call
            // returns.
            _pagerLayout.post(_actionDoubleClickRunnable);
        }

        if (gestureType == GestureType.SingleTapUpConfirmed && _actionOnClickRunnable != null) {
            res = true;
            _pagerLayout.post(_actionOnClickRunnable);
        }

        return res;
    }

    @Override
    public GestureReturn scale(float focusX, float focusY, float scaleFactor) {
        return GestureReturn.NotHandled;
    }

    @Override
    public boolean endGesture(GestureType gestureType, GestureDirection gestureDirection) {
        // Returns false for a null pager; taps and other gesture types fall through to false as
        // well.
        if (_pagerLayout == null) {
            return false;
        }

        boolean res = false;

        if (gestureType == GestureType.ScrollHorizontal && (_pagerLayout.getOrientation() == LinearLayout.HORIZONTAL)) {

            // The pager is told the horizontal scroll finished before actionEventUp runs; vertical
            // scrolls get no such notification.
            _pagerLayout.performHorizontalScrollFinished(this, _pagerLayout.getCurrentScreen());

            res = true;

            actionEventUp();

        }

        if (gestureType == GestureType.ScrollVertical && (_pagerLayout.getOrientation() == LinearLayout.VERTICAL)) {
            res = true;
            actionEventUp();
        }

        // Cleared for any scroll type so the next gesture starts with both axis flags false.
        if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical) {
            _isHandledScrollHorizontal = false;
            _isHandledScrollVertical = false;
        }

        return res;
    }

    @Override
    public GestureReturn scrollHorizontal(MotionEvent e, float distanceX) {

        boolean res = false;

        // performScreenScrolled is evaluated first, so the pager sees every horizontal scroll even
        // when the orientation or the allow flag then rejects it.
        if (_pagerLayout.performScreenScrolled(this, _pagerLayout.getCurrentScreen(), distanceX)
                && _pagerLayout.getOrientation() == LinearLayout.HORIZONTAL && _isAllowedCatchScrollEvent) {
            res = actionEventMoveX(e, (int) distanceX);
            // A move hook returning false ends the drag, and the scroll is returned as
            // DispatchNotHandled for others to take.
            if (!res) {
                actionEventUp();
            }
        }

        return res ? GestureReturn.Handled : GestureReturn.DispatchNotHandled;
    }

    @Override
    public GestureReturn scrollVertical(MotionEvent e, float distanceY) {

        boolean res = false;

        // Unlike the horizontal case, the pager is not notified of vertical scroll distance.
        if (_pagerLayout.getOrientation() == LinearLayout.VERTICAL && _isAllowedCatchScrollEvent) {
            res = actionEventMoveY(e, (int) distanceY);
            if (!res) {
                actionEventUp();
            }
        }

        return res ? GestureReturn.Handled : GestureReturn.DispatchNotHandled;
    }

    @Override
    public boolean fling(MotionEvent e1, MotionEvent e, float vX, float vY) {

        _pagerLayout.performScreenFlinged(this, _pagerLayout.getCurrentScreen(), vX, vY);

        // Always false, so the fling is never consumed here even though the pager is told about
        // it.
        return false;
    }

    /**
     * @return the _pagerLayout
     */
    public PagerLayout getPagerLayout() {
        return _pagerLayout;
    }

    /**
     * Can be toggled mid-gesture; it takes effect at the next scroll callback.
     */
    public void setAllowedCatchScrollEvent(boolean allowedCatchScrollEvent) {
        this._isAllowedCatchScrollEvent = allowedCatchScrollEvent;
    }

    public boolean isAllowedCatchedScrollEvent() {
        return this._isAllowedCatchScrollEvent;
    }


    /**
     * Null disables double-tap handling, and beginGesture then returns false for that tap.
     */
    public void setActionOnDoubleClick(Runnable onDoubleClickRunnable) {
        _actionDoubleClickRunnable = onDoubleClickRunnable;
    }

    /**
     * Null disables single-tap handling in the same way.
     */
    public void setActionOnClick(Runnable onClickRunnable) {
        _actionOnClickRunnable = onClickRunnable;
    }

    public interface CustomHandledScroll {
        /**
         * Returning false vetoes the scroll before the bounds check runs.
         */
        boolean isHandledScroll(PagerLayout pagerLayout, GestureType gestureType, GestureDirection gestureDirection);
    }

    public void setCustomHandledScroll(CustomHandledScroll customHandledScroll) {
        this._customHandledScroll = customHandledScroll;
    }
}
