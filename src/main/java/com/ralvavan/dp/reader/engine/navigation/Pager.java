package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.adapter.PagerAdapter;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.dp.reader.widget.pager.eventwell.EllasticEffectDecorator;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWell;
import com.ralvavan.dp.reader.widget.pager.eventwell.PagerLayoutEventWellFactory;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.drawable.ScrollBarDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out one child slot per adapter item, so a child's index is its page index. Only the window
 * of previous, current and next page holds a real ILayoutPager; every other slot holds a plain
 * empty View. Cells leaving the window are destroyed and pooled in _reusableViews for the adapter
 * to rebind. The pager listens to its own scroll and to the load events of the cells it builds.
 */
@SuppressLint("ViewConstructor")
public class Pager extends PagerLayout implements PagerLayout.OnScrollListener, ILayoutPager.LayoutPagerLoadListener {

    private static String LOG_TAG = "Pager";

    public static final int HORIZONTAL = 0;
    public static final int VERTICAL = 1;

    /**
     * Used by setAdapter to run the first switch to page 0 after the adapter call has returned.
     */
    protected Handler _handler = SafeHandler.getInstance().createHandler();

    /**
     * One-shot flag: the next getSnapDirection call returns the default end direction and clears
     * it, whatever the position asked for.
     */
    protected boolean _forceSnapEndDirection;
    private boolean _startAble = true;
    /**
     * -1 means no target screen is pending. onScreenBeginSwitching resets it to -1 on every
     * switch.
     */
    private int nextScreenIndex = -1;
    private boolean forceClearEventWell = false;

    protected PagerLayoutEventWell _pagerLayoutEventWell;

    /**
     * When false, switching still builds and preloads cells but never calls load on them.
     */
    private boolean _enableLoadCalled = true;

    /**
     * Contains the views currently displayed
     */
    protected List<View> _visibleViews = new ArrayList<View>();
    /**
     * Contains the recycled views that can be reused to display pages
     */
    protected List<View> _reusableViews = new ArrayList<View>();
    /**
     * Contains the views recently deleted. They will become reusable once they have been removed
     */
    protected List<View> _deletedViewsRecycle = new ArrayList<View>();

    protected List<OnPagerChangeListener> _pageChangelisteners = new ArrayList<OnPagerChangeListener>();

    protected List<OnPagerScrollListener> _scrollListeners = new ArrayList<OnPagerScrollListener>();

    public Pager(Context context, AVEDocument.NavigationModeType type) {
        super(context);
        buildUI(type);
    }

    /**
     * Last index.
     */
    protected int _lastIndex = -1;

    /**
     * Written only by calculateSnapDirection and read by getSnapDirection. It describes the last
     * move relative to _lastIndex.
     */
    protected SnapDirectionType _lastSnapDirection = SnapDirectionType.NONE;

    private PagerType _pagerType = PagerType.Default;

    protected boolean _screenSwitchEnable = true;

    protected boolean _showScrollBars = true;

    private ScrollBarDrawable _scrollBarDrawable;

    private Drawable.Callback _scrollbarCallback;

    /**
     * Passed to every cell built in prepareReuseCell and to the window in setFactorScale. Values
     * up to 1 also allow snapping in canSnapPagerEventWell.
     */
    protected double _scale = 1.0;

    public void buildUI(AVEDocument.NavigationModeType type) {

        setFadingEdgeLength(0); // remove fading edge
        setOnScrollListener(this);

        // The event well depends on the navigation mode. addEffect may later wrap it in
        // decorators.
        _pagerLayoutEventWell = PagerLayoutEventWellFactory.getPagerlayoutEventWell(this, type);

        // Only invalidation is forwarded, so the scrollbar redraws through this view's own draw.
        // Scheduled and unscheduled runnables from the drawable are dropped.
        _scrollbarCallback = new Drawable.Callback() {

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
            }

            @Override
            public void invalidateDrawable(Drawable who) {
                invalidate();
            }
        };

