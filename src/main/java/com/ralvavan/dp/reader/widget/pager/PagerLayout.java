package com.ralvavan.dp.reader.widget.pager;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.PageTransition;
import com.ralvavan.dp.reader.widget.pager.adapter.PagerAdapter;
import com.ralvavan.dp.reader.widget.pager.pagetransformer.AdjustablePageTransformer;
import com.ralvavan.dp.reader.widget.pager.pagetransformer.PageTransformerManager;
import com.ralvavan.utils.EventListenerList;

import java.util.EventListener;

/**
 * PagerLayout a pager that holds a number of children in a horizontal or vertical layout.
 * Slideshow direction can be reversed.
 */
public class PagerLayout extends ViewGroup {

    /**
     * This is the duration for one full page. onSnapToScreen scales it by the fraction of a page
     * still to travel.
     */
    private static final int ANIMATION_SCREEN_SET_DURATION_MILLIS = 650;

    /**
     * Layout, resizing and snapping treat any value other than HORIZONTAL as vertical. A drag
     * starts only for exactly HORIZONTAL or VERTICAL.
     */
    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Marks that no target is pending for _nextScreen and _tmpNextScreen.
     */
    protected static final int INVALID_SCREEN = -1;
    /**
     * static constant for a touch event.
     */
    protected static final int TOUCH_STATE_REST = 0;

    /**
     * static constant for a scroll event.
     */
    protected static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Velocity threshold to trigger fling
     */
    public static final int SNAP_VELOCITY = 700;

    private static String LOG_TAG = "PagerLayout";

    /**
     * current touch state of view.
     */
    protected int _touchState = TOUCH_STATE_REST;

    /**
     * scroller that drives this view.
     */
    protected Scroller _scroller;

    /**
     * distance in pixels a touch can wander before we think the user is scrolling.
     */
    protected int _touchSlop;

    /**
     * maximum velocity allowed for this view.
     */
    protected int _maximumVelocity;

    /**
     * x position of the last motion event.
     */
    protected float _lastMotionX;

    /**
     * y position of last touch event in pixels.
     */
    protected float _lastMotionY;

    /**
     * on touch move velocity tracker.
     */
    protected VelocityTracker _velocityTracker;

    /**
     * current displayed screen.
     */
    protected int _currentScreen = 0;

    /**
     * next screen we are switching to.
     */
    protected int _nextScreen = -1;

    /**
     * The set of screen switching listeners
     */
    protected EventListenerList _onScreenSwitchListeners = new EventListenerList();

    /**
     * Current listener which is supposed to modify its own event well for swipe purpose. If {@code null} then there is
     * no ITouchEventWell for current swipe.
     */
    protected ITouchEventWell _currentEventWell;

    /**
     * boolean to state if the default touch event should be activated.
     */
    protected boolean _isActivated;

    /**
     * boolean to state if the PagerEventWell can snap or not when it is scaled. The default is true.
     */
    private boolean _isSnapEnableWhenScaled;

    /**
     * PagerLayout orientation could be vertical or horizontal.
     */
    protected int _orientation;

    /**
     * margin between views
     */
    protected int _marginViews;

    /**
     * If true, scrolling should reflect horizontal pages direction reversal. If true, reading orientation will be
     * reversed to right to left for horizontal scrolling and bottom to top for vertical scrolling.
     */
    protected boolean _inversedReading;

    /**
     * Bounds of the whole pages inside the pager.
     */
    protected Rect _bounds;

    /**
     * Bounds of available scrolling space.
     */
    protected Rect _scrollBounds;

    /**
     * Adapter for this PagerLayout
     */
    protected PagerAdapter _adapter;

    /**
     * Starting Scroller point for x.
     */
    private int _initialXScrollStarted;

    /**
     * Starting Scroller point for y.
     */
    private int _initialYScrollStarted;

    /**
     * on scroll listener.
     */
    protected OnScrollListener _onScrollListener;

    /**
     * Temporary next screen used to calculate animation parallax.
     */
    protected int _tmpNextScreen = -1;

    /**
     * Flag which indicates if the current scroller animation has been aborted.
     */
    protected boolean _aborted = false;

    /**
     * Flag which indicates if the page transformation is enabled.
     */
    protected boolean _pageTransformationEnabled;

    /**
     * Each use checks for null, since the transformer can be null.
     */
    protected AdjustablePageTransformer _pageTransformer;

    /**
     * Construct a new PagerLayout.
     *
     * @param context The application's context.
     */
    public PagerLayout(Context context) {
        super(context);
        init();
    }

    /**
     * Construct a new PagerLayout.
     *
     * @param context The application's context.
     * @param attrs   Pager attributes.
     */
    public PagerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Initialize layout and scrollers.
     * <p/>
     * Initial scroll values are reset, a decelerate interpolator ({@link DecelerateInterpolator}) is set with an
     * interpolator factor of 2.
     * <p/>
     * It gets configuration informations and initialize the layout.
     * <p/>
     * Initial orientation is horizontal.
     */
    private void init() {
        _initialXScrollStarted = 0;
        _initialYScrollStarted = 0;
        _isSnapEnableWhenScaled = true;

        _bounds = new Rect(0, 0, 0, 0);
        _scrollBounds = new Rect();

        // Replaced wholesale by setScrollerInterpolator.
        _scroller = new Scroller(getContext(), new DecelerateInterpolator(2.0f));
        final ViewConfiguration configuration = ViewConfiguration.get(getContext());
        _touchSlop = configuration.getScaledTouchSlop();
        _maximumVelocity = configuration.getScaledMaximumFlingVelocity();
        _orientation = HORIZONTAL;
        _inversedReading = false;

        _marginViews = 0;

        _isActivated = true;

        //PageTransformer
        setPageTransformationEnabled(true);
        // The default transformer installed here stays until initializePageTransformer asks the
        // adapter for a target.
        _pageTransformer = PageTransformerManager.getInstance().getRelativePageTransformer(PageTransition.TransitionType.NONE);
    }

    /**
     * Abort the latest Scroller animation.
     */
    public void abortScrollerAnimation() {
        // While set, computeScroll skips the parallax reset and page transforms, and
        // setTmpNextScreen skips transformer setup, until onNewFlingStart clears it.
        _aborted = true;
        _scroller.abortAnimation();
    }

