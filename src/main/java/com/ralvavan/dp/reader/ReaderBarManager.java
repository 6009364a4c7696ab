/*
 * Decides which reader bars are on screen and attaches or detaches their views in the bar
 * FrameLayout. Shared BarState instances (none, menu-and-browse, guided navigation, detector, side
 * toolbar) record which bars should be visible. Callers go through the current state, which either
 * switches state through setState or flips its own visibility flags. updateView then makes every
 * bar view match the current state's flags. A Handler timeout hides the menu and browse bars
 * HIDE_BAR_DELAY after they are shown or touched unless the Hideable condition says no, and the
 * constructor must run buildUI before the first setState because updateView reads the bars it
 * creates.
 */
package com.ralvavan.dp.reader;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.engine.ReaderGlobalListener;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.glasspane.DebugBar;
import com.ralvavan.dp.reader.gui.browsebar.AnnotationBarOld;
import com.ralvavan.dp.reader.gui.browsebar.BrowseBar;
import com.ralvavan.dp.reader.gui.browsebar.DebugBarOld;
import com.ralvavan.dp.reader.gui.browsebar.SearchBarOld;
import com.ralvavan.dp.reader.gui.browsebar.SideToolbarBarOld;
import com.ralvavan.dp.reader.gui.browsebar.TocBarOld;
import com.ralvavan.dp.reader.gui.guidednavbar.RMDetectorBar;
import com.ralvavan.dp.reader.gui.guidednavbar.RMNavigationBar;
import com.ralvavan.dp.reader.gui.menubar.MenuBar;
import com.ralvavan.dp.reader.guidednavigation.GuidedNavigationManager;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.AVEDocumentStatus;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.StackBarDescription;
import com.ralvavan.dp.reader.readingmotion.INavigationBarListener;
import com.ralvavan.dp.reader.reflow.ReflowButtonMenuBar;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.widgets.sliding.SlidingView;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DisplayStateType;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.widgets.RemoveableLinearLayout;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * Receives glasspane feature requests through OnGlasspaneChangeRequest; the constructor registers
 * it with DispatchListenersManager, so requests reach requestFeatureVisibility and
 * requestToggleFeatureWithAnimation.
 */
