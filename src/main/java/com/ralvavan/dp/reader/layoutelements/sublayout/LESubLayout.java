/*
 * Hosts a list of pages (articles) from an LESubLayoutDescription and shows them either in one
 * SubLayoutPagerPage, when there is exactly one page, or in a swipe Pager fed by
 * PagerAdapterSubPage, when there are several; with zero pages neither branch runs. onPreload
 * picks the start article from the start location, prepares the chosen view hidden, adds it as
 * _mainView and optionally adds fading next/previous arrows. onLoad then routes touch events and
 * loads, onStart starts, and onUnload or onDestroy tear down. Article switches go through
 * changeContentIndex, which fades _mainView out, moves the pager and then may jump to a pending
 * marker. Pager and scroll-permit callbacks keep the arrows and the current index in step with
 * what the user sees.
 */
package com.ralvavan.dp.reader.layoutelements.sublayout;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.ILayoutPager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.engine.navigation.SnapDirectionType;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutPagerPage;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.visitor.LESubLayoutVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LESubLayoutState;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.widget.pager.adapter.PagerAdapterSubPage;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.EventListenerList;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.animation.FadeAnimator;

import java.util.ArrayList;
import java.util.EventListener;
import java.util.List;
import java.util.Map;

/**
 * Layout element showing a sub-layout of pages; it listens to its own pager for page changes, to
 * layout containers for loading progress and scroll limits, and to the current layout pager for
 * load completion, using these callbacks to fade content in and drive the arrows.
 */