    /**
     * Add a listener to be notified whenever a screen switch occurs.
     *
     * @param listener The listener to add
     */
    public void addOnScreenSwitchListener(OnScreenSwitchListener listener) {
        _onScreenSwitchListeners.add(OnScreenSwitchListener.class, listener);
    }

    /**
     * Adds the motion event to the velocity tracker, obtaining a tracker if none exists.
     *
     * @param e Current motion event
     */
    public void buildVelocityTracker(MotionEvent e) {
        if (_velocityTracker == null) {
            _velocityTracker = VelocityTracker.obtain();
        }

        _velocityTracker.addMovement(e);
    }

    /**
     * Tells if the PagerEventWell can snap or no when it is scaled.
     *
     * @return a boolean true if the well can be snapped
     */
    public boolean canSnapPagerEventWell() {
        return _isSnapEnableWhenScaled;
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#computeScroll()
     */
    public void computeScroll() {
        if (_scroller.computeScrollOffset()) {
            scrollTo(_scroller.getCurrX(), _scroller.getCurrY());
            // This keeps frames coming until the scroller reports it has finished.
            postInvalidate();
        } else {
            // This runs once the scroller has stopped. The method is called on every draw, so each
            // branch must leave _nextScreen as INVALID_SCREEN, or the same listener calls would
            // repeat on every frame.
            if ((_nextScreen != _currentScreen && _nextScreen != INVALID_SCREEN)) {

                if (!_aborted) {
                    // This uses the old _currentScreen together with the target, so it must run
                    // before _currentScreen is updated below. It is skipped after
                    // abortScrollerAnimation until onNewFlingStart clears the flag.
                    getAdapter().resetExtraPagesParallax(getContext(), _currentScreen, _tmpNextScreen);

                    if (_pageTransformationEnabled && _tmpNextScreen != INVALID_SCREEN) {
                        // Apply the final transforms before clearing the target.
                        // setTmpNextScreen(INVALID_SCREEN) swaps the transformer for the default
                        // one, and clearing the target also stops scrollTo from transforming
                        // pages.
                        transformPages();
                        setTmpNextScreen(INVALID_SCREEN);
                    }
                }

                // The index is clamped into [0, childCount - 1]. With no children, min gives -1
                // and max lifts it to 0.
                _currentScreen = Math.max(0, Math.min(_nextScreen, getChildCount() - 1));
                // Listeners get the well recorded by the snap, and performScreenSwitched then
                // clears _currentEventWell.
                onScreenSwitched(_currentEventWell, _currentScreen);

            } else if (_nextScreen == _currentScreen && _nextScreen != INVALID_SCREEN) {
                // The snap ended on the screen it started from. Unlike a switch, this path leaves
                // _currentEventWell as it is.
                onScreenReturnToCurrent(_currentEventWell, _currentScreen);
            } else if (_tmpNextScreen == _currentScreen && _nextScreen == INVALID_SCREEN) {
                // No switch is pending, but the last target equals the current screen. The current
                // page is reset to its untransformed position (shift 0) and the target is cleared.
                // This branch returns early because _nextScreen is already INVALID_SCREEN.
                if (_pageTransformationEnabled && !_aborted && _pageTransformer != null) {
                    _pageTransformer.transformPage(getChildAt(_currentScreen), 0);
                    setTmpNextScreen(INVALID_SCREEN);
                }
                return;
            } else {
                return;
            }
            // Clear the pending target so later draws fall through to the early returns.
            _nextScreen = INVALID_SCREEN;
        }
    }

    /**
     * @return adapter.
     */
    public PagerAdapter getAdapter() {
        return _adapter;
    }

    /**
     * Get aggregated bounds of all contained pagerlayout items.
     *
     * @return aggregated bounds of all contained items.
     */
    public Rect getBounds() {
        return _bounds;
    }

    /**
     * @return current screen index.
     */
    public int getCurrentScreen() {
        return _currentScreen;
    }

    /**
     * Returns initial X point where scroll has been started.
     *
     * @return initial X point where scroll has been started.
     */
    public int getInitialXScrollStarted() {
        return _initialXScrollStarted;
    }

    /**
     * Returns initial Y point where scroll has been started.
     *
     * @return initial Y point where scroll has been started.
     */
    public int getInitialYScrollStarted() {
        return _initialYScrollStarted;
    }

    /**
     * @return margin between screens.
     */
    public int getMarginViews() {
        return _marginViews;
    }

    /**
     * @return maximum velocity.
     */
    public int getMaximumVelocity() {
        return _maximumVelocity;
    }

    /**
     * @return PagerLayout orientation vertical or horizontal.
     */
    public int getOrientation() {
        return _orientation;
    }

    /**
     * @return true if the page transformation is enabled.
     */
    public boolean getPageTransformationEnabled() {
        return _pageTransformationEnabled;
    }

    /**
     * Get available scroll bounds discarding empty spaces.
     *
     * @return available scroll bounds.
     */
    public Rect getScrollBounds() {
        return _scrollBounds;
    }

    /**
     * @return scroller.
     */
    public Scroller getScroller() {
        return _scroller;
    }

    /**
     * Returns the temporary next screen
     *
     * @return Returns the new screen used to animate.
     */
    public int getTmpNextScreen() {
        return _tmpNextScreen;
    }

    /**
     * @return current velocity tracker.
     */
    public VelocityTracker getVelocityTracker() {
        return _velocityTracker;
    }

    /**
     * Initialize PagerLayout bounds with views collected positions.
     */
    protected void initBounds() {
        final int count = getChildCount();
        // With no children both rectangles keep their previous values.
        if (count > 0) {
            View lastScreen = getChildAt(count - 1);

            /* scrollable range starts as 0 and ends, disregarding hidden views, as : */
            _scrollBounds.left = 0;
            _scrollBounds.top = 0;
            // The largest scroll offset is the one that brings the last page to the viewport
            // origin. In reversed reading this value is negative, so right and bottom end up below
            // left and top.
            _scrollBounds.right = lastScreen.getLeft();
            _scrollBounds.bottom = lastScreen.getTop();

            if (!_inversedReading) {
                /*
                 * Standard left to right, top to bottom, no matter how many hidden items are set, the end point is
                 * determined by last item measure
                 */
                _bounds.left = 0;
                _bounds.top = 0;
                _bounds.right = lastScreen.getRight();
                _bounds.bottom = lastScreen.getBottom();
            } else {
                /*
                 * Reverse horizontal or vertical bounds.
                 */
                _bounds.left = lastScreen.getLeft();
                _bounds.top = lastScreen.getTop();
                // In reversed reading child 0 is the right-most or bottom-most page and ends at
                // the pager's own width and height.
                _bounds.right = getWidth();
                _bounds.bottom = getHeight();
            }
        }
    }

    /**
     * Initialize the PageTransformer according to the current and next screens
     */
    public void initializePageTransformer() {
        // With a target set, the adapter is asked for the transformer. With no target, or when
        // the adapter yields none, the default NONE transformer is installed.
        if (_tmpNextScreen != INVALID_SCREEN) {
            if (getAdapter() != null) {
                _pageTransformer = getAdapter().getPageTransformer(getContext(), _currentScreen, _tmpNextScreen);
            } else {
                Log.e(LOG_TAG, "null adapter in initializePageTransformer. Adapter can't be null.");
                initializePageTransformerAsDefault();
            }

            if (_pageTransformer != null) {
                _pageTransformer.setOrientation(getOrientation());
                return;
            }
        }

        initializePageTransformerAsDefault();
    }

    /**
     * Initialize the PageTransformer as the default value.
     */
    protected void initializePageTransformerAsDefault() {
        _pageTransformer = PageTransformerManager.getInstance().getRelativePageTransformer(PageTransition.TransitionType.NONE);
        if (_pageTransformer != null) {
            _pageTransformer.setUseFade(false);
            _pageTransformer.setOrientation(getOrientation());
        }
    }

    /**
     * Indicates if reading direction is reversed.
     *
     * @return true if reading is reversed (Right to Left/Bottom to Top), false otherwise.
     */
    public boolean isInversedReading() {
        return _inversedReading;
    }

    /**
     * Checks if current screen index is the last screen.
     *
     * @return true if is last screen.
     */
    public boolean isLastScreen() {
        // With no children this compares against -1, so it returns false.
        return getCurrentScreen() == getChildCount() - 1;
    }

    /**
     * @return if the {@link PagerLayout} can snap the current child if it is scaled or no
     */
    public boolean isSnapEnableWhenScaled() {
        return _isSnapEnableWhenScaled;
    }

    /**
     * Snap to next view screen.
     */
    public void nextScreen() {
        // Moves without notifying listeners, since doAnimScroll is false.
        setCurrentScreen(_currentScreen + 1, false);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onConfigurationChanged(android.content.res.Configuration)
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // This stops a running snap without setting _aborted, so the next computeScroll still
        // completes the pending switch and its transforms.
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onLayout(boolean, int, int, int, int)
     */
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = 0;
        int childTop = 0;

        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);

            // GONE children take no slot here, while snapping, onSizeChanged and setCurrentScreen
            // place page i at i × (size + margin). The two agree only when no earlier child is
            // GONE.
            if (child.getVisibility() != View.GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                if (!_inversedReading) {
                    if (_orientation == HORIZONTAL) {
                        child.layout(childLeft, 0, childLeft + childWidth, childHeight);
                        childLeft += childWidth + _marginViews;
                    } else {
                        child.layout(0, childTop, childWidth, childTop + childHeight);
                        childTop += childHeight + _marginViews;
                    }
                } else {
                    if (_orientation == HORIZONTAL) {
                        // Reversed reading lays pages out toward negative coordinates. With width
                        // 1000 and margin 20, child 1 spans -1020..-20, so scroll positions become
                        // negative.
                        child.layout(-childLeft, 0, -childLeft + childWidth, childHeight);
                        childLeft += childWidth + _marginViews;
                    } else {
                        child.layout(0, -childTop, childWidth, -childTop + childHeight);
                        childTop += childHeight + _marginViews;
                    }
                }
            }
        }