@SuppressLint("HandlerLeak")
@Deprecated
public class ReaderBarManager implements OnGlasspaneChangeRequest, ReflowButtonMenuBar.BarManager,
        ReaderGlobalListener.OnGoToPageInArticleListener {

    /**
     * Milliseconds passed to sendEmptyMessageDelayed for HIDE_BAR; every touch on the menu bar and
     * every sendMenuBrowseBarDisplayTimeout call restarts the count from zero.
     */
    private static final int HIDE_BAR_DELAY = 3000;
    /**
     * Height in dips of the guided navigation and detector bars; buildUI converts it with
     * Pixels.convertDipsToPixels for the bottom-gravity layout params both bars share.
     */
    public static final int NAVIGATION_BAR_HEIGHT = 55;
    /**
     * The only message code _hideMenuBarHandler acts on; removeMessages(HIDE_BAR) is how a pending
     * hide is cancelled.
     */
    private static final int HIDE_BAR = 0;
    private static final int HIDE_BOOKMARK_BAR_DELAY = 2000;

    private final static long SHOW_BOOKMARK_BAR_DELAY = 1000l;

    /**
     * Used as the Context for every view built here and also passed into the bars as their
     * controller and listener.
     */
    private ReaderActivity _controller;
    /**
     * Parent of all bars; bars added later sit above earlier children, except the annotation
     * panel, which updateView inserts at index 0.
     */
    private FrameLayout _barLayout;
    private AVEDocument _aveDoc;

    // Different type of bars
    private MenuBar _menuBar;
    /**
     * Assigned only in buildUI and only when _isBrowseBarDisplayed is true, so it is non-null
     * exactly when that flag is set.
     */
    private BrowseBar _browseBar;
    /**
     * Created unconditionally in buildUI (set_rmDetectorBar can replace it), so isRunningAnimation
     * and isShowing read it without a null check.
     */
    private RMDetectorBar _rmDetectorBar;
    private RMNavigationBar _rmNavigationBar;

    // OLD
    private SearchBarOld _searchBar;
    /**
     * Side toolbar panel; created only when the document has a side toolbar description, and in
     * that case no _menuBar is created.
     */
    private SideToolbarBarOld _fooBar;
    /**
     * Created only when the document's TOC has at least one child.
     */
    private TocBarOld _tocBar;
    private AnnotationBarOld _annotationBarOld;
    /**
     * Created only when ReaderConstants.DEBUG_BAR is set.
     */
    private DebugBarOld _debugBar;

    /**
     * cancelShowingBookmarBar removes pending posts of these two runnables from _handler.
     */
    private Runnable _showBookmarkOnPageSelectedRunnable;
    private Runnable _showBookmarkOnPageScrolledRunnable;

    // Bottom container for the progress bar and the browse bar
    private RemoveableLinearLayout _bottomLinearLayout;

    /**
     * Horizontal strip with the download progress bar and its percentage text; it is the first
     * child of _bottomLinearLayout, so it sits above the browse bar.
     */
    private LinearLayout _linearLayoutProgressBar;
    private ProgressBar _progressiveDownloadProgressBar;
    private TextView _progressTextView;

    /**
     * True when the document's best layout has a browse bar description that is not a
     * StackBarDescription; set once in buildUI.
     */
    private boolean _isBrowseBarDisplayed;

    /**
     * Written by setScrolling.
     */
    private boolean _isScrolling;
    /**
     * Set by setScreenChanged and reset to false on every onGoToPageInArticle.
     */
    private boolean _isScreenChanged;

    /**
     * Checked when the hide timeout fires; returning false keeps the bars up and re-arms another
     * full delay.
     */
    public interface Hideable {
        public boolean isHideable();
    }

    // Listeners
    private RMBarManagerListener _rmBarManagerListener = new RMBarManagerListener();
    private DetectorBarManagerListener _detectorBarManagerListener = new DetectorBarManagerListener();

    /**
     * Handler supplied by SafeHandler, separate from _hideMenuBarHandler.
     */
    private Handler _handler;

    // Permits to hide the menuBar with a delay
    private Handler _hideMenuBarHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Handler() with no Looper binds to the thread that constructed the manager, so this
            // runs there. Messages are ignored when there is no browse bar, so without one the
            // timeout never hides anything.
            if (msg.what == HIDE_BAR && _browseBar != null) {
                // Reports the browse bar's current display state to its listener before deciding
                // whether to hide.
                _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());

                // _hideListener is read without a null check, so setHideableCondition has to be
                // called before the first HIDE_BAR is handled.
                if (_hideListener.isHideable()) {
                    hideMenuBrowseBar();
                }
                else {
                    // Not hideable yet: schedules another check HIDE_BAR_DELAY later, so the check
                    // repeats every 3000 ms until it passes or is cancelled.
                    sendMenuBrowseBarDisplayTimeout();
                }
            }
        }
    };

    /**
     * Set by setHideableCondition.
     */
    private Hideable _hideListener;

    /**
     * A non-static inner class, so states call manager methods such as removeDisplayTimeout
     * directly. The default methods do nothing, so a request the current state does not override
     * is ignored. Each state is one shared instance, so its flags and _previousState stay set from
     * one entry to the next.
     */
    public abstract class BarState {
        protected ReaderBarManager _barManager;
        protected BarState _previousState;

        /**
         * Flags read by updateView. The sliding-panel listeners in buildUI also write some of them
         * directly on whichever state is current.
         */
        protected boolean _isMenuBarVisible = false;
        protected boolean _isBrowseBarVisible = false;
        protected boolean _isNavBarVisible = false;
        protected boolean _isDetectorBarVisible = false;
        protected boolean _isTocBarVisible = false;
        protected boolean _isSearchBarVisible = false;
        protected boolean _isSideToolbarVisible = false;
        protected boolean _isDebugBarVisible = false;
        protected boolean _isAnnotationBarVisible = false;

        BarState(ReaderBarManager barManager) {
            _barManager = barManager;
        }

        /**
         * Records this state as the next state's previous one before switching. Because instances
         * are shared, entering a state overwrites its old previous. Example: in
         * NavigationBarState, showMenuBrowseBar sets MenuBrowseBarState._previousState to
         * NavigationBarState, and hideMenuBrowseBar later uses that to return.
         */
        protected void setState(BarState nextState) {
            nextState._previousState = this;
            // The manager's setState replaces _state and runs a full updateView.
            _barManager.setState(nextState);
        }

        public BarState getPreviousState() {
            return _previousState;
        }

        public boolean isAnnotationBarVisible() {
            return _isAnnotationBarVisible;
        }

        public boolean isBrowseBarVisible() {
            return _isBrowseBarVisible;
        }

        public boolean isDebugBarVisible() {
            return _isDebugBarVisible;
        }

        public boolean isDetectorBarVisible() {
            return _isDetectorBarVisible;
        }

        public boolean isMenuBarVisible() {
            return _isMenuBarVisible;
        }

        public boolean isNavBarVisible() {
            return _isNavBarVisible;
        }

        public boolean isSearchBarVisible() {
            return _isSearchBarVisible;
        }

        public boolean isSideToolbarVisibile() {
            return _isSideToolbarVisible;
        }

        public boolean isTocBarVisible() {
            return _isTocBarVisible;
        }

        /**
         * Empty default; only states that support the TOC override it.
         */
        public void showTOC() {
        }

        public void hideTOC() {
        }

        public void showDebug() {
        }

        public void hideDebug() {
        }

        public void showAnnotation() {
        }

        public void hideAnnotation() {
        }

        public void showSearch() {
        }

        public void hideSearch() {
        }

        public void toggleMenuBrowseBar() {
        }

        public void showNavBar() {
        }

        public void hideNavBar() {
        }

        public void showDetectorBar() {
        }

        public void hideDetectorBar() {
        }

        public void showMenuBrowseBar() {
        }

        public void hideMenuBrowseBar() {
        }

        public void showSideToolbar() {
        }

        public void hideSideToolbar() {
        }

        /**
         * The default only hides the TOC; every concrete state overrides this.
         */
        public void hideAllBars() {
            hideTOC();
        }
    }

    /**
     * No bar shown. Showing the menu and browse bars, the nav bar or the detector bar switches
     * state, while search opens in place by flag. Hides not overridden here are no-ops.
     */
    private final BarState NoneBarState = new BarState(this) {
        {
            _isMenuBarVisible = false;
            _isBrowseBarVisible = false;
            _isNavBarVisible = false;
            _isDetectorBarVisible = false;
            _isTocBarVisible = false;
            _isSearchBarVisible = false;
            _isSideToolbarVisible = false;
            _isDebugBarVisible = false;
            _isAnnotationBarVisible = false;
        }

        @Override
        public void toggleMenuBrowseBar() {
            // Toggling from nothing always shows the menu and browse bars.
            showMenuBrowseBar();
        }

        @Override
        public void showMenuBrowseBar() {
            setState(MenuBrowseBarState);
        }

        @Override
        public void showNavBar() {
            setState(NavigationBarState);
        }

        @Override
        public void showDetectorBar() {
            setState(DEtectorBarState);
        }

        @Override
        public void showSearch() {
            // hideTOC and hideDebug are the no-op defaults in this state. The search flag alone
            // makes updateView slide the search bar in, and it stays set on this shared instance
            // until the search bar's listener clears it.
            hideTOC();
            hideDebug();
            _isSearchBarVisible = true;

            // Cancel hide task
            removeDisplayTimeout();
        }
    };

    /**
     * Menu and browse bars shown. TOC, search, debug, annotation and side toolbar open as overlays
     * by flag without leaving this state. Opening an overlay cancels the auto-hide, and closing
     * one re-arms it.
     */
    private final BarState MenuBrowseBarState = new BarState(this) {
        {
            _isMenuBarVisible = true;
            _isBrowseBarVisible = true;
            _isNavBarVisible = false;
            _isDetectorBarVisible = false;
            _isTocBarVisible = false;
            _isSearchBarVisible = false;
            _isSideToolbarVisible = false;
            _isDebugBarVisible = false;
            _isAnnotationBarVisible = false;
        }

        @Override
        public void toggleMenuBrowseBar() {
            // Toggling while shown hides the bars, which also closes any overlay.
            hideMenuBrowseBar();
        }

        @Override
        public void showNavBar() {
            setState(NavigationBarState);
        }

        @Override
        public void showDetectorBar() {
            setState(DEtectorBarState);
        }

        @Override
        public void showTOC() {
            // Opening one panel first closes the others, so at most one of the TOC, search and
            // debug flags is set. Trace: hideSearch re-arms the timeout, hideDebug re-arms it
            // again, then removeDisplayTimeout cancels it, leaving no pending hide while the TOC
            // is open.
            hideSearch();
            hideDebug();
            _isTocBarVisible = true;

            // Cancel hide task
            removeDisplayTimeout();
        }

        @Override
        public void hideTOC() {
            _isTocBarVisible = false;

            // Reset hide task
            sendMenuBrowseBarDisplayTimeout();
        }

        @Override
        public void showSearch() {
            hideTOC();
            hideDebug();
            _isSearchBarVisible = true;

            // Cancel hide task
            removeDisplayTimeout();
        }

        @Override
        public void hideSearch() {
            _isSearchBarVisible = false;

            // Besides clearing the flag that updateView reads, this asks the search bar itself to
            // hide.
            if (_searchBar != null) {
                _searchBar.hide();
            }

            // Reset hide task
            sendMenuBrowseBarDisplayTimeout();
        }

        @Override
        public void showSideToolbar() {
            // The side toolbar flag does not touch the hide timeout, unlike the other overlays.
            _isSideToolbarVisible = true;
        }

        @Override
        public void hideSideToolbar() {
            _isSideToolbarVisible = false;
        }

        @Override
        public void showDebug() {
            hideTOC();
            hideSearch();
            _isDebugBarVisible = true;

            // Cancel hide task
            removeDisplayTimeout();
        }

        @Override
        public void hideDebug() {
            _isDebugBarVisible = false;

            // Reset hide task
            sendMenuBrowseBarDisplayTimeout();
        }

        @Override
        public void showAnnotation() {
            // Opening annotations closes only the TOC; the search and debug flags are left as they
            // are.
            hideTOC();
            _isAnnotationBarVisible = true;

            // Cancel hide task
            removeDisplayTimeout();
        }

        @Override
        public void hideAnnotation() {
            _isAnnotationBarVisible = false;

            // Besides clearing the flag, this tells the annotation panel to hide.
            if (_annotationBarOld != null) {
                _annotationBarOld.hide();
            }

            // Reset hide task
            sendMenuBrowseBarDisplayTimeout();
        }

        @Override
        public void hideMenuBrowseBar() {
            // Clears every overlay flag on this shared instance, each call re-arming the timeout,
            // so entering the state again later starts with no overlay open.
            hideTOC();
            hideSearch();
            hideDebug();
            hideAnnotation();

            // Returns to the detector or navigation state if that came before the bars were shown,
            // otherwise to NoneBarState. Example: Detector, then show bars, then hide gives
            // Detector again; None, then show, then hide gives None.
            setState(
                    (_previousState != DEtectorBarState && _previousState != NavigationBarState) ? NoneBarState : _previousState
            );
        }

        @Override
        public void hideNavBar() {
            // The nav bar is not drawn in this state, so hiding it only forgets the return target.
            // The later hideMenuBrowseBar then goes to NoneBarState instead of bringing the nav
            // bar back.
            if (_previousState == NavigationBarState) {
                _previousState = null;
            }
        }

        @Override
        public void hideDetectorBar() {
            // Same as hideNavBar, but for a detector state to return to.
            if (_previousState == DEtectorBarState) {
                _previousState = null;
            }
        }

        @Override
        public void hideAllBars() {
            // Same overlay teardown as hideMenuBrowseBar, but always ends in NoneBarState whatever
            // the previous state was.
            hideTOC();
            hideSearch();
            hideDebug();
            hideAnnotation();

            setState(NoneBarState);
        }
    };

    /**
     * Only the guided navigation bar shown; overlay requests use the no-op defaults in this state.
     */
    private final BarState NavigationBarState = new BarState(this) {
        {
            _isMenuBarVisible = false;
            _isBrowseBarVisible = false;
            _isDetectorBarVisible = false;
            _isNavBarVisible = true;
            _isTocBarVisible = false;
            _isSearchBarVisible = false;
            _isSideToolbarVisible = false;
            _isAnnotationBarVisible = false;
        }

        @Override
        public void toggleMenuBrowseBar() {
            showMenuBrowseBar();
        }

        @Override
        public void showMenuBrowseBar() {
            setState(MenuBrowseBarState);
        }

        @Override
        public void showDetectorBar() {
            setState(DEtectorBarState);
        }

        // Hiding the nav bar leaves no bar shown.
        @Override
        public void hideNavBar() {
            setState(NoneBarState);
        }

        @Override
        public void hideAllBars() {
            setState(NoneBarState);
        }
    };

    /**
     * Only the detector bar shown; switches like NavigationBarState does, but hiding the detector
     * bar leads to NoneBarState.
     */
    private final BarState DEtectorBarState = new BarState(this) {
        {
            _isMenuBarVisible = false;
            _isBrowseBarVisible = false;
            _isNavBarVisible = false;
            _isDetectorBarVisible = true;
            _isTocBarVisible = false;
            _isSearchBarVisible = false;
            _isSideToolbarVisible = false;
            _isAnnotationBarVisible = false;
        }

        @Override
        public void toggleMenuBrowseBar() {
            showMenuBrowseBar();
        }

        @Override
        public void showMenuBrowseBar() {
            setState(MenuBrowseBarState);
        }

        @Override
        public void showNavBar() {
            setState(NavigationBarState);
        }

        @Override
        public void hideDetectorBar() {
            setState(NoneBarState);
        }

        @Override
        public void hideAllBars() {
            setState(NoneBarState);
        }
    };

    /**
     * Flags show only the side toolbar; it is left through the menu bars, the nav bar,
     * hideDetectorBar or hideAllBars.
     */
    private final BarState SideToolbarState = new BarState(this) {
        {
            _isMenuBarVisible = false;
            _isBrowseBarVisible = false;
            _isNavBarVisible = false;
            _isDetectorBarVisible = false;
            _isTocBarVisible = false;
            _isSearchBarVisible = false;
            _isSideToolbarVisible = true;
        }

        @Override
        public void toggleMenuBrowseBar() {
            showMenuBrowseBar();
        }

        @Override
        public void showMenuBrowseBar() {
            setState(MenuBrowseBarState);
        }

        @Override
        public void showNavBar() {
            setState(NavigationBarState);
        }

        @Override
        public void hideDetectorBar() {
            setState(NoneBarState);
        }

        @Override
        public void hideAllBars() {
            setState(NoneBarState);
        }
    };
    /**
     * Current state, always one of the shared instances above; null until the constructor's
     * setState(NoneBarState).
     */
    private BarState _state;

    public ReaderBarManager(ReaderActivity controller, FrameLayout barLayout, AVEDocument aveDoc) {
        _controller = controller;
        _barLayout = barLayout;
        _aveDoc = aveDoc;

        _handler = SafeHandler.getInstance().createHandler();

        // Build user interface
        buildUI();

        // Must follow buildUI because updateView reads the bar fields. This first pass also arms
        // the hide timeout when a menu bar exists.
        setState(NoneBarState);

        // Registered after the UI and state are ready, so dispatched glasspane requests always
        // find a non-null _state.
        DispatchListenersManager.getInstance().addListener(OnGlasspaneChangeRequest.class, this);
    }

    /**
     * Picks the menu bar layout. Non-phones always get DEFAULT_LAYOUT. Phones get PHONE_LAYOUT,
     * switching to PHONE_DROPDOWN only when the document offers a V layout and has more than four
     * items. Example: phone, V layout, 5 items gives PHONE_DROPDOWN; with 4 items it gives
     * PHONE_LAYOUT.
     */
    private MenuBar.LayoutType getLayoutToUse(int pNbItems) {
        MenuBar.LayoutType layoutTypeToUse = MenuBar.LayoutType.DEFAULT_LAYOUT;
        if (DeviceUtils.getDeviceType(_controller) == DeviceUtils.DeviceType.PHONE) {
            layoutTypeToUse = MenuBar.LayoutType.PHONE_LAYOUT;
            if (_aveDoc.isAvailableVLayout()) {
                if (pNbItems > 4) {
                    layoutTypeToUse = MenuBar.LayoutType.PHONE_DROPDOWN;
                }
            }
        }

        return layoutTypeToUse;
    }

    /**
     * This method permit to cancel showing Bookmarkbar
     */
    public void cancelShowingBookmarBar() {
        // Removes any pending posts of both bookmark runnables so neither runs later.
        _handler.removeCallbacks(_showBookmarkOnPageScrolledRunnable);
        _handler.removeCallbacks(_showBookmarkOnPageSelectedRunnable);

    }

    /**
     * In this method, we check booleans to determine which bar should be visible or not.
     */
    private void updateView() {
        // Set to true when the browse bar should show or any menu bar exists. Any open panel below
        // then sets it back to false, and only a final true re-arms the timeout. Example:
        // MenuBrowseBarState with the TOC flag set turns true at the menu bar and false at the
        // TOC, so the bars stay while the TOC is open.
        boolean doHideMenuBarDelayer = false;

        // Show or hide menu and browse bar
        if (_browseBar != null && (_browseBar.getBrowseBarDescription() == null || _browseBar.getBrowseBarDescription().isEnable())) {
            if (_state.isBrowseBarVisible() || (_browseBar.getBrowseBarDescription() != null && _browseBar.getBrowseBarDescription().isAlwaysVisible())) {
                // Removing first lets addView re-append the container as the last child, so it
                // draws on top. Adding a view that still has a parent would throw.
                if (isBrowseBarRemoved() && _isBrowseBarDisplayed) {
                    _barLayout.removeView(_bottomLinearLayout);
                    _barLayout.addView(_bottomLinearLayout);
                }

                doHideMenuBarDelayer = true;
            } else if ((_browseBar.getBrowseBarDescription() == null || !_browseBar.getBrowseBarDescription().isAlwaysVisible()) && isBrowseBarAdded() && _isBrowseBarDisplayed) {
                _bottomLinearLayout.removeFromParentView();
            }
        }

        if (_menuBar != null) {
            if (_state.isMenuBarVisible()) {
                // Re-attached only from REMOVED; bars in ADDING or REMOVING are left to finish.
                if (_menuBar.getDisplayStateType() == DisplayStateType.REMOVED) {
                    _barLayout.removeView(_menuBar);
                    _barLayout.addView(_menuBar);

                    // With no browse bar, the bottom container (just the progress strip) follows
                    // the menu bar's visibility.
                    if (_browseBar == null) {
                        _barLayout.removeView(_bottomLinearLayout);
                        _barLayout.addView(_bottomLinearLayout);
                    }
                }
            } else if (_menuBar.getDisplayStateType() == DisplayStateType.ADDED) {
                _menuBar.removeFromParentView();

                if (_browseBar == null) {
                    _bottomLinearLayout.removeFromParentView();
                }
            }

            // Set for any existing menu bar, visible or not, so even in NoneBarState a pass
            // re-arms the timeout.
            doHideMenuBarDelayer = true;
        }


        if (_searchBar != null) {
            if (_state.isSearchBarVisible()) {
                // The first show adds the search bar as the top child and slides it in; later
                // shows only slide it in if it is not shown. Hiding keeps the view attached and
                // only slides it out.
                if (_barLayout.indexOfChild(_searchBar) == -1) {
                    _barLayout.addView(_searchBar);
                    _searchBar.setState(true, true);
                } else if (_barLayout.indexOfChild(_searchBar) != -1) {
                    if (!_searchBar.isShown()) {
                        _searchBar.setState(true, true);
                    }
                }

                // An open search panel keeps the bars from auto-hiding.
                doHideMenuBarDelayer = false;
            } else if (_barLayout.indexOfChild(_searchBar) != -1 && _searchBar.isShown()) {
                _searchBar.setState(false, true);
            }
        }

        if (_annotationBarOld != null) {
            if (_state.isAnnotationBarVisible()) {
                if (_barLayout.indexOfChild(_annotationBarOld) == -1) {
                    // Index 0 puts the annotation panel behind the other bars in the FrameLayout.
                    _barLayout.addView(_annotationBarOld, 0);
                    _annotationBarOld.setState(true, true);
                } else if (_barLayout.indexOfChild(_annotationBarOld) != -1) {
                    if (!_annotationBarOld.isShown()) {
                        _annotationBarOld.setState(true, true);
                    }
                }

                doHideMenuBarDelayer = false;
            } else if (_barLayout.indexOfChild(_annotationBarOld) != -1 && _annotationBarOld.isShown()) {
                _annotationBarOld.setState(false, true);
            }
        }

        if (_tocBar != null) {
            if (_state.isTocBarVisible()) {
                // The TOC bar was attached in buildUI, so only its sliding state changes here.
                _tocBar.setState(true, true);
                doHideMenuBarDelayer = false;
            } else if (_tocBar.isShown()) {
                _tocBar.setState(false, true);
            }
        }

        if (_fooBar != null) {
            if (_state.isSideToolbarVisibile()) {
                _fooBar.setState(true, true);
                doHideMenuBarDelayer = false;
            } else if (_fooBar.isShown()) {
                _fooBar.setState(false, true);
            }
        }

        if (_debugBar != null) {
            if (_state.isDebugBarVisible()) {
                _debugBar.setState(true, true);

                doHideMenuBarDelayer = false;
            } else if (_debugBar.isShown()) {
                _debugBar.setState(false, true);
            }
        }

        // Reached only when a bar that auto-hides is involved and no panel is open.
        if (doHideMenuBarDelayer) {
            sendMenuBrowseBarDisplayTimeout();
        }

        // Show or hide rm detector bar
        if (_rmDetectorBar != null) {
            // The guided bars use the same remove-then-add pattern and are never touched by the
            // hide timeout.
            if (_state.isDetectorBarVisible()) {
                if (_rmDetectorBar.getDisplayStateType() == DisplayStateType.REMOVED) {
                    _barLayout.removeView(_rmDetectorBar);
                    _barLayout.addView(_rmDetectorBar);
                }

            } else if (_rmDetectorBar.getDisplayStateType() == DisplayStateType.ADDED) {
                _rmDetectorBar.removeFromParentView();
            }
        }

        // Show or hide rm nav bar
        if (_rmNavigationBar != null) {
            if (_state.isNavBarVisible()) {
                if (_rmNavigationBar.getDisplayStateType() == DisplayStateType.REMOVED) {
                    _barLayout.removeView(_rmNavigationBar);
                    _barLayout.addView(_rmNavigationBar);
                }

            } else if (_rmNavigationBar.getDisplayStateType() == DisplayStateType.ADDED) {
                _rmNavigationBar.removeFromParentView();
            }
        }
    }

    /**
     * Build all the UI
     */
    @SuppressLint("NewApi")
    protected void buildUI() {

        // The browse bar is built only for a non-stack browse bar description in the best layout.
        _isBrowseBarDisplayed = _aveDoc.getBestLayout(_controller).getBrowseBar() != null &&
                !(_aveDoc.getBestLayout(_controller).getBrowseBar() instanceof StackBarDescription);

        // Params for guided navigation bars
        FrameLayout.LayoutParams rlParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Pixels.convertDipsToPixels(NAVIGATION_BAR_HEIGHT));
        rlParams.gravity = Gravity.BOTTOM;

        FrameLayout.LayoutParams bottomParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);

        // Linear parent for progress bar and browse bar
        _bottomLinearLayout = new RemoveableLinearLayout(_controller);
        _bottomLinearLayout.setLayoutParams(bottomParams);
        _bottomLinearLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams lpParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Right-aligns the progress strip inside the bottom container with a small margin.
        lpParams.gravity = Gravity.RIGHT;
        lpParams.setMargins(0, 0, 10, 10);

        // Params for progress bar
        LinearLayout.LayoutParams lpParamsProgressBar = new LinearLayout.LayoutParams(Pixels.convertDipsToPixels(80),
                Pixels.convertDipsToPixels(8));
        lpParamsProgressBar.gravity = Gravity.CENTER;

        // Linear layout containing progress bar and text
        _linearLayoutProgressBar = new LinearLayout(_controller);
        lpParamsProgressBar.setMargins(15, 7, 5, 7);
        _linearLayoutProgressBar.setBackgroundResource(com.ralvavan.dp.reader.R.drawable.afdpreader_background_progress_bar);
        _linearLayoutProgressBar.setLayoutParams(lpParams);
        _linearLayoutProgressBar.setOrientation(LinearLayout.HORIZONTAL);

        // Progress bar
        _progressiveDownloadProgressBar = new ProgressBar(_controller, null, android.R.attr.progressBarStyleHorizontal);
        // A maximum of 100 means the RESOURCESPROGRESS value is used directly as a percentage.
        _progressiveDownloadProgressBar.setMax(100);

        _progressiveDownloadProgressBar.setProgressDrawable(_controller.getResources().getDrawable(R.drawable.afdpreader_progressbar));
        _progressiveDownloadProgressBar.setLayoutParams(lpParamsProgressBar);

        // TextView to display percentage
        LinearLayout.LayoutParams lpParamsTextToProgress = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        _progressTextView = new TextView(_controller);
        _progressTextView.setLayoutParams(lpParamsTextToProgress);
        _progressTextView.setTypeface(null, Typeface.BOLD);
        _progressTextView.setTextColor(Color.WHITE);

        lpParamsTextToProgress.setMargins(15, 7, 15, 7);
        lpParamsTextToProgress.gravity = Gravity.CENTER;

        // Starts hidden when the document's resources are already available; the
        // RESOURCESAVAILABLE listener below updates it afterwards.
        _linearLayoutProgressBar
                .setVisibility(_aveDoc.getDocumentStatus().isResourcesAvailable() ? View.GONE : View.VISIBLE);

        _linearLayoutProgressBar.addView(_progressiveDownloadProgressBar);
        _linearLayoutProgressBar.addView(_progressTextView);

        // Add listener to update progress bar and text
        _aveDoc.getDocumentStatus().addPropertyChangeListener(AVEDocumentStatus.Properties.RESOURCESPROGRESS.toString(),
                new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // The new value must be an Integer for the cast below. Example: 42 shows
                        // "42%" and fills 42 of 100.
                        _progressTextView.setText(evt.getNewValue() + "%");
                        _progressiveDownloadProgressBar.setProgress((Integer) evt.getNewValue());
                    }
                });

        // Add listener to hide progress bar when resources are available
        _aveDoc.getDocumentStatus().addPropertyChangeListener(
                AVEDocumentStatus.Properties.RESOURCESAVAILABLE.toString(), new PropertyChangeListener() {

                    @Override
                    public void propertyChange(PropertyChangeEvent evt) {
                        // Expects a Boolean: true hides the strip, false shows it again.
                        if ((Boolean) evt.getNewValue()) {
                            _linearLayoutProgressBar.setVisibility(View.GONE);
                        } else {
                            _linearLayoutProgressBar.setVisibility(View.VISIBLE);
                        }
                    }
                });

        // Added first, so the progress strip sits above the browse bar added later.
        _bottomLinearLayout.addView(_linearLayoutProgressBar, lpParams);

        /**
         * Menu bar creation
         */
        // We check if MenuBar need to be displayer as Pull down
        MenuBar.LayoutType layoutTypeToUse = getLayoutToUse(_aveDoc.getMenuBar() == null ? MenuBarDescription
                .getDefaultMenubar(_controller, _aveDoc).getItems().size() : _aveDoc.getMenuBar().getItems().size());

        // If Sidetoolbar or sidebar is displayed, the menubar is not
        if (_aveDoc.getSideToolbarDescription() == null) {
            _menuBar = new MenuBar(_controller, layoutTypeToUse,
                    _aveDoc.getMenuBar() == null ? MenuBarDescription.getDefaultMenubar(_controller, _aveDoc) : _aveDoc
                            .getMenuBar(), _controller, _controller, _aveDoc.isRightToLeftMode());
            // The empty click listener makes the menu bar clickable, so taps on it are taken by
            // the bar instead of passing to the views beneath.
            _menuBar.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                }
            });

            _menuBar.setOnActivityListener(new View.OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Any touch on the menu bar restarts the hide delay; returning false lets the
                    // touch continue to the bar's own handling.
                    _hideMenuBarHandler.removeMessages(HIDE_BAR);
                    _hideMenuBarHandler.sendEmptyMessageDelayed(HIDE_BAR, HIDE_BAR_DELAY);
                    return false;
                }
            });

            _menuBar.setLayoutParams(_menuBar.createLayoutParams());

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.BOTTOM;
        }

        if (_isBrowseBarDisplayed) {
            // Goes into the bottom container under the progress strip; updateView attaches the
            // container.
            _browseBar = BrowseBar.createBrowseBarFromDescription(_controller, _aveDoc, _aveDoc.isRightToLeftMode());
            _browseBar.setLayoutParams(_browseBar.createLayoutParams());
            _browseBar.setBrowseBarListener(_controller);
            _bottomLinearLayout.addView(_browseBar);
        }

        // Built after the menu and browse bars because its margins read their heights, leaving the
        // panel between the top and bottom bars. Content ratio is 0.7 on phones and 0.5 otherwise.
        _searchBar = new SearchBarOld(_controller, _aveDoc, _controller) {
            {
                setContentSizeRatio(DeviceUtils.isPhone(getContext()) ? 0.7f : 0.5f, 1);
                setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
                params.setMargins(0, _menuBar != null ? _menuBar.getLayoutParams().height : 0, 0, _browseBar != null ? _browseBar
                        .getLayoutParams().height : 0);
                setLayoutParams(params);

                this.addStateChangedListener(new SlidingView.Listener() {

                    @Override
                    public void onSlidingViewStateChanged(boolean isShown) {
                        // Writes the current state's flag directly, so a panel the user slides
                        // shut clears it without a state method. Opening search clears the
                        // annotation and TOC flags, and updateView then slides those out.
                        _state._isSearchBarVisible = isShown;

                        if (_state._isSearchBarVisible) {
                            _state._isAnnotationBarVisible = false;
                            _state._isTocBarVisible = false;
                        }

                        ReaderBarManager.this.updateView();
                    }
                });
            }
        };

        _annotationBarOld = new AnnotationBarOld(_controller, _aveDoc, _controller) {
            {
                addOnInterceptTouchListener(new View.OnTouchListener() {

                    @Override
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        // Touches inside the annotation panel cancel the pending hide, so the bars
                        // do not vanish while it is in use.
                        ReaderBarManager.this.removeDisplayTimeout();
                        return false;
                    }
                });
                setContentSizeRatio(DeviceUtils.isPhone(getContext()) ? 0.8f : 0.6f, 1);
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT);
                // Same top and bottom insets as the search bar, from the menu and browse bar
                // heights.
                params.setMargins(0, _menuBar != null ? _menuBar.getLayoutParams().height : 0, 0, _browseBar != null ? _browseBar
                        .getLayoutParams().height : 0);

                setLayoutParams(params);

                this.addStateChangedListener(new SlidingView.Listener() {

                    @Override
                    public void onSlidingViewStateChanged(boolean isShown) {
                        _state._isAnnotationBarVisible = isShown;

                        if (_state._isAnnotationBarVisible) {
                            _state._isSearchBarVisible = false;
                            _state._isTocBarVisible = false;
                        }

                        ReaderBarManager.this.updateView();
                    }
                });
            }
        };

        // If toc is not null
        if (_aveDoc.getTocContent() != null && _aveDoc.getTocContent().getChildren().size() > 0) {
            _tocBar = new TocBarOld(_controller, _aveDoc, _controller) {
                {
                    setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    // Top padding equal to the menu bar height keeps the TOC content below the
                    // menu bar.
                    setPadding(0, _menuBar != null ? _menuBar.getLayoutParams().height : 0, 0, 0);
                    setBackgroundFromDescription(_aveDoc.getMenuBar());

                    addStateChangedListener(new SlidingView.Listener() {

                        @Override
                        public void onSlidingViewStateChanged(boolean isShown) {
                            // Only a real change updates the flag, clears the other panels and
                            // re-runs updateView.
                            if (isShown != _state._isTocBarVisible) {

                                _state._isTocBarVisible = isShown;

                                if (_state._isTocBarVisible) {
                                    _state._isSearchBarVisible = false;
                                    _state._isAnnotationBarVisible = false;
                                }

                                ReaderBarManager.this.updateView();
                            }
                        }
                    });
                }
            };
            // Attached immediately, unlike the search and annotation panels, which updateView adds
            // on first show.
            _barLayout.addView(_tocBar);
        }

        // If sidetoolbar description is not null, add foo bar
        if (_aveDoc.getSideToolbarDescription() != null) {
            _fooBar = new SideToolbarBarOld(_controller, _aveDoc, _controller.getReaderView()) {
                {
                    addStateChangedListener(new SlidingView.Listener() {

                        @Override
                        public void onSlidingViewStateChanged(boolean isShown) {
                            if (!isShown) {
                                // Sliding the side toolbar shut drops straight to NoneBarState,
                                // whatever state was current.
                                ReaderBarManager.this.setState(NoneBarState);
                            }
                        }
                    });
                }
            };
            _fooBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            _barLayout.addView(_fooBar);
        }

        if (ReaderConstants.DEBUG_BAR) {

            DebugBar.DebugView.initAdapter(_controller, _aveDoc.getIssueId(), _aveDoc, _controller.getReaderView(), -1);

            _debugBar = new DebugBarOld(_controller);
            _debugBar.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT));

            if (_menuBar != null) {
                // Top padding keeps debug content below the menu bar when one exists.
                _debugBar.setPadding(0, _menuBar.getLayoutParams().height, 0, 0);
            }

            _barLayout.addView(_debugBar);
        }

        /**
         * Guided navigation bars
         */
        _rmNavigationBar = new RMNavigationBar(_controller);
        _rmNavigationBar.setLayoutParams(rlParams);
        // The empty click listener makes the nav bar clickable, so taps on it do not fall through
        // to the reader.
        _rmNavigationBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        _rmDetectorBar = new RMDetectorBar(_controller);
        _rmDetectorBar.setLayoutParams(rlParams);
    }

    public BrowseBar getBrowseBar() {
        return _browseBar;
    }

    public DetectorBarManagerListener getDetectorBarManagerListener() {
        return _detectorBarManagerListener;
    }

    public int getHeightMenuBar() {
        // Converts the document's menu bar description height from dips to pixels.
        return Pixels.convertDipsToPixels(_aveDoc.getMenuBar().getHeight());
    }

    /**
     * @return the menubar
     */
    public MenuBar getMenuBar() {
        return _menuBar;
    }

    public DisplayStateType getMenuBarDisplayStateType() {
        return _menuBar.getDisplayStateType();
    }

    @Override
    public int getMenuBarHeight() {
        return getHeightMenuBar();
    }

    public RMBarManagerListener getRMBarManagerListener() {
        return _rmBarManagerListener;
    }

    public SearchBarOld getSearchBarOld() {
        return _searchBar;
    }

    public RMDetectorBar get_rmDetectorBar() {
        return _rmDetectorBar;
    }

    public void hideAllBars() {
        // Delegates to the current state; each concrete state ends in NoneBarState.
        _state.hideAllBars();
    }

    public void hideMenuBrowseBar() {
        // The state change is skipped while any bar is animating, but the listener notification
        // and popup dismissal below always run.
        if (!isRunningAnimation()) {
            _state.hideMenuBrowseBar();
        }

        if (_browseBar != null) {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());

            _browseBar.dismissPopup();
        }
    }

    /**
     * @return true is browse bar is added
     */
    public boolean isBrowseBarAdded() {
        if (_browseBar == null) {
            return false;
        } else {
            // With a browse bar, ADDED counts as added; the !_isBrowseBarDisplayed branch treats a
            // non-displayed bar as added.
            return !_isBrowseBarDisplayed || _browseBar.getDisplayStateType() == DisplayStateType.ADDED;
        }
    }

    /**
     * @return true if browse bar is removed
     */
    public boolean isBrowseBarRemoved() {
        // No browse bar, or one not displayed, counts as removed; otherwise only REMOVED does.
        if (_browseBar == null)
            return true;
        else
            return _isBrowseBarDisplayed ? _browseBar.getDisplayStateType() == DisplayStateType.REMOVED : true;
    }

    /**
     * @return true is an animation or state is running
     */
    protected boolean isRunningAnimation() {
        // True while any bar is in ADDING or REMOVING. Callers skip state changes while it holds,
        // so taps during an animation are dropped rather than queued.
        boolean isNavigationBarAnimated = _rmNavigationBar.getDisplayStateType() == DisplayStateType.REMOVING
                || _rmNavigationBar.getDisplayStateType() == DisplayStateType.ADDING
                || _rmDetectorBar.getDisplayStateType() == DisplayStateType.REMOVING
                || _rmDetectorBar.getDisplayStateType() == DisplayStateType.ADDING
                || (_menuBar != null && _menuBar.getDisplayStateType() == DisplayStateType.REMOVING)
                || (_menuBar != null && _menuBar.getDisplayStateType() == DisplayStateType.ADDING)
                || (_isBrowseBarDisplayed && (_browseBar == null || _browseBar.getDisplayStateType() == DisplayStateType.REMOVING))
                || (_isBrowseBarDisplayed && (_browseBar == null || _browseBar.getDisplayStateType() == DisplayStateType.ADDING));

        return isNavigationBarAnimated;
    }

    public boolean isShowing() {
        // _browseBar is dereferenced only under _isBrowseBarDisplayed, which buildUI pairs with a
        // non-null browse bar.
        boolean isShowing = _rmNavigationBar.getDisplayStateType() == DisplayStateType.ADDED
                || _rmDetectorBar.getDisplayStateType() == DisplayStateType.ADDED
                || (_isBrowseBarDisplayed && _browseBar.getDisplayStateType() == DisplayStateType.ADDED)
                || (_menuBar != null && _menuBar.getDisplayStateType() == DisplayStateType.ADDED);
        return isShowing;
    }

    @Override
    public void onGoToPageInArticle(LayoutContainer container, int indexArticle, int indexPage) {
        // Any page change within an article clears the screen-changed flag set by
        // setScreenChanged.
        _isScreenChanged = false;
    }

    public void removeDisplayTimeout() {
        _hideMenuBarHandler.removeMessages(HIDE_BAR);
    }

    @Override
    public void requestDesiredGroup(int groupID) {
    }

    @Override
    public void requestFeatureVisibility(int feature, boolean visible, boolean animate, final Object extraData) {

        // Feature codes are mapped by the calls: 3 TOC, 4 search, 6 annotation, 5 debug, 20 side
        // toolbar; other codes only trigger updateView. Show and hide inside a state often just
        // flip flags, which is why updateView always follows.
        switch (feature) {
            case 3:
                if (visible) {
                    _state.showTOC();
                } else {
                    _state.hideTOC();
                }
                break;

            case 4:
                if (visible) {
                    _state.showSearch();
                } else {
                    _state.hideSearch();
                }
                break;

            case 6:
                if (visible) {
                    _state.showAnnotation();
                } else {
                    _state.hideAnnotation();
                }
                break;

            case 5:
                if (visible) {
                    _state.showDebug();
                } else {
                    _state.hideDebug();
                }
                break;

            case 20:
                if (visible) {
                    _state.showSideToolbar();
                } else {
                    _state.hideSideToolbar();
                }
                break;
        }
        updateView();
    }

    @Override
    public void requestToggleFeatureWithAnimation(int feature, final Object extraData) {

        // Same feature codes as requestFeatureVisibility, but each one flips relative to the
        // current state's flag.
        switch (feature) {

            case 3:
                if (_state.isTocBarVisible()) {
                    _state.hideTOC();
                } else {
                    _state.showTOC();
                }
                break;

            case 4:
                if (_state.isSearchBarVisible()) {
                    _state.hideSearch();
                } else {
                    _state.showSearch();
                }
                break;

            case 6:
                if (_state.isAnnotationBarVisible()) {
                    _state.hideAnnotation();
                } else {
                    _state.showAnnotation();
                }

                break;

            case 5:
                if (_state.isDebugBarVisible()) {
                    _state.hideDebug();
                } else {
                    _state.showDebug();
                }
                break;

            case 20:
                if (_state.isSideToolbarVisibile()) {
                    _state.hideSideToolbar();
                } else {
                    _state.showSideToolbar();
                }
                break;

            default:
                break;
        }
        updateView();
    }

    public void sendMenuBrowseBarDisplayTimeout() {
        // Removing first keeps at most one HIDE_BAR pending, so the delay always counts from the
        // latest call.
        _hideMenuBarHandler.removeMessages(HIDE_BAR);
        _hideMenuBarHandler.sendEmptyMessageDelayed(HIDE_BAR, HIDE_BAR_DELAY);
    }

    public void setArticleIndex(int currentIssueArticleIndex) {
        // Only a displayed browse bar is told the article index, which guarantees it is non-null.
        if (_isBrowseBarDisplayed)
            _browseBar.isAtArticle(currentIssueArticleIndex);

        if (_menuBar != null) {
            _menuBar.isAtArticle(currentIssueArticleIndex);
        }
    }

    public void setHideableCondition(Hideable hideable) {
        _hideListener = hideable;
    }

    /**
     * Call to set last type of bar to None
     */
    public void setLastBarTypeToNone() {
        // Forgets where the current state would return to; in MenuBrowseBarState, the next
        // hideMenuBrowseBar then goes to NoneBarState.
        _state._previousState = null;
    }

    @Override
    public void setReaderUIVisibility(boolean isVisible) {
        // Glasspane visibility requests map straight onto showing or hiding the menu and browse
        // bars.
        showMenuAndBrowseBar(isVisible);
    }

    public void setScreenChanged(boolean isScreenChanged) {
        _isScreenChanged = isScreenChanged;
    }

    public void setScrolling(boolean isScrolling) {
        _isScrolling = isScrolling;
    }

    protected void setState(BarState newState) {
        // The only place _state changes, and every change is followed by a full updateView.
        _state = newState;

        updateView();
    }

    public void set_rmDetectorBar(RMDetectorBar rmDetectorBar) {
        // The replacement is what getBar, isRunningAnimation and isShowing read from then on.
        this._rmDetectorBar = rmDetectorBar;
    }

    protected void forceShowGuidedNavBar(boolean isVisible) {
        // Goes through the state: MenuBrowseBarState switches on show, but on hide only forgets a
        // navigation return target.
        if (isVisible) {
            _state.showNavBar();
        } else {
            _state.hideNavBar();
        }
    }

    protected void forceShowDetectorGuidedNavBar(boolean isVisible) {
        if (isVisible) {
            _state.showDetectorBar();
        } else {
            _state.hideDetectorBar();
        }
    }

    public void showMenuAndBrowseBar(boolean isVisible) {
        // Skipped while a bar animates, but the browse bar listener is told the display state
        // either way.
        if (!isRunningAnimation()) {
            if (isVisible)
                _state.showMenuBrowseBar();
            else
                _state.hideMenuBrowseBar();
        }

        if (_browseBar != null) {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
        }
    }

    public void toggleMenuBrowseBar() {
        // An always-visible menu bar description makes toggling a no-op, listener notification
        // included.
        if (_aveDoc.getMenuBar().isAlwaysVisible()) {
            return;
        }
        if (!isRunningAnimation()) {
            _state.toggleMenuBrowseBar();
        }

        if (_browseBar != null) {
            _browseBar.getBrowseBarListener().onBrowserBarStateTypeChanged(_browseBar.getDisplayStateType());
        }
    }

    /**
     * Manager for the RemoteController Bar
     */
    public class RMBarManagerListener implements GuidedNavigationManager.IBarManager {

        @Override
        public View getBar() {
            return _rmNavigationBar;
        }

        @Override
        public void setBarListener(INavigationBarListener barManagerListener) {
            // The listener is attached only when guided navigation is enabled in the reader
            // settings.
            if (_aveDoc.getReaderSettings().isGuidedNavigationActivated()) {
                _rmNavigationBar.setNavigationBarListener(barManagerListener);
            }
        }

        @Override
        public void setBarVisibility(boolean isBarVisible) {
            forceShowGuidedNavBar(isBarVisible);
        }

        @Override
        public void setButtonEnabled(int navigationDirection, boolean isEnabled) {
            // Direction codes by their calls: 3 previous, 4 next, 11 zoom in, 10 zoom out; other
            // codes are ignored.
            switch (navigationDirection) {
                case 3:
                    _rmNavigationBar.enableGoToPreviousRMButton(isEnabled);
                    break;
                case 4:
                    _rmNavigationBar.enableGoToNextRMButton(isEnabled);
                    break;
                case 11:
                    _rmNavigationBar.enableIncreaseZoomRMButton(isEnabled);
                    break;
                case 10:
                    _rmNavigationBar.enableDecreaseZoomRMButton(isEnabled);
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean isBarVisible() {
            // Reads the View visibility flag, not the DisplayStateType that updateView uses.
            return getBar().getVisibility() == View.VISIBLE;
        }

        @Override
        public void reset() {

        }
    }

    /**
     * Same role as RMBarManagerListener but for the detector bar; here setBarVisibility is ignored
     * while any bar animates, and button requests are ignored.
     */
    public class DetectorBarManagerListener implements GuidedNavigationManager.IBarManager {

        @Override
        public View getBar() {
            return _rmDetectorBar;
        }

        @Override
        public void setBarListener(INavigationBarListener barManagerListener) {
            if (_aveDoc.getReaderSettings().isGuidedNavigationActivated()) {
                _rmDetectorBar.setNavigationBarListener(barManagerListener);
            }
        }

        @Override
        public void setBarVisibility(boolean isBarVisible) {
            if (!isRunningAnimation()) {
                forceShowDetectorGuidedNavBar(isBarVisible);
            }
        }

        @Override
        public void setButtonEnabled(int navigationDirection, boolean isEnabled) {

        }

        @Override
        public boolean isBarVisible() {
            return getBar().getVisibility() == View.VISIBLE;
        }

        @Override
        public void reset() {

        }
    }
}