public class LESubLayout extends LayoutElement<LESubLayoutDescription> implements
        OnPagerChangeListener, LayoutContainer.OnLoadingListener,
        ILayoutPager.LayoutPagerLoadListener, LayoutContainer.OnLayoutContainerScrollPermit {

    /**
     * Callback for objects that need to know which article of a sub layout became current;
     * instances are registered with addSubLayoutListener and all are removed in onUnload.
     */
    public interface SubLayoutEventListener extends EventListener {

        /**
         * Called from performPageSelected with the new position each time the multi-page pager
         * reports a page through isAtIndex.
         */
        void onPageSelected(LESubLayout subLayout, int position);
    }

    /**
     * Used to manage all linked Listeners purpose
     */
    private EventListenerList _subLayoutListeners = new EventListenerList();

    /**
     * Index of the current selected article
     */
    private int _currentIndexArticle = -1;

    /**
     * List of articles layout
     */
    private List<Page> _pages;

    /**
     * Pager component
     */
    private Pager _pager;

    /**
     * The adapter for the sub-pages {@link Pager}
     */
    private PagerAdapterSubPage _pagerAdapter;

    /**
     * Touch event well used for this component
     */
    protected LESubLayoutEventWellListener _gestureDetector;

    /**
     * Holds the content when the description has exactly one page; buildUI creates it with the
     * shared gesture detector even when the pager is used instead.
     */
    private SubLayoutPagerPage _subLayoutPagerPage;

    /**
     * Arrow views exist only after initArrows, which runs when the description asks for arrows and
     * a main view was set; until then every show/remove helper does nothing.
     */
    private ImageView _nextArrow;
    private ImageView _previousArrow;
    /**
     * Fade animators that toggle the arrow views; null until initArrows creates them, so the
     * show/remove helpers check for null.
     */
    private FadeAnimator _nextArrowAnimator;
    private FadeAnimator _previousArrowAnimator;
    /**
     * Unscaled arrow sizes read from the drawable bounds; setFactorScale multiplies them and
     * onUnload writes them back as layout size.
     */
    private Constants.Size _nextArrowSize;
    private Constants.Size _previousArrowSize;

    /**
     * Tells if the next/previous article action is active at the moment. Used to prevent the double tap of an article change.
     */
    private boolean _isRunningActionCCI;

    /**
     * Marker to reach once the next article change has switched the pager, or null.
     */
    private String _pendingMarkerName;

    @Override
    protected synchronized void computeMemorySize() {
        // TODO compute memory size of the component.
    }

    /* PROCEDURES */

    /**
     * Default constructor
     *
     * @param context
     */
    public LESubLayout(Context context) {
        // Field initializers such as acceptRunningCCIAction and fadeOutTimeOutRunnable have
        // already run at this point, so buildUI can rely on them.
        super(context);
        // -1 means no article selected yet; isAtIndex tests for it before detaching a previous
        // container, and onPreload replaces it with the real start index.
        _currentIndexArticle = -1;

        // Builds the pager, the single page view and the adapter once, before any description is
        // set, so later lifecycle calls only configure them.
        buildUI();
    }

    public void addSubLayoutListener(SubLayoutEventListener subLayoutEventListener) {
        // A null listener is silently ignored.
        if (subLayoutEventListener != null) {
            _subLayoutListeners.add(SubLayoutEventListener.class, subLayoutEventListener);
        }
    }

    /**
     * Bind a subLayout into our current LESubLayout (on page)
     *
     * @param layoutElement : LESubLayout which we want to bind in the current subLayoutElement
     */
    public void bindSubLayoutInASinglePage(LESubLayout layoutElement) {
        // Binding goes into the container of the only page; with several pages nothing is bound
        // and only a warning is logged.
        if (isSinglePage()) {
            getCurrentLayoutContainer().bindSubLayout(layoutElement);
        } else {
            Log.w("LESubLayout", "Trying to bind a sublayout on a multiple page one.");
        }
    }

    @Override
    protected void buildAnimations() {
        // Both fades last 200 ms and keep their final alpha thanks to setFillAfter;
        // fadeOutMainView reuses _fadeOutAnimation and replaces its listener on every call.
        super.buildAnimations();
        _fadeInAnimation = new AlphaAnimation(0f, 1f);
        _fadeInAnimation.setDuration(200);
        _fadeInAnimation.setFillAfter(true);
        _fadeInAnimation.setInterpolator(new DecelerateInterpolator());

        _fadeOutAnimation = new AlphaAnimation(1f, 0f);
        _fadeOutAnimation.setDuration(200);
        _fadeOutAnimation.setFillAfter(true);
        _fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Build the touch event well listener used for the layout element. This method can be override to provide a specific touch
     * event well for the sub layout component.
     *
     * @return The touch event well used for the sub layout component.
     */
    public LESubLayoutEventWellListener buildLEEventWell() {
        // Subclasses can override this to return their own event well; buildUI calls it once and
        // the result is shared by the pager adapter and the single page.
        return new LESubLayoutEventWellListener(this);
    }

    /**
     * Build the user interface
     */
    protected void buildUI() {
        // Transparent by default; onPreload replaces it with the description's background colour.
        setBackgroundColor(Color.TRANSPARENT);

        _gestureDetector = buildLEEventWell();

        // The single page is given the same gesture detector as the pager adapter, so both modes
        // feed touches through one event well.
        _subLayoutPagerPage = new SubLayoutPagerPage(getContext(), _gestureDetector);
        _subLayoutPagerPage.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        // Registers this element so onFinishedLEPreloading can fade the main view in once the
        // single page's children are preloaded.
        _subLayoutPagerPage.getLayoutContainer().addOnLoadingListener(LESubLayout.this);

        // Created in SWIPE navigation; onPreload rebuilds its UI with NONE when the description's
        // page navigation mode is -1.
        _pager = new Pager(getContext(), AVEDocument.NavigationModeType.SWIPE);
        _pager.addEffect(EffectDecorator.EffectType.ELLASTICONCE);
        _pager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        _pager.setPagerType(PagerType.PagerPages);
        _pager.setVisibility(LinearLayout.VISIBLE);
        _pager.setBackgroundColor(Color.TRANSPARENT);
        _pager.setMarginViews(0);
        // Snapping between pages is turned off while content is zoomed, so scaled content can be
        // panned without flipping the page.
        _pager.setSnapEnableWhenScaled(false);

        // This list is only cleared and refilled later, never reassigned, so the reference given
        // to the adapter below stays the same object for the life of this element.
        _pages = new ArrayList<Page>();

        _pagerAdapter = new PagerAdapterSubPage(getContext(), _pages, _gestureDetector);
    }

    @Override
    public void cancelLoading() {
        // Besides the base cancellation, the visible content receives onPageTransitionStart: the
        // current layout pager in multi-page mode, the single page otherwise.
        super.cancelLoading();
        if (isMultiplePages()) {
            if (_pager.getCurrentLayoutPager() != null) {
                _pager.getCurrentLayoutPager().onPageTransitionStart();
            }
        } else if (isSinglePage()) {
            _subLayoutPagerPage.onPageTransitionStart();
        }
    }

    @Override
    public void changeContentIndex(int index) {
        // The base class handles its part first; the rest only applies to the multi-page pager.
        super.changeContentIndex(index);
        // The pending marker is taken and cleared before the checks, so it applies to this call
        // only; if the change is rejected the marker is dropped rather than kept for later.
        final String markerName = _pendingMarkerName;
        _pendingMarkerName = null;
        // The change is ignored when there is at most one page, the index is already current,
        // another change started less than 300 ms ago, or the index is out of range; e.g. with 3
        // pages and current index 2, nextContentIndex asks for 3, which fails 3 < 3 and does
        // nothing.
        if (isMultiplePages() && index != _currentIndexArticle && !_isRunningActionCCI && index >= 0 && index < _pages.size()) {
            final int articlePosition = index;
            // Blocks further changes until acceptRunningCCIAction runs, which filters out a double
            // tap on the next/previous action.
            _isRunningActionCCI = true;
            // Set to false the flag in 0.3 seconds
            postDelayed(acceptRunningCCIAction, 300);
            // Run the action
            fadeOutMainView(new Runnable() {
                @Override
                public void run() {
                    // The index is updated only once the content is hidden, so getContentIndex
                    // keeps returning the old article during the fade-out.
                    _currentIndexArticle = articlePosition;
                    // Go to the selected article
                    _pager.goToArticle(_currentIndexArticle, false);
                    if (markerName != null) {
                        // Posting to _handler defers the marker jump until after goToArticle has
                        // returned, and the container is looked up inside the runnable so it is
                        // the one for the new article.
                        _handler.post(new Runnable() {
                            @Override
                            public void run() {
                                LayoutContainer container = getCurrentLayoutContainer();
                                if (container != null) {
                                    container.goToMarker(markerName);
                                }
                            }
                        });
                    }
                }
            });

        }
    }

    /**
     * Runnable that sets _isRunningActionCCI to false
     */
    Runnable acceptRunningCCIAction = new Runnable() {

        // Clears the double-tap guard; changeContentIndex posts it 300 ms after starting a change
        // and onStart also clears the flag directly.
        @Override
        public void run() {
            _isRunningActionCCI = false;
        }
    };

    /**
     * Both fade animations are created in buildAnimations; they are only applied to _mainView.
     */
    private AlphaAnimation _fadeInAnimation;

    private AlphaAnimation _fadeOutAnimation;

    /**
     * The view currently added for content: _pager with several pages, _subLayoutPagerPage with
     * one, null otherwise; onPreload resets and reassigns it.
     */
    private View _mainView;

    /**
     * Safety net posted by fadeOutMainView: if no loading callback has shown the content again
     * within 3 seconds, this fades it back in.
     */
    private Runnable fadeOutTimeOutRunnable = new Runnable() {
        @Override
        public void run() {
            fadeInMainView();
        }
    };

    /**
     * Acts only when the view is INVISIBLE, so the several callers (onLoad, onLayoutLoaded,
     * onFinishedLEPreloading, the timeout) start at most one fade-in per hidden period.
     */
    public void fadeInMainView() {
        if (_mainView != null && _mainView.getVisibility() == View.INVISIBLE) {
            _mainView.setVisibility(View.VISIBLE);
            _mainView.startAnimation(_fadeInAnimation);
        }
    }

    /**
     * When _mainView is visible it fades out, becomes INVISIBLE and then runs onHiddenRunnable; in
     * every other case the runnable runs immediately on the calling thread.
     */
    public void fadeOutMainView(final Runnable onHiddenRunnable) {
        if (_mainView != null && _mainView.getVisibility() == View.VISIBLE) {
            _fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Setting INVISIBLE here, and not GONE, is what lets fadeInMainView recognise
                    // the view as hidden and bring it back.
                    _mainView.setVisibility(View.INVISIBLE);
                    onHiddenRunnable.run();
                }
            });
            _mainView.startAnimation(_fadeOutAnimation);

            // cancel a pending fade in timeout
            _mainView.removeCallbacks(fadeOutTimeOutRunnable);
            // fade in after 3 seconds
            _handler.postDelayed(fadeOutTimeOutRunnable, 3000);
        } else {
            onHiddenRunnable.run();
        }
    }

    /**
     * Return the index of the selected article in the sub layout
     *
     * @param name : anchor name to find
     * @return the index of the page holding the marker, 0 if not found
     */
    public int findAnchorPosition(String name) {

        // Scans the raw description pages rather than _pages, so it also works before onPreload
        // fills the adapter list.
        List<Page> articles = _layoutElementDescription.getPages();

        int position = 0;
        if (name == null || articles == null) {
            return position;
        }

        boolean finish = false;

        // Pages are scanned in order and the first page containing a marker with the exact name
        // wins; e.g. with marker "b" on pages 1 and 3 the result is 1. A miss returns 0, the same
        // value as a hit on page 0.
        for (Page p : articles) {
            for (LayoutElementDescription le : p.getLayoutElements()) {
                if (le instanceof LEMarkerDescription) {
                    LEMarkerDescription marker = (LEMarkerDescription) le;
                    if (marker.getMarkerName().equals(name)) {
                        position = articles.indexOf(p);
                        finish = true;
                        break;
                    }
                }
            }
            // The inner break only leaves the element loop; this flag stops the page loop too.
            if (finish) {
                break;
            }
        }

        return position;
    }

    @Override
    public int getContentIndex() {
        // -1 before the first preload and after onDestroy, 0 after onUnload, otherwise the article
        // last set by changeContentIndex, isAtIndex or onPreload.
        return _currentIndexArticle;
    }

    /**
     * Function to retrieve the current components.
     *
     * @return The current layout container, or null if there's no layout container.
     */
    public SubLayoutContainer getCurrentLayoutContainer() {
        // Returns null when the description or its page list is missing, when there are zero
        // pages, or when the pager has no current layout pager; callers such as goToMarker check
        // for this.
        if (_layoutElementDescription != null && _layoutElementDescription.getPages() != null) {
            if (isMultiplePages()) {
                ILayoutPager layoutPager = _pager.getCurrentLayoutPager();
                if (layoutPager != null) {
                    // The cast assumes every container produced for these pages is a
                    // SubLayoutContainer.
                    return (SubLayoutContainer) layoutPager.getLayoutContainer();
                }
            } else if (isSinglePage()) {
                return (SubLayoutContainer) _subLayoutPagerPage.getLayoutContainer();
            }
        }
        return null;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        // The same event well created in buildUI; routing to inner containers is changed through
        // addViewToReceiveEvents and removeViewToReceiveEvents.
        return _gestureDetector;
    }

    /**
     * Function to retrieve its view's current layout containers.
     *
     * @return The list of layout containers ; the specific order is: 0 is the current view, 1 is the previous one, 2 is the next one.
     */
    public List<SubLayoutContainer> getLayoutContainers() {
        // Returns null when there is no description or page list, but an empty list when there are
        // zero pages or no current layout pager.
        if (_layoutElementDescription != null && _layoutElementDescription.getPages() != null) {
            List<SubLayoutContainer> res = new ArrayList<SubLayoutContainer>();
            if (isMultiplePages()) {
                ILayoutPager layoutPager = _pager.getCurrentLayoutPager();
                if (layoutPager == null) {
                    return res;
                }
                res.add((SubLayoutContainer) layoutPager.getLayoutContainer());
                // A missing previous pager or container is skipped rather than padded, so on the
                // first page the list is [current, next] and index 1 then holds the next
                // container, not the previous one.
                ILayoutPager layoutPagerLeft = _pager.getPreviousLayoutPager();
                ILayoutPager layoutPagerRight = _pager.getNextLayoutPager();
                if (layoutPagerLeft != null) {
                    LayoutContainer layoutContainer = layoutPagerLeft.getLayoutContainer();
                    if (layoutContainer != null) {
                        res.add((SubLayoutContainer) layoutContainer);
                    }
                }
                if (layoutPagerRight == null) {
                    return res;
                }
                LayoutContainer layoutContainer = layoutPagerRight.getLayoutContainer();
                if (layoutContainer == null) {
                    return res;
                }
                res.add((SubLayoutContainer) layoutContainer);
                return res;
            } else if (isSinglePage()) {
                res.add((SubLayoutContainer) _subLayoutPagerPage.getLayoutContainer());
                return res;
            }
            return res;
        }
        return null;
    }

    public Pager getPager() {
        // The pager exists in both modes but is only added as a view when there are several pages.
        return _pager;
    }

    /**
     * Accept a Visitor for this object
     *
     * @param layoutElementVisitor : the Visitor object
     */
    @Override
    public void accept(LayoutElementVisitor layoutElementVisitor) {
        // Visitors that know about sub layouts get this element directly; others fall back to the
        // base class handling.
        if (layoutElementVisitor instanceof LESubLayoutVisitor) {
            LESubLayoutVisitor articleVisitor = (LESubLayoutVisitor) layoutElementVisitor;
            articleVisitor.visit(this);
        } else {
            super.accept(layoutElementVisitor);
        }
    }

    /**
     * A null anchor does nothing.
     */
    public void goToMarker(final Anchor anchor) {
        if (anchor != null) {
            final int markerArticle = anchor.getIndexInLayoutElement();
            // Same article: jump straight to the marker in the current container. Otherwise the
            // name is stored and consumed by changeContentIndex, which jumps once the pager has
            // switched; if that change is rejected, for example with a single page, no jump
            // happens.
            if (markerArticle == _currentIndexArticle) {
                LayoutContainer container = getCurrentLayoutContainer();
                if (container == null) {
                    return;
                }
                container.goToMarker(anchor.getName());
            } else {
                _pendingMarkerName = anchor.getName();
                changeContentIndex(markerArticle);
            }
        }

    }

    @Override
    public void initBounds() {
        // Inner content gets a rectangle at origin 0,0 with this element's own size, since it is
        // positioned relative to this element.
        super.initBounds();
        if (isSinglePage()) {
            // The single page's container is sized only once it has a model; while it is still
            // WaitingModel the bounds are left alone.
            if (_subLayoutPagerPage.getComponentStateType() != ILayoutPager.ComponentStateType.WaitingModel) {
                _subLayoutPagerPage.getLayoutContainer().initBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
            }
        } else if (isMultiplePages()) {
            _pager.initBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
        }
    }

    @Override
    public void isAtIndex(Pager pager, int position, ITouchEventWell touchEventWell) {
        if (_pages.size() > 1) {
            // Detaches the previous article's container from scroll-permit callbacks and event
            // routing, so only one container at a time drives the arrows and receives touches.
            if (_currentIndexArticle != -1 && _pager.getLayoutPager(_currentIndexArticle) != null) {
                LayoutContainer layoutContainer = ((_pager.getLayoutPager(_currentIndexArticle)).getLayoutContainer());
                layoutContainer.setOnLayoutContainerScrollPermit(null);
                _gestureDetector.removeViewToReceiveEvents(layoutContainer.getEventWellListener());
            }

            _currentIndexArticle = position;
            displayArrowForPage(pager, _currentIndexArticle);
            // Assumes the pager has a layout pager at the new position; a null here would stop the
            // rest of the hand-over.
            LayoutContainer layoutContainer = ((_pager.getLayoutPager(_currentIndexArticle)).getLayoutContainer());
            layoutContainer.addOnLoadingListener(LESubLayout.this);
            _gestureDetector.addViewToReceiveEvents(layoutContainer.getEventWellListener(), true);

            // Listeners are notified before the scroll permit is attached, and the arrows for the
            // new page are already set by displayArrowForPage.
            performPageSelected(position);
            layoutContainer.setOnLayoutContainerScrollPermit(this);
        }
    }

    /**
     * Returns false when the next arrow must stay because another page follows in reading order.
     * E.g. 4 pages: current 2 gives false; current 0 with normal reading gives false; current 3
     * with normal reading gives true. Without arrows or with one page it always returns true.
     */
    private boolean canRemoveNextArrow() {
        if (_layoutElementDescription.isArrowsShown() && isMultiplePages()) {
            int maxPage = _pager.getPageCount();
            int currentPage = _pager.getCurrentPage();
            if (currentPage > 0 && currentPage < maxPage - 1)
                return false;
            if (currentPage == 0 && !_pager.isInversedReading())
                return false;
            if (currentPage == maxPage - 1 && _pager.isInversedReading())
                return false;
        }

        return true;
    }

    /**
     * Mirror of canRemoveNextArrow: false while a page precedes the current one in reading order.
     * E.g. 4 pages, normal reading: current 0 gives true, current 3 gives false; with inversed
     * reading current 0 gives false.
     */
    private boolean canRemovePreviousArrow() {
        if (_layoutElementDescription.isArrowsShown() && isMultiplePages()) {
            int maxPage = _pager.getPageCount();
            int currentPage = _pager.getCurrentPage();
            if (currentPage > 0 && currentPage < maxPage - 1)
                return false;
            if (currentPage == 0 && _pager.isInversedReading())
                return false;
            if (currentPage == maxPage - 1 && !_pager.isInversedReading())
                return false;
        }

        return true;
    }

    boolean _isRunningAlphaAnimationOnNextArrow = false;

    boolean _isRunningAlphaAnimationOnPreviousArrow = false;

    /**
     * Called from isAtIndex; every listener receives this element and the new position.
     */
    protected void performPageSelected(int position) {
        for (SubLayoutEventListener listener : _subLayoutListeners.getListeners(SubLayoutEventListener.class)) {
            listener.onPageSelected(LESubLayout.this, position);
        }
    }

    /**
     * Mode is decided by the description's page count each time, so a description with zero pages
     * is neither single nor multiple and most lifecycle branches skip.
     */
    public boolean isMultiplePages() {
        return _layoutElementDescription.getPages().size() > 1;
    }

    public boolean isSinglePage() {
        return _layoutElementDescription.getPages().size() == 1;
    }

    @Override
    public void nextContentIndex() {
        super.nextContentIndex();
        changeContentIndex(_currentIndexArticle + 1);
    }

    @Override
    public void onDestroy() {
        // -1 marks that no article is selected any more.
        _currentIndexArticle = -1;

        // Each mode removes its event well from the gesture detector before tearing its content
        // down.
        if (isMultiplePages()) {
            _gestureDetector.removeViewToReceiveEvents(_pager.getPagerLayoutEventWell());
            _pager.unload();
        } else if (isSinglePage()) {
            _gestureDetector.removeViewToReceiveEvents(_subLayoutPagerPage.getLayoutContainer().getEventWellListener());
            _subLayoutPagerPage.destroy();
        }
    }

    @Override
    public void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<?>> list) {

    }

    @Override
    public void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<?>> list) {

    }

    @Override
    public void onFinishedLEPreloading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> list) {
        // Children of the container have been preloaded, so the hidden main view can fade in.
        fadeInMainView();
    }

    @Override
    public void onFinishedLEStarting(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> list) {

    }

    @Override
    public void onFinishedLoading(LayoutContainer layoutContainer) {

    }

    @Override
    public void onFinishedPreloading(LayoutContainer layoutContainer) {

    }

    @Override
    public void onFinishedUnloading(LayoutContainer layoutContainer) {

    }

    @Override
    public void onLayoutLoaded(Object page) {
        fadeInMainView();
    }

    @Override
    public void onLoad() {
        // Fading in first means content that finished preloading is shown even if no later load
        // callback arrives.
        fadeInMainView();
        if (isMultiplePages()) {
            // Registers the pager's own event well and this page-change listener, then loads; the
            // current layout pager is looked up after load and must exist.
            _gestureDetector.addViewToReceiveEvents(_pager.getPagerLayoutEventWell(), false);
            _pager.addOnPagerChangeListener(LESubLayout.this);
            _pager.load();
            ILayoutPager layoutPager = _pager.getLayoutPager(_currentIndexArticle);
            LayoutContainer layoutContainer = layoutPager.getLayoutContainer();
            if (layoutContainer != null) {
                layoutContainer.addOnLoadingListener(LESubLayout.this);
                _gestureDetector.addViewToReceiveEvents(layoutContainer.getEventWellListener(), true);
            }
        } else if (isSinglePage()) {
            // Single page: its container receives routed events, then the page loads.
            _gestureDetector.addViewToReceiveEvents(_subLayoutPagerPage.getLayoutContainer().getEventWellListener(), false);
            _subLayoutPagerPage.load();
        }
    }

    @Override
    public void onPause() {
        // Pausing signals a page transition start so running content in the pager or single page
        // is told to stop.
        if (isMultiplePages()) {
            _pager.onPageTransitionStart();
        } else if (isSinglePage()) {
            _subLayoutPagerPage.onPageTransitionStart();
        }
    }

    @Override
    public void onPreload() {
        // Start index rules: a page location is clamped to the last page, e.g. 3 pages and section
        // 5 gives min(2, 5) = 2; an anchor location uses findAnchorPosition; anything else starts
        // at 0.
        final ReaderLocation location = getLayoutElementDescription().getStartLocation();
        /*
         * Start location of the reader : Page
         */
        if (location != null && location.getLocationType() == 0) {
            _currentIndexArticle = Math.min(
                    _layoutElementDescription.getPages().size() - 1, ((PagePositionLocation) location)
                    .getNumSection());
        }
        /*
         * Start location of the reader : Anchor
         */
        else if (location != null && location.getLocationType() == 1) {
            _currentIndexArticle = findAnchorPosition(((AnchorLocation) location).getAnchorName());
        } else {
            _currentIndexArticle = 0;
        }

        // Clears _mainView and all children, including arrows from a previous preload, so
        // everything below is rebuilt from the current description.
        setBackgroundColor(_layoutElementDescription.getBackgroundColor());
        _mainView = null;

        removeAllViews();
        _pages.clear();

        // Pages may be scaled only when the description allows scale gestures and its scroll
        // direction is not 0; the choice is pushed to every page.
        boolean autorizeScale = getLayoutElementDescription().getScrollDirection() != 0
                && getLayoutElementDescription().isScaleGestureEnable();
        for (Page page : _layoutElementDescription.getPages()) {
            page.autorizeScale(autorizeScale);
        }

        if (isMultiplePages()) {
            // Starting is disabled here and allowed again in onStart.
            _pager.isStartAble(false);

            // A navigation mode of -1 rebuilds the pager UI with NONE navigation.
            if (getLayoutElementDescription().getPageNavigationMode() == -1) {
                _pager.buildUI(AVEDocument.NavigationModeType.NONE);
            }

            // Fills the list already shared with the adapter.
            _pages.addAll(_layoutElementDescription.getPages());

            _pager.setOrientation(_layoutElementDescription.isVertical() ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
            _pager.setInversedReading(_layoutElementDescription.isFlipped());
            _pager.showScrollBars(_layoutElementDescription.isScrollBarShown());

            _pager.addOnPagerChangeListener(LESubLayout.this);
            // Attaches the adapter and moves to the start article without animation, then hides
            // the pager so fadeInMainView can reveal it once it has loaded.
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    _pager.setAdapter(_pagerAdapter, false);

                    _pager.prepareReuseCell(0);
                    _pager.setCurrentScreen(_currentIndexArticle, false);

                    _pager.setVisibility(View.INVISIBLE);
                }
            };
            SafeHandler.getInstance().postAndWait(runnable);
            // Registers for onLayoutLoaded on the page now current, which triggers the fade-in.
            _pager.getCurrentLayoutPager().setLayoutPagerLoadListener(this);
            _pager.preload();

            _mainView = _pager;
        } else if (isSinglePage() && _layoutElementDescription.getPages().size() > 0) {
            // Single page: route its container's events, give it the only page as model, preload
            // it snapping from the left, then hide it until a load callback fades it in.
            _gestureDetector.addViewToReceiveEvents(_subLayoutPagerPage.getLayoutContainer().getEventWellListener(), false);
            _subLayoutPagerPage.updateModel(_layoutElementDescription.getPages().get(0));
            _subLayoutPagerPage.preload(SnapDirectionType.LEFT);
            _subLayoutPagerPage.setShowScrollBar(_layoutElementDescription.isScrollBarShown());
            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    _subLayoutPagerPage.setVisibility(View.INVISIBLE);
                }
            };
            SafeHandler.getInstance().postAndWait(runnable);
            _mainView = _subLayoutPagerPage;
        }
        // An injected state is applied once and then cleared, so a later preload starts from the
        // description again; restoring may switch article and scroll the current container.
        if (_layoutElementDescription.getInjectedState() != null) {
            restoreInstanceState(_layoutElementDescription.getInjectedState());
            _layoutElementDescription.injectState(null);
        }

        // Arrows are only built when there is a main view, so with zero pages none are created.
        if (_mainView != null) {
            addView(_mainView);

            if (_layoutElementDescription.isArrowsShown()) {
                initArrows();
            }
        }
        // The single page's scroll-permit callback is wired whenever arrows are requested.
        if (_layoutElementDescription.isArrowsShown()) {
            _subLayoutPagerPage.setOnLayoutContainerScrollPermit(this);
        }

        // An anchor start location is honoured after this method returns, by a posted jump to the
        // marker in whatever container is current then.
        if (location != null && location.getLocationType() == 1 && getCurrentLayoutContainer() != null) {
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    getCurrentLayoutContainer().goToMarker(((AnchorLocation) location).getAnchorName());
                }
            });
        }

        // Marks the content as loaded for the base class once all preparation is done.
        setLoadContentState(Status.LoadState.Loaded);
    }

    /**
     * Only shows arrows, never hides them. Traces: middle page shows previous and next; first
     * page, normal reading, shows next; first page, inversed, shows previous; last page, normal,
     * shows previous; last page, inversed, falls through and shows next. E.g. 3 pages, position 2,
     * normal reading: previous only.
     */
    private void displayArrowForPage(Pager adaptedView, int position) {
        if (_layoutElementDescription.isArrowsShown()) {
            _isRunningAlphaAnimationOnPreviousArrow = false;
            _isRunningAlphaAnimationOnNextArrow = false;

            int maxPage = adaptedView.getPageCount();
            if (position > 0 && position < maxPage - 1) {
                // it's a middle page : show next / previous
                showPreviousArrow();
            } else if (position == 0 && !adaptedView.isInversedReading()) {
                // it's the first page AND not in reverse mode : show next
            } else if (position == 0 && adaptedView.isInversedReading()) {
                // it's the first page AND in reverse mode : show previous
                showPreviousArrow();
                return;
            } else if (!adaptedView.isInversedReading()) {
                // it's the last page AND not in reverse mode : show previous
                showPreviousArrow();
                return;
            }
            showNextArrow();
        }
    }

    private void showNextArrow() {
        // Does nothing before initArrows has created the animator.
        if (_nextArrowAnimator != null) {
            _nextArrowAnimator.makeViewVisibleAfterAnimation();
        }

    }

    private void showPreviousArrow() {
        if (_previousArrowAnimator != null) {
            _previousArrowAnimator.makeViewVisibleAfterAnimation();
        }
    }

    private void removeNextArrow() {
        // Hides through the animator; no-op before initArrows.
        if (_nextArrowAnimator != null) {
            _nextArrowAnimator.makeViewInvisibleAfterAnimation();
        }
    }

    private void removePreviousArrow() {
        if (_previousArrowAnimator != null) {
            _previousArrowAnimator.makeViewInvisibleAfterAnimation();
        }
    }

    @Override
    public void onScrollToBottomPermitChanged(boolean canScroll) {
        if (canScroll && _layoutElementDescription.isVertical()) {
            // user can scroll to bottom
            // then show next arrow
            showNextArrow();
        } else if (canRemoveNextArrow() && _layoutElementDescription.isVertical()) {
            // user cannot scroll to bottom
            // then hide next arrow
            removeNextArrow();
        }
    }

    @Override
    public void onScrollToLeftPermitChanged(boolean canScroll) {
        if (canScroll && !_layoutElementDescription.isVertical()) {
            // user can scroll to left
            // then show previous arrow
            showPreviousArrow();
        } else if (canRemovePreviousArrow() && !_layoutElementDescription.isVertical()) {
            // user cannot scroll to left
            // then hide previous arrow
            removePreviousArrow();
        }
    }

    @Override
    public void onScrollToRightPermitChanged(boolean canScroll) {
        if (canScroll && !_layoutElementDescription.isVertical()) {
            // user can scroll to right
            // then show next arrow
            showNextArrow();
        } else if (canRemoveNextArrow() && !_layoutElementDescription.isVertical()) {
            // user cannot scroll to right
            // then hide next arrow
            removeNextArrow();
        }
    }

    @Override
    public void onScrollToTopPermitChanged(boolean canScroll) {
        if (canScroll && _layoutElementDescription.isVertical()) {
            // user can scroll to top
            // then show previous arrow
            showPreviousArrow();
        } else if (canRemovePreviousArrow() && _layoutElementDescription.isVertical()) {
            // user cannot scroll to top
            // then hide previous arrow
            removePreviousArrow();
        }
    }

    @Override
    public void onStart() {
        // Clears the double-tap guard so a change blocked before the element stopped does not
        // carry over.
        _isRunningActionCCI = false;

        if (isMultiplePages()) {
            // Starting is allowed again after onPreload disabled it, then the arrows are set for
            // the screen the pager is on.
            _pager.isStartAble(true);
            _pager.start();
            if (_layoutElementDescription.isArrowsShown()) {
                displayArrowForPage(_pager, _pager.getCurrentScreen());
            }
        } else if (isSinglePage()) {
            _subLayoutPagerPage.start();
        }
    }

    @Override
    public void onUnload() {
        // Reset to 0 rather than -1, so the pager is prepared and scrolled back to the first
        // article below.
        _currentIndexArticle = 0;

        if (isMultiplePages()) {
            // The pager is unloaded and detached, then prepared and preloaded again at article 0
            // so it is ready for the next load.
            _pager.unload();
            _gestureDetector.removeViewToReceiveEvents(_pager.getPagerLayoutEventWell());
            _pager.removeOnPagerChangeListener(LESubLayout.this);
            _pager.prepareReuseCell(_currentIndexArticle);
            _pager.preload();

            scrollToCurrentScreen();
        } else if (isSinglePage()) {
            _gestureDetector.removeViewToReceiveEvents(_subLayoutPagerPage.getLayoutContainer().getEventWellListener());
            _subLayoutPagerPage.unload(SnapDirectionType.LEFT);
        }

        // Remove all the sub layout listeners
        final SubLayoutEventListener[] listeners = _subLayoutListeners.getListeners(SubLayoutEventListener.class);
        for (int i = 0; i < listeners.length; ++i) {
            _subLayoutListeners.remove(SubLayoutEventListener.class, listeners[i]);
        }

        // Undoes setFactorScale by writing the unscaled bitmap sizes back into the arrow layout
        // params.
        if (_nextArrow != null) {
            _nextArrow.getLayoutParams().width = (int) _nextArrowSize.width;
            _nextArrow.getLayoutParams().height = (int) _nextArrowSize.height;

        }
        if (_previousArrow != null) {
            _previousArrow.getLayoutParams().width = (int) _previousArrowSize.width;
            _previousArrow.getLayoutParams().height = (int) _previousArrowSize.height;

        }
    }

    private void scrollToCurrentScreen() {
        // Moves without animation to the current index, which onUnload has set to 0.
        _pager.setCurrentScreen(_currentIndexArticle, false);
    }

    @Override
    public void previousContentIndex() {
        // The -1 index is range-checked, so calling this on the first article does nothing.
        super.previousContentIndex();
        changeContentIndex(_currentIndexArticle - 1);
    }

    public void refreshBounds() {
        // Same sizing as initBounds but without calling the base class.
        if (isSinglePage()) {
            if (_subLayoutPagerPage.getComponentStateType() != ILayoutPager.ComponentStateType.WaitingModel) {
                _subLayoutPagerPage.getLayoutContainer()
                        .initBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
            }
        } else if (isMultiplePages()) {
            _pager.initBounds(new Constants.Rect(0, 0, _bounds.size.width, _bounds.size.height));
        }
    }

    @Override
    public void restoreInstanceState(LayoutElementState layoutElementState) {
        // The state must be an LESubLayoutState. During onPreload the main view is not visible, so
        // changeContentIndex switches article at once and the scroll offsets and child states
        // below go to the new current container.
        LESubLayoutState subLayoutState = (LESubLayoutState) layoutElementState;
        changeContentIndex(subLayoutState.getContentIndex());
        getCurrentLayoutContainer().addMoveX((int) subLayoutState.getScroll().x);
        getCurrentLayoutContainer().addMoveY((int) subLayoutState.getScroll().y);
        // Each saved child state is matched by key in the current container's children; a key
        // missing there would fail.
        for (Map.Entry<String, LayoutElementState> entry : subLayoutState.getChildrenStates().entrySet()) {
            ((LayoutElement<?>) getCurrentLayoutContainer().getChildrenCollection().get(entry.getKey()))
                    .restoreInstanceState(entry.getValue());
        }
    }

    @Override
    public LayoutElementState saveInstanceState() {
        // Captures the content index, the current container's origin as scroll offset and, per
        // child key, the child's own saved state; a current container must exist.
        LESubLayoutState subLayoutState = new LESubLayoutState();
        subLayoutState.setContentIndex(getContentIndex());
        subLayoutState.setScroll(getCurrentLayoutContainer().getBounds().origin);
        for (Map.Entry<?, ?> entry : getCurrentLayoutContainer().getChildrenCollection()
                .entrySet()) {
            subLayoutState.addChildState((String) entry.getKey(), ((LayoutElement<?>) entry.getValue()).saveInstanceState());
        }
        return subLayoutState;
    }

    @Override
    public void setFactorScale(double factorScale) {
        super.setFactorScale(factorScale);

        // Arrow sizes are scaled by getParentScale from their unscaled base, e.g. base 40x40 with
        // parent scale 1.5 gives 60x60.
        if (_nextArrow != null && _nextArrowSize != null) {
            _nextArrow.getLayoutParams().height = (int) (getParentScale() * _nextArrowSize.height);
            _nextArrow.getLayoutParams().width = (int) (getParentScale() * _nextArrowSize.width);
        }

        if (_previousArrow != null && _previousArrowSize != null) {
            _previousArrow.getLayoutParams().height = (int) (getParentScale() * _previousArrowSize.height);
            _previousArrow.getLayoutParams().width = (int) (getParentScale() * _previousArrowSize.width);
        }

        // The scale factor itself goes to whichever view holds the content.
        if (isMultiplePages()) {
            _pager.setFactorScale(factorScale);
        } else if (isSinglePage()) {
            _subLayoutPagerPage.setFactorScale(factorScale);
        }
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription descriptor) {
        super.setLayoutElementDescription(descriptor);

    }

    private void initArrows() {
        // Builds the arrow views from scratch each call; onPreload removes old children first, so
        // arrows are not duplicated.
        _nextArrow = new ImageView(getContext());
        _previousArrow = new ImageView(getContext());

        // 10 dp margin converted to pixels, so the arrows keep the same physical distance from the
        // edges on any screen density.
        int margin = Pixels.convertDipsToPixels(10);

        FrameLayout.LayoutParams nextParams;
        if (getLayoutElementDescription().isVertical()) {
            _nextArrow.setImageResource(R.drawable.afdpreaderengine_down_arrow);
            _previousArrow.setImageResource(R.drawable.afdpreaderengine_up_arrow);

            // inJustDecodeBounds decodes only the image dimensions without loading pixels; fresh
            // Options are used for each drawable so the second read is not affected by the first.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_down_arrow, options);
            _nextArrowSize = new Constants.Size(options.outWidth, options.outHeight);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_up_arrow, options);
            _previousArrowSize = new Constants.Size(options.outWidth, options.outHeight);

            FrameLayout.LayoutParams previousParams = new FrameLayout.LayoutParams((int) _previousArrowSize.width,
                    (int) _previousArrowSize.height);
            // Vertical: the up arrow sits at top-right and the down arrow, set below, at
            // bottom-right.
            previousParams.gravity = Gravity.TOP | Gravity.RIGHT;
            previousParams.setMargins(0, margin, margin, 0);
            _previousArrow.setLayoutParams(previousParams);

            nextParams = new FrameLayout.LayoutParams((int) _nextArrowSize.width, (int) _nextArrowSize.height);
        } else {
            _nextArrow.setImageResource(R.drawable.afdpreaderengine_right_arrow);
            _previousArrow.setImageResource(R.drawable.afdpreaderengine_left_arrow);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_right_arrow, options);
            _nextArrowSize = new Constants.Size(options.outWidth, options.outHeight);
            options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), R.drawable.afdpreaderengine_left_arrow, options);
            _previousArrowSize = new Constants.Size(options.outWidth, options.outHeight);
            FrameLayout.LayoutParams previousParams = new FrameLayout.LayoutParams((int) _previousArrowSize.width,
                    (int) _previousArrowSize.height);
            // Horizontal: the left arrow sits at bottom-left and the right arrow, set below, at
            // bottom-right.
            previousParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            previousParams.setMargins(margin, 0, 0, margin);
            _previousArrow.setLayoutParams(previousParams);

            nextParams = new FrameLayout.LayoutParams((int) _nextArrowSize.width, (int) _nextArrowSize.height);
        }

        nextParams.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        nextParams.setMargins(0, 0, margin, margin);
        _nextArrow.setLayoutParams(nextParams);
        _nextArrow.setAdjustViewBounds(true);
        _previousArrow.setAdjustViewBounds(true);
        // Both arrows start hidden; displayArrowForPage and the scroll-permit callbacks show them
        // through the animators.
        _nextArrow.setVisibility(View.INVISIBLE);
        _previousArrow.setVisibility(View.INVISIBLE);
        _nextArrowAnimator = new FadeAnimator(_nextArrow);
        _nextArrowAnimator.setFadeInDuration(200);
        _nextArrowAnimator.setFadeOutDuration(200);
        _nextArrowAnimator.setDurationBetweenAnnaimation(200);

        _previousArrowAnimator = new FadeAnimator(_previousArrow);
        _previousArrowAnimator.setFadeInDuration(200);
        _previousArrowAnimator.setFadeOutDuration(200);
        _previousArrowAnimator.setDurationBetweenAnnaimation(200);

        // Added after _mainView so, in the default drawing order, they are drawn above the
        // content.
        addView(_previousArrow);
        addView(_nextArrow);
    }
}