        // Bounds are derived from the positions just assigned, so this call must follow the loop.
        initBounds();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onMeasure(int, int)
     */
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Offsets everywhere assume each page is exactly as large as the pager, which needs an
        // exact size to start from.
        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("ViewSwitcher can only be used in EXACTLY mode.");
        }

        // The children are given the same width and height as the PagerLayout
        final int count = getChildCount();
        for (int i = 0; i < count; i++) {
            // Each child gets the pager's own EXACTLY specs, so every page matches the pager's
            // width and height.
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);
        }

    }

    /**
     * On a new Fling, reset the aborted animation flag.
     */
    public void onNewFlingStart() {
        _aborted = false;
    }

    /**
     * This methods perform the specific operation for beginning to switch the screen.
     *
     * @param source        source where this method has been called.
     * @param nextIndexPage index of te screen we are switching to.
     */
    protected void onScreenBeginSwitching(ITouchEventWell source, int nextIndexPage) {
        performScreenBeginSwitching(source, nextIndexPage);
    }

    /**
     * This methods perform the specific operation for returning to the current screen.
     *
     * @param source    source where this method has been called.
     * @param nextIndex index of te screen we are switching to.
     */
    protected void onScreenReturnToCurrent(ITouchEventWell source, int nextIndex) {
        performScreenReturnToCurrent(source, nextIndex);
    }

    /**
     * Notify that the pager is scrolling from the <code>_currentScreen</code> to the <code>nextScreen</code>.
     *
     * @param source       specify the source that initiated the scrolling and the switching.
     * @param nextScreen   Index of the next screen.
     * @param scrollFactor The scroll factor.
     * @return true if the listeners are informed to consider the basic scrolling, false otherwise. If listeners wants
     * to do something else in this method, then <b>must return false</b>.
     */
    protected boolean onScreenScrolled(ITouchEventWell source, int nextScreen, float scrollFactor) {
        return performScreenScrolled(source, nextScreen, scrollFactor);
    }

    /**
     * Performs the screen switched action.
     *
     * @param source    specify the source that initiated the scrolling and the switching.
     * @param nextIndex index of te screen we are switching to.
     */
    protected void onScreenSwitched(ITouchEventWell source, int nextIndex) {
        performScreenSwitched(source, nextIndex);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onScrollChanged(int, int, int, int)
     */
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        // The listener sees the start point of the last snap before the base class handles the
        // change.
        performScroll(_initialXScrollStarted, _initialYScrollStarted, l, t, oldl, oldt);
        super.onScrollChanged(l, t, oldl, oldt);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onSizeChanged(int, int, int, int)
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (!_inversedReading) {
            if (_orientation != HORIZONTAL) {
                // This keeps the current page aligned after a resize, using offset = index × (size
                // + margin). Example: screen 3, size 800 and margin 10 give 2430. The offset is
                // negated for reversed reading below.
                scrollTo(0, _currentScreen * h + (_currentScreen * _marginViews));
            } else {
                scrollTo(_currentScreen * w + (_currentScreen * _marginViews), 0);
            }
        } else {
            if (_orientation != HORIZONTAL) {
                scrollTo(0, -(_currentScreen * h + (_currentScreen * _marginViews)));
            } else {
                scrollTo(-(_currentScreen * w + (_currentScreen * _marginViews)), 0);
            }
        }
    }

    /**
     * Sets the correct position according to reading orientation and scrolling orientation.
     *
     * @param source the source where this method has been called.
     */
    public void onSnapToDestination(ITouchEventWell source) {
        if (!_inversedReading) {
            if (_orientation == HORIZONTAL) {
                final int width = getWidth();
                // Snapping is skipped while the pager has no width yet.
                if (width <= 0) {
                    return;
                }
                // Adding half a page before the integer division rounds to the closest index.
                // Example: width 1000, margin 0 and scrollX 1600 give 2100 / 1000 = 2.
                onSnapToScreen(source, (getScrollX() + (width / 2)) / (width + _marginViews), ANIMATION_SCREEN_SET_DURATION_MILLIS);
            } else {
                final int height = getHeight();
                if (height <= 0) {
                    return;
                }
                onSnapToScreen(source, (getScrollY() + (height / 2)) / (height + _marginViews), ANIMATION_SCREEN_SET_DURATION_MILLIS);
            }
        } else {
            if (_orientation == HORIZONTAL) {
                final int width = getWidth();
                if (width <= 0) {
                    return;
                }
                // Reversed pages lie at negative offsets, so the scroll is negated before rounding
                // to the nearest index.
                onSnapToScreen(source, (-getScrollX() + (width / 2)) / (width + _marginViews), ANIMATION_SCREEN_SET_DURATION_MILLIS);
            } else {
                final int height = getHeight();
                if (height <= 0) {
                    return;
                }
                onSnapToScreen(source, (-getScrollY() + (height / 2)) / (height + _marginViews), ANIMATION_SCREEN_SET_DURATION_MILLIS);
            }
        }
    }

    /**
     * Snap to screen index for a source.
     *
     * @param source   source
     * @param nextPage page.
     */
    public void onSnapToScreen(ITouchEventWell source, int nextPage) {
        onSnapToScreen(source, nextPage, ANIMATION_SCREEN_SET_DURATION_MILLIS);
    }

    /**
     * Snap to screen index for a source.
     *
     * @param source         source
     * @param nextPage       page.
     * @param snapAnimLenght length of multiplier for animation duration.
     */
    public void onSnapToScreen(ITouchEventWell source, int nextPage, long snapAnimLenght) {
        // A snap requested while an animation is still running is ignored. It neither queues nor
        // redirects the scroll.
        if (!_scroller.isFinished()) {
            return;
        }

        _currentEventWell = source;

        // The index is clamped into [0, childCount - 1], so out-of-range requests snap to the
        // first or last page.
        int nextScreen = Math.max(0, Math.min(nextPage, getChildCount() - 1));
        _nextScreen = nextScreen;

        // The transform target and the begin-switching event are produced only for a real change.
        // A snap back to the current screen gets only onScreenReturnToCurrent, from computeScroll.
        if (nextScreen != _currentScreen) {
            setTmpNextScreen(nextScreen);
        }

        if (_nextScreen != _currentScreen) {
            onScreenBeginSwitching(source, _nextScreen);
        }

        int x = getScrollX();
        int y = getScrollY();

        boolean horizontal = _orientation == HORIZONTAL;

        int pageScroll = horizontal ? getWidth() + _marginViews : getHeight() + _marginViews;
        int direction = _inversedReading ? -1 : 1;
        // Pages sit at index × (size + margin), negated in reversed reading because onLayout
        // places them at negative offsets. Example: width 1080, margin 20, target 2 and scrollX
        // 1500 give 2200 - 1500 = 700. The duration is then 700 / 1100 × 650 ≈ 413 ms. A full page
        // takes the whole duration, shorter distances take proportionally less, and a zero
        // distance gives a zero duration.
        int deltaScroll = (nextScreen * pageScroll * direction) - (horizontal ? x : y);

        //Calculate time to scroll according to a fixed snapAnimToscroll duration.
        int duration = (int) ((Math.abs(deltaScroll) / (float) pageScroll) * snapAnimLenght);

        int deltaX = horizontal ? deltaScroll : 0;
        int deltaY = horizontal ? 0 : deltaScroll;

        // Recorded for onScrollChanged, which passes this start point to the OnScrollListener on
        // every step of the animation.
        _initialXScrollStarted = x;
        _initialYScrollStarted = y;

        // Scroller.startScroll takes deltas, not end positions.
        _scroller.startScroll(x, y, deltaX, deltaY, duration);
        invalidate();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the event go elsewhere while the default touch handling is switched
        // off.
        if (!_isActivated) {
            return false;
        }

        buildVelocityTracker(event);

        final int action = event.getAction();

        final float x = event.getX();
        final float y = event.getY();

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Touching down stops a running snap where it is. After the abort the scroller
                // reports finished, so the state below resolves to TOUCH_STATE_REST, and scrolling
                // starts only after the slop check.
                if (!_scroller.isFinished()) {
                    _scroller.abortAnimation();
                }

                /* Remember where the motion event started */
                _lastMotionX = x;
                _lastMotionY = y;
                _touchState = _scroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;

                break;
            case MotionEvent.ACTION_MOVE:
                final int xDiff = (int) Math.abs(x - _lastMotionX);
                final int yDiff = (int) Math.abs(y - _lastMotionY);

                final boolean xMoved = xDiff > _touchSlop;
                final boolean yMoved = yDiff > _touchSlop;

                // Only movement along the pager's axis beyond the touch slop starts a drag. Until
                // then _lastMotionX/Y stay at the down point, so the slop is measured from there.
                // Once set, the state stays SCROLLING until ACTION_UP or ACTION_CANCEL.
                if ((xMoved && _orientation == HORIZONTAL) || (yMoved && _orientation == VERTICAL)) {
                    _touchState = TOUCH_STATE_SCROLLING;
                }

                if (_touchState == TOUCH_STATE_SCROLLING) {
                    int deltaX = 0;
                    int deltaY = 0;

                    // The delta is previous minus current. It is positive when the finger moves up
                    // or left, which scrolls toward later pages in normal reading.
                    final int deltaYMotion = (int) (_lastMotionY - y);
                    final int deltaXMotion = (int) (_lastMotionX - x);

                    _lastMotionX = x;
                    _lastMotionY = y;

                    int scrollX = getScrollX();

                    int scrollY = getScrollY();

                    if (!_inversedReading) {
                        if (_orientation != HORIZONTAL) {
                            if (deltaYMotion < 0) {
                                // if the current screen is not the first screen
                                if (scrollY > 0) {
                                    // We cannot scroll more than the Y position of the
                                    // screen.
                                    deltaY = Math.max(-scrollY, deltaYMotion);
                                }
                            } else if (deltaYMotion > 0) {
                                // This is the scroll room left before the last page's bottom
                                // reaches the viewport bottom, and the drag is clamped to it.
                                final int bottomScreen = getChildAt(getChildCount() - 1).getBottom() - scrollY
                                        - getHeight();
                                if (bottomScreen > 0) {
                                    // We cannot scroll more than to the bottom
                                    // edge.
                                    deltaY = Math.min(bottomScreen, deltaYMotion);
                                }

                            }

                        } else {
                            if (deltaXMotion < 0) {
                                // if the current screen is not the first screen
                                if (scrollX > 0) {
                                    // We cannot scroll more than the X position of the
                                    // screen.
                                    deltaX = Math.max(-scrollX, deltaXMotion);
                                }
                            } else if (deltaXMotion > 0) {
                                // This is the scroll room left before the last page's right edge
                                // reaches the viewport's right edge. Example: last page at
                                // 2060..3060, scrollX 1900 and width 1000 leave 160 px, so a 200
                                // px move is cut to 160.
                                final int rightScreen = getChildAt(getChildCount() - 1).getRight() - scrollX - getWidth();
                                if (rightScreen > 0) {
                                    // We cannot scroll more than to the right edge.
                                    deltaX = Math.min(rightScreen, deltaXMotion);
                                }

                            }
                        }
                    } else {
                        if (_orientation != HORIZONTAL) {
                            if (deltaYMotion < 0) {
                                // In reversed reading the room left is the last page's top minus
                                // the scroll, which is negative while more pages lie above.
                                // Math.max keeps the drag from passing it.
                                final int topScreen = getChildAt(getChildCount() - 1).getTop() - scrollY;
                                if (topScreen < 0) {
                                    // We cannot scroll less than to the top edge.
                                    deltaY = Math.max(topScreen, deltaYMotion);
                                }

                            } else if (deltaYMotion > 0) {
                                // if the current screen is not the first screen
                                if (scrollY < 0) {
                                    // We cannot scroll more than the Y position of the
                                    // screen.
                                    deltaY = Math.min(-scrollY, deltaYMotion);
                                }
                            }

                        } else {
                            if (deltaXMotion < 0) {
                                // In reversed reading the room left is the last page's left minus
                                // the scroll, which is negative while more pages lie to the left.
                                // Math.max keeps the drag from passing it.
                                final int leftScreen = getChildAt(getChildCount() - 1).getLeft() - scrollX;
                                if (leftScreen < 0) {
                                    // We cannot scroll less than to the left edge.
                                    deltaX = Math.max(leftScreen, deltaXMotion);
                                }

                            } else if (deltaXMotion > 0) {
                                // if the current screen is not the first screen
                                if (scrollX < 0) {
                                    // We cannot scroll more than the X position of the
                                    // screen.
                                    deltaX = Math.min(-scrollX, deltaXMotion);
                                }
                            }
                        }
                    }

                    // Only the pager's axis gets a non-zero delta; the other delta stays 0.
                    scrollBy(deltaX, deltaY);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                _touchState = TOUCH_STATE_REST;
                break;

            case MotionEvent.ACTION_UP:
                if (_touchState == TOUCH_STATE_SCROLLING) {
                    final VelocityTracker velocityTracker = _velocityTracker;
                    // Velocity is in pixels per second, capped at the system maximum fling
                    // velocity. SNAP_VELOCITY is compared in the same unit and is not scaled by
                    // density.
                    velocityTracker.computeCurrentVelocity(1000, _maximumVelocity);

                    int xVelocity = (int) velocityTracker.getXVelocity();
                    int yVelocity = (int) velocityTracker.getYVelocity();

                    int whichScreen = -1;

                    if (!_inversedReading) {
                        if (_orientation == HORIZONTAL) {
                            // A positive velocity means the finger moved right or down, which goes
                            // back in normal reading. The reversed branch below swaps the signs.
                            if (xVelocity > SNAP_VELOCITY && _currentScreen > 0) {
                                // Fling hard enough to move _currentScreen screen back.
                                whichScreen = _currentScreen - 1;
                            } else if (xVelocity < -SNAP_VELOCITY && _currentScreen < (getChildCount() - 1)) {
                                // Fling hard enough to move _currentScreen screen forward.
                                whichScreen = _currentScreen + 1;
                            }

                        } else {
                            if (yVelocity > SNAP_VELOCITY && _currentScreen > 0) {
                                // Fling hard enough to move the _currentScreen screen back.
                                whichScreen = _currentScreen - 1;
                            } else if (yVelocity < -SNAP_VELOCITY && _currentScreen < (getChildCount() - 1)) {
                                // Fling hard enough to move the _currentScreen screen forward.
                                whichScreen = _currentScreen + 1;
                            }

                        }
                    } else {
                        if (_orientation == HORIZONTAL) {
                            if (xVelocity < -SNAP_VELOCITY && _currentScreen > 0) {
                                // Fling hard enough to move _currentScreen screen back.
                                whichScreen = _currentScreen - 1;
                            } else if (xVelocity > SNAP_VELOCITY && _currentScreen < (getChildCount() - 1)) {
                                // Fling hard enough to move _currentScreen screen forward.
                                whichScreen = _currentScreen + 1;
                            }

                        } else {
                            if (yVelocity < -SNAP_VELOCITY && _currentScreen > 0) {
                                // Fling hard enough to move the _currentScreen screen back.
                                whichScreen = _currentScreen - 1;
                            } else if (yVelocity > SNAP_VELOCITY && _currentScreen < (getChildCount() - 1)) {
                                // Fling hard enough to move the _currentScreen screen forward.
                                whichScreen = _currentScreen + 1;
                            }

                        }
                    }

                    // The -1 above equals INVALID_SCREEN. It means the fling was not strong
                    // enough, or the pager is already at the first or last page, so it snaps to
                    // the nearest page instead.
                    if (whichScreen != INVALID_SCREEN) {
                        snapToScreen(whichScreen);
                    } else {
                        snapToDestination();
                    }

                    // The tracker is released after a drag, and buildVelocityTracker obtains a new
                    // one for the next gesture.
                    if (_velocityTracker != null) {
                        _velocityTracker.recycle();
                        _velocityTracker = null;
                    }

                }

                _touchState = TOUCH_STATE_REST;
                break;
        }

        // All events are consumed while the pager is active, so it keeps receiving the rest of a
        // gesture it got ACTION_DOWN for.
        return true;
    }

    /**
     * Notify the pager that the horizontal scrolling is finished See {@link OnScreenSwitchListener#onHorizontalScrollFinished()}
     */
    public void performHorizontalScrollFinished(ITouchEventWell source, int nextIndex) {
        // Notify _currentScreen screen switching listeners
        for (OnScreenSwitchListener onScreenSwitchListener : _onScreenSwitchListeners.getListeners(OnScreenSwitchListener.class)) {
            onScreenSwitchListener.onHorizontalScrollFinished();
        }
    }

    /**
     * Notify the pager that the screen is starting to switch from the <code>_currentScreen</code> to the
     * <code>nextIndex</code>. see {@link OnScreenSwitchListener#onScreenBeginSwitching(PagerLayout, int, ITouchEventWell)}
     * <p/>
     * <b>Note :</b> The <code>_currentEventWell</code> is set to null after the swipe ends
     *
     * @param source    specify the source that initiated the scrolling and the switching.
     * @param nextIndex index of te screen we are switching to.
     */
    public void performScreenBeginSwitching(ITouchEventWell source, int nextIndex) {
        // The swipe's source is held until performScreenSwitched clears it.
        _currentEventWell = source;
        // Notify _currentScreen screen switching listeners
        for (OnScreenSwitchListener onScreenSwitchListener : _onScreenSwitchListeners.getListeners(OnScreenSwitchListener.class)) {
            onScreenSwitchListener.onScreenBeginSwitching(this, nextIndex, source);
        }
    }

    /**
     * Notify the pager that the screen is being flinged See
     * {@link OnScreenSwitchListener#onScreenFlinged(float, float)}
     *
     * @param velocityX Current X Velocity for the fling event
     * @param velocityY Current Y Velocity for the fling event
     */
    public void performScreenFlinged(ITouchEventWell source, int nextIndex, float velocityX, float velocityY) {
        for (OnScreenSwitchListener onScreenSwitchListener : _onScreenSwitchListeners.getListeners(OnScreenSwitchListener.class)) {
            onScreenSwitchListener.onScreenFlinged(velocityX, velocityY);
        }
    }

    /**
     * Notify the pager that the screen was returned to the <code>_currentScreen</code>. see
     * {@link OnScreenSwitchListener#onScreenReturnToCurrent(PagerLayout, int, ITouchEventWell)}
     *
     * @param source      specify the source that initiated the scrolling and the switching.
     * @param nextScreen   index of te screen we are switching to.
     */
    public void performScreenReturnToCurrent(ITouchEventWell source, int nextScreen) {
        // Notify _currentScreen screen switching listeners
        for (OnScreenSwitchListener onScreenSwitchListener : _onScreenSwitchListeners.getListeners(OnScreenSwitchListener.class)) {
            onScreenSwitchListener.onScreenReturnToCurrent(this, nextScreen, source);
        }
    }

    /**
     * Notify the pager that the screen is scrolling from the <code>_currentScreen</code> to the
     * <code>nextScreen</code>.
     *
     * @param source       specify the source that initiated the scrolling and the switching.
     * @param nextScreen   Index of the next screen.
     * @param scrollFactor The scroll factor.
     */
    public boolean performScreenScrolled(ITouchEventWell source, int nextScreen, float scrollFactor) {
        boolean ret = true;
        for (OnScreenSwitchListener onScreenSwitchListener : _onScreenSwitchListeners.getListeners(OnScreenSwitchListener.class)) {
            // This short-circuits: once a listener returns false, the remaining listeners are not
            // called. With no listeners the result is true.
            ret = ret && onScreenSwitchListener.onScreenScrolled(this, nextScreen, source, scrollFactor);
        }
        return ret;
    }

    /**
     * Notify the pager that the screen was switched to the <code>_currentScreen</code>. see
     * {@link OnScreenSwitchListener#onScreenSwitched(PagerLayout, int, ITouchEventWell)}
     * <p/>
     * <b>Note :</b> The <code>_currentEventWell</code> is set to null after the swipe ends
     *
     * @param source    specify the source that initiated the scrolling and the switching.
     * @param nextIndex index of te screen we are switching to.
     */
    public void performScreenSwitched(ITouchEventWell source, int nextIndex) {
        // Notify _currentScreen screen switching listeners
        for (OnScreenSwitchListener onScreenSwitchListener : _onScreenSwitchListeners.getListeners(OnScreenSwitchListener.class)) {
            onScreenSwitchListener.onScreenSwitched(this, nextIndex, source);
        }
        // Cleared only after every listener has seen the source.
        _currentEventWell = null;
    }

    /**
     * Sets scrolling changes between two points.
     *
     * @param initialXCalcPoint initial start x for calculation.
     * @param initialYCalcPoint initial start y for calculation.
     * @param l                 x scroll position.
     * @param t                 y scroll position.
     * @param oldl              old x scrol position.
     * @param oldt              old y scrol position.
     */
    public void performScroll(int initialXCalcPoint, int initialYCalcPoint, int l, int t, int oldl, int oldt) {
        if (_onScrollListener != null) {
            _onScrollListener.onScroll(initialXCalcPoint, initialYCalcPoint, l, t, oldl, oldt);
        }
    }

    /**
     * Snap to previous view screen.
     */
    public void previousScreen() {
        // Moves without notifying listeners, since doAnimScroll is false.
        setCurrentScreen(_currentScreen - 1, false);
    }

    /**
     * Recycle the current VelocityTracker
     */
    public void recycleVelocityTracker() {
        if (_velocityTracker != null) {
            _velocityTracker.recycle();
            _velocityTracker = null;
        }
    }

    /**
     * Remove a listener from the set of screen switch listeners.
     *
     * @param listener The listener to remove
     * @see #addOnScreenSwitchListener(OnScreenSwitchListener)
     */
    public void removeOnScreenSwitchListener(OnScreenSwitchListener listener) {
        _onScreenSwitchListeners.remove(OnScreenSwitchListener.class, listener);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.view.View#scrollTo(int, int)
     */
    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
        // Every scroll change re-applies page transforms while a target screen is set. This
        // includes scrollBy during drags and the animation steps in computeScroll.
        if (_pageTransformationEnabled && _tmpNextScreen != INVALID_SCREEN) {
            transformPages();
        }
    }

    /**
     * Enable or disable the default touch event
     *
     * @param isActivated boolean to state if we activate the default touch event
     */
    public void setActivatedDefaultTouchEvent(boolean isActivated) {
        _isActivated = isActivated;
    }

    /**
     * Sets pager adapter.
     *
     * @param theAdapter adapter.
     */
    public void setAdapter(PagerAdapter theAdapter) {
        _adapter = theAdapter;
    }

    /**
     * Sets pager adapter.
     *
     * @param theAdapter adapter.
     * @param force      (ignored)
     */
    public void setAdapter(PagerAdapter theAdapter, boolean force) {
        setAdapter(theAdapter);
    }

    /**
     * Sets a new current screen index.
     *
     * @param whichScreen index to set.
     */
    public void setCurrentScreen(int whichScreen) {
        setCurrentScreen(whichScreen, true);
    }

    /**
     * Sets a new current screen index specifying if animation must be performed to reach new index.
     *
     * @param whichScreen  index to switch to.
     * @param doAnimScroll true for animated scrolling, false for direct switching.
     */
    public void setCurrentScreen(int whichScreen, boolean doAnimScroll) {
        // The index is clamped into [0, childCount - 1]. The scroll below is immediate either way;
        // doAnimScroll only decides whether the begin and switched listeners are notified.
        _currentScreen = Math.max(0, Math.min(whichScreen, getChildCount() - 1));

        if (doAnimScroll) {
            onScreenBeginSwitching(null, _currentScreen);
        }

        if (!_inversedReading) {
            if (_orientation != HORIZONTAL) {
                // Offsets use getWidth() and getHeight(), so before the first layout they come to
                // index × margin. Example: screen 2 with margin 10 gives 20.
                scrollTo(0, _currentScreen * getHeight() + (_currentScreen * _marginViews));
            } else {
                scrollTo(_currentScreen * getWidth() + (_currentScreen * _marginViews), 0);
            }
        } else {
            if (_orientation != HORIZONTAL) {
                scrollTo(0, -(_currentScreen * getHeight() + (_currentScreen * _marginViews)));
            } else {
                scrollTo(-(_currentScreen * getWidth() + (_currentScreen * _marginViews)), 0);
            }
        }

        if (doAnimScroll) {
            onScreenSwitched(null, _currentScreen);
        }
        invalidate();
    }

    /**
     * Sets reading orientation, either normal or reversed.
     *
     * @param inversedReading true to set reverse reading.
     */
    public void setInversedReading(boolean inversedReading) {
        _inversedReading = inversedReading;
        // A new layout moves the pages to the other side of the origin and recomputes the bounds.
        requestLayout();
    }

    /**
     * Sets margin between views.
     *
     * @param theMarginViews margin to set.
     */
    public void setMarginViews(int theMarginViews) {
        // The margin takes effect at the next layout; no layout is requested here.
        this._marginViews = theMarginViews;
    }

    /**
     * Sets the on scroll listener.
     *
     * @param onScrollListener on scroll listener.
     */
    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this._onScrollListener = onScrollListener;
    }

    /**
     * Sets PagerLayout orientation vertical or horizontal.
     *
     * @param orientation orientation.
     */
    public void setOrientation(int orientation) {
        // Layout is requested only when the value changes.
        if (_orientation != orientation) {
            this._orientation = orientation;
            requestLayout();
        }
    }

    /**
     * Enable or disable the page transformation.
     *
     * @param enablePageTransformation true to enable, false otherwise
     */
    public void setPageTransformationEnabled(boolean enablePageTransformation) {
        _pageTransformationEnabled = enablePageTransformation;
    }

    /**
     * Sets the scroller interpolator.
     *
     * @param interpolator interpolator.
     */
    public void setScrollerInterpolator(Interpolator interpolator) {
        // Abort first, because the running animation belongs to the scroller being replaced.
        if (!_scroller.isFinished()) {
            _scroller.abortAnimation();
        }
        _scroller = new Scroller(getContext(), interpolator);
    }

    /**
     * Set if the SnapPagerEventWell can snap or not when scaled
     *
     * @param enable boolean true or false
     */
    public void setSnapEnableWhenScaled(boolean enable) {
        this._isSnapEnableWhenScaled = enable;
    }

    /**
     * Specifies the next screen used to animate during the screen switching. If you override this method you should
     * call the super implementation first.
     *
     * @param tmpNextScreen the destination screen
     */
    public void setTmpNextScreen(int tmpNextScreen) {
        // Only a changed value re-initializes the transformer, and not while transformation is
        // disabled or an abort is in effect.
        if (tmpNextScreen != _tmpNextScreen) {
            _tmpNextScreen = tmpNextScreen;
            if (_pageTransformationEnabled && !_aborted) {
                initializePageTransformer();
            }
        }
    }

    /**
     * Sets the correct position according to reading orientation and scrolling orientation.
     */
    public void snapToDestination() {
        onSnapToDestination(null);
    }

    /**
     * Snap to screen index.
     *
     * @param whichPage index to snap to.
     */
    public void snapToScreen(int whichPage) {
        onSnapToScreen(null, whichPage, ANIMATION_SCREEN_SET_DURATION_MILLIS);
    }

    /**
     * Snap to screen index
     *
     * @param whichPage index to snap to.
     * @param duration  page animation duration
     */
    public void snapToScreen(int whichPage, long duration) {
        onSnapToScreen(null, whichPage, duration);
    }

    /**
     * The transformer is applied to the current page and to the target page, according to how far
     * each one is from the viewport.
     */
    public void transformPages() {
        if (_pageTransformer == null) {
            return;
        }

        // Orientation is re-applied on every call, so a transformer picked before setOrientation
        // still matches.
        _pageTransformer.setOrientation(getOrientation());

        float cameraDistanceFactor = 0;
        if (_pageTransformer.getUseRotation()) {
            float scale = getContext().getResources().getDisplayMetrics().density;
            // Camera distance is scaled by twice the display density only when the transformer
            // rotates; otherwise the factor stays 0.
            cameraDistanceFactor = scale * 2;
        }

        View currentPage = getChildAt(_currentScreen);
        if (getOrientation() == PagerLayout.HORIZONTAL) {
            if (currentPage != null && currentPage.getVisibility() != View.GONE) {
                float currentPageLeft = currentPage.getLeft();
                float currentPageWidth = currentPage.getWidth();
                // This is the page's offset from the viewport, in page widths: 0 when aligned,
                // negative once the page has moved past the left edge. Example: left 1100, scrollX
                // 550 and width 1100 give 0.5.
                float shift = (currentPageLeft - getScrollX()) / currentPageWidth;

                _pageTransformer.transformPage(currentPage, shift);

                currentPage.setCameraDistance(currentPageWidth * cameraDistanceFactor);
            }
            View nextPage = getChildAt(_tmpNextScreen);
            // With no target (INVALID_SCREEN), getChildAt returns null and only the current page
            // is transformed.
            if (nextPage == null || nextPage.getVisibility() == View.GONE) {
                return;
            }
            float nextPageLeft = nextPage.getLeft();
            float nextPageWidth = nextPage.getWidth();
            float shift = (nextPageLeft - getScrollX()) / nextPageWidth;

            _pageTransformer.transformPage(nextPage, shift);

            nextPage.setCameraDistance(nextPageWidth * cameraDistanceFactor);
        } else {
            if (currentPage != null && currentPage.getVisibility() != View.GONE) {
                float currentPageTop = currentPage.getTop();
                float currentPageHeight = currentPage.getHeight();
                float shift = (currentPageTop - getScrollY()) / currentPageHeight;

                _pageTransformer.transformPage(currentPage, shift);

                currentPage.setCameraDistance(currentPageHeight * cameraDistanceFactor);
            }
            View nextPage = getChildAt(_tmpNextScreen);
            if (nextPage == null || nextPage.getVisibility() == View.GONE) {
                return;
            }
            float nextPageTop = nextPage.getTop();
            float nextPageHeight = nextPage.getHeight();
            float shift = (nextPageTop - getScrollY()) / nextPageHeight;

            _pageTransformer.transformPage(nextPage, shift);

            nextPage.setCameraDistance(nextPageHeight * cameraDistanceFactor);
        }

    }


    /**
     * This interface should be implemented to be informed of PagerLayout scrolling.
     */
    public interface OnScrollListener {
        /**
         * Notifies scrolling between two points.
         *
         * @param initialX x initial point.
         * @param initialY y initial point.
         * @param x        current x scrolled point.
         * @param y        current y scrolled point.
         * @param oldX     x scrolled point.
         * @param oldY     y scrolled point.
         */
        void onScroll(int initialX, int initialY, int x, int y, int oldX, int oldY);
    }

    /**
     * This interface should be implemented to be informed of PagerLayout switching.
     */
    public interface OnScreenSwitchListener extends EventListener {

        /**
         * The horizontal scrolling is finished.
         */
        void onHorizontalScrollFinished();

        /**
         * The screen is starting to switch from the <code>currentScreen</code> to the <code>nextScreen</code>.
         *
         * @param pager      pager.
         * @param nextScreen the next screen
         * @param source     source where this method has been called.
         */
        void onScreenBeginSwitching(PagerLayout pager, int nextScreen, ITouchEventWell source);

        /**
         * The screen is being flinged
         *
         * @param velocityX Current X Velocity for the fling event
         * @param velocityY Current Y Velocity for the fling event
         * @return true if this fling event was consumed, false otherwise
         */
        boolean onScreenFlinged(float velocityX, float velocityY);

        /**
         * The screen was returned to the current screen .
         *
         * @param pager     pager.
         * @param nextIndex the next screen
         * @param source    specify the source that initiated the scrolling and the switching.
         */
        void onScreenReturnToCurrent(PagerLayout pager, int nextIndex, ITouchEventWell source);

        /**
         * The screen is scrolling from the <code>currentScreen</code> to the <code>nextScreen</code>.
         *
         * @param pager        pager.
         * @param nextScreen   the next screen
         * @param source       specify the source that initiated the scrolling and the switching.
         * @param scrollFactor factor scroll used.
         * @return true if we want to process this event, false otherwise
         */
        boolean onScreenScrolled(PagerLayout pager, int nextScreen, ITouchEventWell source, float scrollFactor);

        /**
         * The screen was switched to the <code>currentScreen</code>.
         *
         * @param pager         pager.
         * @param currentScreen the current screen
         * @param source        specify the source that initiated the scrolling and the switching.
         */
        void onScreenSwitched(PagerLayout pager, int currentScreen, ITouchEventWell source);
    }
}