        _scrollBarDrawable = new ScrollBarDrawable(getContext(), false);
        _scrollBarDrawable.shownAtStart(true);
        _scrollBarDrawable.setCallback(_scrollbarCallback);

    }

    /**
     * Calculate the snap direction from scratch conisdering the two indexes.
     *
     * @param pIndexTo
     *            the next index.
     */
    private void calculateSnapDirection(int pIndexTo) {
        // get orientation
        int mOrientation = _orientation;

        // Moving to an index equal to or higher than _lastIndex gives LEFT (horizontal) or TOP
        // (vertical). A lower index gives RIGHT or BOTTOM. Inversed reading swaps each pair.
        // Example, horizontal and normal reading: 3 to 5 gives LEFT, 3 to 2 gives RIGHT. Any other
        // orientation value leaves the direction as it was. It must run before _lastIndex is
        // moved, because it compares against the old value.
        if (mOrientation == Pager.HORIZONTAL) {

            if (!_inversedReading) {

                // set next snap direction by default as left
                this._lastSnapDirection = SnapDirectionType.LEFT;

                // if the next index is not lower, keep the default snap.
                if (this._lastIndex <= pIndexTo) {
                    return;
                }

                // set next snap direction
                this._lastSnapDirection = SnapDirectionType.RIGHT;

            } else {

                // set next snap direction by default as right
                this._lastSnapDirection = SnapDirectionType.RIGHT;

                // if the next index is not lower, keep the default snap.
                if (this._lastIndex <= pIndexTo) {
                    return;
                }

                // set next snap direction
                this._lastSnapDirection = SnapDirectionType.LEFT;

            }

        }
        // Case of a vertical orientation.
        else if (mOrientation == Pager.VERTICAL) {

            if (!_inversedReading) {

                // set next snap direction by default as top
                this._lastSnapDirection = SnapDirectionType.TOP;

                // if the next index is not lower, keep the default snap.
                if (this._lastIndex <= pIndexTo) {
                    return;
                }

                // set next snap direction
                this._lastSnapDirection = SnapDirectionType.BOTTOM;

            } else {

                // set next snap direction by default as bottom
                this._lastSnapDirection = SnapDirectionType.BOTTOM;

                // if the next index is not lower, keep the default snap.
                if (this._lastIndex <= pIndexTo) {
                    return;
                }

                // set next snap direction
                this._lastSnapDirection = SnapDirectionType.TOP;

            }
        }
    }

    /**
     * Detect if a view, from the list of the currently displayed views, is displayed on the passed index. Returns true if none is.
     *
     * @param index
     *            Index of the cell to detect.
     * @return True if no view is found for the index and the cell is empty. False otherwise.
     */
    private boolean cellIsEmpty(int index) {
        // Returned boolean.
        boolean isEmpty = true;
        // Loop through views that are currently loaded.
        for (int i = 0; i < this._visibleViews.size() && isEmpty; i++) {
            // Get the view pager at the given index.
            ILayoutPager vPager = (ILayoutPager) this._visibleViews.get(i);
            // Set returned boolean value.
            isEmpty = (vPager.getPagerIndex() == index) ? false : true;
        }
        return isEmpty;
    }

    private void initScrollBars() {
        // Nothing is computed until the view has a width and an adapter. onSizeChanged calls this
        // again once the size is known.
        if (getWidth() == 0 || _adapter == null) {
            return;
        }

        // A single page turns scrollbars off and nothing here turns them back on. Only
        // showScrollBars(true) does. This also keeps updateScrollBar away from its division by
        // pageCount - 1.
        if (getPageCount() <= 1)
            _showScrollBars = false;

        if (!_showScrollBars) {
            return;
        }

        // Calculate scroll size
        _scrollBarDrawable.setMaxRight(getWidth());
        _scrollBarDrawable.setMaxBottom(getHeight());

        float scrollSize;
        // The thumb length is one page's share of the track, e.g. a height of 1000 with 4 pages
        // gives 250.
        if (_orientation == VERTICAL)
            scrollSize = (1.0f * getHeight()) / getPageCount();
        else
            scrollSize = (1.0f * getWidth()) / getPageCount();

        // Adding 0.5 before the cast rounds a non-negative size to the nearest pixel.
        _scrollBarDrawable.setSize((int) (scrollSize + 0.5f));
        _scrollBarDrawable.setCurrentValue(0.0f, true);
    }

    public void addEffect(EffectDecorator.EffectType effectType) {
        // Each call wraps the current well in one more layer, so repeated calls stack decorators.
        // removeEffect peels off only one layer.
        if (effectType == EffectDecorator.EffectType.ELLASTIC) {
            this._pagerLayoutEventWell = new EllasticEffectDecorator(this._pagerLayoutEventWell);
        }
        if (effectType == EffectDecorator.EffectType.ELLASTICONCE) {
            this._pagerLayoutEventWell = new EllasticEffectDecorator(this._pagerLayoutEventWell, true);

        }
    }

    public void addOnPagerChangeListener(OnPagerChangeListener pChangeListener) {
        // Duplicates are ignored. Access is guarded by the list's own lock, as in
        // performIsAtArticle.
        synchronized (this._pageChangelisteners) {
            if (!this._pageChangelisteners.contains(pChangeListener)) {
                this._pageChangelisteners.add(pChangeListener);
            }
        }
    }

    public void addScrollListener(OnPagerScrollListener pListener) {
        synchronized (this._scrollListeners) {
            if (!this._scrollListeners.contains(pListener)) {
                this._scrollListeners.add(pListener);
            }
        }
    }

    @Override
    public boolean canSnapPagerEventWell() {
        // Snapping is also allowed whenever the content is not zoomed in (scale at most 1).
        return super.canSnapPagerEventWell() || this._scale <= 1;
    }

    public void clearScrollListeners() {
        synchronized (this._scrollListeners) {
            this._scrollListeners.clear();
        }
    }

    /**
     * Destroy view at the given index relative to the current index.
     *
     * @param pPosition
     *            Index relative to current index. 0 referes to the current index.
     * @see #destroyView(ILayoutPager)
     */
    public void destroy(int pPosition) {
        // Get the layout pager according to the the given index and call the other destory method.
        destroyView(getLayoutPager(this._lastIndex + pPosition));
    }

    /**
     * Destroy all the cells currently loaded.
     */
    public void destroyAllCells() {
        // Loop through the views currently displayed.
        for (View v : this._visibleViews) {
            // Destroy the view.
            ((ILayoutPager) v).destroy();
            // Add the view to the reusable cells.
            this._reusableViews.add(v);

            // The slot gets a placeholder instead of being removed, so child indexes keep matching
            // page indexes.
            this.replaceCellByEmptyCell(v);
        }
        // Clear the currently displayed views list.
        this._visibleViews.clear();
    }

    /**
     * Destroy the given view by removing it from the visible views list and destroying it.
     *
     * @param view
     *            View to destroy.
     */
    public void destroyView(ILayoutPager view) {
        // Only if the view isn't null.
        if (view != null) {
            // Remove from the current views list.
            this._visibleViews.remove(view);
            // Destroy the view.
            view.destroy();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.save();
        // The canvas is shifted by the scroll offset so the scrollbar stays fixed in the viewport
        // while content scrolls. save and restore keep the shift from reaching later drawing.
        canvas.translate(this.getScrollX(), this.getScrollY());
        this.drawScrollBars(canvas);
        canvas.restore();
    }

    protected void drawScrollBars(Canvas canvas) {
        if (this._showScrollBars) {
            _scrollBarDrawable.draw(canvas);
        }
    }

    public void enableLoadCalled(boolean b) {
        this._enableLoadCalled = b;
    }

    /**
     * @return the currentLayoutPager
     */
    public ILayoutPager getCurrentLayoutPager() {
        // Null when no cell has been built for _lastIndex.
        return this.getLayoutPager(this._lastIndex);
    }

    /**
     * @return the {@link #_lastIndex}
     */
    public int getCurrentPage() {
        return this._lastIndex;
    }

    /**
     * Linear search over the built cells only. It returns null for any index outside the window,
     * including negative and past-the-end indexes, so callers must check for null.
     */
    public ILayoutPager getLayoutPager(int pIndex) {
        // Returned layout pager.
        ILayoutPager lPager = null;
        // Vribale to handle cycling through loaded views.
        View v;
        // Loop through the loaded views.
        for (int i = 0; i < this._visibleViews.size() && lPager == null; i++) {
            // Get the view at position i.
            v = this._visibleViews.get(i);
            // Cast it into a layout pager.
            ILayoutPager vPager = (ILayoutPager) v;
            // If the layout pager's index is the same of the parameter index, then it is the pager to
            // return.
            if (vPager.getPagerIndex() == pIndex) {
                lPager = vPager;
            }
        }

        return lPager;
    }

    /**
     * @return the _nextLayoutPager
     */
    public ILayoutPager getNextLayoutPager() {
        // Null on the last page or when the next cell is not built.
        return this.getLayoutPager(this._lastIndex + 1);
    }

    public int getNextScreenIndex() {
        return this.nextScreenIndex;
    }

    public int getPageCount() {
        // Requires an adapter to be set.
        return _adapter.getCount();
    }

    public PagerLayoutEventWell getPagerLayoutEventWell() {
        return this._pagerLayoutEventWell;
    }

    public PagerType getPagerType() {
        return this._pagerType;
    }

    /**
     * @return the _previousLayoutPager
     */
    public ILayoutPager getPreviousLayoutPager() {
        // Null on the first page or when the previous cell is not built.
        return this.getLayoutPager(this._lastIndex - 1);
    }

    public List<OnPagerScrollListener> getScrollListener() {
        return this._scrollListeners;
    }

    /**
     * Calculate the snap direction from the current one. To force end direction, use {@link #setForceSnapEndDirection(boolean)}.
     *
     * Return the snap direction
     */
    public SnapDirectionType getSnapDirection(boolean pIsLoad, int pPosition) {

        // The defaults below depend on orientation and reading direction. sDirectionFient is
        // always used for the previous cell and sDirectionNext for the next cell. Only the current
        // cell (pPosition 0) keeps the direction computed from _lastSnapDirection. Example,
        // horizontal and normal reading with last direction LEFT: load current gives LEFT, unload
        // current gives RIGHT, previous gives RIGHT, next gives LEFT.
        SnapDirectionType sDirection;
        // direction used for the previous cell
        SnapDirectionType sDirectionFient;
        // direction used for the next cell
        SnapDirectionType sDirectionNext;

        if (!_inversedReading) {
            if (_orientation == HORIZONTAL) {
                // get default snap direction
                sDirection = SnapDirectionType.RIGHT;
                sDirectionFient = SnapDirectionType.RIGHT;
                sDirectionNext = SnapDirectionType.LEFT;
            } else {
                // get default snap direction
                sDirection = SnapDirectionType.BOTTOM;
                sDirectionFient = SnapDirectionType.BOTTOM;
                sDirectionNext = SnapDirectionType.TOP;
            }
        } else {
            if (_orientation == HORIZONTAL) {
                // get default snap direction
                sDirection = SnapDirectionType.RIGHT;
                sDirectionFient = SnapDirectionType.LEFT;
                sDirectionNext = SnapDirectionType.RIGHT;
            } else {
                // get default snap direction
                sDirection = SnapDirectionType.BOTTOM;
                sDirectionFient = SnapDirectionType.TOP;
                sDirectionNext = SnapDirectionType.BOTTOM;
            }
        }

        // The flag is consumed even when pPosition is not 0 and the computed value is then
        // discarded. Only the first call after setForceSnapEndDirection sees it.
        if (this._forceSnapEndDirection) {
            // the forced end direction is only used once
            this._forceSnapEndDirection = false;
        } else {
            // retrieve the previous snap direction
            SnapDirectionType sDirectionCalcul = this._lastSnapDirection;
            // Check if the loading is for current index. If it s the case, set the current snap
            // direction. Else, calculate the opposite.
            if (pIsLoad) {
                // Loading reuses the direction of the last move.
                sDirection = sDirectionCalcul;
            } else if (_orientation == HORIZONTAL) {
                // Unloading uses the opposite of the last move. NONE passes through unchanged.
                if (sDirectionCalcul == SnapDirectionType.LEFT) {
                    sDirection = SnapDirectionType.RIGHT;
                } else if (sDirectionCalcul == SnapDirectionType.RIGHT) {
                    sDirection = SnapDirectionType.LEFT;
                } else {
                    sDirection = sDirectionCalcul;
                }
            } else {
                if (sDirectionCalcul == SnapDirectionType.TOP) {
                    sDirection = SnapDirectionType.BOTTOM;
                } else if (sDirectionCalcul == SnapDirectionType.BOTTOM) {
                    sDirection = SnapDirectionType.TOP;
                } else {
                    sDirection = sDirectionCalcul;
                }
            }
        }

        // Previous and next cells use a fixed direction; the current cell keeps the computed one.
        if (pPosition < 0) {
            sDirection = sDirectionFient;
        } else if (pPosition > 0) {
            sDirection = sDirectionNext;
        }

        return sDirection;
    }

    /**
     * @return Current switch page event manager.
     */
    public AVEDocument.NavigationModeType getSwitchPageEventType() {
        return this._pagerLayoutEventWell.getSwitchPageEventType();
    }

    public void goToArticle(int pIndex, long pMillisecondDuration) {
        if (pMillisecondDuration > 0) {
            // A duration of 0 or less jumps without animation.
            this.snapToScreen(pIndex, pMillisecondDuration);
        } else {
            this.setCurrentScreen(pIndex);
        }
    }

    public void goToArticle(int pIndex, boolean pAnimated) {

        if (pAnimated) {
            this.snapToScreen(pIndex);
        } else {
            // A non-animated jump rebuilds the whole window around the target instead of
            // scrolling.
            gotToScreen(pIndex);
        }
    }

    public void goToPageInArticle(int pArticleIndex, int pPageIndex) {
        // unload works relative to _lastIndex, and only prepareReuseCell moves _lastIndex to the
        // new article. Because of this order, the cells of the old window are unloaded before they
        // are destroyed.
        this.setCurrentScreen(pArticleIndex, false);
        this.unload();

        this.destroyAllCells();
        this.prepareReuseCell(pArticleIndex);

        // The nested pager is positioned and its window built before this pager preloads. This
        // lets the article cell load at the requested page.
        ILayoutPager nestedPager = this.getLayoutPager(pArticleIndex);
        // If no cell was built for the article, nothing is preloaded, loaded or announced, but the
        // event well is still activated.
        if (nestedPager != null) {

            if (nestedPager.getPager() != null) {
                Pager pager = this.getLayoutPager(pArticleIndex).getPager();
                pager.setCurrentScreen(pPageIndex, false);
                pager.unload();
                pager.prepareReuseCell(pPageIndex);
            }

            this.preload();
            this.load();
            this.start();
            this.performIsAtArticle(null, this._lastIndex);
        }

        EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
        eventWell.activate();
    }

    public void goToPageInArticle(int pArticleIndex, int pPageIndex, SnapDirectionType pDirection) {
        this.setCurrentScreen(pArticleIndex, false);
        this.unload();

        this.destroyAllCells();
        this.prepareReuseCell(pArticleIndex);

        ILayoutPager nestedPager = this.getLayoutPager(pArticleIndex);
        if (nestedPager != null) {
            if (nestedPager.getPager() != null) {
                Pager pager = this.getLayoutPager(pArticleIndex).getPager();
                pager.setCurrentScreen(pPageIndex, false);
                pager.unload();
                pager.prepareReuseCell(pPageIndex);
            }

            // The article cell is preloaded with the given direction, bypassing
            // _lastSnapDirection. The neighbours use their fixed directions.
            this.preload(pDirection);
            this.load();
            this.start();
            this.performIsAtArticle(null, this._lastIndex);
        }

        EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
        eventWell.activate();
    }

    public void goToPageInCurrentArticle(int pPageIndex, boolean pAnimated) {
        ILayoutPager currentPager = this.getLayoutPager(this.getCurrentScreen());
        if (currentPager != null) {
            PagerLayout nestedPager = currentPager.getPager();
            // This only moves within a nested pager. Cells without one ignore the call.
            if (nestedPager != null) {
                if (pAnimated) {
                    nestedPager.snapToScreen(pPageIndex);
                } else {
                    nestedPager.setCurrentScreen(pPageIndex);
                }
            }
        }
    }

    protected void gotToScreen(int pIndex) {

        // Full rebuild sequence: unload the old window, destroy every cell, rebuild around pIndex,
        // then preload, load, start and notify listeners.
        this.setCurrentScreen(pIndex, false);
        this.unload();

        this.destroyAllCells();
        this.prepareReuseCell(pIndex);

        this.preload();
        this.load();
        this.start();
        this.performIsAtArticle(null, _currentScreen);
    }

    public void initBounds(Constants.Rect pBounds) {

        // Set the bounds information to the current layout pager.
        if (this.getCurrentLayoutPager() != null) {
            this.getCurrentLayoutPager().initBounds(pBounds);
        }

        // Set the bounds information to the previous layout pager.
        ILayoutPager previousLayoutPager = this.getPreviousLayoutPager();
        if (previousLayoutPager != null) {
            previousLayoutPager.initBounds(pBounds);
        }

        // Set the bounds information to the next layout pager.
        ILayoutPager nextLayoutPager = this.getNextLayoutPager();
        if (nextLayoutPager != null) {
            nextLayoutPager.initBounds(pBounds);
        }
    }

    /**
     * @return the _enableLoadCalled
     */
    public boolean isEnableLoadCalled() {
        return this._enableLoadCalled;
    }

    /**
     * When false, start() does nothing. Cells can still reach Loaded but are not started.
     */
    public void isStartAble(boolean pLoadable) {
        this._startAble = pLoadable;
    }

    /**
     * Call the {@link #load()} method from the current layout. Only Preloaded or Unloaded PagerLayout are managed.
     */
    public void load() {
        ILayoutPager currentPager = getLayoutPager(this._lastIndex);
        this.loadView(currentPager);
    }

    public void loadView(ILayoutPager currentPager) {
        if (currentPager != null) {
            // Only Preloaded or Unloaded cells are loaded. Cells in any other state are left as
            // they are.
            if (currentPager.getComponentStateType() == ILayoutPager.ComponentStateType.Preloaded || currentPager.getComponentStateType() == ILayoutPager.ComponentStateType.Unloaded) {
                currentPager.load();
            }
        }
    }

    /**
     * Display the next screen.
     *
     * @param animated
     *            True to snap the next screen, animated. False to display the next page without animation.
     */
    public void nextPage(boolean animated) {

        // The cell at _currentScreen must be built; it is dereferenced without a check.
        ILayoutPager layoutPager = this.getLayoutPager(this._currentScreen);

        // A nested pager takes the step first, so paging stays inside a multi-page article.
        Pager pager = layoutPager.getPager();
        if (pager != null) {
            pager.nextPage(animated);
        } else {
            // The cell may consume the step itself. This pager moves to the next screen only when
            // next(true) returns false.
            if (!layoutPager.next(true)) {
                if (animated) {
                    this.snapToScreen(this._currentScreen + 1);
                } else {
                    this.setCurrentScreen(this._currentScreen + 1);
                }
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public void onLayoutLoaded(Object layoutPager) {
        // When a target screen is pending, its cell stops notifying this pager and the pager snaps
        // to it. The cell at that index must be built.
        if (this.nextScreenIndex != -1) {
            ILayoutPager pager = this.getLayoutPager(this.nextScreenIndex);
            pager.setLayoutPagerLoadListener(null);
            this.snapToScreen(this.nextScreenIndex);
        }
    }

    /**
     * Call #onPageTransitionStart() on the :
     * <ul>
     * <li>Current PagerLayout</li>
     * <li>The previous and the next to make sure no unclosed transitions</li>
     * </ul>
     */
    public void onPageTransitionStart() {
        // Call transition start on current page pager layout.
        this.onPageTransitionStartView(0);
        // Call transition start on next page pager layout.
        this.onPageTransitionStartView(1);
        // Call transition start on preivous page pager layout.
        this.onPageTransitionStartView(-1);
    }

    /**
     * Call transtion start on the pager layout at the given cell relative index to the current page.
     *
     * @param pIndex
     *            Relative index to the current page.
     */
    public void onPageTransitionStartView(int pIndex) {
        // Get the layout pager at the giver index relative to the current page.
        ILayoutPager view = this.getLayoutPager(this._lastIndex + pIndex);
        // Call transition start on the pager layout if it is not null.
        this.onPageTransitionStartView(view);
    }

    /**
     * Call transtion start on the given layout pager.
     *
     * @param pView
     *            View to start the transition on.
     */
    public void onPageTransitionStartView(ILayoutPager pView) {
        // If the layout pager to start transition on is not null.
        if (pView != null) {
            // Call the layout's start transition method.
            pView.onPageTransitionStart();
        }
    }

    /**
     * Call the {@link #onPause()} method from the current layout
     */
    public void onPause() {
        // Only the current cell is paused.
        this.onPauseView(getLayoutPager(this._lastIndex));
    }

    /**
     * Call the {@link #onPause()} method from the given view
     */
    public void onPauseView(ILayoutPager view) {
        if (view != null) {
            // Only Loaded or Started cells are paused.
            if (view.getComponentStateType() == ILayoutPager.ComponentStateType.Loaded || view.getComponentStateType() == ILayoutPager.ComponentStateType.Started) {
                view.onPause();
            }
        }
    }

    /**
     * Call the {@link #onResume()} method from the current layout. if the layout is in Loaded or Started state.
     */
    public void onResume() {
        onResumeView(getLayoutPager(this._lastIndex));
    }

    /**
     * Call the {@link #onResume()} method from the given view. if the layout is in Loaded or Started state.
     */
    public void onResumeView(ILayoutPager view) {
        if (view != null) {
            // Only Loaded or Started cells are resumed.
            if (view.getComponentStateType() == ILayoutPager.ComponentStateType.Loaded || view.getComponentStateType() == ILayoutPager.ComponentStateType.Started) {
                view.onResume();
            }
        }
    }

    @Override
    public void onScreenBeginSwitching(ITouchEventWell source, int screen) {

        super.onScreenBeginSwitching(source, screen);

        // The current and neighbouring cells are told a transition starts only when no target
        // screen is pending.
        if (this.nextScreenIndex == -1) {
            // start the transition informing all current view is animated
            this.onPageTransitionStart();
        }
        // The target is loaded as soon as the switch begins, so it can be ready when the movement
        // ends.
        if (this._enableLoadCalled)
            this.loadView(this.getLayoutPager(screen));
        this.nextScreenIndex = -1;
    }

    @Override
    public void onScreenSwitched(ITouchEventWell source, int screen) {

        // When the index is unchanged (as in refresh), the window is kept, but the scrollbar,
        // start and the listener call still run.
        if (this._lastIndex != screen) {
            // Calculate the snap direction.
            this.calculateSnapDirection(screen);
            // unload previous pager layout
            this.unload(0);
            // prepare the loading cell
            this.prepareReuseCell(screen);
            // preload current pager layout
            this.preload(0);
            // The current cell is preloaded first. For a LEFT or TOP move the previous neighbour
            // is preloaded before the next one; otherwise the next one goes first. Each neighbour
            // gets its own fixed direction from getSnapDirection.
            if (this._lastSnapDirection.equals(SnapDirectionType.LEFT) || this._lastSnapDirection.equals(SnapDirectionType.TOP)) {
                this.preload(-1);
                this.preload(1);
            } else {
                this.preload(1);
                this.preload(-1);
            }
            if (this._enableLoadCalled)
                this.load();

        }
        updateScrollBar(screen);

        // A nested pager's scrollbar is refreshed too, so it shows that article's position.
        if (this.getLayoutPager(screen) != null && this.getLayoutPager(screen).getPager() != null) {
            this.getLayoutPager(screen).getPager().updateScrollBar();
        }

        this.start();

        // The superclass is told only after the cells are rebuilt and started.
        super.onScreenSwitched(source, screen);

        // Call the isAtArticle method on listeners.
        this.performIsAtArticle(source, this._lastIndex);
    }

    @Override
    public void onScroll(int scrollPosX, int scrollPosY, int currentX, int currentY, int offsetX, int offsetY) {

        int mMargin;
        float mPercent;
        if (_orientation == VERTICAL) {
            // mPercent is the scroll offset over the full scroll range, which is (children - 1)
            // times page size plus margin. Example: width 1000, margin 20 and 5 children give a
            // range of 4080, so currentX 2040 gives 0.5.
            mMargin = getMeasuredHeight() + getMarginViews();
            mPercent = (1.0f * currentY) / ((getChildCount() - 1) * mMargin);
        } else {
            mMargin = getMeasuredWidth() + getMarginViews();
            mPercent = (1.0f * currentX) / ((getChildCount() - 1) * mMargin);
        }
        if (_showScrollBars)
            _scrollBarDrawable.setCurrentValue(mPercent, true);

        synchronized (_pageChangelisteners) {
            int size = _scrollListeners.size();
            for (int i = 0; i < size; i++) {
                _scrollListeners.get(i).onPagerScroll(this, scrollPosX, scrollPosY, currentX, currentY, offsetX, offsetY, mMargin);
            }
        }

        // Call on scroll to current layout pager.
        OnPagerScrollListener scrollCurrentPagerListener = this.getCurrentLayoutPager();
        // The window cells receive every scroll directly, without being registered in
        // _scrollListeners.
        if (scrollCurrentPagerListener != null) {
            scrollCurrentPagerListener.onPagerScroll(this, scrollPosX, scrollPosY, currentX, currentY, offsetX, offsetY, mMargin);
        }
        // Call on scroll to previous layout pager.
        OnPagerScrollListener scrollPreviousPagerListener = this.getPreviousLayoutPager();
        if (scrollPreviousPagerListener != null) {
            scrollPreviousPagerListener.onPagerScroll(this, scrollPosX, scrollPosY, currentX, currentY, offsetX, offsetY, mMargin);
        }
        // Call on scroll to next layout pager.
        OnPagerScrollListener scrollNextPagerListener = this.getNextLayoutPager();
        if (scrollNextPagerListener != null) {
            scrollNextPagerListener.onPagerScroll(this, scrollPosX, scrollPosY, currentX, currentY, offsetX, offsetY, mMargin);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The thumb size depends on the view size, so it is recomputed whenever the size changes.
        this.initScrollBars();
    }

    /**
     * Dispatch the intoArticle event to the listeners.
     *
     * @param pSource
     *            Interaction source that generated the event passed to the listeners.
     * @param pIndex
     *            Index of the article that generated the event passed to the listeners.
     */
    protected void performIsAtArticle(ITouchEventWell pSource, int pIndex) {
        // Synchronize the management of the page change listeners.
        synchronized (this._pageChangelisteners) {
            // Call the isAtArticle method on all registered listeners.
            for (OnPagerChangeListener lPageChangeListener : this._pageChangelisteners) {
                if (Debug.LOGENABLED) {
                    Log.i("Debug", "performIsAtArticle " + pIndex);
                }
                // Listeners run while the lock is held and the list is iterated. A listener adding
                // or removing change listeners from isAtIndex would make the iterator throw
                // ConcurrentModificationException.
                lPageChangeListener.isAtIndex(this, pIndex, pSource);
            }
        }
    }

    /**
     * Calls the load initialization method on previous, current and next layout pagers.
     *
     * @see #preload(int)
     */
    public void preload() {
        // Preload current page pager.
        this.preload(0);
        // Preload next page pager.
        this.preload(1);
        // Preload previous page pager.
        this.preload(-1);
    }

    /**
     * Call the preload method on the pager layout.
     *
     * @param pPosition
     *            Relative id of the cell according to the current index. 0 referes to the current index.
     */
    public void preload(int pPosition) {
        // Retrieve the correct pager to preload according to the parameter position.
        // Then call preload on this layout pager.
        SnapDirectionType snapDirection = getSnapDirection(true, pPosition);
        // The direction is computed for loading (pIsLoad true). This may consume the forced end
        // direction.
        preloadView(getLayoutPager(this._lastIndex + pPosition), snapDirection);
    }

    /**
     * Call the preload method on the pager layout.
     *
     * @param pPosition
     *            Relative id of the cell according to the current index. 0 referes to the current index.
     * @param snapDirection
     *            Snap direction used to trigger the preload.
     */
    public void preload(int pPosition, SnapDirectionType snapDirection) {
        // Retrieve the correct pager to preload according to the parameter position.
        // Then call preload on this layout pager.
        preloadView(getLayoutPager(this._lastIndex + pPosition), snapDirection);
    }

    /**
     * Call the preload method on the current pager layout, then on the adjacent ones.
     *
     * @param snapDirection
     *            Snap direction used to trigger the preload of the current pager layout.
     */
    public void preload(SnapDirectionType snapDirection) {
        // The current cell uses the given direction, and the forced-end flag is left untouched
        // here. The neighbours are still resolved through getSnapDirection.
        this.preload(0, snapDirection);
        if (snapDirection.equals(SnapDirectionType.LEFT) || snapDirection.equals(SnapDirectionType.TOP)) {
            this.preload(-1);
            this.preload(1);
        } else {
            this.preload(1);
            this.preload(-1);
        }
    }

    /**
     * Call the preload method on the given parameter. The state has to be in {@link ILayoutPager.ComponentStateType#ModelAdded} or in {@link ILayoutPager.ComponentStateType#Destroyed}.
     *
     * @param pPagerLayout
     *            Layout pager element to preload.
     * @param snapDirection
     *            Snap direction used to trigger the preload.
     */
    public void preloadView(ILayoutPager pPagerLayout, SnapDirectionType snapDirection) {
        // If pager layout is not null and if it the state of the component is ModelAdded or Destroyed.
        if (pPagerLayout != null) {
            // Only ModelAdded or Destroyed cells are preloaded. Cells already preloaded or loaded
            // are skipped.
            if (pPagerLayout.getComponentStateType() == ILayoutPager.ComponentStateType.ModelAdded || pPagerLayout.getComponentStateType() == ILayoutPager.ComponentStateType.Destroyed) {
                pPagerLayout.preload(snapDirection);
            }
        }
    }

    /**
     * Get the layouts to display from a index. The previous index and the next index are loaded.
     *
     * @param pIndex
     *            Index of the active article.
     */
    public void prepareReuseCell(int pIndex) {
        // Any exception stops the rebuild partway through; it is printed and not rethrown. The
        // window is clamped to valid indexes, e.g. index 0 of 5 keeps 0..1 and index 4 keeps 3..4.
        // With an empty adapter aNextIndex is -1, so every built cell is dropped and none is
        // built.
        try {
            // Calculate direction
            this.calculateSnapDirection(pIndex);
            // Update lastIndex.
            this._lastIndex = pIndex;
            // Get the previous index value. Look if the previous index is correct (not a negative value).
            int aPreviousIndex = Math.max(pIndex - 1, 0);
            // Get the next index value. Look if the next index is correct (not a value higher than
            // the last index).
            int aNextIndex = Math.min(pIndex + 1, this._adapter.getCount() - 1);

            // Cells to drop are collected first and removed in a second loop, because removing
            // from _visibleViews while iterating it would throw.
            View cellToDelete;
            ILayoutPager anAdaptedPagerLayout;

            // Clear deleted cell to recycle.
            this._deletedViewsRecycle.clear();

            // Loop through currently displayed views.
            for (View s : this._visibleViews) {
                // Get the view to get the index of its innestered model from.
                cellToDelete = s;
                // Cast the view into a pager layout.
                anAdaptedPagerLayout = (ILayoutPager) cellToDelete;
                // Check if the model at the view index is included in the indexes that remain displayed.
                if (anAdaptedPagerLayout.getPagerIndex() < aPreviousIndex || anAdaptedPagerLayout.getPagerIndex() > aNextIndex) {
                    // Put the view to the deleted content recycler.
                    this._deletedViewsRecycle.add(cellToDelete);
                }
            }

            // Loop through the views to recycle.
            for (View view : this._deletedViewsRecycle) {
                // Destoyed layout pager.
                anAdaptedPagerLayout = (ILayoutPager) view;
                // Each dropped cell is destroyed, pooled, taken out of the window and replaced by
                // a placeholder in its slot.
                anAdaptedPagerLayout.destroy();
                // Add view to the reusable recycler.
                this._reusableViews.add(view);
                // Delete view from the visible views recycler.
                this._visibleViews.remove(view);
                // Change the view by an empty cell into the UI layout.
                this.replaceCellByEmptyCell(view);
            }

            // aPreviousIndex is used in the model loop to make sure the model at this index does exists
            // and if it doesn't it gets displayed.
            for (; aPreviousIndex <= aNextIndex; aPreviousIndex++) {
                // Only build a view if the model at the given index isn't loaded yet.
                if (this.cellIsEmpty(aPreviousIndex)) {
                    // Reusable view to get a recycled view from. If null does a new view.
                    View reusableView = null;
                    // Checks if there are any recycled view available.
                    if (this._reusableViews.size() != 0) {
                        // Pick the view to reuse and delete it from the reusable ones.
                        reusableView = this._reusableViews.get(0);
                        // The oldest pooled view is reused first.
                        this._reusableViews.remove(reusableView);
                    }
                    // Build the reusable view.
                    View adaptedReusableView = this._adapter.getView(aPreviousIndex, reusableView, this);
                    // If the reusable view is not null, add it to the visible recycler view.
                    if (adaptedReusableView != null) {
                        // Set the load listener for the current pager.
                        ((ILayoutPager) adaptedReusableView).setLayoutPagerLoadListener(this);
                        // Add the view at the correct position.
                        ILayoutPager layoutPager = (ILayoutPager) adaptedReusableView;
                        // The index is set before the cell joins _visibleViews so that
                        // getLayoutPager and cellIsEmpty can find it. A null result from the
                        // adapter leaves the placeholder in the slot.
                        layoutPager.setPagerIndex(aPreviousIndex);
                        // Add the view to the visible ones.
                        this._visibleViews.add(adaptedReusableView);
                        // Replace the child at the given index with the newly created view.
                        this.replaceViewAt(aPreviousIndex, adaptedReusableView);
                        // Cells without a layout container get neither bounds nor scale. The
                        // bounds are this pager's current size.
                        if (layoutPager.getLayoutContainer() != null) {
                            layoutPager.getLayoutContainer().setParentBounds(new Constants.Rect(0.0, 0.0, getWidth(), getHeight()));
                            layoutPager.setFactorScale(this._scale);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Set the current page index to 0 then refresh the cells displayed.
     */
    public void prepareReuseCellForFirstIndex() {
        // The screen is set before the rebuild, which moves _lastIndex to 0.
        this.setCurrentScreen(0, false);
        this.prepareReuseCell(0);
    }

    /**
     * Set the current page index to the last child index then refresh the cells displayed.
     */
    public void prepareReuseCellForLastIndex() {
        this.setCurrentScreen(this.getChildCount() - 1, false);
        this.prepareReuseCell(this.getChildCount() - 1);
    }

    /**
     * Display the previous screen.
     *
     * @param pAnimated
     *            True to snap the previous screen, animated. False to display the previous page without animation.
     */
    public void previousPage(boolean pAnimated) {
        ILayoutPager layoutPager = this.getLayoutPager(this._currentScreen);
        // The cell at _currentScreen must be built. A nested pager, then the cell itself, get the
        // step before this pager moves back.
        Pager pager = layoutPager.getPager();
        if (pager != null) {
            pager.previousPage(pAnimated);
        } else {
            if (!layoutPager.previous(true)) {
                if (pAnimated) {
                    this.snapToScreen(this._currentScreen - 1);
                } else {
                    this.setCurrentScreen(this._currentScreen - 1);
                }
            }
        }
    }

    public void refresh() {
        // This replays a switch to the same index. onScreenSwitched then keeps the window, so it
        // only loads, updates the scrollbar, starts and notifies.
        this.onScreenBeginSwitching(null, this._lastIndex);
        this.onScreenSwitched(null, this._lastIndex);
    }

    public void refreshCells() {
        this.unload(-1);
        ILayoutPager currentPager = this.getLayoutPager(this._lastIndex);
        // The current cell is unloaded and preloaded with LEFT, whatever the last move was.
        SnapDirectionType snapDirection = SnapDirectionType.LEFT;
        this.unloadView(currentPager, snapDirection);
        this.unload(1);

        // The whole window is destroyed and rebuilt at the same index.
        this.destroyAllCells();
        this.prepareReuseCell(this._lastIndex);

        this.preload(-1);
        this.preloadView(this.getLayoutPager(this._lastIndex), snapDirection);
        this.preload(1);

        this.load();
        this.start();
        this.performIsAtArticle(null, this._lastIndex);
    }

    public void refreshView(ILayoutPager view) {
        if (view != null) {
            view.refresh();
        }
    }

    public void removeEffect() {
        // Only the outermost decorator is removed; stacked effects need one call each.
        if (this._pagerLayoutEventWell instanceof EffectDecorator) {
            this._pagerLayoutEventWell = ((EffectDecorator) this._pagerLayoutEventWell).getPagerLayoutEventWell();
        }
    }

    public void removeOnPagerChangeListener(OnPagerChangeListener pChangeListener) {
        synchronized (this._pageChangelisteners) {
            this._pageChangelisteners.remove(pChangeListener);
        }
    }

    public void removeScrollListener(OnPagerScrollListener pListener) {
        synchronized (this._scrollListeners) {
            if (this._scrollListeners.contains(pListener)) {
                this._scrollListeners.remove(pListener);
            }
        }
    }

    /**
     * Remove the given view from the UI layout of this PagerView. An empty view will replace it.
     *
     * @param pView
     *            The view to remove.
     */
    public void replaceCellByEmptyCell(View pView) {
        // Get the given view's index of the UI layout.
        int lViewIndex = this.indexOfChild(pView);
        // Replace this child by an empty view.
        View emptyView = new View(this.getContext());
        // The placeholder fills the parent like a page, so layout spacing stays the same.
        emptyView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
        this.replaceViewAt(lViewIndex, emptyView);
    }

    /**
     * Replace the view at the given index by the view given as a parameter. Both values are required.
     *
     * @param pIndex
     *            Index of the view to replace.
     * @param pNewView
     *            View to replace the old one by.
     */
    public void replaceViewAt(int pIndex, View pNewView) {
        // if there is an existing child, replace it be removing it.
        if (this.getChildAt(pIndex) != null) {
            // Removing and then inserting at the same index leaves every other child in its slot.
            this.removeViewAt(pIndex);
        }
        // add the new view at the given index.
        this.addView(pNewView, pIndex);
    }

    public boolean scrollBarsShown() {
        return _showScrollBars;
    }

    public void setActionOnClick(Runnable pAction) {
        this._pagerLayoutEventWell.setActionOnClick(pAction);
    }

    public void setActionOnDoubleClick(Runnable pAction) {
        this._pagerLayoutEventWell.setActionOnDoubleClick(pAction);
    }

    @Override
    public void setAdapter(PagerAdapter adapter, boolean pIsRedrawNeeded) {
        super.setAdapter(adapter, pIsRedrawNeeded);

        // Resetting to -1 makes the first rebuild treat its target as a forward move. The old
        // cells are dropped without being destroyed.
        this._lastIndex = -1;
        this._visibleViews.clear();
        this._reusableViews.clear();

        this.removeAllViews();

        // The adapter must not be null.
        int size = adapter.getCount();
        for (int i = 0; i < size; i++) {
            // One placeholder per item keeps child index equal to page index. Real cells replace
            // them later in prepareReuseCell.
            this.addView(new View(getContext()), new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        }

        if (pIsRedrawNeeded) {
            // The first switch to page 0 is posted rather than run inline, so it happens after
            // this call returns. It builds, loads and starts the first window.
            _handler.post(new Runnable() {
                @Override
                public void run() {
                    onScreenBeginSwitching(null, 0);
                    onScreenSwitched(null, 0);
                }
            });
        }
    }

    /**
     * Set the factor scale to apply on the current page and its adjacent pages.
     *
     * @param pScale
     *            Scale factor to apply on the current page and its adjacent pages.
     */
    public void setFactorScale(double pScale) {
        // The scale is stored first, so cells built later in prepareReuseCell also receive it. The
        // current cell must be built; it is used without a null check.
        this._scale = pScale;

        // Apply the scale on the current page pager layout.
        this.getCurrentLayoutPager().setFactorScale(this._scale);

        ILayoutPager prevPager = this.getPreviousLayoutPager();
        ILayoutPager nextPager = this.getNextLayoutPager();

        if (prevPager != null) {
            prevPager.setFactorScale(this._scale);
        }

        if (nextPager != null) {
            nextPager.setFactorScale(this._scale);
        }
    }

    public void setForceClearEventWell(boolean forceClearEventWell) {
        this.forceClearEventWell = forceClearEventWell;
    }

    public void setForceSnapEndDirection(boolean forceEnd) {
        // This applies only to the next getSnapDirection call, which clears it.
        this._forceSnapEndDirection = forceEnd;
    }

    @Override
    public void setOrientation(int orientation) {
        super.setOrientation(orientation);
        // The scrollbar axis follows the orientation.
        _scrollBarDrawable.setVertical(orientation == VERTICAL);
        _scrollBarDrawable.shownAtStart(true);
    }

    public void setPagerType(PagerType pType) {
        this._pagerType = pType;
    }

    /**
     * Set the layer used to detect the event to trigger the page change.
     *
     * @param pSwitchEventType
     *            Code of the layer.
     */
    public void setSwitchPageEventType(AVEDocument.NavigationModeType pSwitchEventType) {
        // The old layer's view is removed before the new one replaces it. The new layer comes from
        // the factory without any decorator added by addEffect.
        this.removeView(this._pagerLayoutEventWell.getNewLayout());

        PagerLayoutEventWell newLayer = PagerLayoutEventWellFactory.getPagerlayoutEventWell(this, pSwitchEventType);

        // The shared event well swaps layers while the field still holds the old one, because it
        // needs both references.
        EventWellLayout eventWell = EventWellLayout.getInstance(this.getContext());
        // Put, in the event well appropriately, the new layer as the event well to activate.
        // Also replace the current event well by the new layer.
        eventWell.replaceViewToReceiveEvents(this._pagerLayoutEventWell, newLayer);

        // Set the new layer as the layer on which gestures are detected.
        this._pagerLayoutEventWell = newLayer;
        // Add the new layer to the layout.
        this.addView(this._pagerLayoutEventWell.getNewLayout(), 0, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
    }

    public void showScrollBars(boolean pShow) {
        // true re-enables scrollbars even after initScrollBars turned them off for a single page.
        this._showScrollBars = pShow;
    }

    /**
     * Call the {@link #start()} method from the current layout. Do it only if {@link #_startAble} set to true.
     */
    public void start() {
        if (this._startAble) {
            startView(getLayoutPager(this._lastIndex));
        }
    }

    /**
     * Call the {@link #start()} method from the given layout if it is in {@link ILayoutPager.ComponentStateType#Loaded} state.
     */
    public void startView(ILayoutPager view) {
        if (view != null) {
            // Only Loaded cells are started, so calling this on a Started cell does nothing.
            if (view.getComponentStateType() == ILayoutPager.ComponentStateType.Loaded) {
                view.start();
            }
        }
    }

    /**
     * Call the {@link #unload()} method from current, previous and next pager layout.
     *
     * @see #unload(int)
     */
    public void unload() {
        // Unload the previous pager layout.
        this.unload(-1);
        // Unload the current pager layout.
        this.unload(0);
        // Unload the next pager layout.
        this.unload(1);
    }

    /**
     * Call the {@link #unload()} method from the pager layout at the index relative to the current one. The preloaded PAgerLayout are ignored.
     *
     * @param pPosition
     *            Id of the cell according to the current index. 0 referes to the current index.
     */
    public void unload(int pPosition) {
        // Get the correct snap direction to unload the pvier layout.
        SnapDirectionType snapDirection = getSnapDirection(false, pPosition);
        // Retrieve the correct pager to unload according to the parameter position.
        // Then call unload on this layout pager.
        unloadView(getLayoutPager(this._lastIndex + pPosition), snapDirection);
    }

    /**
     * Call the {@link #unload()} method from the parameter view. The view must be in the {@link ILayoutPager.ComponentStateType#Loaded} or {@link ILayoutPager.ComponentStateType#Started} state.
     *
     * @param pPagerLayout
     *            Pager layout to unload.
     */
    public void unloadView(ILayoutPager pPagerLayout, SnapDirectionType snapDirection) {
        // Only if the page layout is not null and it is currently loaded or started.
        if (pPagerLayout != null) {
            // Only Loaded or Started cells are unloaded. Preloaded cells are left alone.
            if (pPagerLayout.getComponentStateType() == ILayoutPager.ComponentStateType.Loaded || pPagerLayout.getComponentStateType() == ILayoutPager.ComponentStateType.Started) {
                pPagerLayout.unload(snapDirection);
            }
        }
    }

    /**
     * Calculate and update the height of the pager scrollbar.
     */
    public void updateScrollBar() {
        this.updateScrollBar(this._lastIndex);
    }

    /**
     * Calculate and update the height of the pager scrollbar.
     *
     * @param id
     *            Id of the page to find in the pager.
     */
    public void updateScrollBar(int id) {
        if (_showScrollBars) {

            // The size is initialised lazily if onSizeChanged has not set it yet.
            if (!_scrollBarDrawable.isSizeReady())
                initScrollBars();

            // The requested size cancels out, so the value is id / (pageCount - 1). Example: page
            // 2 of 5 gives 0.5.
            _scrollBarDrawable.setCurrentValue(id * _scrollBarDrawable.getRequestedSize() * (1.0f / ((getPageCount() - 1) * _scrollBarDrawable.getRequestedSize())), true);
        }
    }
}
