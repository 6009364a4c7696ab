/*
 * Hosts the whole reader: an articles Pager wrapped in the shared EventWellLayout, an optional
 * end-of-reading panel that slides in from a negative x position, fade and frame animations for
 * page jumps, and zoom transitions into fullscreen activities for layout elements. Navigation
 * calls (goToPageInArticle, goToPageInSpreadInArticle, goToScene, goToAnchor, goToLocation) choose
 * between a direct pager move, a faded jump or a PagerAnimationFrame, based on distance and
 * settings. When the target page is not loaded yet, a request is parked in a map keyed by
 * Point(article, page) or by article index. The LayoutContainer loading callbacks
 * (onFinishedLECreated, onFinishedLEStarting, onFinishedLEPreloading) drain those maps, notify
 * OnPageLoadListeners and fade the reader back in. The constructor registers this view with
 * DispatchListenersManager and builds the pager, so it must run before any navigation; release()
 * tears the pager and the shared singletons down.
 */
package com.ralvavan.dp.reader.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.MailTo;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.engine.clipping.ClippingToolActivity;
import com.ralvavan.dp.reader.engine.endofreading.EndOfReadingViewInterface;
import com.ralvavan.dp.reader.engine.endofreading.EndOfReadingViewListener;
import com.ralvavan.dp.reader.engine.navigation.GuidedReadingEndOfAnimationListener;
import com.ralvavan.dp.reader.engine.navigation.ILayoutPager;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.LayoutContainerAnimManager;
import com.ralvavan.dp.reader.engine.navigation.LayoutPagerPage;
import com.ralvavan.dp.reader.engine.navigation.OnPageVisibleListener;
import com.ralvavan.dp.reader.engine.navigation.OnPagerChangeListener;
import com.ralvavan.dp.reader.engine.navigation.Pager;
import com.ralvavan.dp.reader.engine.navigation.PagerType;
import com.ralvavan.dp.reader.engine.navigation.SnapDirectionType;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutContainer;
import com.ralvavan.dp.reader.engine.navigation.overlay.ILayoutPagerPageOverlayFactory;
import com.ralvavan.dp.reader.engine.search.ZaveIndex;
import com.ralvavan.dp.reader.gallery.GalleryControler;
import com.ralvavan.dp.reader.layoutelements.FullscreenLEActivity;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.image.tile.TileLoader;
import com.ralvavan.dp.reader.layoutelements.map.MapCameraPosition;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.DocumentPage;
import com.ralvavan.dp.reader.layoutelements.popup.LEPopupContainer;
import com.ralvavan.dp.reader.layoutelements.slice.LESlice;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.visitor.LESubLayoutVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementMediaVisitor;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Article;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToMarker;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionMapGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionMediaGoTo;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.events.reader.PageChangedEvent;
import com.ralvavan.dp.reader.model.gui.SideToolbarDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEImageCollectionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.model.layoutelements.map.LEMapDescription;
import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;
import com.ralvavan.dp.reader.model.locations.AnchorLocation;
import com.ralvavan.dp.reader.model.locations.ElementLocation;
import com.ralvavan.dp.reader.model.locations.InternalPagePositionLocation;
import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.model.locations.SceneLocation;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.dp.reader.persistance.ReaderPDFPersistance;
import com.ralvavan.dp.reader.persistance.ReaderPersistance;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.readingmotion.navigator.INavigator;
import com.ralvavan.dp.reader.services.rendering.RenderPreviewsEngine;
import com.ralvavan.dp.reader.widget.pager.PagerAnimationFrame;
import com.ralvavan.dp.reader.widget.pager.PagerLayout;
import com.ralvavan.dp.reader.widget.pager.adapter.PagerAdapterArticle;
import com.ralvavan.dp.reader.widget.pager.eventwell.EffectDecorator;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.framework.utils.view.fresco.CacheBitmapDraweeView;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.ReusedBitmapCache;
import com.ralvavan.utils.wrapper.AFMultiOSWrapper;
import com.github.garlatro.dwiinaar.bitmapmanager.BitmapBin;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * it is the global view which will hold the whole reader : pagers, page, pagers navigation, etc...
 */
@SuppressLint("ViewConstructor")
public class ReaderView extends ReaderViewAbs implements LESlice.BitmapTranslationListener,
        PagerLayout.OnScreenSwitchListener, LayoutContainer.OnLoadingListener,
        LayoutContainer.OnAnimationEndedListener, OrientationLockListener, DialogUtils.SimpleQuestionListener,
        PropertyChangeListener, FullscreenLEActivity.FullscreenLEActivityRequestListener,
        OnPageVisibleListener.Consolidator {

    /**
     * Marker object passed as dialog data. dialogCancelled and dialogResponse compare the data
     * against it and finish the host activity when it matches, whatever the user answered.
     */
    public static final String ACTION_DIALOG_ERROR = "ActionDialogError";

    static {
        // Runs once when the class is loaded, so the shared LOW_PERF flag is set from the device
        // model for every reader instance in the process, not per document.
        ReaderEngineConstants.LOW_PERF = Build.MODEL.contains("arc 7HD");
    }

    /**
     * Article position including page position
     */
    private InternalPagePositionLocation _currentProbableLocation = new InternalPagePositionLocation(null, 0, 0, 0);

    /**
     * Current article position from document
     */
    private PagePositionLocation _currentPagePositionLocation;

    /**
     * Copy of the last list sent to OnPageVisibleListener. dispatchOnPageVisible compares each new
     * list against it to skip repeats; it stays null until the first non-null list is dispatched
     * and is never reset afterwards.
     */
    private List<PagePositionLocation> _lastDispatchedVisibleLoction = null;

    /**
     * The activity who instanciate the reader
     */
    private final Activity _context;

    /**
     * Generic handler
     */
    private final Handler _handler;

    /**
     * Settings store used only when isReaderPeristanceEnabled() is true: the constructor restores
     * into the document's reader settings and propertyChange saves them on every change.
     */
    private final ReaderPDFPersistance _readerSettingsPersistor;

    /**
     * Set whenever the end-of-reading view needs positioning. updateEndOfReadingUI clears it only
     * once both the view and its popup report a positive width, so onMeasure and onLayout keep
     * calling it until the sizes are known.
     */
    private boolean _needToUpdateEndOfReadingView = true;

    /**
     * Hidden x of the end-of-reading view, computed in updateEndOfReadingUI. x equal to it means
     * fully hidden and x of 0 fully shown; the drag, release and animation code all measure
     * progress between these two values. Example: a 1000 px view with a 600 px popup gives -800.
     */
    private int _endOfReadingViewPositionInitial;

    /**
     * Base alpha of the end-of-reading background color, captured in setEndOfReadingView. Dragging
     * scales it linearly, full at x 0 and zero at the hidden position.
     */
    private int _alphaEndOfReadingViewBackground;

    /**
     * Slide-in and slide-out animations created in updateEndOfReadingUI. They stay null until the
     * view has been measured, and showEndOfReadingView switches instantly while they are null.
     */
    private Animation _endOfReadingFadeInAnimation;
    private Animation _endOfReadingFadeOutAnimation;

    /**
     * Container inflated into the ReaderActivity root layout on the first setEndOfReadingView
     * call; it holds the end-of-reading view and carries the tinted background that fades with the
     * slide.
     */
    private ViewGroup _endOfReadingViewContainer;

    /**
     * True once a fling has started the end-of-reading slide. It stops a second fling from
     * restarting it and stops onHorizontalScrollFinished from settling the view again; the next
     * drag that moves the view resets it.
     */
    private boolean _endOfReadingViewFlinged = false;

    /**
     * Raised in onConfigurationChanged and lowered in onFinishedLECreated. While raised,
     * dispatchOnPageVisible returns early, so the relayout after a rotation does not report
     * visible pages to listeners.
     */
    private boolean _configurationChanging = false;

    /**
     * abstraction of end of reading view, can be anyone designed by integrator
     */
    private EndOfReadingViewInterface _endOfReadingView;

    /**
     * controller of AveActions to bind with layout elements
     */
    private final AveActionController _aveActionController;

    /**
     * Last listener on the pager for the layout containers
     */
    private ReaderViewAnimationMultipleListener _animationMultipleListener;

    /**
     * Fan-out point for reader-wide events: page changes, container animation ends, in-app web
     * links, media and sub-layout listeners, and release. Created in the constructor and released
     * in release().
     */
    private final ReaderGlobalListener _readerGlobalListeners;

    /**
     * Keep in memory the current visible page through all the flips
     */
    private String _lastCurrentPage = "";

    /**
     * Pager for articles management
     */
    private Pager _pagerForArticles;

    /**
     * False until the first isAtIndex callback from a pager. While false, goToPageInArticle and
     * goToPageInSpreadInArticle drop their animation flag, since the reader is still opening its
     * first page.
     */
    private boolean _isReaderInitialized;

    /**
     * True while an explicit lock from overideLockCurrentOrientation is in effect;
     * lockCurrentOrientation and unlockCurrentOrientation do nothing while it is set.
     */
    private boolean _isLocked;

    /**
     * Popup last returned by ReaderViewUtils.showPopup. Kept so it can be dismissed when a swipe
     * begins or the configuration changes, and so a type 0 popup is not opened over one that is
     * still showing.
     */
    private LEPopupContainer _lePopup;

    /**
     * Go-to-marker actions waiting for their page, keyed by Point(article index, page index in
     * article) with negative pages stored as 0. A second registration for the same point replaces
     * the first; launchPagePendingAveAction runs and removes the entry for the current page.
     */
    private final Map<Point, AveActionGoToMarker> _pagePendingAveActions;

    /**
     * Whole-reader fades of 200 ms each, built in buildAnimation. They are used only when the
     * document enables fade transitions; otherwise fadeOutReaderView runs its callback at once.
     */
    private AlphaAnimation _fadeInAnimation;
    private AlphaAnimation _fadeOutAnimation;

    /**
     * Scene id waiting for its article to load, keyed by article index, so one pending scene per
     * article. launchGoToSceneAfterIsAtIndex, or _pageListener after a page move, consumes and
     * removes it.
     */
    private final Map<Integer, String> _goToSceneIdPending;

    /**
     * _goToSceneCalled records that a scene request is pending for the loading callbacks.
     * _goToSceneWithScaleAnimation keeps the zoomAnimation flag of the last goToScene, so the
     * deferred step knows whether it must still move in landscape.
     */
    private boolean _goToSceneCalled;
    private boolean _goToSceneWithScaleAnimation;

    /**
     * Article index whose pending scene is reached once the move in the spread ends
     */
    private int _currentIndexPageToGo;

    /**
     * Spread page requests waiting for their article to finish loading, keyed by Point(article
     * index, page index in spread). The value is the animation callback, which every call in this
     * class stores as null. launchGoToPageInSpreadAfterIsAtIndex replays and removes the entry.
     */
    private final Map<Point, AnimationMultiple.AnimationMultipleListener> _goToPageInSpreadPending;

    /**
     * Animation flag applied when a queued spread request is replayed; a single flag serves all
     * queued entries, so the last caller to set it decides.
     */
    private boolean _isGoToPageInSpreadWithAnimation;

    /**
     * Adapter that builds article pages from the document; it reports pager changes and screen
     * switches back to this view.
     */
    private PagerAdapterArticle _readerAdapter;

    /**
     * Set when goToAnchor jumps to an article whose layout elements are already loaded; the
     * loading callbacks only clear it.
     */
    private boolean _launchMarkerInIsAtIndex;

    /**
     * Tells onFinishedLECreated that _goToPageInSpreadPending may hold a request; it is cleared
     * after the replay for the matching article.
     */
    private boolean _goToPageInSpreadCalled;

    /**
     * Page-load listeners keyed by Point(article, page in article), plus the key (-1, -1) for
     * listeners called after every current-page load. Per-page lists are removed once they fire;
     * the (-1, -1) list stays until its listeners are removed explicitly.
     */
    private final Map<Point, List<OnPageLoadListener>> _onPageLoadListener;

    private String _readerId;

    /**
     * Frame animation
     */
    private PagerAnimationFrame _animFrame;
    /**
     * Listener of the frame animation in flight, or null. onFinishedLEPreloading reads it to defer
     * page-load listeners until the frame animation has ended and the frame view is gone.
     */
    private AnimFrameListener _animFrameListener;
    /**
     * Set through activateAnimationFrame. When false, long jumps that would play a
     * PagerAnimationFrame navigate directly instead.
     */
    private boolean _animFrameEnabled = false;

    private StringBuilder _builder = new StringBuilder();

    /**
     * Attaches every global media listener to each media element; applied through accept() to
     * every element in onFinishedLEPreloading.
     */
    private final LayoutElementMediaVisitor _leMediaVisitor = new LayoutElementMediaVisitor() {

        @Override
        public void visit(LayoutElementMedia<?> media) {
            for (LayoutElementMedia.MediaEventListener listener : _readerGlobalListeners.getMediaListeners()) {
                media.addMediaEventListener(listener);
            }
        }
    };

    /**
     * Attaches every global sub-layout listener to each sub-layout element, in the same
     * onFinishedLEPreloading pass as the media visitor.
     */
    private final LESubLayoutVisitor _leSubLayoutVisitor = new LESubLayoutVisitor() {

        @Override
        public void visit(LESubLayout subLayout) {
            for (LESubLayout.SubLayoutEventListener listener : _readerGlobalListeners.getSubLayoutListeners()) {
                subLayout.addSubLayoutListener(listener);
            }
        }
    };

    /**
     * Fallback posted 3 s after a fade-out starts, fading the reader back in if no page load has
     * done so. fadeInReaderView removes it, so a normal load cancels it.
     */
    private final Runnable _fadeOutTimeOutRunnable = new Runnable() {

        @Override
        public void run() {
            fadeInReaderView();
        }
    };

    /**
     * Called when the move to the page holding a pending scene has ended
     */
    AnimationMultiple.AnimationMultipleListener _pageListener = new AnimationMultiple.AnimationMultipleListener() {

        @Override
        public void onAnimationMultipleChanged(Object caller, float[] tabCurrentValue) {
        }

        @Override
        public void onAnimationMultipleEnded(Object caller) {
            // Without a navigation manager nothing happens. The listener unhooks itself from the
            // calling animation manager first, so later moves of the same container do not trigger
            // the scene again; the caller must be a LayoutContainerAnimManager.
            if (_navigationManager != null) {
                ((LayoutContainerAnimManager) caller).setAnimationMultipleListener(null);

                Runnable waitStop = new Runnable() {

                    @Override
                    public void run() {
                        // Reads the scene stored for the article saved in _currentIndexPageToGo by
                        // launchGoToSceneAfterIsAtIndex, runs it, and removes the entry so it runs
                        // once.
                        String sceneIdCalled = _goToSceneIdPending.get(_currentIndexPageToGo);
                        _navigationManager.goToScene(getAveDocument().getSceneRect()
                                .get(sceneIdCalled));
                        _goToSceneIdPending.remove(_currentIndexPageToGo);
                    }
                };

                // Wait page change to trigger navigation
                _handler.postDelayed(waitStop, 350);
            }
        }

        @Override
        public void onAnimationMultipleStarted(Object caller) {
        }

        @Override
        public void onAnimationMultipleStopped(Object caller) {
        }
    };

    /**
     * Guided-reading manager injected from outside. When null, scene navigation, the
     * reading-motion detector bar and several orientation unlocks are skipped.
     */
    private INavigationManager _navigationManager;

    /**
     * Shared EventWellLayout singleton that wraps the articles pager. Programmatic jumps and
     * animations switch it off and loading or animation ends switch it back on.
     */
    private EventWellLayout _eventWellLayout;

    // Inner listener for peformonpageload case and GoToPageInSpread case
    private class AnimFrameListener implements Animation.AnimationListener {

        /**
         * _isEnded turns true only inside the posted end runnable. _performPageLoad is set by
         * onFinishedLEPreloading when the page finished loading before the animation did, asking
         * the end step to fire the page-load listeners.
         */
        public boolean _isEnded = false;
        public boolean _performPageLoad = false;
        public PagerAnimationFrame _animFrameView;

        public AnimFrameListener(PagerAnimationFrame frame) {
            _animFrameView = frame;
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // Touch input is switched off for the whole frame animation; the end runnable switches
            // it back on.
            EventWellLayout.getInstance(_context).desactivate();
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Cleanup is posted to the handler instead of running inside the animation callback,
            // so the frame view is removed after the callback returns.
            _handler.post(new Runnable() {

                @Override
                public void run() {
                    _isEnded = true;

                    removeView(_animFrameView);
                    // Clears the shared reference only when it still points at this listener; a
                    // newer frame animation may already have replaced it.
                    if (_animFrameListener == AnimFrameListener.this) {
                        _animFrameListener = null;
                    }

                    // Fires the page-load listeners that onFinishedLEPreloading deferred because
                    // the frame animation was still running.
                    if (_performPageLoad) {
                        performOnPageLoad(getCurrentLayoutContainer());
                    }

                    EventWellLayout.getInstance(_context).activate();
                }
            });
        }
    }

    /**
     * Creates a new ReaderView for the given document.
     *
     * @param context the context of the ReaderView
     * @param document Document to show
     */
    public ReaderView(Context context, AVEDocument document) {
        // The base class stores the document in _document, which buildDiskCache, the settings
        // restore and buildUI below all rely on.
        super(context, document);

        if (ReaderEngineConstants.DEBUG_MODE) {
            Log.d("ReaderView", "Starting with document " + document.getDocumentPath());
        }

        // Drops any bitmap cache left by a previous reader before buildDiskCache initialises the
        // disk cache for this document.
        BitmapCache.releaseInstance();

        // The context must be an Activity: the cast throws otherwise, and the activity is later
        // used to finish the reader and set the requested orientation.
        _context = ((Activity) getContext());
        _handler = SafeHandler.getInstance().createHandler();
        _aveActionController = new AveActionController(this);
        _animationMultipleListener = new ReaderViewAnimationMultipleListener(_context, this);
        _readerGlobalListeners = new ReaderGlobalListener();
        _isReaderInitialized = false;

        _lePopup = null;
        _isLocked = false;

        // Pending-request maps, filled by navigation calls made before the target page is loaded
        // and drained from the loading callbacks.
        _pagePendingAveActions = new HashMap<Point, AveActionGoToMarker>();
        _goToSceneIdPending = new HashMap<Integer, String>();
        _goToPageInSpreadPending = new HashMap<Point, AnimationMultiple.AnimationMultipleListener>();
        _onPageLoadListener = new HashMap<Point, List<OnPageLoadListener>>();

        buildDiskCache();

        _readerSettingsPersistor = ReaderPDFPersistance.getInstance(context);

        // Settings are restored before this view starts listening, so the restore does not come
        // back through propertyChange as a save.
        if (isReaderPeristanceEnabled()) {
            _readerSettingsPersistor.restore(_document.getReaderSettings());
            _document.getReaderSettings().addPropertyChangeListener(this);
        }
        // Registers this view for global loading, animation-end, orientation-lock,
        // fullscreen-request, slice-translation and visibility-consolidation events.
        DispatchListenersManager.getInstance().addListener(LayoutContainer.OnLoadingListener.class, this);
        DispatchListenersManager.getInstance().addListener(LayoutContainer.OnAnimationEndedListener.class, this);
        DispatchListenersManager.getInstance().addListener(OrientationLockListener.class, this);
        DispatchListenersManager.getInstance().addListener(
                FullscreenLEActivity.FullscreenLEActivityRequestListener.class, this);
        DispatchListenersManager.getInstance().addListener(LESlice.BitmapTranslationListener.class, this);
        DispatchListenersManager.getInstance().addListener(OnPageVisibleListener.Consolidator.class, this);

        // Initialises the gallery controller singleton for this document's gallery; the returned
        // instance is not kept here.
        GalleryControler.getInstance(_context, _document.getGallery());

        // Start preview creation
        Point size = DeviceUtils.getDisplaySize(getContext());
        // Previews are rendered when the longest screen side is over 1280 px or some preview is
        // missing, unless settings skip previews. Example: a 1920x1200 screen gives maxSize 1920
        // and always renders; a 1280x800 screen renders only if previews are missing.
        int maxSize = Math.max(size.x, size.y);

        if (!_document.getReaderSettings().isSkipPreviews()) {
            if (maxSize > 1280 || !document.hasAllPreviews(getContext())) {
                RenderPreviewsEngine.getInstance().render(context, document);
            }
        }

        ReaderViewUtils.applyOrientation(_context, _document);

        // buildUI creates the pager that every navigation method uses, and buildAnimation the fade
        // animations used by fadeOutReaderView, so both must be done before the first navigation.
        buildUI();
        buildAnimation();
    }

    /**
     * Animate the end of reading view background
     * 
     * @param showView Says of the view has to be shown or hidden
     * @param endOfReadingIntermediateBackgroundColorToApply Intermediate background color to apply. If < 0, it will be
     *        calculated.
     */
    private void animateEndOfReadingBackground(final boolean showView, final View endOfReadingView,
            int endOfReadingIntermediateBackgroundColorToApply) {

        // we implement a custom alpha effect for the background
        if (endOfReadingIntermediateBackgroundColorToApply < 0) {
            // A negative color means derive it from the current drag: alpha * (max - |x|) / max.
            // Example: base alpha 200, hidden position -800, x -200 gives 200 * 600 / 800 = 150.
            int maxValue = Math.abs(_endOfReadingViewPositionInitial);
            float translation = Math.abs(endOfReadingView.getX());

            // alphaValue decreases as translation increases
            endOfReadingIntermediateBackgroundColorToApply = Color.argb(
                    (int) (_alphaEndOfReadingViewBackground * ((maxValue - translation) / maxValue)),
                    Color.red(_endOfReadingView.getBackgroundColor()),
                    Color.green(_endOfReadingView.getBackgroundColor()),
                    Color.blue(_endOfReadingView.getBackgroundColor()));
        }

        // Two-layer transition from the intermediate color to the full background color when
        // showing, or to transparent when hiding.
        final ColorDrawable drawables[] = new ColorDrawable[] {
                new ColorDrawable(endOfReadingIntermediateBackgroundColorToApply),
                showView ? new ColorDrawable(_endOfReadingView.getBackgroundColor()) : new ColorDrawable(Color.TRANSPARENT) };

        final TransitionDrawable backgroundTransition = new TransitionDrawable(drawables);
        // The transition is installed as the container background only on API levels above 21;
        // below that the container keeps its current background.
        if (Build.VERSION.SDK_INT > 21) {
            _endOfReadingViewContainer.setBackground(backgroundTransition);
        }

        // Cross-fade so the first color fades out while the second fades in, for the same duration
        // as the slide.
        backgroundTransition.setCrossFadeEnabled(true);
        backgroundTransition.startTransition(getContext().getResources().getInteger(
                R.integer.end_of_reading_animation_duration));
    }

    /**
     * Slides the end-of-reading view from its current x to 0 (show) or to its hidden position
     * (hide) with a TranslateAnimation, then commits the final x in the end callback.
     */
    private void animateEndOfReadingView(final boolean showView, final View endOfReadingView) {

        endOfReadingView.setVisibility(View.VISIBLE);

        // The animation starts from the current x. Showing translates by |x| to reach 0; hiding
        // translates by -(max - |x|). Example: hidden at -800 and x at -300: show moves +300, hide
        // moves -500, landing at -800.
        int maxValue = Math.abs(_endOfReadingViewPositionInitial);
        float translation = Math.abs(endOfReadingView.getX());

        final TranslateAnimation translationAnimation = new TranslateAnimation(0, showView ? translation
                : -(maxValue - translation), 0, 0);
        translationAnimation.setDuration(getContext().getResources().getInteger(
                R.integer.end_of_reading_animation_duration));

        if (Build.VERSION.SDK_INT > 21) {
            translationAnimation.setInterpolator(showView ? new DecelerateInterpolator() : new AccelerateInterpolator());
        }

        translationAnimation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                // The quit action is disabled while the view moves and re-enabled only when it
                // ends shown.
                _endOfReadingView.toggleQuitAction(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // nothing to do here
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A view animation only moves the drawing, so the animation is cleared and the
                // final position committed with setX; the view is hidden when it ended off screen.
                endOfReadingView.clearAnimation();
                endOfReadingView.setX(showView ? 0 : _endOfReadingViewPositionInitial);

                _endOfReadingView.toggleQuitAction(showView);
                if (!showView) {
                    endOfReadingView.setVisibility(View.GONE);
                }
            }
        });

        endOfReadingView.startAnimation(translationAnimation);
    }

    /**
     * Close popup
     */
    private void dismissPopup() {
        if (_lePopup != null && _lePopup.isShowing()) {
            _lePopup.dismiss();
        }
    }

    /**
     * Tells every OnLEFullscreenListener that a layout element is about to go fullscreen; called
     * before the zoom animation starts.
     */
    private void dispatchFullscreenToReader() {
        DispatchListenersManager.getInstance().perform(
                new DispatchEvent<OnLEFullscreenListener>(OnLEFullscreenListener.class) {

                    @Override
                    public void dispatch(OnLEFullscreenListener listener) {
                        listener.onLEStartFullscreen();
                    }
                });
    }

    /**
     * Method to know if an animation is running on the end of reading view
     */
    private boolean endOfReadingAnimationRunning() {
        // True only while the end-of-reading view has an animation that has started and not ended.
        // Scroll, fling and show requests check it and do nothing during a slide.
        final View endOfReadingView = (View) _endOfReadingView;
        return (endOfReadingView != null && endOfReadingView.getAnimation() != null
                && endOfReadingView.getAnimation().hasStarted() && !endOfReadingView.getAnimation().hasEnded());
    }

    /**
     * Cancels the 3 s fallback and fades in only when the reader is INVISIBLE, so the many loading
     * callbacks that call it have no effect on a visible reader. Without fade transitions nothing
     * happens, since the reader is then never hidden.
     */
    private void fadeInReaderView() {
        if (_document.hasFadeTransitionEnable()) {
            _handler.removeCallbacks(_fadeOutTimeOutRunnable);
            if (this.getVisibility() == View.INVISIBLE) {
                setVisibility(View.VISIBLE);

                startAnimation(_fadeInAnimation);
            }

        }
    }

    /**
     * Runs onHiddenRunnable once the reader is hidden. Without fade transitions, or when the
     * reader is not VISIBLE, it runs at once; otherwise it runs at the end of a 200 ms fade-out.
     * The runnable starts a navigation whose page load later calls fadeInReaderView.
     */
    private void fadeOutReaderView(final Runnable onHiddenRunnable) {
        if (!_document.hasFadeTransitionEnable()) {
            onHiddenRunnable.run();
        } else {
            if (getVisibility() == View.VISIBLE) {
                // The listener is reassigned on the shared animation object each time, so if two
                // fade-outs overlap only the latest runnable is attached.
                _fadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        setVisibility(View.INVISIBLE);
                        onHiddenRunnable.run();
                    }
                });
                startAnimation(_fadeOutAnimation);
                // Fade back in if the page never finishes loading
                _handler.postDelayed(_fadeOutTimeOutRunnable, 3000);
            } else {
                onHiddenRunnable.run();
            }
        }
    }

    /**
     * Sends a feature-visibility request to every OnGlasspaneChangeRequest listener. Swipe and
     * scroll callbacks call it whenever the gesture does not involve the end-of-reading view.
     */
    private void hideGlasspane() {
        DispatchListenersManager.getInstance().perform(
                new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {

                    @Override
                    public void dispatch(OnGlasspaneChangeRequest listener) {
                        listener.requestFeatureVisibility(0, false, true, null);
                    }
                });
    }

    private void initializeEndOfReadingViewOnPageChange(PagerLayout pagerLayout) {

        if (_endOfReadingView != null) {
            final View endOfReadingView = (View) _endOfReadingView;

            if (pagerLayout.isLastScreen()) {
                endOfReadingView.setVisibility(View.INVISIBLE);
                endOfReadingView.setX(_endOfReadingViewPositionInitial);
                endOfReadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the first page of an article. Already on that article's page 0, it only re-announces
     * the page to global listeners and fades in. Otherwise touch is disabled and the jump is faded
     * when animFrame is false, pager-animated for neighbouring articles, or played through a
     * PagerAnimationFrame for farther ones.
     */
    private void internalGoToArticle(final int article, final boolean animFrame) {
        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        if (_pagerForArticles == null) {
            return;
        }

        // Same article and page 0 means the target is on screen; the listeners are told again and
        // a hidden reader is faded back in instead of moving.
        if (currentArticle == article && currentPage == 0) {
            ILayoutPager currentLayoutContainer = _pagerForArticles.getLayoutPager(currentArticle);

            if (currentLayoutContainer != null) {

                LayoutContainer tmp = currentLayoutContainer.getLayoutContainer();
                if (tmp != null) {
                    _readerGlobalListeners.performGoToPageInArticle(tmp, article, 0);
                    fadeInReaderView();
                }
            }
        } else {
            EventWellLayout.getInstance(_context).desactivate();

            if (!animFrame) {
                fadeOutReaderView(new Runnable() {

                    @Override
                    public void run() {
                        _pagerForArticles.goToArticle(article, false);
                    }
                });
            } else {
                // Distance below 2 lets the pager animate. Example: from article 3, targets 2, 3
                // or 4 animate in the pager; target 6 uses a frame animation when frames are
                // enabled, else an unanimated jump.
                if (Math.abs(currentArticle - article) < 2) {
                    _pagerForArticles.goToArticle(article, true);
                } else {
                    if (_animFrameEnabled) {
                        // The frame view is added above the pager, and its listener performs the
                        // unanimated jump as the animation starts, so the page loads behind the
                        // frame.
                        _animFrame = new PagerAnimationFrame(getContext(), getAveDocument(), currentArticle,
                                currentPage, getCurrentLayoutContainer().getCurrentPageIndexInSpread(), article, 0, -1);
                        addView(_animFrame);

                        _animFrameListener = new AnimFrameListener(_animFrame) {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                super.onAnimationStart(animation);
                                if (_pagerForArticles != null) {
                                    _pagerForArticles.goToArticle(article, false);
                                }
                            }
                        };
                        _animFrame.setAnimationListener(_animFrameListener);

                    } else {
                        _pagerForArticles.goToArticle(article, false);
                    }
                }
            }
        }
    }

    /**
     * Non-animated page jump that forwards snapDir to the pager; used by goToPageInSpreadInArticle
     * when the target is in another article.
     */
    private void internalGoToPageInArticle(final int article, final int page, final SnapDirectionType snapDir) {
        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        // Target already shown: listeners are re-notified and the reader faded in. Otherwise touch
        // is disabled and the reader fades out before the pager moves.
        if (currentArticle == article && currentPage == page) {

            ILayoutPager currentLayoutContainer = _pagerForArticles.getLayoutPager(currentArticle);
            LayoutContainer tmp = currentLayoutContainer.getLayoutContainer();

            _readerGlobalListeners.performGoToPageInArticle(tmp, article, page);

            fadeInReaderView();
        } else {
            EventWellLayout.getInstance(_context).desactivate();

            fadeOutReaderView(new Runnable() {

                @Override
                public void run() {
                    _pagerForArticles.goToPageInArticle(article, page, snapDir);

                }
            });
        }
    }

    /**
     * Page jump with the same three outcomes as internalGoToArticle: re-announce when already
     * there, faded jump when animFrame is false, pager or frame animation when it is true.
     */
    private void internalGoToPageInArticle(final int article, final int page, final boolean animFrame) {
        final int currentArticle = getCurrentArticleIndex();
        final int currentPage = getCurrentPageIndex();

        if (currentArticle == article && currentPage == page) {

            ILayoutPager currentLayoutContainer = _pagerForArticles.getLayoutPager(currentArticle);
            LayoutContainer tmp = currentLayoutContainer.getLayoutContainer();

            _readerGlobalListeners.performGoToPageInArticle(tmp, article, page);

            // Fade in to be sure that reader is visible
            fadeInReaderView();
        } else {
            EventWellLayout.getInstance(_context).desactivate();

            if (!animFrame) {
                // Empty frame and navigate to the page
                fadeOutReaderView(new Runnable() {

                    @Override
                    public void run() {
                        _pagerForArticles.goToPageInArticle(article, page);
                    }
                });
            } else { // animFrame == true
                // Frame animation is skipped when the page is at most one step away in the same
                // article, when the articles are adjacent, or when frames are disabled. Example:
                // article 2 page 5 to article 3 page 9 moves through the pager because the
                // articles are adjacent.
                if ((currentArticle == article && Math.abs(currentPage - page) < 2)
                        || Math.abs(currentArticle - article) < 2 || !_animFrameEnabled) {
                    _pagerForArticles.goToPageInArticle(article, page);
                } else {
                    _animFrame = new PagerAnimationFrame(getContext(), getAveDocument(), currentArticle, currentPage,
                            getCurrentLayoutContainer().getCurrentPageIndexInSpread(), article, page, -1);
                    addView(_animFrame);
                    // The frame's listener performs the pager jump when the animation starts, and
                    // its end runnable removes the frame and fires deferred page-load listeners.
                    _animFrameListener = new AnimFrameListener(_animFrame) {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            super.onAnimationStart(animation);
                            if (_pagerForArticles != null) {
                                _pagerForArticles.goToPageInArticle(article, page);
                            }
                        }
                    };
                    _animFrame.setAnimationListener(_animFrameListener);
                }
            }
        }
    }

    /**
     * Moves inside the current article. Page -1 is used elsewhere for "article start" and is
     * ignored here.
     */
    private void internalGoToPageInCurrentArticle(final int page, final boolean forceAnimFrame) {
        if (page == -1) {
            return;
        }

        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        // Without a forced frame: the same page re-announces and fades in; any other page moves
        // the inner pager without animation, with touch disabled until the load re-enables it.
        if (!forceAnimFrame) {
            if (currentPage == page) {

                ILayoutPager currentLayoutContainer = _pagerForArticles.getLayoutPager(currentArticle);
                LayoutContainer tmp = currentLayoutContainer.getLayoutContainer();

                _readerGlobalListeners.performGoToPageInArticle(tmp, currentArticle, page);

                fadeInReaderView();
            } else {
                EventWellLayout.getInstance(_context).desactivate();
                _pagerForArticles.goToPageInCurrentArticle(page, false);
            }
        } else { // forceAnimFrame == true
            // With a forced frame: pages 0 or 1 away animate in the pager; farther pages use a
            // frame animation when enabled, else an unanimated jump. Example: current page 2,
            // target 7 plays a frame when enabled.
            if (Math.abs(currentPage - page) < 2) {
                _pagerForArticles.goToPageInCurrentArticle(page, true);
            } else {
                if (_animFrameEnabled) {
                    _animFrame = new PagerAnimationFrame(getContext(), getAveDocument(), currentArticle, currentPage,
                            getCurrentLayoutContainer().getCurrentPageIndexInSpread(), currentArticle, page, -1);
                    addView(_animFrame);

                    _animFrameListener = new AnimFrameListener(_animFrame) {

                        @Override
                        public void onAnimationStart(Animation animation) {
                            super.onAnimationStart(animation);
                            if (_pagerForArticles != null) {
                                _pagerForArticles.goToPageInCurrentArticle(page, false);
                            }
                        }
                    };
                    _animFrame.setAnimationListener(_animFrameListener);
                } else {
                    _pagerForArticles.goToPageInCurrentArticle(page, false);
                }
            }
        }
    }

    /**
     * Moves the current article's container to a page of its spread; requests for any other
     * article are ignored. A running guided-reading animation is stopped first and the move
     * happens in its end callback, so the two moves do not overlap.
     */
    private void internalGoToPageInSpread(final int pageIndexInSpread, final int articleIndex,
            final AnimationMultiple.AnimationMultipleListener callBack, final boolean useAnimation) {
        if (articleIndex == getCurrentArticleIndex()) {
            final LayoutContainer layoutContainer = _pagerForArticles.getLayoutPager(articleIndex).getLayoutContainer();
            if (getNavigationManager() != null && getNavigationManager().isRunning()) {
                // Stop and wait guided reader animation end
                getNavigationManager().stop(true, new GuidedReadingEndOfAnimationListener() {

                    @Override
                    public void animationEnded() {
                        layoutContainer.goToPage(pageIndexInSpread, callBack, useAnimation);
                    }
                });
            } else {
                layoutContainer.goToPage(pageIndexInSpread, callBack, useAnimation);
            }
        }
    }

    /**
     * Runs the pending go-to-marker registered for the current (article, page), treating a
     * negative page index as 0 as registerPageChangeAction does. The entry is removed before the
     * action runs, so it fires once.
     */
    private void launchPagePendingAveAction() {
        int articleIndex = getCurrentArticleIndex();
        int pageIndexInArticle = getCurrentPageIndex();

        if (pageIndexInArticle < 0) {
            pageIndexInArticle = 0;
        }

        Iterator<Map.Entry<Point, AveActionGoToMarker>> iterator = _pagePendingAveActions.entrySet().iterator();
        Point pointToRemove = null;
        AveActionGoToMarker aveActionToTrigger = null;

        // Entries are matched by coordinates; registerPageChangeAction keeps at most one action
        // per point, so at most one action is triggered.
        while (iterator.hasNext()) {
            Map.Entry<Point, AveActionGoToMarker> currentEntry = iterator.next();
            Point pointKey = currentEntry.getKey();

            if (articleIndex == pointKey.x && pageIndexInArticle == pointKey.y) {
                aveActionToTrigger = currentEntry.getValue();
                pointToRemove = pointKey;
            }
        }

        if (pointToRemove != null && aveActionToTrigger != null) {
            _pagePendingAveActions.remove(pointToRemove);
            executeGoToMarker(this, aveActionToTrigger);
        }
    }

    /**
     * Removes and returns the one-shot listeners for the current (article, page), or null when
     * none; a negative page index counts as 0.
     */
    private List<OnPageLoadListener> launchPagePendingOnPageLoadListener() {
        int articleIndex = getCurrentArticleIndex();
        int pageIndexInArticle = getCurrentPageIndex();

        if (pageIndexInArticle < 0) {
            pageIndexInArticle = 0;
        }

        final Point pointPend = new Point(articleIndex, pageIndexInArticle);

        List<OnPageLoadListener> listOnPage = _onPageLoadListener.get(pointPend);

        if (listOnPage != null) {
            _onPageLoadListener.remove(pointPend);
        }

        return listOnPage;
    }

    /**
     * Fires the one-shot listeners for the current page, then every (-1, -1) listener with the
     * current article index. Nothing runs when the map is empty.
     */
    private void performOnPageLoad(LayoutContainer container) {
        if (_onPageLoadListener != null && _onPageLoadListener.size() > 0) {
            List<OnPageLoadListener> pagesForArticle = launchPagePendingOnPageLoadListener();

            if (pagesForArticle != null) {
                for (OnPageLoadListener listener : pagesForArticle) {
                    listener.currentPageLoaded(container, getCurrentArticleIndex());
                }
            }

            // Look for the pending list for anypage
            Point pointPend = new Point(-1, -1);
            // (-1, -1) is the key addOnPageLoadListener(listener) uses for listeners called on
            // every current-page load.
            List<OnPageLoadListener> globallistOnPage = _onPageLoadListener.get(pointPend);

            if (globallistOnPage != null) {
                // Iterates over a copy, so a listener that removes itself through
                // removeOnCurrentPageLoadListener during the call does not disturb the loop.
                Iterator<OnPageLoadListener> iterator = new ArrayList<OnPageLoadListener>(globallistOnPage).iterator();

                while (iterator.hasNext()) {
                    OnPageLoadListener listener = iterator.next();
                    listener.currentPageLoaded(container, getCurrentArticleIndex());
                }
            }
        }
    }

    /**
     * Drags the end-of-reading view by moveX and tints its container to match the distance.
     */
    private void scrollEndOfReadingView(float moveX) {
        final View endOfReadingView = (View) _endOfReadingView;
        endOfReadingView.setVisibility(View.VISIBLE);

        // Subtracting moveX means a negative move pushes the view toward 0, the shown position.
        // The result is clamped to [initial, 0]. Example: initial -800, x -500: moveX -100 gives
        // -400; moveX -600 gives +100, clamped to 0.
        float translation = endOfReadingView.getX() - moveX;

        int maxValue = Math.abs(_endOfReadingViewPositionInitial);

        // translation must be negative to move to the right side
        if (translation > 0) {
            translation = 0;
        }

        // translation must be greater than viewPositionInitial
        if (translation < _endOfReadingViewPositionInitial) {
            translation = _endOfReadingViewPositionInitial;
        }

        endOfReadingView.setTranslationX(translation);

        // Alpha falls linearly with distance from 0. Example: base alpha 200, hidden position
        // -800, translation -400 gives 200 * 400 / 800 = 100.
        if (_endOfReadingViewContainer != null) {
            // we implement a custom alpha effect for the background
            int endOfReadingBackgroundColor = Color
                    .argb((int) (_alphaEndOfReadingViewBackground * ((maxValue - Math.abs(translation)) / maxValue)),
                            Color.red(_endOfReadingView.getBackgroundColor()),
                            Color.green(_endOfReadingView.getBackgroundColor()),
                            Color.blue(_endOfReadingView.getBackgroundColor()));

            _endOfReadingViewContainer.setBackgroundColor(endOfReadingBackgroundColor);
        }
    }

    /**
     * Define the factory that will fill the layout pages when they are about to be visible
     * 
     * @param factory
     */
    public static void setProgressBarFactory(ILayoutPagerPageOverlayFactory factory) {
        // Static: the factory is stored on LayoutPagerPage and applies to every reader instance,
        // not just this one.
        LayoutPagerPage.setOverlayFactory(factory);
    }

    /**
     * Positions the end-of-reading view off screen and builds its slide animations once both the
     * view and its popup have a positive width. If not yet, the flag stays set while a view
     * exists, so onMeasure and onLayout try again.
     */
    private void updateEndOfReadingUI() {
        if (_needToUpdateEndOfReadingView && _endOfReadingView != null
                && ((View) _endOfReadingView).getMeasuredWidth() > 0 && _endOfReadingView.getPopupWidth() > 0) {
            _needToUpdateEndOfReadingView = false;

            final View endOfReadingView = (View) _endOfReadingView;
            final int endOfReadingViewWidth = endOfReadingView.getMeasuredWidth();

            // Hidden position = -(w - (w - popup) / 2). Example: view 1000 px, popup 600 px:
            // -(1000 - 200) = -800.
            _endOfReadingViewPositionInitial = -(endOfReadingViewWidth - (endOfReadingViewWidth - _endOfReadingView
                    .getPopupWidth()) / 2);
            endOfReadingView.setX(_endOfReadingViewPositionInitial);

            _endOfReadingFadeInAnimation = AnimationUtils.loadAnimation(_context,
                    R.anim.afdpreader_endofreading_fadein_fromleft);

            _endOfReadingFadeInAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Toggle visibility, if not the view can stay INVISIBLE and the user can not press the "Quit"
                    // button.
                    endOfReadingView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing to do here
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end of the slide-in, the shown position and full background are
                    // committed and the quit action enabled.
                    endOfReadingView.setX(0);

                    _endOfReadingViewContainer.setBackgroundColor(_endOfReadingView.getBackgroundColor());
                    _endOfReadingView.toggleQuitAction(true);
                }
            });

            _endOfReadingFadeOutAnimation = AnimationUtils.loadAnimation(_context,
                    R.anim.afdpreader_endofreading_fadeout_toleft);

            _endOfReadingFadeOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    // Nothing to do here
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                    // nothing to do here

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // At the end of the slide-out, the view returns to its hidden position, the
                    // background clears and the view is told its animation ended.
                    endOfReadingView.setX(_endOfReadingViewPositionInitial);

                    endOfReadingView.setVisibility(View.GONE);
                    _endOfReadingViewContainer.setBackgroundColor(Color.TRANSPARENT);
                    _endOfReadingView.animationEnded();
                    _endOfReadingView.toggleQuitAction(false);
                }
            });

            // The view starts hidden; showEndOfReadingView, a drag or a fling brings it in.
            endOfReadingView.setVisibility(View.GONE);
        } else {
            // Without a view there is nothing to position, so the flag is cleared and
            // onMeasure/onLayout stop calling this.
            _needToUpdateEndOfReadingView = (_endOfReadingView != null);
        }
    }

    public void activateAnimationFrame(boolean activated) {
        _animFrameEnabled = activated;
    }

    /**
     * Appends to the list for (article, page in article), creating it on first use. The list fires
     * once, when that page finishes preloading as the current page; adding the same listener twice
     * makes it fire twice.
     */
    public void addOnPageLoadListener(int articleIndex, int pageIndexInArticle, OnPageLoadListener listener) {
        final Point point = new Point(articleIndex, pageIndexInArticle);

        List<OnPageLoadListener> listOnPage = _onPageLoadListener.get(point);
        if (listOnPage != null) {
            listOnPage.add(listener);
        } else {
            List<OnPageLoadListener> newListOnPage = new ArrayList<OnPageLoadListener>();
            newListOnPage.add(listener);
            _onPageLoadListener.put(point, newListOnPage);
        }
    }

    /**
     * Registers a listener called after every current-page load, under the key (-1, -1), until
     * removed through removeOnCurrentPageLoadListener or removeAllOnCurrentPageLoadListeners.
     */
    public void addOnPageLoadListener(OnPageLoadListener listener) {
        final Point pointPend = new Point(-1, -1);

        List<OnPageLoadListener> globallistOnPage = _onPageLoadListener.get(pointPend);

        if (globallistOnPage != null) {
            globallistOnPage.add(listener);
        } else {
            List<OnPageLoadListener> globalnewlistOnPage = new ArrayList<OnPageLoadListener>();
            globalnewlistOnPage.add(listener);
            _onPageLoadListener.put(pointPend, globalnewlistOnPage);
        }
    }

    /**
     * Resolves the page id to its article and registers for page 0 of that article. An id that
     * matches no page resolves to article 0, see getArticleIndexForPageID.
     */
    public void addOnPageLoadListener(String sPageID, OnPageLoadListener listener) {
        int articleIndex = getArticleIndexForPageID(sPageID);
        final Point point = new Point(articleIndex, 0);

        List<OnPageLoadListener> listOnPage = _onPageLoadListener.get(point);
        if (listOnPage != null) {
            listOnPage.add(listener);
        } else {
            List<OnPageLoadListener> newListOnPage = new ArrayList<OnPageLoadListener>();
            newListOnPage.add(listener);
            _onPageLoadListener.put(point, newListOnPage);
        }
    }

    /**
     * Animates a bitmap from one rectangle to another, then runs the callback.
     *
     * @param bm
     * @param from
     * @param to
     * @param duration
     * @param waitDuration delay before the preview is removed, once the callback has run
     * @param cb
     */
    public void animateBitmap(final Bitmap bm, final Rect from, final Rect to, final int duration,
            final int waitDuration, final Runnable cb) {
        // Needs a ViewGroup parent; without one nothing is drawn and cb never runs.
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }

        // Orientation is held during the flight because from and to are fixed pixel rectangles;
        // the cleanup runnable releases it after waitDuration.
        lockCurrentOrientation();

        lockCurrentOrientation();

        // Translation and scale that carry from onto to. Example: from 100x100 at (50,50) to
        // 400x200 at (0,100) gives translate (-50, 50) and scale (4, 2).
        final float doTransX = to.left - from.left;
        final float doTransY = to.top - from.top;

        final float doScaleX = (float) to.width() / (float) from.width();
        final float doScaleY = (float) to.height() / (float) from.height();

        final ImageView preview = new ImageView(getContext());
        preview.setScaleType(ImageView.ScaleType.FIT_XY);
        // The preview starts exactly over from, placed by margins inside this view's layout.
        preview.setLayoutParams(new FrameLayout.LayoutParams( //
                from.width(), //
                from.height())); //
        ((FrameLayout.LayoutParams) preview.getLayoutParams()).setMargins(from.left, from.top, 0, 0);
        preview.setImageBitmap(bm);
        preview.bringToFront();
        addView(preview);

        ScaleAnimation previewScale = new ScaleAnimation(1.0f, doScaleX, 1.0f, doScaleY);
        previewScale.setDuration(duration);
        previewScale.setInterpolator(new LinearInterpolator());

        TranslateAnimation previewTranslate = new TranslateAnimation(0, doTransX, 0, doTransY);
        previewTranslate.setDuration(duration);
        previewTranslate.setInterpolator(new LinearInterpolator());

        // The set shares its interpolator, and fill-after keeps the preview at the destination
        // until the cleanup removes it.
        final AnimationSet setIn = new AnimationSet(true);
        setIn.addAnimation(previewScale);
        setIn.addAnimation(previewTranslate);
        setIn.setFillAfter(true);
        setIn.setFillEnabled(true);
        setIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Callback
                if (animation == setIn) {
                    // cb runs first, for example starting the fullscreen activity, and the preview
                    // stays on screen for waitDuration before it is removed and touch and
                    // orientation are released.
                    cb.run();
                    postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            // Clear and remove preview from view hierarchy
                            preview.clearAnimation();
                            removeView(preview);
                            // Reactivate
                            EventWellLayout.getInstance(getContext()).activate();
                            _isLocked = false;
                            unlockCurrentOrientation();
                            _isLocked = false;
                            unlockCurrentOrientation();
                        }
                    }, waitDuration);
                }
            }
        });

        preview.startAnimation(setIn);
        // Touch input is off from the start of the flight until the cleanup runnable turns it back
        // on.
        EventWellLayout.getInstance(getContext()).desactivate();
    }

    /**
     * Animate to fullscreen mode.
     *
     * @param ref
     */
    public void animateToFullscreen(final LayoutElement<?> ref) {
        // Default fullscreen request: the intent carries the element description with its current
        // state injected, so the fullscreen copy starts from the inline state. 512 is passed as
        // maxCacheSize and 250 as the duration.
        Intent intent = new Intent(getContext(), FullscreenLEActivity.class);
        intent.putExtra("leDescription", ref.getLayoutElementDescription());

        // The activity opens without its own transition; the bitmap zoom plays instead.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // We have to override the state of the description to create the good inline in fullscreen
        ref.getLayoutElementDescription().injectState(ref.saveInstanceState());
        animateToFullscreen(ref, intent, 512, 250);
    }

    /**
     * Animate to fullscreen mode.
     *
     * @param ref
     * @param intent
     * @param maxCacheSize
     * @param duration
     */
    @SuppressWarnings("deprecation")
    public void animateToFullscreen(final LayoutElement<?> ref, final Intent intent, final int maxCacheSize,
            final int duration) {
        if (!(getParent() instanceof ViewGroup)) {
            return;
        }

        Bitmap bmp = null;

        // Draws the element into a bitmap claimed from BitmapBin at the element's size. An
        // OutOfMemoryError or a null bitmap ends the method before the element is hidden.
        try {
            bmp = ref.getSelfBitmap(BitmapBin.getInstance().claim(ref.getWidth(), ref.getHeight(),
                    Bitmap.Config.ARGB_8888), maxCacheSize);
        } catch (OutOfMemoryError e) {
            Log.e("ReaderView", "Error with animateToFullscreen.");
            e.printStackTrace();
        }

        if (bmp == null) {
            return;
        }

        // Compute size of the fs bitmap
        float scaleWidth = (float) getContext().getResources().getDisplayMetrics().widthPixels / (float) ref.getWidth();
        float scaleHeight = (float) getContext().getResources().getDisplayMetrics().heightPixels
                / (float) ref.getHeight();
        // The target is the element scaled uniformly to fit the display, using the smaller ratio.
        // Example: 400x300 element on a 1200x1920 display: ratios 3 and 6.4, scale 3, target
        // 1200x900.
        float scale = scaleWidth < scaleHeight ? scaleWidth : scaleHeight;

        final int[] location = new int[2];
        ref.getLocationOnScreen(location);

        // The inline element is hidden during the zoom and fullscreen, and shown again at the end
        // of the reverse zoom.
        ref.setVisibility(View.GONE);

        final Rect from = new Rect(location[0], location[1], location[0] + ref.getWidth(), location[1]
                + ref.getHeight());
        Rect temp = new Rect(0, 0, (int) Math.floor(ref.getWidth() * scale), (int) Math.floor(ref.getHeight() * scale));
        final Rect to = new Rect();

        // Centers the scaled size inside this view's bounds to get the destination rectangle.
        Gravity.apply(Gravity.CENTER, temp.width(), temp.height(), new Rect(0, 0, getWidth(), getHeight()), to);

        // Launch zoom bitmap with an after-action on top
        final Bitmap finalBmp = bmp;

        // The activity starts when the zoom ends, and the preview stays 750 ms to cover the
        // switch.
        animateBitmap(bmp, from, to, duration, 750, new Runnable() {

            @Override
            public void run() {
                getContext().startActivity(intent);
            }
        });

        // Listen to next activity end to animate back the fs
        FullscreenLEActivity.FullscreenLEActivityFinishedListener listener = new FullscreenLEActivity.FullscreenLEActivityFinishedListener() {

            // When the fullscreen activity finishes, its element state is applied back, the
            // listener unregisters itself so it runs once, and the zoom plays in reverse from to
            // to from.
            @SuppressLint("NewApi")
            @Override
            public void onFullscreenActivityFinished(LayoutElementState stateFs) {
                if (stateFs != null) {
                    ref.restoreInstanceState(stateFs);
                }

                // Remove listener
                DispatchListenersManager.getInstance().removeListener(
                        FullscreenLEActivity.FullscreenLEActivityFinishedListener.class, this);

                // The element is redrawn into the same bitmap, so the reverse zoom shows its state
                // after fullscreen; no wait, and the element becomes visible at the end.
                animateBitmap(ref.getSelfBitmap(finalBmp, maxCacheSize), to, from, duration, 0, new Runnable() {

                    @Override
                    public void run() {
                        ref.setVisibility(View.VISIBLE);
                    }
                });
            }
        };

        // Registered after the zoom has started, so it only hears activities finished after this
        // request.
        DispatchListenersManager.getInstance().addListener(
                FullscreenLEActivity.FullscreenLEActivityFinishedListener.class, listener);
    }

    /**
     * Attach an AveActionController to a layout element.
     *
     * @param layoutElement
     *            A layout element to attach.
     */
    public void attachLayoutElement(LayoutElement<?> layoutElement) {
        ReaderViewUtils.attachLayoutElement(layoutElement, _aveActionController);
    }

    /**
     * Attach an AveActionController to a list of layout element.
     *
     * @param listLayoutElement
     *            A list of layout element to attach.
     */
    public void attachLayoutElements(List<LayoutElement<?>> listLayoutElement) {
        // Each element gets the shared AveActionController, so its actions reach this reader.
        for (LayoutElement<?> layoutElement : listLayoutElement) {
            this.attachLayoutElement(layoutElement);
        }
    }

    /**
     * Creates the animations for the fading in and out.
     */
    protected void buildAnimation() {
        // Fade in
        _fadeInAnimation = new AlphaAnimation(0, 1);
        _fadeInAnimation.setDuration(200);
        _fadeInAnimation.setInterpolator(new DecelerateInterpolator());

        // Fade out
        _fadeOutAnimation = new AlphaAnimation(1, 0);
        _fadeOutAnimation.setDuration(200);
        _fadeOutAnimation.setInterpolator(new AccelerateInterpolator());
    }

    /**
     * Init the diskcache.
     */
    protected void buildDiskCache() {
        if (_document == null) {
            return;
        }

        // The cache lives in a hidden .cache folder inside the document directory, capped at 50 *
        // 1024 * 1024 bytes (50 MB).
        final String cachePath = _document.getDocumentPath() + File.separator + ".cache";

        File f = new File(cachePath);
        if (!f.exists()) {
            f.mkdir();
        }
        final String dir = cachePath;

        BitmapCache.getInstance(_context).initDiskCache(dir, "issueCache", 50 * 1024 * 1024);
    }

    /**
     * Builds the global component of the view.
     */
    protected void buildUI() {
        // With fade transitions the reader starts INVISIBLE; the first page load fades it in.
        if (_document.hasFadeTransitionEnable()) {
            this.setVisibility(View.INVISIBLE);
        }

        _readerAdapter = new PagerAdapterArticle(_document);
        _readerAdapter.setPagerChangeListener(this);
        _readerAdapter.setScreenSwitchListener(this);

        // Disabled swiping maps to navigation mode NONE, and the elastic edge effect is only added
        // when swiping is allowed.
        _pagerForArticles = new Pager(_context, _document.isSwipeEnabled() ? _document.getArticleNavigation()
                : AVEDocument.NavigationModeType.NONE);
        _pagerForArticles.addOnPagerChangeListener(this);
        _pagerForArticles.addOnScreenSwitchListener(this);
        if (_document.isSwipeEnabled()) {
            _pagerForArticles.addEffect(EffectDecorator.EffectType.ELLASTIC);
        }
        _pagerForArticles.setPagerType(PagerType.PagerArticle);
        _pagerForArticles.setForceClearEventWell(true);
        _pagerForArticles.setOrientation(0);

        // Paging mode 1 hides the pager's scroll bars.
        if (_document.getPagingMode() == 1) {
            _pagerForArticles.showScrollBars(false);
        }

        // Specify pager motion
        if (!_document.isRightToLeftMode()) {
            // Right-to-left documents reverse the reading direction and also force snapping toward
            // the end direction.
            _pagerForArticles.setInversedReading(false);
        } else {
            _pagerForArticles.setInversedReading(true);
            _pagerForArticles.setForceSnapEndDirection(true);
        }

        _pagerForArticles.setMarginViews(Pixels.convertPixelsToDips(12));
        _pagerForArticles.setAdapter(_readerAdapter, false);

        // EventWellLayout is a per-context singleton. It is detached from any previous parent
        // before being added here, because a view can have only one parent.
        _eventWellLayout = EventWellLayout.getInstance(_context);
        if (_eventWellLayout.getParent() != null) {
            ((ViewGroup) _eventWellLayout.getParent()).removeView(_eventWellLayout);
        }

        _eventWellLayout.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        // The pager's own event well is registered to receive events last.
        _eventWellLayout.addViewLastToReceiveEvents(_pagerForArticles.getPagerLayoutEventWell());
        this.addView(_eventWellLayout);
        _eventWellLayout.addView(_pagerForArticles);
    }

    /**
     * Refreshes _currentProbableLocation with the article (section), page in article (spread) and
     * page in spread (page), then derives the document page position from it. Page in spread falls
     * back to 0 without a container.
     */
    public void computeCurrentProbableLocation() {
        LayoutContainer currentLayoutContainer = getCurrentLayoutContainer();
        int articleIndex = getCurrentArticleIndex();
        int pageIndexInArticle = getCurrentPageIndex();

        _currentProbableLocation.setNumSection(articleIndex);
        _currentProbableLocation.setNumSpread(pageIndexInArticle);

        int currentPageIndexInSpread = 0;
        if (currentLayoutContainer != null) {
            currentPageIndexInSpread = currentLayoutContainer.getCurrentPageIndexInSpread();
        }

        _currentProbableLocation.setNumPage(currentPageIndexInSpread);
        // The document maps the internal location to a page position; getProbableCurrentLocation
        // and the visibility dispatches read the result.
        _currentPagePositionLocation = _document.getPagePositionLocation(_context, _currentProbableLocation);
    }

    /**
     * data must be non-null. Cancelling the error dialog closes the reader activity.
     */
    @Override
    public void dialogCancelled(Object data) {
        if (data.equals(ACTION_DIALOG_ERROR)) {
            _context.finish();
        }
    }

    /**
     * The error dialog closes the reader on any answer; a web-link confirmation opens the link
     * externally only on a positive answer.
     */
    @Override
    public void dialogResponse(boolean positive, Object data) {
        if (data.equals(ACTION_DIALOG_ERROR)) {
            _context.finish();
        } else if (data instanceof AveActionGoToWeb) {
            if (positive) {
                goToWebExternal((AveActionGoToWeb) data);
            }
        }
    }

    /**
     * True when any queued spread request targets this article, whatever its spread page.
     */
    public boolean didCallGoToPageInSpreadAt(int articlePending) {
        boolean isAt = false;
        Iterator<Map.Entry<Point, AnimationMultiple.AnimationMultipleListener>> iterator = _goToPageInSpreadPending
                .entrySet().iterator();

        while (iterator.hasNext() && !isAt) {
            Map.Entry<Point, AnimationMultiple.AnimationMultipleListener> currentEntry = iterator.next();
            Point pointKey = currentEntry.getKey();

            if (articlePending == pointKey.x) {
                isAt = true;
            }
        }

        return isAt;
    }

    /**
     * Wraps a clone of a single location in a list and dispatches it; null is ignored.
     */
    void dispatchOnPageVisible(final PagePositionLocation location) {
        if (location != null) {
            List<PagePositionLocation> visibleLocations = new ArrayList<PagePositionLocation>() {
                {
                    add((PagePositionLocation) location.clone());
                }
            };

            dispatchOnPageVisible(visibleLocations);
        }
    }

    /**
     * Reports visible pages to OnPageVisibleListener and posts a PageChangedEvent on the bus.
     */
    void dispatchOnPageVisible(final List<PagePositionLocation> visibleLocations) {
        if (_configurationChanging) {
            return;
        }

        // Skips a list equal to the last one sent, so repeated callbacks for the same page notify
        // once. A null list still posts PageChangedEvent but reaches no listener and leaves the
        // last list untouched.
        if (visibleLocations != null && visibleLocations.equals(_lastDispatchedVisibleLoction)) {
            return;
        }

        BusProvider.getInstance().post(new PageChangedEvent(getCurrentPage()));

        if (visibleLocations != null) {
            // Stores a copy, so later changes to the caller's list do not affect the duplicate
            // check.
            _lastDispatchedVisibleLoction = new ArrayList<PagePositionLocation>(visibleLocations);

            DispatchListenersManager.getInstance().perform(
                    new DispatchEvent<OnPageVisibleListener>(OnPageVisibleListener.class) {

                        @Override
                        public void dispatch(OnPageVisibleListener listener) {
                            if (listener != null) {
                                listener.onPageVisible(visibleLocations, getAveDocument());
                            }
                        }
                    });
        }
    }

    /**
     * ReaderViewUtils handles markers it can resolve. Otherwise the marker id is looked up as an
     * anchor and the reader goes to the scene of the anchor's layout element, without zoom or
     * navigation move.
     */
    public void executeGoToMarker(View caller, AveActionGoToMarker aveAction) {

        boolean isMarker = ReaderViewUtils.executeGoToMarker(_aveActionController, caller, getAveDocument(), aveAction);
        if (!isMarker) {
            String markerId = aveAction.getMarkerId();

            Anchor anchorIdFinded = getAveDocument().getAnchors().get(markerId);
            goToScene(getAveDocument().getSceneIdOfLayoutElement(anchorIdFinded.getLayoutElementID()), false, false);
        }
    }

    /**
     * Stops pending bitmap loads, rebuilds the pager cells, then navigates without animation to
     * the same article, page and the container's current page index, so the page description is
     * reloaded.
     */
    public void forceRefresh() {
        CacheBitmapDraweeView.stopLoadAndCacheBitmaps();

        int articleIndex, pageIndexInArticle, pageIndexInSpread = 0;

        articleIndex = getCurrentArticleIndex();
        pageIndexInArticle = getCurrentPageIndex();
        // Needs a current container.
        pageIndexInSpread = getCurrentLayoutContainer().getCurrentPageIndex();

        _pagerForArticles.refreshCells();

        // force refresh page desc
        goToPageInSpreadInArticle(articleIndex, pageIndexInArticle, pageIndexInSpread, null, false);
    }

    /**
     * Scans every page of every article in the best layout for this device and returns the last
     * article holding the id. No match returns 0, the same value as a match in article 0. Example:
     * an id in articles 1 and 3 returns 3.
     */
    public int getArticleIndexForPageID(String pageID) {
        LayoutDescription layoutDesc = _document.getBestLayout(_context);
        Iterator<Article> iterator = _document.getArticles().iterator();
        int articleIndex = 0;
        int numIssue = 0;
        while (iterator.hasNext()) {
            Article currentArtcile = iterator.next();
            for (Page page : currentArtcile.getLayout(layoutDesc).getPages()) {
                if (page.getIndex().equals(pageID)) {
                    numIssue = articleIndex;
                }
            }
            articleIndex++;
        }
        return numIssue;
    }

    public AveActionController getAveActionController() {
        return _aveActionController;
    }

    /**
     * The articles pager's current page is the article index.
     */
    @SuppressWarnings("deprecation")
    @Override
    public int getCurrentArticleIndex() {
        return _pagerForArticles.getCurrentPage();
    }

    /**
     * Document-wide page number: SpreadHelper's index for the spread and the page inside it, plus
     * 1; -1 without a current container.
     */
    public int getCurrentGlobalPageIndex() {
        LayoutContainer ln = getCurrentLayoutContainer();
        if (ln == null)
            return -1;

        Page currentPage = ln.getPageModel();
        int currentPageIndexInSpread = ln.getCurrentPageIndexInSpread();
        // Uses the container's current page in spread, so in a two-page spread the left and right
        // pages give consecutive numbers.
        return SpreadHelper.getPageIndex(currentPage, currentPageIndexInSpread) + 1;

    }

    public LayoutContainer getCurrentLayoutContainer() {
        if (_pagerForArticles != null && _pagerForArticles.getCurrentLayoutPager() != null) {
            return _pagerForArticles.getCurrentLayoutPager().getLayoutContainer();
        }
        return null;
    }

    /**
     * Usually the container's page model. For PDF documents in portrait, a non-empty spread is
     * narrowed to the page at _currentProbableLocation's page number when that index is in range.
     * Null without a current container.
     */
    public Page getCurrentPage() {
        LayoutContainer currentLayoutContainer = getCurrentLayoutContainer();
        Page curPageModel = null;
        if (currentLayoutContainer != null) {
            curPageModel = currentLayoutContainer.getPageModel();
            if (curPageModel instanceof Spread) {
                Spread modelPageSpread = (Spread) curPageModel;
                // The narrowing applies only in portrait, where one page of the spread is shown at
                // a time.
                if (modelPageSpread.getPages().size() > 0
                        && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                        && _document.getDocumentType().equals(Constants.AVEDocumentType.AVEDocumentTypePdf)) {
                    int pageIndex = _currentProbableLocation.getNumPage();
                    if (modelPageSpread.getPages() != null && pageIndex < modelPageSpread.getPages().size()) {
                        curPageModel = modelPageSpread.getPages().get(pageIndex);
                    }
                }
            }
        }

        return curPageModel;
    }

    /**
     * Page index inside the current article, read from that article's inner pages pager; 0 when
     * the article has no layout pager or no inner pager.
     */
    @Override
    public int getCurrentPageIndex() {
        // get PageIndex from currentLayoutPager
        final Pager innerPager = _pagerForArticles.getLayoutPager(getCurrentArticleIndex()) == null ? null
                : _pagerForArticles.getLayoutPager(getCurrentArticleIndex()).getPager();

        // if there is an innerPager, we return its current index
        return (innerPager != null) ? innerPager.getCurrentPage() : 0;
    }

    public String getCurrentPageReference() {
        return _currentProbableLocation.getPath();
    }

    public EventWellLayout getEventWellLayout() {
        return _eventWellLayout;
    }

    public ReaderGlobalListener getGlobalListener() {
        return _readerGlobalListeners;
    }

    /**
     * Returns the stored list itself, not a copy; null until the first dispatch.
     */
    public List<PagePositionLocation> getLastDispatchedVisibleLocations() {
        return _lastDispatchedVisibleLoction;
    }

    public INavigationManager getNavigationManager() {
        return _navigationManager;
    }

    public LayoutContainer getNextLayoutContainer() {
        if (_pagerForArticles != null && _pagerForArticles.getNextLayoutPager() != null) {
            return _pagerForArticles.getNextLayoutPager().getLayoutContainer();
        }
        return null;
    }

    /**
     * Getter
     *
     * @return PagerArticles
     */
    public Pager getPagerArticles() {
        return _pagerForArticles;
    }

    public Pager getPagerPages(int articleIndex) {
        ILayoutPager layoutPager = _pagerForArticles.getLayoutPager(articleIndex);
        return layoutPager == null ? null : layoutPager.getPager();
    }

    /**
     *
     * @param articleIndex
     * @return the articles pager, followed by the pages pager of the given article if there is one
     */
    public List<Pager> getPagers(int articleIndex) {
        List<Pager> result = new ArrayList<Pager>();
        result.add(_pagerForArticles);

        ILayoutPager layoutPager = _pagerForArticles.getLayoutPager(articleIndex);
        if (layoutPager != null) {
            Pager pager = layoutPager.getPager();
            if (pager != null) {
                result.add(pager);
            }
        }
        return result;
    }

    public LayoutContainer getPreviousLayoutContainer() {
        if (_pagerForArticles != null && _pagerForArticles.getPreviousLayoutPager() != null) {
            return _pagerForArticles.getPreviousLayoutPager().getLayoutContainer();
        }
        return null;
    }

    /**
     *
     * @return a copy of the current page position location, or null
     */
    public PagePositionLocation getProbableCurrentLocation() {
        // Returns a clone, so callers cannot change the reader's own location; null before the
        // first computeCurrentProbableLocation.
        if (_currentPagePositionLocation != null) {
            return (PagePositionLocation) _currentPagePositionLocation.clone();
        }
        return null;
    }

    public String getReaderId() {
        return _readerId;
    }

    public INavigator getReadingMotionNavigator() {
        if (_navigationManager != null) {
            return _navigationManager.getNavigator();
        }
        return null;
    }

    /**
     * Go to the anchor IDed <b>anchorName</b>
     *
     * @param anchorName
     *            Id of the anchor
     * @param animated
     *            Should the navigation be animated.
     */
    public void goToAnchor(String anchorName, boolean animated) {
        // Find scene according to anchorName
        Anchor anchor = this.getAveDocument().getAnchor(anchorName);

        // Anchors that are not found are ignored.
        if (anchor != null) {
            int articleIndex = anchor.getArticleIndex();
            int pageIndexInArticle = anchor.getPageIndexInArticle();

            // If it is a sub-marker in sublayout, create a action for later
            AveActionGoToMarker getToMarkerPending = null;

            // A sublayout marker can only be reached once its page is loaded, so a go-to-marker
            // action is queued for the anchor's (article, page) and run by
            // launchPagePendingAveAction.
            if (anchor.getAnchorType() == Anchor.AnchorType.SublayoutMarker) {
                AveActionGoToMarker aveActionPending = new AveActionGoToMarker();
                aveActionPending.setTriggerType(AveActionDescription.TriggerType.FinishedGoToArticlePage);
                aveActionPending.setContentId(anchor.getLayoutElementID());
                aveActionPending.setMarkerId(anchor.getName());

                getToMarkerPending = aveActionPending;
            }

            if (getToMarkerPending != null) {
                registerPageChangeAction(articleIndex, pageIndexInArticle, getToMarkerPending);
            }

            // Already on the page: the queued action runs now. Otherwise the jump is requested and
            // the action runs from the loading callbacks.
            if (articleIndex == getCurrentArticleIndex() && pageIndexInArticle == getCurrentPageIndex()) {
                launchPagePendingAveAction();
            } else {
                // Both branches navigate the same way; the loaded case also sets
                // _launchMarkerInIsAtIndex.
                if (_pagerForArticles.getLayoutPager(articleIndex) != null
                        && _pagerForArticles.getLayoutPager(articleIndex).getLayoutContainer().isLELoaded()) {
                    this.goToPageInArticle(articleIndex, pageIndexInArticle, animated);
                    _launchMarkerInIsAtIndex = true;
                } else {
                    this.goToPageInArticle(articleIndex, pageIndexInArticle, animated);
                }
            }
        }
    }

    /**
     * Elements listed by page go straight to that page with goToPageInArticle's default animation,
     * so animated is only used for the scene. Others go to their scene.
     */
    public void goToElement(String elementID, boolean animated) {
        Point dstPage = getAveDocument().getLayoutElementByPage().get(elementID);
        if (dstPage != null) {
            goToPageInArticle(dstPage.x, dstPage.y);
        } else {
            String sceneId = getAveDocument().getSceneIdOfLayoutElement(elementID);
            this.goToScene(sceneId, false, animated);
        }
    }

    /**
     * Navigate to a reader location, without animation
     *
     * @param locationToGo
     * @return [articleIndex, pageIndex, pageCount]
     */
    public int[] goToLocation(ReaderLocation locationToGo) {
        return goToLocation(locationToGo, false);
    }

    /**
     * Navigate to a reader location
     *
     * @param locationToGo
     * @param animated
     *            Animate the destination if it's in a different article than the current one?
     * @return [articleIndex, pageIndex, pageCount]
     */
    public int[] goToLocation(ReaderLocation locationToGo, boolean animated) {
        // map to Internal Location
        locationToGo = this.getAveDocument().mapToInternalLocation(locationToGo);

        // Anchor: navigates and returns [article, page in article, total pages of that article],
        // or null for an unknown anchor.
        if (locationToGo instanceof AnchorLocation) {
            AnchorLocation anchorLocationToGo = (AnchorLocation) locationToGo;
            // Find scene according to anchorName
            AVEDocument document = this.getAveDocument();
            Anchor anchor = document.getAnchor(anchorLocationToGo.getAnchorName());
            if (anchor != null) {
                this.goToAnchor(anchorLocationToGo.getAnchorName(), animated);
                int articleIndex = anchor.getArticleIndex();
                return new int[] { articleIndex, anchor.getPageIndexInArticle(),
                        document.getArticle(articleIndex).getNbrTotalPages() };
            }
            return null;
        } else if (locationToGo instanceof InternalPagePositionLocation) {
            InternalPagePositionLocation internalLocationToGo = (InternalPagePositionLocation) locationToGo;
            AVEDocument document = this.getAveDocument();

            int articleIndex = internalLocationToGo.getNumSection();
            int pageIndex = internalLocationToGo.getNumPage();
            int spreadIndex = internalLocationToGo.getNumSpread();

            // An article index past the end resets article, spread and page to 0. Example: with 12
            // articles, numSection 15 opens article 0, page 0.
            if (articleIndex >= document.getArticles().size()) {
                spreadIndex = pageIndex = articleIndex = 0;
            }

            int pageCount = document.getArticle(articleIndex).getNbrTotalPages();

            // numSpread is passed as the page in article and numPage as the page in spread.
            this.goToPageInSpreadInArticle(articleIndex, spreadIndex, pageIndex, null, animated);
            return new int[] { articleIndex, pageIndex, pageCount };
        } else if (locationToGo instanceof SceneLocation) {
            SceneLocation sceneLocationToGo = (SceneLocation) locationToGo;
            // Scene: navigates, using animated for both zoom and move, and returns its spread's
            // article, index in article and page count; null for an unknown scene.
            Spread currentSpread = this.getAveDocument().getScenes().get(sceneLocationToGo.getSceneId());
            if (currentSpread != null) {
                this.goToScene(sceneLocationToGo.getSceneId(), animated, animated);
                AVEDocument document = this.getAveDocument();
                int articleIndex = currentSpread.getArticleIndex();
                return new int[] { articleIndex, currentSpread.getIndexInArticle(),
                        document.getArticle(articleIndex).getNbrTotalPages() };
            }
            return null;
        } else if (locationToGo instanceof ElementLocation) {
            // Element: prefers the element's scene; otherwise its page from the element-by-page
            // map, returning 0 as page count; null when neither exists.
            ElementLocation elementLocationToGo = (ElementLocation) locationToGo;
            String elementID = elementLocationToGo.getElementID();
            String currentSceneId = getAveDocument().getSceneIdOfLayoutElement(elementID);
            Spread currentSpread = this.getAveDocument().getScenes().get(currentSceneId);
            Point dstPage = getAveDocument().getLayoutElementByPage().get(elementID);
            if (currentSpread != null) {
                this.goToScene(currentSceneId, animated, animated);
                AVEDocument document = this.getAveDocument();
                int articleIndex = currentSpread.getArticleIndex();
                return new int[] { articleIndex, currentSpread.getIndexInArticle(),
                        document.getArticle(articleIndex).getNbrTotalPages() };
            } else if (dstPage != null) {
                goToElement(elementLocationToGo.getElementID(), animated);
                return new int[] { dstPage.x, dstPage.y, 0 };
            }
        }

        // Location class is unknown, navigation to data not implemented
        return null;
    }

    /**
     * Page -1 means the article start; an index past the last article is ignored by
     * goToPageInArticle.
     */
    public void goToNextArticle() {
        this.goToPageInArticle(getCurrentArticleIndex() + 1, -1);
    }

    /**
     * PDF in portrait: steps one page inside the spread and falls back to the next article when
     * leaving it. PDF in landscape moves to the next article; other documents move to the next
     * page of the article.
     */
    public void goToNextPage() {
        if (getAveDocument().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            // You can use the navigation in spread for a PDF.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
                boolean bMode_rightToLeft = _document.isRightToLeftMode();
                LayoutContainer layoutContainer = getCurrentLayoutContainer();

                int currentPageInSpread = 0;
                if (layoutContainer != null) {
                    currentPageInSpread = layoutContainer.getCurrentPageIndexInSpread();
                    // Right-to-left moves backward through the spread indices. Example:
                    // left-to-right, two-page spread, on page 1: index 2 is not below 2, so the
                    // next article opens.
                    if (_document.isRightToLeftMode()) {
                        currentPageInSpread--;
                    } else {
                        currentPageInSpread++;
                    }
                }

                Page currentPage = getCurrentLayoutContainer().getPageModel();

                Spread currentSpread = null;
                if (currentPage instanceof Spread) {
                    currentSpread = (Spread) currentPage;
                }

                if (currentSpread != null
                        && ((!bMode_rightToLeft && currentPageInSpread < currentSpread.getNumberOfPages()) || (bMode_rightToLeft && currentPageInSpread >= 0))) {
                    goToPageInSpreadInArticle(getCurrentArticleIndex(), getCurrentPageIndex(), currentPageInSpread,
                            null, true);
                } else {
                    this.goToNextArticle();
                }
            } else {
                this.goToNextArticle();
            }
        } else {
            // Non-PDF documents step the article's page index; a page past the end is left to the
            // pager.
            this.goToPageInArticle(getCurrentArticleIndex(), getCurrentPageIndex() + 1);
        }
    }

    /**
     * Go to a specific page in an article.
     *
     * @param articleIndex
     *            Indice of the article in the document.
     * @param pageIndex
     *            Indice of the page in the article.
     */
    @Override
    public void goToPageInArticle(int articleIndex, int pageIndex) {
        // Animated by default.
        this.goToPageInArticle(articleIndex, pageIndex, true);
    }

    /**
     * Go to a specific page in an article.
     *
     * @param articleIndex
     *            Indice of the article in the document.
     * @param pageIndex
     *            Indice of the page in the article.
     * @param animated
     *            Should the navigation be animated.
     */
    public void goToPageInArticle(int articleIndex, int pageIndex, boolean animated) {
        // Article indices outside the document are ignored.
        if (articleIndex < 0 || articleIndex >= _document.getArticles().size()) {
            return;
        }

        // If the window is loading, we dont animate
        if (!_isReaderInitialized) {
            animated = false;
        }

        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        // When the target article already has an inner pager, its current page is compared instead
        // of pageIndex.
        int destinationIndex = pageIndex;
        ILayoutPager dstLayoutContainer = _pagerForArticles.getLayoutPager(articleIndex);
        Pager dstPager = dstLayoutContainer == null ? null : dstLayoutContainer.getPager();
        if (dstPager != null) {
            destinationIndex = dstPager.getCurrentPage();
        }

        // Pager animation only for short hops: in the same article with the destination at most
        // one page away, or when the requested page equals the target's current page and the
        // article is adjacent. Example: from article 2 page 3 to article 3 already on page 0,
        // requesting page 0, animates.
        boolean isAnimted = animated
                //
                && ((articleIndex == currentArticle && Math.abs(currentPage - destinationIndex) < 2) //
                || (pageIndex == destinationIndex && Math.abs(currentArticle - articleIndex) < 2));

        // No animation or animation only on pager
        if (!isAnimted) {

            // If the window is already loaded
            if (_isReaderInitialized) {
                // We show the animation
                if (_animFrameEnabled) {
                    // The frame is built only when a container is current; without one nothing
                    // happens in this branch.
                    if (getCurrentLayoutContainer() != null) {
                        final int previousArticle = currentArticle;
                        final int previousPage = currentPage;
                        final int endArticle = articleIndex;
                        final int endPage = pageIndex;

                        _animFrame = new PagerAnimationFrame(getContext(), getAveDocument(), previousArticle,
                                previousPage,
                                getCurrentLayoutContainer().getCurrentPageIndexInSpread(), endArticle, endPage, -1);
                        addView(_animFrame);
                        // When the frame starts, the pager jumps, then the internal non-animated
                        // jump runs: to the article start when endPage is -1, else to the page.
                        _animFrameListener = new AnimFrameListener(_animFrame) {

                            @Override
                            public void onAnimationStart(Animation animation) {
                                super.onAnimationStart(animation);
                                if (_pagerForArticles != null) {
                                    _pagerForArticles.goToPageInArticle(endArticle, endPage);
                                    if (endPage != -1) {
                                        internalGoToPageInArticle(endArticle, endPage, false);
                                    } else {
                                        internalGoToArticle(endArticle, false);
                                    }
                                }
                            }
                        };
                        _animFrame.setAnimationListener(_animFrameListener);
                    }
                } else {
                    // or we don't show the animation
                    if (pageIndex == -1) {
                        internalGoToArticle(articleIndex, false);
                    } else {
                        internalGoToPageInArticle(articleIndex, pageIndex, false);
                    }
                }
            } else {// In case of the loading of the window
                // only show the new page
                if (pageIndex == -1) {
                    internalGoToArticle(articleIndex, false);
                } else {
                    internalGoToPageInArticle(articleIndex, pageIndex, false);
                }
            }
        } else {// The animation is made on current article
            // Animated hop in the same article goes through a forced frame check. To another
            // article, page 0 or below opens its start with animation, and other pages jump
            // without it.
            if (articleIndex == currentArticle) {
                internalGoToPageInCurrentArticle(pageIndex, true);
            } else {
                if (pageIndex == 0 || pageIndex <= 0) {
                    internalGoToArticle(articleIndex, true);
                } else {
                    internalGoToPageInArticle(articleIndex, pageIndex, false);
                }
            }
        }
    }

    /**
     * Go to a specific page in spread in an article.
     *
     * @param articleIndex
     *            Indice of the article in the document.
     * @param pageIndexInArticle
     *            Indice of the page in the article.
     * @param pageIndexInSpread
     *            Indice of the page in the spread.
     */
    public void goToPageInSpreadInArticle(int articleIndex, int pageIndexInArticle, int pageIndexInSpread,
            AnimationMultiple.AnimationMultipleListener listener) {
        // Non-animated spread navigation. Page -1 opens the article start. Another article opens
        // with a snap direction chosen from the spread page. In the current article, an unloaded
        // container queues the request for onFinishedLECreated; a loaded one moves at once.
        int currentIndexPage = getCurrentArticleIndex();
        if (pageIndexInArticle == -1) {
            internalGoToArticle(articleIndex, false);
        } else {
            if (articleIndex != getCurrentArticleIndex()) {
                // Spread page 1 snaps RIGHT, any other page LEFT.
                SnapDirectionType snapDir = SnapDirectionType.LEFT;
                if (pageIndexInSpread == 1) {
                    snapDir = SnapDirectionType.RIGHT;
                }

                internalGoToPageInArticle(articleIndex, pageIndexInArticle, snapDir);
            } else if (articleIndex == getCurrentArticleIndex()
                    && (_pagerForArticles.getLayoutPager(currentIndexPage).getLayoutContainer() == null || !_pagerForArticles.getLayoutPager(
                            currentIndexPage).getLayoutContainer().isLELoaded())) {
                // Queued until the container's layout elements exist; onFinishedLECreated replays
                // it.
                _goToPageInSpreadCalled = true;
                _goToPageInSpreadPending.put(new Point(articleIndex, pageIndexInSpread), null);
            } else {
                internalGoToPageInSpread(pageIndexInSpread, currentIndexPage, null, false);
            }
        }
    }

    /**
     * Go to a specific page in spread in an article.
     *
     * @param articleIndex
     * @param pageIndexInArticle
     * @param pageIndexInSpread
     *            Indice of the page in the spread.
     * @param animationListener
     * @param useNavAnim
     */
    public void goToPageInSpreadInArticle(final int articleIndex, final int pageIndexInArticle,
            final int pageIndexInSpread, final AnimationMultiple.AnimationMultipleListener animationListener,
            boolean useNavAnim) {
        // If the window is loading, we dont animate
        if (!_isReaderInitialized) {
            useNavAnim = false;
        }

        Spread destinationPage;

        // The destination must be a Spread. A plain page, a null spread or a spread without pages
        // falls back to goToPageInArticle.
        try {
            destinationPage = (Spread) _document.getArticles().get(articleIndex).getPage(getContext(),
                    pageIndexInArticle);

        } catch (ClassCastException e) {
            Log.d("ReaderView", "goToPageInSpreadInArticle called on a Page instead of a spread.");
            goToPageInArticle(articleIndex, pageIndexInArticle, useNavAnim);
            return;
        }

        if (destinationPage == null) {
            Log.d("ReaderView", "goToPageInSpreadInArticle called on bad spread");
            goToPageInArticle(articleIndex, pageIndexInArticle, useNavAnim);
            return;
        }

        if (destinationPage.getPages() == null) {
            Log.d("ReaderView", "goToPageInSpreadInArticle called on bad spread");
            goToPageInArticle(articleIndex, pageIndexInArticle, useNavAnim);
            return;
        }

        // Before the pager or a current container exists, the spread page is queued and the
        // article opened; onFinishedLECreated replays the move without animation.
        if (!useNavAnim && (_pagerForArticles == null || _pagerForArticles.getCurrentLayoutPager() == null || getCurrentLayoutContainer() == null)) {
            Log.d("ReaderView",
                    "goToPageInSpreadInArticle called while in wrong state (reader probably starting), queued spread anim");
            _goToPageInSpreadCalled = true;
            _goToPageInSpreadPending.put(new Point(articleIndex, pageIndexInSpread), null);
            _isGoToPageInSpreadWithAnimation = false;

            goToPageInArticle(articleIndex, pageIndexInArticle, false);
            return;
        }

        // Navigation is done in page

        int currentArticleIndex = getCurrentArticleIndex();
        int currentPageIndex = getCurrentPageIndex();
        int currentSpreadPageIndex = getCurrentLayoutContainer().getCurrentPageIndexInSpread();
        int currentSpreadPagesCount = getCurrentLayoutContainer().getNumberOfPagesInSpread();
        int destinationSpreadPagesCount = destinationPage.getPages().size();

        // In portrait, only the spread page directly following across adjacent articles
        // (isNextPage) counts as neighbouring; in landscape any adjacent article qualifies.
        boolean lowUsageDistance = DeviceUtils.isInPortrait(this.getContext());
        _isGoToPageInSpreadWithAnimation = useNavAnim;

        // Animation not allowed
        if (!useNavAnim) {
            // Without animation the 4-argument overload does the work, and animationListener is
            // not passed on.
            this.goToPageInSpreadInArticle(articleIndex, pageIndexInArticle, pageIndexInSpread,
                    animationListener);
        } else {

            // Animated cases in order: another page of the same article (forced frame check;
            // spread page not applied), the same page (animated spread move), a neighbouring
            // article (animated article jump), a far article with frames (frame plus queued spread
            // page), else a direct jump with the spread page queued.
            if (articleIndex == currentArticleIndex && pageIndexInArticle != currentPageIndex) {
                // Other page of the same article
                internalGoToPageInCurrentArticle(pageIndexInArticle, true);

            } else if (articleIndex == currentArticleIndex && pageIndexInArticle == currentPageIndex) {
                // Same page case
                internalGoToPageInSpread(pageIndexInSpread, articleIndex, animationListener, true);
            } else if ((lowUsageDistance && isNextPage(currentArticleIndex, currentSpreadPageIndex,
                    currentSpreadPagesCount, articleIndex, pageIndexInSpread, destinationSpreadPagesCount))
                    || (!lowUsageDistance && Math.abs(articleIndex - currentArticleIndex) < 2)) {
                internalGoToArticle(articleIndex, true);
            } else if (_animFrameEnabled) {
                final int previousArticle = currentArticleIndex;
                final int previousPage = currentPageIndex;
                final int endArticle = articleIndex;
                final int endPage = pageIndexInArticle;
                final int spreadPage = pageIndexInSpread;

                _animFrame = new PagerAnimationFrame(getContext(), getAveDocument(), previousArticle, previousPage,
                        currentSpreadPageIndex, endArticle, endPage, spreadPage);
                addView(_animFrame);

                _animFrameListener = new AnimFrameListener(_animFrame) {

                    @Override
                    public void onAnimationStart(Animation animation) {
                        super.onAnimationStart(animation);
                        if (_pagerForArticles != null) {
                            // The queued spread move is replayed without animation once the page
                            // loads behind the frame.
                            _goToPageInSpreadCalled = true;
                            _isGoToPageInSpreadWithAnimation = false;
                            _goToPageInSpreadPending.put(new Point(endArticle, spreadPage), null);
                            _pagerForArticles.goToPageInArticle(endArticle, endPage);
                        }
                    }
                };
                _animFrame.setAnimationListener(_animFrameListener);
            } else {
                // Direct jump: the spread page is queued and applied when the article's layout
                // elements are created.
                _goToPageInSpreadCalled = true;
                _goToPageInSpreadPending.put(new Point(articleIndex, pageIndexInSpread), null);
                _pagerForArticles.goToPageInArticle(articleIndex, pageIndexInArticle);
            }
        }
    }

    /**
     * Page -1 means the article start; index -1 is ignored by goToPageInArticle.
     */
    public void goToPreviousArticle() {
        this.goToPageInArticle(getCurrentArticleIndex() - 1, -1);
    }

    /**
     * Mirror of goToNextPage: steps back one page in the spread (forward in right-to-left) and
     * falls back to the previous article when leaving it.
     */
    public void goToPreviousPage() {
        if (getAveDocument().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            // You can use the navigation in spread for a PDF.
            if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {

                boolean bMode_rightToLeft = _document.isRightToLeftMode();
                LayoutContainer layoutContainer = getCurrentLayoutContainer();

                int currentPageInSpread = 0;
                if (layoutContainer != null) {
                    currentPageInSpread = layoutContainer.getCurrentPageIndexInSpread();

                    if (_document.isRightToLeftMode()) {
                        currentPageInSpread++;
                    } else {
                        currentPageInSpread--;
                    }
                }

                Page currentPage = getCurrentLayoutContainer().getPageModel();

                Spread currentSpread = null;
                if (currentPage instanceof Spread) {
                    currentSpread = (Spread) currentPage;
                }

                // Example: left-to-right on page 0: index -1 is not valid, so the previous article
                // opens.
                if (currentSpread != null
                        && ((bMode_rightToLeft && currentPageInSpread < currentSpread.getNumberOfPages()) || (!bMode_rightToLeft && currentPageInSpread >= 0))) {
                    goToPageInSpreadInArticle(getCurrentArticleIndex(), getCurrentPageIndex(), currentPageInSpread,
                            null, true);
                } else {
                    this.goToPreviousArticle();
                }
            } else {
                this.goToPreviousArticle();
            }
        } else {
            this.goToPageInArticle(getCurrentArticleIndex(), getCurrentPageIndex() - 1);
        }
    }

    /**
     * Goes to a named scene. Unknown scene ids are ignored.
     */
    public void goToScene(final String sceneId, final boolean zoomAnimation, boolean useNavMove) {
        final Spread spread = getAveDocument().getScenes().get(sceneId);
        if (spread != null) {
            Constants.Rect lastConsolidatedFrame = new Constants.Rect();
            boolean isFounded = false;
            int i = 0;
            // Finds the spread page holding the scene by walking pages left to right with frames
            // normalised to the spread size. The loop ends one past the match, hence i - 1; with
            // no match it is the last page.
            for (; i < spread.getPages().size() && !isFounded; i++) {
                Page currentPage = spread.getPages().get(i);

                // Frames are cumulative: each origin is the previous origin plus the previous
                // width. Example: two equal pages give 0 to 0.5 and 0.5 to 1.
                lastConsolidatedFrame.origin.x += lastConsolidatedFrame.size.width;
                lastConsolidatedFrame.size.height = currentPage.getSize().height / spread.getSize().height;
                lastConsolidatedFrame.size.width = currentPage.getSize().width / spread.getSize().width;

                if (lastConsolidatedFrame.isIntersect(getAveDocument().getSceneRect().get(sceneId))) {
                    isFounded = true;
                }
            }
            // Page holding the scene, or the last page if none does
            int destinationPageIndex = i - 1;

            // Kept for the deferred step, which decides whether landscape still moves to the
            // scene.
            _goToSceneWithScaleAnimation = zoomAnimation;
            int articleIndex = spread.getArticleIndex();

            // Specify articleIndex to goToRect (handle lazy spread loading)
            if (articleIndex != _currentArticleIndex) {
                // Not loaded case
                _goToSceneCalled = true;
                // Another article: the scene is stored for it and the reader opens article page 0
                // at the found spread page; the loading callbacks then reach the scene.
                _goToSceneIdPending.put(articleIndex, sceneId);

                goToPageInSpreadInArticle(articleIndex, 0, destinationPageIndex, null, useNavMove);
            } else if (!getCurrentLayoutContainer().isLELoaded()) {
                // Loading

                _goToSceneCalled = true;
                // Current article still loading: the scene is stored and run by
                // onFinishedLEPreloading.
                _goToSceneIdPending.put(articleIndex, sceneId);

            } else {
                // Loaded: guided navigation moves to the scene when zoom is requested or outside
                // landscape, and only when the page model is a Spread.
                if (_goToSceneWithScaleAnimation
                        || !(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    // Using movement and animation
                    Page curPageModel = getCurrentLayoutContainer().getPageModel();
                    if (_navigationManager != null) {
                        if (curPageModel instanceof Spread) {
                            _navigationManager.goToScene(getAveDocument().getSceneRect().get(sceneId));
                        }
                    }
                }
            }
        }
    }

    /**
     * Same deferral as goToScene, but opens the article start and passes the spread's reading
     * motions with the scene id.
     */
    public void goToSceneInArticle(final String sceneId, int articleIndex) {
        // Specify articleIndex to goToRect (handle lazy spread loading)
        if (articleIndex != _currentArticleIndex) {
            // Not loaded case
            _goToSceneCalled = true;
            _goToSceneIdPending.put(articleIndex, sceneId);

            goToPageInArticle(articleIndex, -1);
        } else if (!getCurrentLayoutContainer().isLELoaded()) {
            // Loading

            _goToSceneCalled = true;
            _goToSceneIdPending.put(articleIndex, sceneId);

        } else {
            Page pageModel = getCurrentLayoutContainer().getPageModel();
            if (_navigationManager != null) {
                if (pageModel instanceof Spread) {
                    _navigationManager.goToScene(sceneId, ((Spread) pageModel).getReadingMotions());
                }
            }
        }
    }

    /**
     * Navigates and asks for the scene at once with the given reading motions, without waiting for
     * the page to load.
     */
    public void goToSceneInArticle(final String sceneId, int articleIndex, List<ReadingMotion> readingMotionList) {
        goToPageInArticle(articleIndex, -1);
        if (_navigationManager != null) {
            _navigationManager.goToScene(sceneId, readingMotionList);
        }
    }

    /**
     * ReaderViewUtils opens the link. In-app, non-mailto links coming from a layout element are
     * also reported to the global listeners.
     */
    public void goToWeb(final View caller, final AveActionGoToWeb aveAction) {
        ReaderViewUtils.goToWeb(this._context, aveAction);

        final String address = aveAction.getUrl();

        if (!aveAction.isExternMode() && !MailTo.isMailTo(address)) {
            if (caller instanceof LayoutElement) {
                LayoutElement<?> le = (LayoutElement<?>) caller;
                _readerGlobalListeners.performGoToWeb(le, aveAction);
            }
        }
    }

    public void goToWebExternal(final AveActionGoToWeb aveAction) {
        ReaderViewUtils.goToWebExternal(this._context, aveAction);
    }

    /**
     * Refreshes whichever of the previous, current and next containers exist.
     */
    public void hardRefreshContainers() {
        if (getPreviousLayoutContainer() != null)
            getPreviousLayoutContainer().hardRefresh();
        if (getCurrentLayoutContainer() != null)
            getCurrentLayoutContainer().hardRefresh();
        if (getNextLayoutContainer() != null)
            getNextLayoutContainer().hardRefresh();
    }

    /**
     * Needs a current container.
     */
    public boolean isAnimationRunning() {
        return getCurrentLayoutContainer().getAnimationsManager().isRunning();
    }

    /**
     * Called when a pager settles on an index. The first call marks the reader initialized, so
     * later navigations may animate.
     */
    @Override
    public void isAtIndex(Pager pager, int indexInPager, ITouchEventWell touchEventWell) {
        if (!_isReaderInitialized) {
            _isReaderInitialized = true;
        }

        super.isAtIndex(pager, indexInPager, touchEventWell);

        // enable touch mode only if guided reading is enabled and not running
        if (_navigationManager != null && !_navigationManager.isRunning()) {
            EventWellLayout.getInstance(_context).activate();
        }

        if (getCurrentLayoutContainer() != null && getCurrentLayoutContainer().getPageModel() != null) {
            Page pageModel = getCurrentLayoutContainer().getPageModel();

            // Each settled spread is sent to the preview engine unless previews are skipped.
            if (pageModel instanceof Spread && !_document.getReaderSettings().isSkipPreviews()) {
                // Provide latest spread display to the render engine to create more previews sooners
                RenderPreviewsEngine.getInstance().changeCurrentPage(pageModel);
            }
        }
    }

    /**
     * @param currArticle
     * @param currPageInSpread
     * @param nbrPageSpread
     * @param articleTarget
     * @param pageInSpread
     * @param nbrPageSpreadDst
     * @return true if the target spread page directly follows the current one across adjacent articles
     */
    public boolean isNextPage(int currArticle, int currPageInSpread, int nbrPageSpread, int articleTarget,
            int pageInSpread, int nbrPageSpreadDst) {
        // Only adjacent articles qualify; deltaArticles 1 means moving back.
        int deltaArticles = currArticle - articleTarget;
        if (Math.abs(deltaArticles) != 1) {
            return false;
        }

        // XOR with right-to-left picks which edges must meet.
        boolean inversedMode = (deltaArticles == 1);
        boolean rightToLeftMode = _document.isRightToLeftMode();

        // Backward in left-to-right (or forward in right-to-left): current page 0 and target the
        // last page of its spread. Forward in left-to-right (or backward in right-to-left):
        // current last page and target page 0. Example: article 2 page 1 of 2 to article 3 page 0
        // is next.
        if (inversedMode ^ rightToLeftMode) {
            // in this case, we are looking for the next page
            // (example 0<-->1..* => we check the current right spread page and the first new target's spread page)
            if (currPageInSpread == 0 && pageInSpread == nbrPageSpreadDst - 1) {
                return true;
            }

        } else {
            if (currPageInSpread == nbrPageSpread - 1 && pageInSpread == 0) {
                return true;
            } else {
                return false;
            }
        }

        return false;
    }

    /**
     * Returns if the reader peristance is enable
     *
     * @return true if persistence is enable
     */
    public boolean isReaderPeristanceEnabled() {
        // Controls both the restore in the constructor and the save in propertyChange.
        return _document.getMenuBar().containsItem(2);
    }

    /**
     * The request codes onActivityResult handles: 5113 video, 4900 image collection, 6000 map, 1
     * returned ave action.
     */
    public boolean isRequestCodeTargeted(int requestCode) {

        return (((requestCode == 5113 || requestCode == 4900) || requestCode == 6000) || requestCode == 1);
    }

    /**
     * Replays the queued spread move for the current article, then reports visible pages: the
     * single current location in portrait, one clone per location of the current page in
     * landscape.
     */
    public void launchGoToPageInSpreadAfterIsAtIndex() {

        int articleIndex = getCurrentArticleIndex();

        Iterator<Map.Entry<Point, AnimationMultiple.AnimationMultipleListener>> iterator = _goToPageInSpreadPending
                .entrySet().iterator();
        Point pointToRemove = null;
        int spreadIndex = 0;
        AnimationMultiple.AnimationMultipleListener currentAnimationListener = null;

        while (iterator.hasNext()) {
            Map.Entry<Point, AnimationMultiple.AnimationMultipleListener> currentEntry = iterator.next();
            Point pointKey = currentEntry.getKey();

            // With several entries for the article, the last one the iterator reaches wins, and
            // only that one is removed.
            if (articleIndex == pointKey.x) {
                pointToRemove = pointKey;
                spreadIndex = pointToRemove.y;
                currentAnimationListener = currentEntry.getValue();
            }
        }

        if (pointToRemove != null) {
            _goToPageInSpreadPending.remove(pointToRemove);
            internalGoToPageInSpread(spreadIndex, articleIndex, currentAnimationListener,
                    _isGoToPageInSpreadWithAnimation);
        }

        // Point (articleIndex, pageIndex)
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // In portrait the replayed spread page becomes the current page number; the dispatched
            // location itself comes from the last computeCurrentProbableLocation.
            if (pointToRemove != null) {
                _currentProbableLocation.setNumPage(pointToRemove.y);
            }

            dispatchOnPageVisible(_currentPagePositionLocation);
        } else {

            // In landscape every location of the current page model is reported, each as a clone.
            List<PagePositionLocation> visibleLocations = new ArrayList<PagePositionLocation>();

            Page curPageModel = getCurrentPage();
            for (ReaderLocation readerLocation : curPageModel.getLocationList()) {
                PagePositionLocation pagePositionLocation = (PagePositionLocation) readerLocation;
                visibleLocations.add((PagePositionLocation) pagePositionLocation.clone());
            }

            dispatchOnPageVisible(visibleLocations);
        }
    }

    /**
     * Runs a stored scene for the loaded article. With no navigation manager or no stored scene
     * nothing happens.
     */
    public void launchGoToSceneAfterIsAtIndex(LayoutContainer layoutContainer, int articledIndex) {
        if (_navigationManager != null && _goToSceneIdPending.containsKey(articledIndex)) {
            String sceneIdCalled = _goToSceneIdPending.get(articledIndex);

            // Check if page is a spread with the initial page
            Page curPageModel = getCurrentLayoutContainer().getPageModel();
            if (curPageModel instanceof Spread) {
                Spread modelPageSpread = (Spread) curPageModel;
                int currentIndex = getCurrentLayoutContainer().getCurrentPageIndexInSpread();

                // When the scene lies outside the current page of the spread, or in landscape
                // without zoom, the container first flips to the mirrored page and _pageListener
                // reaches the scene after the move; the entry stays stored until then.
                Constants.Rect pageBounds = getCurrentLayoutContainer().getRelativePageBoundsInSpread(currentIndex);
                if (!pageBounds.isIntersect(getAveDocument().getSceneRect().get(sceneIdCalled))
                        || (!_goToSceneWithScaleAnimation && this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                    // Move to the other page of the spread first, the scene is reached once the move has ended
                    _currentIndexPageToGo = articledIndex;
                    // Mirrored index is size - 1 - current. Example: two-page spread on page 0
                    // goes to page 1.
                    getCurrentLayoutContainer().goToPage(modelPageSpread.getPages().size() - 1 - currentIndex,
                            _pageListener, false);
                    return;
                }
            }

            // Using movement and animation
            _navigationManager.goToScene(getAveDocument().getSceneRect().get(sceneIdCalled));

            // Removed after running so a later load does not repeat it.
            _goToSceneIdPending.remove(articledIndex);
        }
    }

    /**
     * Pins the current orientation with the wrapper's landscape or portrait sensor value, or
     * unspecified otherwise, unless an explicit lock is active.
     */
    public void lockCurrentOrientation() {
        if (!_isLocked) {
            if ((this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
                _context.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationLandscapeSensor());
            } else {
                if ((this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                    _context.setRequestedOrientation(AFMultiOSWrapper.getScreenOrientationPortraitSensor());
                } else {
                    _context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                }
            }
        }
    }

    /**
     *
     * @param animated
     *            the pager changes the page with animation or not
     */
    public void next(boolean animated) {
        _pagerForArticles.nextPage(animated);
    }

    /**
     * Turns results of fullscreen activities back into ave actions on the inline elements.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AveActionDescription aveAction = null;

        // Video: applies the returned position and playing state with fullscreen not allowed; this
        // branch dispatches its action itself.
        if (requestCode == 5113) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEVideoDescription leVideoDescription = (LEVideoDescription) data
                        .getSerializableExtra("ExtraDescription");
                int videoPosition = data.getExtras().getInt("resultPosition");
                boolean isVideoPlaying = data.getExtras().getBoolean("resultIsPlaying");
                if (leVideoDescription != null) {
                    AveActionMediaGoTo aveActionMediaGoTo = new AveActionMediaGoTo();
                    aveActionMediaGoTo.setContentId(leVideoDescription.getID());
                    aveActionMediaGoTo.setTargetPosition(videoPosition);
                    aveActionMediaGoTo.setPlaying(isVideoPlaying);
                    aveActionMediaGoTo.setAllowedFullScreen(false);
                    getAveActionController().onAveActionHappened(null, aveActionMediaGoTo);
                }
            }
        } else if (requestCode == 4900) {
            // Image collection: the returned index defaults to 0. A missing description or a
            // non-OK result returns without any action.
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEImageCollectionDescription leImageCollectionDescription = (LEImageCollectionDescription) data
                        .getSerializableExtra("ExtraDescription");
                int currentIndex = data.getIntExtra("ExtraDiaporamaIndex", 0);
                if (leImageCollectionDescription != null) {
                    AveActionChangeContentIndex aveActionChangeContentIndex = new AveActionChangeContentIndex();
                    aveActionChangeContentIndex.setContentId(leImageCollectionDescription.getID());
                    aveActionChangeContentIndex.setIndex(currentIndex);
                    aveAction = aveActionChangeContentIndex;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 6000) {
            // Map: copies latitude, longitude, zoom and map type from the returned camera
            // position.
            if (resultCode == Activity.RESULT_OK && data != null) {
                LEMapDescription leMapDescription = (LEMapDescription) data
                        .getSerializableExtra("ExtraDescription");

                MapCameraPosition cameraPosition = (MapCameraPosition) data.getSerializableExtra("ExtraCameraPosition");

                if (leMapDescription != null) {
                    AveActionMapGoToLocation aveActionMapGoTo = new AveActionMapGoToLocation();
                    aveActionMapGoTo.setContentId(leMapDescription.getID());
                    aveActionMapGoTo.setLatitude(cameraPosition.getLat());
                    aveActionMapGoTo.setLongitude(cameraPosition.getLng());
                    aveActionMapGoTo.setZoom(cameraPosition.getZoom());
                    aveActionMapGoTo.setMapType(cameraPosition.getMapType());
                    aveAction = aveActionMapGoTo;
                } else {
                    return;
                }
            } else {
                return;
            }
        } else if (requestCode == 1) {
            // Generic result: the returned ave action is dispatched with this view as caller.
            if (resultCode == Activity.RESULT_OK && data != null) {
                _aveActionController.onAveActionHappened(this,
                        (AveActionDescription) data.getSerializableExtra("EXTRA_RESULT_AVEACTION"));
            }
        }
        // Actions built by the image-collection and map branches are dispatched here without a
        // caller.
        if (aveAction != null) {
            getAveActionController().onAveActionHappened(null, aveAction);
        }
    }

    /**
     * Forwards a container animation end only when the page path changed since the last forward,
     * so repeated ends on the same page notify listeners once.
     */
    @Override
    public void onAnimationEnded(LayoutContainer caller) {
        if (!_lastCurrentPage.equals(getCurrentPageReference())) {
            _lastCurrentPage = getCurrentPageReference();
            _readerGlobalListeners.performLayoutContainerAnimationEnded(caller);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    /**
     * Stops guided reading and hides its detector bar before the layout changes.
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Check if navigation mode are registered
        if (_isReaderInitialized && _navigationManager != null) {
            if (_navigationManager.isRunning()) {
                // Stop
                _navigationManager.stop(false);
            }

            if (_navigationManager.isDetectorBarVisibility()) {
                // Stop
                _navigationManager.setDetectorBarVisibility(false);
            }
        }
        // Set before the base class handles the change, so visibility dispatches during the
        // relayout are skipped until onFinishedLECreated.
        _configurationChanging = true;

        super.onConfigurationChanged(newConfig);

        // Once initialized, hides the current container and closes any popup.
        if (_isReaderInitialized) {
            getCurrentLayoutContainer().setVisibility(View.GONE);
            dismissPopup();
        }
    }

    @Override
    public void onDestroy() {
    }

    /**
     * Layout elements are attached to the action controller here, so they react to input. This
     * callback also ends a configuration change and replays a queued spread move for the loaded
     * article.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public void onFinishedLECreated(final LayoutContainer caller,
            List<LayoutElement<? extends LayoutElementDescription>> newLayoutElements) {
        // LE has been created and are available for user interation. They have to be attached.
        this.attachLayoutElements((List) newLayoutElements);

        // Ends the suppression of visibility dispatches started in onConfigurationChanged.
        if (_configurationChanging) {
            _configurationChanging = false;
        }
        // Replays only when a queued request targets the caller's article.
        if (_goToPageInSpreadCalled && didCallGoToPageInSpreadAt(caller.getPageModel().getArticleIndex())) {
            launchGoToPageInSpreadAfterIsAtIndex();
            _goToPageInSpreadCalled = false;
        }
    }

    @Override
    public void onFinishedLELoading(LayoutContainer caller,
            List<LayoutElement<? extends LayoutElementDescription>> newLayoutElements) {
    }

    /**
     * Main page-ready step: global listeners are attached, orientation is unlocked when not
     * swiping and guided reading is idle, then for the current page pending markers and page-load
     * listeners run, any pending scene follows, and the reader fades in.
     */
    @Override
    public void onFinishedLEPreloading(LayoutContainer caller,
            List<LayoutElement<? extends LayoutElementDescription>> newLayoutElements) {
        for (LayoutElement<? extends LayoutElementDescription> layoutElement : newLayoutElements) {
            layoutElement.accept(_leMediaVisitor);
            layoutElement.accept(_leSubLayoutVisitor);
        }

        // Unlock only with a navigation manager present.
        if (_navigationManager != null) {
            // Need to unlock
            if ((_pagerForArticles.getSwitchPageEventType() != AVEDocument.NavigationModeType.SWIPE)
                    && !_navigationManager.isRunning()) {
                unlockCurrentOrientation();
            }
        }

        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        // Only the container of the current article and page runs pending markers and page-load
        // listeners.
        if (caller.getPageModel().getArticleIndex() == currentArticle
                && caller.getPageModel().getIndexInArticle() == currentPage) {
            if (_launchMarkerInIsAtIndex) {

                _launchMarkerInIsAtIndex = false;
            }

            // Sub-layout containers do not trigger the pending marker actions.
            if (!(caller instanceof SubLayoutContainer)) {
                launchPagePendingAveAction();
            }

            // Wait anim end to activate
            if (_animFrameListener != null) {
                // While the frame is animating, AnimFrameListener fires the listeners at its end;
                // if it already ended, they fire now and the stale reference is cleared.
                if (!_animFrameListener._isEnded) {
                    _animFrameListener._performPageLoad = true;
                } else {
                    performOnPageLoad(caller);
                    _animFrameListener = null;
                }
            } else {
                performOnPageLoad(caller);
            }
        }

        // The pending flag or a stored scene for the caller's article triggers the deferred scene
        // step.
        if (_goToSceneCalled || _goToSceneIdPending.containsKey(caller.getPageModel().getArticleIndex())) {
            launchGoToSceneAfterIsAtIndex(caller, caller.getPageModel().getArticleIndex());
            _goToSceneCalled = false;
        }

        // Also cancels the 3 s fallback started by a fade-out.
        fadeInReaderView();
    }

    /**
     * Runs pending marker actions for the current page at start too; each action is removed once
     * run, so the preloading pass does not repeat it.
     */
    @Override
    public void onFinishedLEStarting(LayoutContainer caller,
            List<LayoutElement<? extends LayoutElementDescription>> newLayoutElements) {
        int currentArticle = getCurrentArticleIndex();
        int currentPage = getCurrentPageIndex();

        if (caller.getPageModel().getArticleIndex() == currentArticle
                && caller.getPageModel().getIndexInArticle() == currentPage) {
            if (_launchMarkerInIsAtIndex) {

                _launchMarkerInIsAtIndex = false;
            }

            if (!(caller instanceof SubLayoutContainer)) {
                launchPagePendingAveAction();
            }
        }
    }

    @Override
    public void onFinishedLoading(LayoutContainer caller) {
    }

    @Override
    public void onFinishedPreloading(LayoutContainer caller) {
    }

    @Override
    public void onFinishedUnloading(LayoutContainer caller) {
    }

    /**
     * Default fullscreen: tells listeners, then zooms with the default intent, size cap and
     * duration.
     */
    @Override
    public void onFullscreenActivityRequest(LayoutElement<?> layoutElement) {
        dispatchFullscreenToReader();
        animateToFullscreen(layoutElement);
    }

    @Override
    public void onFullscreenActivityRequest(LayoutElement<?> layoutElement, Intent fullscreenActivityIntent,
            int maxBitmapDimension, int duration) {
        dispatchFullscreenToReader();
        animateToFullscreen(layoutElement, fullscreenActivityIntent, maxBitmapDimension, duration);
    }

    /**
     * Returns true to ask to pager to show horizontal scroll bar, false to hide it (used to display the end of reading)
     *
     * @param caller
     * @param moveX
     * @return
     */
    public boolean onHorizontalPageScrolled(LayoutContainer caller, float moveX) {
        // check if we arrived at last page of last article
        if (_pagerForArticles != null && _pagerForArticles.isLastScreen()) {
            // On the last screen, a horizontal page scroll drives the end-of-reading view when one
            // is set. Returns false (hide scroll bar) during its animation or while dragging it,
            // true when the page itself should scroll.
            if (_endOfReadingView != null) {
                if (endOfReadingAnimationRunning()) {
                    return false;
                }

                // Moving left returns true while the container's scrollX differs from its x;
                // moving right returns true once the view is back at its hidden position.
                if (moveX < 0) {
                    // if true, must show horizontal scroll bar
                    if (caller.getScrollX() != caller.getX()) {
                        return true;
                    }
                } else {
                    // check if end of reading view is already showed
                    if (!(((View) _endOfReadingView).getX() > _endOfReadingViewPositionInitial)) {
                        return true;
                    }
                }

                // A drag resets the fling flag, so a later fling can animate again.
                _endOfReadingViewFlinged = false;

                scrollEndOfReadingView(moveX);
            } else {
                hideGlasspane();
                return true;
            }

        } else {
            hideGlasspane();
            return true;
        }
        return false;
    }

    /**
     * On release, settles a partly dragged end-of-reading view, unless a fling already animated
     * it.
     */
    @Override
    public void onHorizontalScrollFinished() {
        if (_pagerForArticles != null) {
            // check if we arrived at last page of the last article
            if (_pagerForArticles.isLastScreen()) {
                if (_endOfReadingView != null && !_endOfReadingViewFlinged) {
                    final View endOfReadingView = (View) _endOfReadingView;

                    // check if the user released the trigger in between the destination and the init position
                    if ((endOfReadingView.getX() >= _endOfReadingViewPositionInitial)
                            && (endOfReadingView.getX() <= 0)) {
                        // Threshold is 0.75 of the hidden position. Left-to-right: x below it
                        // shows the view. Example: initial -800, threshold -600: released at -700
                        // shows, at -500 hides; right-to-left reverses the comparison.
                        float leaveExitThreshold = _endOfReadingViewPositionInitial * 0.75f;
                        boolean leaveExit;

                        if (_document.isRightToLeftMode()) {
                            leaveExit = endOfReadingView.getX() > leaveExitThreshold;
                        } else {
                            leaveExit = endOfReadingView.getX() < leaveExitThreshold;
                        }

                        // Launch animation for background transition
                        animateEndOfReadingBackground(leaveExit, endOfReadingView, -1);
                        // Launch animation for end of reading view animation
                        animateEndOfReadingView(leaveExit, endOfReadingView);
                    }
                }
            }
        }
    }

    /**
     * Retries positioning the end-of-reading view now that a layout pass has run.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        if (_needToUpdateEndOfReadingView && _endOfReadingView != null) {
            updateEndOfReadingUI();
        }
    }

    /**
     * Retries positioning the end-of-reading view once measured sizes are available.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        if (_needToUpdateEndOfReadingView && _endOfReadingView != null) {
            updateEndOfReadingUI();
        }
    }

    @Override
    public void onOrientationLocked() {
        overideLockCurrentOrientation();
    }

    @Override
    public void onOrientationUnlocked() {
        _isLocked = false;
        unlockCurrentOrientation();
    }

    /**
     * Called when the visible page in a spread changes: recomputes the location, re-announces the
     * page and dispatches the new location.
     */
    @Override
    public void onPagePositionLocationSpreadEvent(LayoutContainer caller, int pageIndex) {
        // Save position
        computeCurrentProbableLocation();
        LayoutContainer currentLayoutContainer = getCurrentLayoutContainer();
        if (currentLayoutContainer != null) {
            _readerGlobalListeners.performGoToPageInArticle(currentLayoutContainer, currentLayoutContainer.getPage()
                    .getArticleIndex(), currentLayoutContainer.getPage().getIndexInArticle());
        }

        dispatchOnPageVisible(_currentPagePositionLocation);
    }

    /**
     * Pauses the pager and guided reading; the ReaderPersistance singleton is released here and
     * recreated in onResume.
     */
    @Override
    public void onPause() {
        _pagerForArticles.onPause();

        if (_navigationManager != null) {
            _navigationManager.onPause();
        }

        // Released here and recreated for this view in onResume.
        ReaderPersistance.releaseInstance();
    }

    /**
     * Persistor is initialised with the document path before ReaderPersistance is recreated for
     * this view.
     */
    @Override
    public void onResume() {
        Persistor.getInstance().initialize(getAveDocument().getDocumentPath());
        ReaderPersistance.getInstance(ReaderView.this, getAveDocument());

        _pagerForArticles.onResume();

        if (_navigationManager != null) {
            _navigationManager.onResume();
        }
    }

    /**
     * Orientation is held during a swipe and popups are closed; onScreenSwitched or
     * onFinishedLEPreloading unlock it.
     */
    @Override
    public void onScreenBeginSwitching(PagerLayout screenToSwitch, int pageIndexToSwitch, ITouchEventWell caller) {
        lockCurrentOrientation();
        dismissPopup();
    }

    /**
     * Returns false if the event has been absorbed (end of reading view shown). If not, returns true.
     *
     * @param velocityX
     * @param velocityY
     * @return
     */
    @Override
    public boolean onScreenFlinged(float velocityX, float velocityY) {
        // check if we arrived at last page of the last article
        if (_pagerForArticles != null && _pagerForArticles.isLastScreen() && getCurrentLayoutContainer() != null
                && getCurrentLayoutContainer().getScrollX() == getCurrentLayoutContainer().getX()
                && _endOfReadingView != null && Math.abs(velocityX) > Math.abs(velocityY)
                && !_endOfReadingViewFlinged) {

            // A mostly horizontal fling on the last screen, with the container at its x origin,
            // slides the end-of-reading view in for a fling toward the reading direction
            // (velocityX < 0, or > 0 in right-to-left) and out otherwise.
            if (!endOfReadingAnimationRunning() && !_endOfReadingViewFlinged) {
                _endOfReadingViewFlinged = true;

                final View endOfReadingView = (View) _endOfReadingView;

                // Launch animation for background transition
                animateEndOfReadingBackground(_document.isRightToLeftMode() ? velocityX > 0 : velocityX < 0,
                        endOfReadingView, -1);
                // Launch animation for end of reading view animation
                animateEndOfReadingView(_document.isRightToLeftMode() ? velocityX > 0 : velocityX < 0, endOfReadingView);
            }

            // False tells the pager the fling was absorbed; other flings hide the glasspane and
            // return true.
            return false;
        } else {

            hideGlasspane();
            return true;
        }
    }

    /**
     * After a swipe snaps back, guided reading may offer its detector bar: hidden when the page is
     * at original size, shown only when a last detection exists and its type is not "730".
     */
    @Override
    public void onScreenReturnToCurrent(PagerLayout screenToSwitch, int pageIndexToSwitch, ITouchEventWell caller) {
        // A RM can show the good button, if it available
        if (_navigationManager != null && getCurrentLayoutContainer() != null && !_navigationManager.isRunning()
                && _navigationManager.isRMNavigationMode() && getCurrentLayoutContainer().detectReadingMotion()) {

            if (getCurrentLayoutContainer().isOriginalSize()) {
                _navigationManager.setDetectorBarVisibility(false);
            } else {
                // If the last detec type is blocked, not show the button
                ReadingMotionDetectEvent eventLastDetect = _navigationManager.getLastRMDetectEvent();
                if (eventLastDetect == null || eventLastDetect.getReadingMotion().getType().equals("730")) {
                    return;
                }
                _navigationManager.setDetectorBarVisibility(true);
            }
        }
    }

    /**
     * Method called to know if end of reading animation can be launched when sliding quickly. Returns false if the
     * event has been absorbed
     *
     * @param screenToSwitch
     * @param pageIndexToSwitch
     * @param caller
     * @param moveX
     * @return
     */
    @Override
    public boolean onScreenScrolled(PagerLayout screenToSwitch, int pageIndexToSwitch, ITouchEventWell caller,
            float moveX) {
        // check if we arrived at last page of last article
        if (screenToSwitch != null && screenToSwitch.isLastScreen()) {
            // Same end-of-reading handling as onHorizontalPageScrolled, but on the pager layout
            // being switched.
            if (_endOfReadingView != null) {
                if (endOfReadingAnimationRunning()) {
                    return false;
                }

                // Moving left returns true while scrollX has not reached the scroll bounds' right
                // edge; moving right returns true once the view is fully hidden.
                if (moveX < 0) {
                    // if true, must show horizontal scroll bar
                    if (screenToSwitch.getScrollX() != screenToSwitch.getScrollBounds().right) {
                        return true;
                    }
                } else {
                    // check if the end of reading view is already showed
                    if (!(((View) _endOfReadingView).getX() > _endOfReadingViewPositionInitial)) {
                        return true;
                    }
                }

                _endOfReadingViewFlinged = false;

                scrollEndOfReadingView(moveX);
            } else {
                hideGlasspane();
                return true;
            }
        } else {
            hideGlasspane();
            return true;
        }

        return false;
    }

    /**
     * Unlocks orientation when guided reading is idle, then hides the glasspane.
     */
    @Override
    public void onScreenSwitched(PagerLayout screenToSwitch, int pageIndexToSwitch, ITouchEventWell caller) {
        if (_navigationManager != null && !_navigationManager.isRunning()) {
            // nav manager stopped, we unlock
            unlockCurrentOrientation();
        }

        hideGlasspane();
    }

    // ================================
    // LIFE CYCLE
    // ================================

    @Override
    public void onStart() {
    }

    /**
     * Stops pending tile loads.
     */
    @Override
    public void onStop() {
        TileLoader.getInstance().stopAnyTask();
    }

    /**
     * Flies a slice bitmap from its rectangle to the target element's screen rectangle over 1000
     * ms, holds it 1000 ms, runs the callback, and for image elements uses the slice as the
     * element's bitmap.
     */
    @Override
    public void onTranslationRequest(Rect rectBitmap, String layoutElementId, final Bitmap sliceToTranslate,
            final Runnable callback) {
        final LayoutElement<?> layoutElement = ReaderViewUtils.findLayoutElementByID(layoutElementId,
                getCurrentLayoutContainer().getLayoutElements());

        int[] location = new int[2];
        layoutElement.getLocationOnScreen(location);

        Rect destination = new Rect(location[0], location[1], layoutElement.getWidth() + location[0],
                layoutElement.getHeight() + location[1]);

        // Needs a current container holding an element with that id.
        animateBitmap(sliceToTranslate, rectBitmap, destination, 1000, 1000, new Runnable() {

            @Override
            public void run() {
                if (callback != null) {
                    callback.run();
                }
                if (layoutElement instanceof LEImage) {
                    LEImage leImage = (LEImage) layoutElement;
                    leImage.setImageBitmap(sliceToTranslate);
                }
            }
        });
    }

    /**
     * Returns true to ask to pager to show vertical scroll bar, false to hide it (used to display the end of reading)
     *
     * @param caller
     * @param moveY
     * @return
     */
    public boolean onVerticalPageScrolled(LayoutContainer caller, float moveY) {
        if (_pagerForArticles != null && _pagerForArticles.isLastScreen() && _endOfReadingView != null) {
            if (endOfReadingAnimationRunning()) {
                return false;
            }

            // check if the end of reading view is already showed
            return !(((View) _endOfReadingView).getX() <= _endOfReadingViewPositionInitial) ? false : true;

        } else {
            hideGlasspane();
            return true;
        }
    }

    /**
     * Explicit lock: sets _isLocked, so lockCurrentOrientation and unlockCurrentOrientation are
     * ignored, and pins the fixed orientation. onOrientationUnlocked and animateBitmap's cleanup
     * clear it.
     */
    public void overideLockCurrentOrientation() {
        _isLocked = true;
        if ((this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
            _context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            if ((this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT)) {
                _context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } else {
                _context.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
            }
        }
    }

    /**
     * After the base class handles the selection: announces the page, recomputes the location and
     * dispatches the visible pages.
     */
    @Override
    protected void performPageSelected(int articleIndex, int pageIndexInArticle, boolean animated,
            NavigationDirection navDiff) {
        super.performPageSelected(articleIndex, pageIndexInArticle, animated, navDiff);

        LayoutContainer currentLayoutContainer = getCurrentLayoutContainer();
        _readerGlobalListeners.performGoToPageInArticle(currentLayoutContainer, articleIndex, pageIndexInArticle);

        computeCurrentProbableLocation();

        // Refresh the visible locations
        if (getCurrentLayoutContainer() != null && getCurrentLayoutContainer().getPageModel() != null
                && _currentProbableLocation != null) {
            List<PagePositionLocation> visibleLocations = new ArrayList<PagePositionLocation>();

            Page curPageModel = getCurrentLayoutContainer().getPageModel();

            boolean isSpread = curPageModel instanceof Spread;

            // One location in portrait, for a plain page or for an empty spread; otherwise one per
            // spread page.
            if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT || !isSpread
                    || (isSpread && ((Spread) curPageModel).getPages().isEmpty())) {

                _currentProbableLocation.setNumPage(getCurrentLayoutContainer().getCurrentPageIndexInSpread());

                visibleLocations.add((PagePositionLocation) _currentPagePositionLocation.clone());
            } else {
                Spread modelPageSpread = (Spread) curPageModel;
                int size = modelPageSpread.getPages().size();

                // Each clone gets page numbers 0 to size - 1. Example: a two-page spread in
                // landscape reports pages 0 and 1.
                for (int i = 0; i < size; i++) {
                    PagePositionLocation pagePositionLocation = (PagePositionLocation) _currentPagePositionLocation
                            .clone();
                    pagePositionLocation.setNumPage(i);

                    visibleLocations.add(pagePositionLocation);
                }

                _currentProbableLocation.setNumPage(getCurrentLayoutContainer().getCurrentPageIndexInSpread());
            }

            dispatchOnPageVisible(visibleLocations);
        }
    }

    /**
     *
     * @param animated
     *            the pager changes the page with animation or not
     */
    public void previous(boolean animated) {
        _pagerForArticles.previousPage(animated);
    }

    /**
     * Any reader-setting change saves all settings when persistence is enabled.
     */
    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        if (isReaderPeristanceEnabled()) {
            _readerSettingsPersistor.save(_document.getReaderSettings());
        }

    }

    public void refresh() {
        _pagerForArticles.refresh();
    }

    /**
     * Negative page indices are stored as 0, matching launchPagePendingAveAction; an action
     * already stored for the same point is replaced.
     */
    public void registerPageChangeAction(int articleIndex, int pageIndexInArticle, AveActionGoToMarker action) {
        if (pageIndexInArticle < 0) {
            pageIndexInArticle = 0;
        }

        _pagePendingAveActions.put(new Point(articleIndex, pageIndexInArticle), action);
    }

    /**
     * Releases the view. Once this called, the view is unusable.
     */
    public void release() {
        // Order: end-of-reading listeners, release listeners, pager unload and destroy, frame
        // listener, global listeners, child views, pause, then the shared singletons. The view is
        // unusable afterwards.
        if (_endOfReadingView != null) {
            _endOfReadingView.removeAllListeners();
        }

        _readerGlobalListeners.performOnReleased(this);

        // Unloads the pager and destroys its cells with arguments -1, 1 and 0 before removing its
        // views.
        _pagerForArticles.unload();
        _pagerForArticles.unload();
        _pagerForArticles.destroy(-1);
        _pagerForArticles.destroy(1);
        _pagerForArticles.destroy(0);
        _pagerForArticles.removeAllViews();

        if (_animFrame != null) {
            _animFrame.setAnimationListener(null);
        }

        _readerGlobalListeners.release();

        this.removeAllViews();

        // Pauses the pager, guided reading and persistence as in a normal pause.
        onPause();

        // Shared caches and engines are process-wide singletons, released so the next reader
        // starts fresh.
        Executors.release();
        LayoutElementFactory.releaseInstance();
        GalleryControler.release();

        BitmapCache.releaseInstance();

        DispatchListenersManager.releaseInstance();

        EventWellLayout.getInstance(getContext()).releaseInstance();
        ReusedBitmapCache.releaseInstance();
        RenderPreviewsEngine.releaseInstance();
        DocumentPage.release();
        LEBackgroundPDF.release();
        ZaveIndex.release();
    }

    /**
     * Removes the listener from every per-page list and from the global list; emptied lists stay
     * in the map.
     */
    public void removeAllOnCurrentPageLoadListeners(final OnPageLoadListener onCurrentPageLoadListener) {
        for (Map.Entry<Point, List<OnPageLoadListener>> pageLoadListeners : _onPageLoadListener.entrySet()) {
            Point listenerPage = pageLoadListeners.getKey();

            final List<OnPageLoadListener> globallistOnPage = _onPageLoadListener.get(listenerPage);
            globallistOnPage.remove(onCurrentPageLoadListener);
        }
    }

    /**
     * Needs a current container.
     */
    public void removeBottomOffset() {
        LayoutContainer layoutContainer = getCurrentLayoutContainer();
        layoutContainer.removeBottomOffset();
    }

    /**
     * Remove and return the {@link EventWellLayout} of this ReaderView.
     *
     * @return The removed EventWellLayout.
     */
    public EventWellLayout removeEventWellLayout() {
        // Only detaches it; the caller takes over the shared EventWellLayout.
        removeView(_eventWellLayout);
        return _eventWellLayout;
    }

    /**
     * Touches only the (-1, -1) list; per-page registrations stay.
     */
    public void removeOnCurrentPageLoadListener(final OnPageLoadListener onCurrentPageLoadListener) {
        Point pointPend = new Point(-1, -1);
        final List<OnPageLoadListener> globallistOnPage = _onPageLoadListener.get(pointPend);

        if (globallistOnPage != null) {
            globallistOnPage.remove(onCurrentPageLoadListener);
        }
    }

    public void setBottomOffset(int bottomOffset) {
        LayoutContainer layoutContainer = getCurrentLayoutContainer();
        layoutContainer.setBottomOffset(bottomOffset);
    }

    /**
     * Null is ignored, and the host must be a ReaderActivity. The first call inflates the
     * container into the activity's root layout; later calls clear it and replace its child.
     */
    public void setEndOfReadingView(EndOfReadingViewInterface endOfReadingViewInterface) {
        if (endOfReadingViewInterface != null) {
            if (!(_context instanceof ReaderActivity)) {
                Log.d("ReaderView", "Activity not of class ReaderActivity.");
                return;
            }

            // Clears running animations and the old child before the new view is added.
            if (_endOfReadingViewContainer != null) {
                _endOfReadingViewContainer.clearAnimation();

                ((View) _endOfReadingView).clearAnimation();

                // we are replacing an existing end of reading view, remove old view
                _endOfReadingViewContainer.removeAllViews();
                _endOfReadingViewContainer.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // create view and add view to container as child
                LayoutInflater inflater = LayoutInflater.from(getContext());
                // Inflated with attachToRoot true, so the container is found by id inside the root
                // layout.
                _endOfReadingViewContainer = (ViewGroup) inflater.inflate(R.layout.afdpreader_endofreading_container,
                        ((ReaderActivity) _context).getRootLayout(), true).findViewById(R.id.endofreading_container);
            }

            _endOfReadingView = endOfReadingViewInterface;
            final View endOfReadingView = (View) endOfReadingViewInterface;
            // Base alpha for the drag tint, taken from the new view's background color.
            _alphaEndOfReadingViewBackground = Color.alpha(_endOfReadingView.getBackgroundColor());

            // Drops earlier listeners so quit actions reach only this reader: quitView slides the
            // panel out, quitReader finishes the activity.
            _endOfReadingView.removeAllListeners();
            _endOfReadingView.addListener(new EndOfReadingViewListener() {

                @Override
                public void quitView() {
                    showEndOfReadingView(false, true);
                }

                @Override
                public void quitReader() {
                    _context.finish();
                }
            });

            // INVISIBLE until updateEndOfReadingUI positions it and sets it GONE.
            endOfReadingView.setVisibility(View.INVISIBLE);

            _endOfReadingViewContainer.addView(endOfReadingView);

            // Positions immediately if already measured; otherwise onMeasure or onLayout finishes
            // it.
            _needToUpdateEndOfReadingView = true;
            updateEndOfReadingUI();
        }
    }

    public void setNavigationManager(INavigationManager _navigationManager) {
        this._navigationManager = _navigationManager;
    }

    public void setPreviewsResolution(Point previewsResolution) {
    }

    /**
     * The id is also copied into the probable location, so locations computed later carry it.
     */
    public void setReaderId(String readerId) {
        this._readerId = readerId;
        this._currentProbableLocation.setReaderId(readerId);
    }

    /**
     * Show the activity popup when someone open an activity popup zaveaction
     *
     * @param aveAction
     * @param fullscreen
     * @param useCustomPopupDimension
     * @param showNoTouchZone
     */
    protected void showActivityPopup(AveActionShowPopup aveAction, boolean fullscreen, boolean useCustomPopupDimension,
            boolean showNoTouchZone) {
        // Content size is the current page or spread size truncated to ints, or (0, 0) when
        // unknown.
        Point contentSize = new Point();

        // If there is a spread or a page, try to get its size
        if (getCurrentLayoutContainer() != null && getCurrentLayoutContainer().getPageModel() != null
                && getCurrentLayoutContainer().getPageModel().getSize() != null) {
            // Force integer
            contentSize.set((int) getCurrentLayoutContainer().getPageModel().getSize().width, (int) getCurrentLayoutContainer().getPageModel().getSize().height);
        }

        ReaderViewUtils.showActivityPopup(_context, aveAction, getAveDocument(), fullscreen, useCustomPopupDimension,
                showNoTouchZone, contentSize, _aveActionController);
    }

    /**
     * Opens the popup fullscreen, wired to the shared action controller.
     */
    protected void showActivityPopupFullScreen(AveActionShowPopup showPopupAveAction) {
        ReaderViewUtils.showActivityPopupFullScreen(_context, showPopupAveAction, getAveDocument(),
                this._aveActionController);
    }

    /**
     * Ignored without a view or while it animates. Without animation, or before the slide
     * animations exist, it jumps to the final state; otherwise it slides from x 0 and cross-fades
     * the background.
     */
    public void showEndOfReadingView(boolean show, boolean animated) {
        if (_endOfReadingView == null) {
            Log.d("ReaderView", "No end of reading view.");
            return;
        }

        if (endOfReadingAnimationRunning()) {
            Log.d("ReaderView", "Animation on end of reading view already running.");
            return;
        }

        final View endOfReadingView = (View) _endOfReadingView;
        if (show) {
            // Shown instantly: x 0, visible, full background, quit action enabled.
            if (!animated || _endOfReadingFadeInAnimation == null) {
                _endOfReadingView.toggleQuitAction(true);

                endOfReadingView.setX(0);
                endOfReadingView.setVisibility(View.VISIBLE);

                _endOfReadingViewContainer.setBackgroundColor(_endOfReadingView.getBackgroundColor());
            } else {
                endOfReadingView.setX(0);
                endOfReadingView.startAnimation(_endOfReadingFadeInAnimation);

                // Launch animation for background transition
                animateEndOfReadingBackground(true, endOfReadingView, Color.TRANSPARENT);
            }
        } else {
            // Hidden instantly: transparent background, hidden position, GONE. Animated: starts at
            // x 0, slides out, and the background fades from full color to transparent.
            if (!animated || _endOfReadingFadeOutAnimation == null) {
                _endOfReadingView.toggleQuitAction(false);

                _endOfReadingViewContainer.setBackgroundColor(Color.TRANSPARENT);

                endOfReadingView.setX(_endOfReadingViewPositionInitial);
                endOfReadingView.setVisibility(View.GONE);
            } else {
                endOfReadingView.setX(0);
                endOfReadingView.startAnimation(_endOfReadingFadeOutAnimation);

                // Launch animation for background transition
                animateEndOfReadingBackground(false, endOfReadingView, _endOfReadingView.getBackgroundColor());
            }

        }
    }

    /**
     * Show a popup, or toggle the side panel for side panel popups
     *
     * @param caller
     * @param showPopup
     */
    protected void showPopup(View caller, final AveActionShowPopup showPopup) {

        // Type 3 toggles a side toolbar holding the popup content through the glasspane listeners;
        // other types open a layout-element popup.
        int popupType = showPopup.getPopupType();

        // The toolbar side comes from the action, and _dpSize is set to 200.
        if (popupType == 3) {
            final SideToolbarDescription description = new SideToolbarDescription();
            description._side = SideToolbarDescription.Side.decodeFromShowPopupSide(showPopup.getSide());
            description._layoutElements.add(showPopup.getContent());
            description._dpSize = 200;

            DispatchListenersManager.getInstance().perform(
                    new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {

                        @Override
                        public void dispatch(OnGlasspaneChangeRequest listener) {
                            listener.requestToggleFeatureWithAnimation(20, description);
                        }
                    });
        } else {
            // A type 0 popup is not opened while one is still showing; other types open a new
            // popup each time.
            if (popupType == 0) {
                if (_lePopup != null && _lePopup.isShowing()) {
                    return;
                }
            }

            // Needs a current container with a page model; its size is passed for sizing the
            // popup.
            _lePopup = ReaderViewUtils.showPopup(_context, caller, showPopup, getAveDocument(), _aveActionController,
                    getCurrentLayoutContainer().getPageModel().getSize());
        }

    }

    /**
     * See {@link Pager#showScrollBars(boolean)}
     *
     * @param show
     */
    public void showScrollBars(boolean show) {
        _pagerForArticles.showScrollBars(show);
    }

    /**
     * Show a Toast to the given string resource ID
     *
     * @param messageId
     */
    public void showToast(int messageId) {
        Toast.makeText(getContext(), messageId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds targetElement as pager listener, disables load calls and animates to the article of
     * pageID; a null pageID does nothing.
     */
    public void snapTo(OnPagerChangeListener targetElement, String pageID) {
        // Find good article index for pageID
        if (pageID != null) {
            int articleIndex = getArticleIndexForPageID(pageID);
            _pagerForArticles.addOnPagerChangeListener(targetElement);
            _pagerForArticles.enableLoadCalled(false);
            _pagerForArticles.goToArticle(articleIndex, true);
        }
    }

    /**
     * Soft refresh of whichever of the previous, current and next containers exist.
     */
    public void softRefreshContainers() {
        if (getPreviousLayoutContainer() != null)
            getPreviousLayoutContainer().softRefresh();
        if (getCurrentLayoutContainer() != null)
            getCurrentLayoutContainer().softRefresh();
        if (getNextLayoutContainer() != null)
            getNextLayoutContainer().softRefresh();
    }

    /**
     * Start the clipping activity with no image has seed.
     */
    public void startClippingActivity() {
        this.startClippingActivity(null);
    }

    /**
     * Start the clipping activity with an image has seed.
     *
     * @param rectangle
     *            Initial seed rectangle, may be null.
     */
    public void startClippingActivity(Rect rectangle) {
        ClippingToolActivity.start(getContext(), this, rectangle);
    }

    /**
     * Move with the press effect shown.
     */
    public void startPageAnimationMoveTo(Constants.Rect destinationRect, double scale) {
        this.startPageAnimationMoveTo(destinationRect, scale, true);
    }

    /**
     * Moves the current container to destinationRect at factorZoom, reporting progress to
     * _animationMultipleListener.
     */
    public void startPageAnimationMoveTo(Constants.Rect destinationRect, double factorZoom, boolean showPressEffect) {
        LayoutContainer layoutPageCurrent = getCurrentLayoutContainer();
        layoutPageCurrent.getAnimationsManager().setAnimationMultipleListener(_animationMultipleListener);
        layoutPageCurrent.getAnimationsManager().startAnimationMoveToRect(destinationRect, factorZoom, showPressEffect);
    }

    /**
     * Zooms by factorZoom around the center of destinationRect, reporting to
     * _animationMultipleListener.
     */
    public void startPageAnimationZoomTo(Constants.Rect destinationRect, double factorZoom, boolean showPressEffect) {
        LayoutContainer layoutPageCurrent = getCurrentLayoutContainer();
        layoutPageCurrent.getAnimationsManager().setAnimationMultipleListener(_animationMultipleListener);

        // Zoom on the center of the destination rect
        layoutPageCurrent.getAnimationsManager().startAnimationZoomTo(factorZoom, destinationRect.getCenter().x,
                destinationRect.getCenter().y);
    }

    /**
     * Restores the document's orientation policy unless an explicit lock is active.
     */
    public void unlockCurrentOrientation() {
        if (!_isLocked) {
            ReaderViewUtils.applyOrientation(_context, getAveDocument());
        }
    }

    /**
     * Implement this interface to be informed of current page load.
     */
    public interface OnPageLoadListener {

        /**
         * Receives the loaded container and the current article index; registered through
         * addOnPageLoadListener.
         */
        public void currentPageLoaded(LayoutContainer spread, int articleIndex);
    }

}
