package com.ralvavan.dp.reader.engine.navigation;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderEngineSettings;
import com.ralvavan.dp.reader.guidednavigation.GuidedNavigationManager;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector;
import com.ralvavan.dp.reader.readingmotion.ReflowDetector;
import com.ralvavan.events.DispatchEvent3;
import com.ralvavan.events.DispatchEvent4;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.os.Task;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import android.graphics.Canvas;
import android.view.Gravity;
import com.ralvavan.dp.reader.engine.AveActionController;
import com.ralvavan.dp.reader.engine.OnGlasspaneChangeRequest;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.ReaderActivity;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.easing.Easing;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.utils.Debug;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.persistance.ReaderPDFPersistance;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.cache.BitmapCache;
import java.io.File;
import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.dp.reader.glasspane.ComicsAnnotationData;
import com.ralvavan.dp.reader.layoutelements.translation.ComicsAnnotationListener;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.ReaderSettings;
import com.ralvavan.dp.reader.model.layoutelements.translation.AnnotationTranslation;
import com.ralvavan.dp.reader.readingmotion.OnReadingMotionChangedListener;
import com.ralvavan.dp.reader.readingmotion.navigator.INavigator;
import com.ralvavan.dp.reader.readingmotion.navigator.SmartNavigator;
import java.util.Map;
import com.ralvavan.dp.reader.model.PageTransition;
import android.animation.Animator;
import android.view.ViewConfiguration;
import android.view.animation.AccelerateInterpolator;
import com.ralvavan.dp.reader.layoutelements.LayoutElementFactory;
import com.ralvavan.dp.reader.model.LayoutElementStatus;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Acts on three callbacks: onPagerScroll feeds element parallax while a pager scrolls,
 * onLoadingEnd takes one off the synchronous load count, and propertyChange reacts to changes in
 * the current page's reader settings. The container's own position and size live in _bounds, in
 * the parent's coordinates. The origin goes negative as the content scrolls, and updateBounds
 * turns it into top and left margins.
 */
public class LayoutContainer extends FrameLayout implements OnPagerScrollListener, SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {

    /**
     * Loads the background after a short delay, then adds it on the UI thread.
     */
    public class BackgroundLoadThread extends Thread {
        @Override
        public void run() {
            // launchInThread becomes true only when both the one-second sleep and loadBackground
            // finish without throwing. An interrupt sent by destroy, or any failure, therefore
            // skips adding the background view.
            boolean launchInThread = false;
            try {
                Thread.sleep(1000);
                loadBackground();
                launchInThread = true;
            } catch (InterruptedException e) {
                Log.e(LOG_TAG, "BackgroundLoadThread interrupted.");
                e.printStackTrace();
            } catch (Exception e) {
                Log.e(LOG_TAG, "BackgroundLoadThread : " + e.toString());
                e.printStackTrace();
            }

            // addBackground changes the view tree, so it is sent to the UI thread. The cast
            // requires the container's context to be an Activity.
            if (launchInThread) {
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addBackground();
                    }
                });
            }
        }
    }

    /**
     * Called through performPageSizeChanged, which setScaleFactor invokes each time the container
     * enters or leaves its unscaled state. The boolean it receives is _isOriginalSize, and the
     * rect is the live _bounds object, not a copy.
     */
    public static interface OnPageSizeListener {
        /**
         * @param scaleLimited
         * @param original
         */
        void onPageSizeChanged(boolean scaleLimited, Constants.Rect original);
    }

    /**
     * performScrollPermitListener fills each callback with isHandledScroll for the opposite
     * gesture direction. For example, content that can still move on a Right gesture allows
     * scrolling to the left. updateBounds pushes all four permits after each bounds change while a
     * listener is set.
     */
    public interface OnLayoutContainerScrollPermit {
        void onScrollToBottomPermitChanged(boolean scrollToBottom);

        void onScrollToLeftPermitChanged(boolean scrollToLeft);

        void onScrollToRightPermitChanged(boolean scrollToRight);

        void onScrollToTopPermitChanged(boolean scrollToTop);
    }

    /**
     * Each callback is raised by the matching performFinished method. That method first notifies
     * the listeners added to this container, holding the list's lock, and then every global
     * listener registered with DispatchListenersManager.
     */
    public interface OnLoadingListener {
        void onFinishedLECreated(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        void onFinishedLELoading(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        void onFinishedLEPreloading(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        void onFinishedLEStarting(LayoutContainer container, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        void onFinishedLoading(LayoutContainer container);

        void onFinishedPreloading(LayoutContainer container);

        void onFinishedUnloading(LayoutContainer container);
    }

    private static final String LOG_TAG = "LayoutContainer";
    /**
     * Handler that updateBounds falls back on when called off the main looper, and on which
     * waitLELoadedSync posts its timeout wake-up and initVideoView posts the video view removal.
     */
    protected Handler _safeHandler = SafeHandler.getInstance().createHandler();
    /**
     * Intent extra holding the class name of the navigation manager to use.
     */
    public static final String NAVIGATION_MANAGER_EXTRA = "Navigation_Manager_Extra";
    /**
     * Factor from page model units to unscaled container pixels, set by the computePadding
     * variants. For example, a 400-wide page filling an 800-wide viewport gives 2. Multiplied by
     * getScale it gives getCurrentLayoutScale, and applyPadding uses it to size the page inside
     * the bounds.
     */
    protected double _screenFitScale = 1;
    /**
     * Scale applied from an enclosing container. Only setScaleFactor with propagateToParent
     * changes it, and that path skips the scale limits. getScale returns the product of this value
     * and _scale.
     */
    protected double _parentScale;

    private boolean _previewIsReady = false;
    private boolean _displayMask = true;
    private boolean _spreadCanSnap = false;
    /**
     * Container set by bindSubLayout. setScaleFactor forwards each controller-driven scale step to
     * it, and updateBounds copies this container's origin into it whenever both have the same
     * layout scale.
     */
    public LayoutContainer _boundContainer;
    /**
     * Viewport the page is laid out in. initBounds and setParentBounds keep the caller's rect
     * itself rather than a copy, so later edits to that rect show up here.
     */
    protected Constants.Rect _parentBounds = new Constants.Rect();
    protected Constants.Rect _parentBoundsInScreen = new Constants.Rect();
    private boolean _isInitializedBounds = false;

    private boolean _preloaded = false;
    /**
     * Raised on the bound container just before updateBounds copies an origin into it. The bound
     * container's own updateBounds then clears the flag instead of copying the origin back, which
     * stops the two containers from updating each other in a loop.
     */
    public boolean _isUpdatedByBoundContainer = false;
    /**
     * Index of the page shown inside a spread. changePage, goToPage, preload, load and
     * performCatchEndGesture write it, and notifyPageIndexChangeListener reports changes to it.
     */
    private int _currentPageIndex;
    protected int _backgroundColor = -1;
    protected int _paddingPaintColor = Color.BLACK;
    Task<Object, Bitmap> _taskPreview;
    Task<Object, Bitmap> _taskProgressiveDownload;
    /**
     * Static, so the VideoView warm-up in initVideoView happens only for the first container that
     * calls it in the process.
     */
    static boolean firstInit = true;

    private Constants.Size _pageOriginalSize;
    private Constants.PageDisplay _pageDisplayMode;
    /**
     * Page paddings in unscaled pixels around the page inside _bounds. applyPadding,
     * getOriginalSize and the bounds getters multiply them by getScale before use.
     */
    protected double _pageVerticalPadding;
    protected double _pageHorizontalPadding;
    /**
     * Half the gap left when the padded page is still shorter or narrower than the viewport.
     * computePaddingDisplayFill sets it to zero or a negative value, and
     * getBoundsLimitWithoutPadding subtracts half of it.
     */
    private double _pageVerticalFillPadding;
    private double _pageHorizontalFillPadding;
    /**
     * Copy of _pageContainer taken in computePadding when the page is fitted into its best layout.
     * setScaleFactor and getBestLayoutVerticalPaddingAtScale measure zoom growth against it. It
     * stays null when no best layout applied.
     */
    private Constants.Rect _initalPageContainer;

    /**
     * computePaddingDisplayFill sets this when the padded page does not reach the viewport edge.
     * computePadding does not reset it, unlike _isFilled and _isFited.
     */
    private boolean _isFillSmaller;
    private boolean _disableFillPadding;
    private boolean _isFilled;
    private boolean _isFited;
    /**
     * Elements keyed by their description ID. Each LayoutContainerOnlyLoadThread run rebuilds this
     * map from scratch.
     */
    private HashMap<String, LayoutElement<?>> _childrenCollection;

    /**
     * Switches drawCache on. computePadding clears it, and only computePaddingSmartFit sets it
     * again, in its height-fit spread branch.
     */
    private boolean _enableCache;
    private GlassPanView _glassPanView;
    private OnLayoutContainerScrollPermit _onLayoutContainerScrollPermit;
    /**
     * Background PDF element shown by addBackground. loadBackground and addBackground both need it
     * to be set before they run.
     */
    private LEPDF _optimisationBackground;
    /**
     * Box of the page inside its best layout, with its origin at the best layout padding.
     * setScaleFactor moves and resizes it while zooming.
     */
    private Constants.Rect _pageContainer;
    /**
     * Shared rect refreshed by getBoundsWithoutPadding. addMoveX and addMoveY read its size, which
     * is why they call getBoundsLimitWithoutPadding first: that call refreshes it.
     */
    private Constants.Rect _boundsWithoutPadding;
    /**
     * While false, addMoveX and addMoveY move the origin without clamping it to the scroll limit,
     * and applyLimit skips its zero moves.
     */
    private boolean _applyLimit = true;
    /**
     * Size request passed when preview bitmaps are built. Each computePadding variant sets it, and
     * preload builds a preview only once it is non-null.
     */
    protected PreviewConstraint _previewSize;

    /**
     * setScaleFactor stores here minus half the growth of the initial page container at the
     * current total scale. Added to the initial best layout padding, it gives the padding left
     * after zooming.
     */
    private double _scaledBestLayoutHorizontalRemoved;
    private double _scaledBestLayoutVerticalRemoved;
    /**
     * Best layout paddings recorded when computePaddingDisplayFit runs with _isFited set. While
     * zooming they are the upper bound of the padding, and getBestLayoutHorizontalPaddingAtScale
     * starts from them.
     */
    private double _initBestLayoutHorizontalPadding;
    private double _initBestLayoutVerticalPadding;
    /**
     * Current best layout paddings. setScaleFactor shrinks them as the page grows and keeps them
     * between zero and their initial values. drawPadding uses them for the band sizes.
     */
    private double _bestLayoutVerticalPadding;
    private double _bestLayoutHorizontalPadding;
    /**
     * Extra scroll room that computePaddingDisplayFill adds when padding bands are drawn. The
     * initial values are recorded only for a page smaller than the viewport.
     */
    private double _initHorizontalScrollPadding;
    private double _initVerticalScrollPadding;
    private double _horizontalScrollPadding;
    private double _verticalScrollPadding;
    /**
     * Content size without padding, cached at the end of computePadding for the width check in
     * drawCache.
     */
    private double _contentHeight;
    private double _contentWidth;

    protected List<Pager> _parentPagers;
    private boolean _isLELoaded;
    protected Page _currentPage;
    /**
     * Cleared by performCatchBeginGesture and set by endGesture, so endGesture runs its reading
     * motion detection at most once per gesture.
     */
    private boolean _endGestureReached = false;

    /**
     * Load step waiting for preload to finish. load(true) stores _loadRunnable here while the
     * container is not yet preloaded, LayoutContainerOnlyLoadThread.postExecute runs it, and
     * unload and destroy drop it.
     */
    private Runnable _postLoad;

    /**
     * Mirrors the reader's zoom setting. While false, applyLimitScale turns every requested factor
     * into 1.
     */
    private boolean _canZoom = true;

    private VideoView _video;
    /**
     * Scale center of the most recent setScaleFactor call. applyLimitScaleAnimation reuses it to
     * zoom back around the same point.
     */
    private double _lastScaleCenterX = 0;
    private double _lastScaleCenterY = 0;
    /**
     * Worker threads. The background thread delays adding _optimisationBackground, the load thread
     * builds the page's elements, and the background-element task loads the page's background
     * elements. destroy cancels or interrupts each one that exists.
     */
    private BackgroundLoadThread _bakcgroundLoadThread;
    private LayoutContainerOnlyLoadThread _layoutContainerLoadThread;
    private LoadLEBackgroundThread _leBackgroundLoadThread;
    /**
     * Navigation manager chosen in the constructor from the launching intent, with the guided
     * navigation manager as fallback. setNavigationManager can replace it.
     */
    protected INavigationManager _navigationManager;

    /**
     * Elements currently added as children. AddElementRunnable fills it on the UI thread, unload
     * keeps it, and destroy empties it after destroying each element.
     */
    protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;

    /**
     * Extra elements that also receive each scale factor in setScaleFactor.
     */
    private final List<LayoutElement<? extends LayoutElementDescription>> _debugReadingMotions = new ArrayList<LayoutElement<? extends LayoutElementDescription>>();

    protected List<OnLoadingListener> _onLoadingListener;

    protected ReadingMotionDetector _RMDetector;

    /**
     * Reused buffers, so the scroll and reading motion paths avoid allocating on each call. They
     * are overwritten on every use.
     */
    private final int[] _locationOnScreenRecycle = new int[2];

    private final Constants.Rect _pageRectForRMRecycle = new Constants.Rect();
    /**
     * Scroll limit saved by goToMarker for content mode 1 pages. _goToMarkerListener restores its
     * size when the marker move ends.
     */
    private Constants.Rect _scrollLimitBeforGoToMarker = null;

    /**
     * Shared rect returned by getBoundsLimitWithoutPadding and overwritten on every call.
     */
    private Constants.Rect _boundsLimitWithoutPadding = new Constants.Rect();
    private final Constants.Size _paddingForRMRecycle = new Constants.Size(0.0d, 0.0d);
    private Rect _cacheRect;
    private Paint _cachePaint;
    /**
     * Left and right view padding from the most recent applyPadding, in pixels.
     */
    private int _cacheLeft, _cacheRight;
    /**
     * Fades the cache strip's paint alpha to zero over 300. startCacheFadeOut starts it when the
     * page leaves its unscaled state.
     */
    private AnimationMultiple _animationFadeOut;
    /**
     * Container rect in the parent's coordinates. The origin turns negative as the content scrolls
     * left or up, and the size includes the scaled page padding on both sides.
     */
    protected Constants.Rect _bounds = new Constants.Rect();
    /**
     * Area the content may scroll over, in the same coordinates as _bounds. The computePadding
     * variants set it, setScaleFactor scales it in place, and addMoveX and addMoveY clamp against
     * it.
     */
    private Constants.Rect _scrollLimit = new Constants.Rect();
    /**
     * Part of the content that is on screen, in content coordinates. updateBounds recomputes it
     * and hands it to every element. The load tasks also give it to each new element before its
     * initBounds.
     */
    protected Constants.Rect _visibleRect = new Constants.Rect();

    /**
     * Zoom of this container alone. It changes only through setScaleFactor, subject to
     * applyLimitScale.
     */
    protected double _scale = 1.0f;

    /**
     * Extra pixels the content may scroll past its bottom. addMoveY adds it to the content height,
     * and unload resets it to zero.
     */
    protected int _bottomOffset = 0;

    /**
     * True while both _parentScale and _scale equal 1. setScaleFactor updates it and notifies
     * _onPageSizeListener when it changes.
     */
    protected boolean _isOriginalSize = true;

    /**
     * Side the page is entered from. RIGHT starts at the spread's last page and right edge, BOTTOM
     * starts at the bottom edge, and RIGHT also makes the background task process its elements in
     * reverse.
     */
    protected SnapDirectionType _snapArticleDirection = SnapDirectionType.LEFT;
    /**
     * Enables the limits in applyLimitScale. While false, the requested factor is applied
     * unchanged.
     */
    private boolean _isScaleLimited = true;

    protected boolean _isAutorizedScale = true;
    /**
     * Lifecycle state, set in turn by updateModel, preload, load, start, unload and destroy.
     * hardRefresh saves it and replays the steps up to it.
     */
    private ILayoutPager.ComponentStateType _stateType = ILayoutPager.ComponentStateType.WaitingModel;
    private boolean _isActivatedParallaxAnimation = true;
    private boolean _isLoadedPreview = false;
    /**
     * Guards against starting the elements twice: start and _loadRunnable each start them only
     * when the other has not already done so. unload and destroy clear it.
     */
    private boolean _isOnStartCalled = false;
    /**
     * Set once _loadRunnable has registered and loaded the elements. start starts elements only
     * after this is true.
     */
    private boolean _isLEAdded = false;
    private final Constants.Rect _rectInScreenPhone = new Constants.Rect();
    private final Constants.Rect _rectLimitRecycle = new Constants.Rect();
    private final Constants.Rect _rectContentBoundsRecycle = new Constants.Rect();
    private final int _leContentloaded = 0;

    private boolean _isStarted;

    /**
     * Event well listener created for this container in the constructor and exposed through
     * getEventWellListener.
     */
    protected LayoutContainerEventWellListener _eventWellListener;
    protected List<OnCatchEventWellListener> _onCatchEventWellListeners;
    /**
     * Reflow detector, activated in start and deactivated in unload.
     */
    private final ReflowDetector _reflowDetector;

    /**
     * Runs move, snap and fling animations on this container. The constructor also registers the
     * navigation mask as a listener on it.
     */
    protected LayoutContainerAnimManager _animationsManager;
    /**
     * Number of synchronous element loads still pending, guarded by _lockSyncLoading.
     * waitLELoadedSync blocks until it reaches zero.
     */
    private int _nbrLESyncLoading;
    /**
     * Full-size thumbnail view added as the first child in the constructor, so later children draw
     * above it. It shows the page preview set through setPreviewBitmap.
     */
    protected ImageView _backGroundThumbView;
    /**
     * Handler for delayed UI work: restoring quality, pending actions, glass pan fade-outs,
     * element adds and load thread resumes.
     */
    private final Handler _handler;
    /**
     * Static paint shared by all containers for debug zones. drawZone changes its color and style
     * on each call.
     */
    private static Paint _paintDebug = new Paint();

    private Paint _paintFillDebug;

    private final Paint _highlightPaint;

    /**
     * Highlight rects in page-relative units from 0 to 1, drawn by drawHighlight.
     */
    private final List<Constants.Rect> _relativeHighlightRects;

    /**
     * Alpha applied to the highlight paint before each draw, so setSceneAlphaHighlight can change
     * it separately from the color that updateModel sets.
     */
    private int _alphaHighlight;

    private final Paint _paddingPaint;

    /**
     * Display size read once at construction. drawCache compares the content width with its x.
     */
    private final Point _screenSize;

    /**
     * Navigation mask, created only when masks are enabled in the engine settings. drawMask paints
     * it last.
     */
    protected RectMask _navigationMask;

    /**
     * Debug zones that draw outlines while guided reading debug is on. setDebugReadingMotion keeps
     * one zone here.
     */
    private final List<Constants.Rect> _debugZone = new ArrayList<Constants.Rect>();

    /**
     * Background loading flags. loadBackground clears the force flag, optimizationBackground
     * clears it when there is nothing new to load, and addBackground sets the loaded flag.
     */
    private boolean _forceLoadBackground = true;
    private boolean _loadedBackground = false;

    /**
     * request a redraw of the content
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        @Override
        public void run() {
            // The padding depends on the current scale, so it is applied again before the layout
            // pass that moves the view.
            applyPadding();
            requestLayout();
        }
    };

    /**
     * Monitor for _nbrLESyncLoading. decrPDFLoadedSync and the timeout runnable notify on it, and
     * waitLELoadedSync waits on it.
     */
    private final Object _lockSyncLoading = new Object();
    /**
     * Set from the page's reflow settings in updateModel. They switch drawHighlight and drawCache
     * on and off.
     */
    private boolean _isSceneHighlightEnabled = false;
    private boolean _isPageOverlayEnabled = false;
    /**
     * Set by computePaddingDisplayFit during the best layout step: vertical when the bands go
     * above and below the page, horizontal when they go left and right.
     */
    private boolean _enableVerticalPaddingDraw = false;
    private boolean _enableHorizontalPaddingDraw = false;
    /**
     * Non-null while the zoom-back animation runs, so applyLimitScaleAnimation does not start a
     * second one at the same time.
     */
    private AnimationMultiple _zoomLimitAnimation = null;

    protected OnPageSizeListener _onPageSizeListener;

    private OnPageIndexChangeListener _pageIndexChangeListener;

    private boolean _isLongPressEnded;

    /**
     * Listener that goToMarker attaches for the marker move.
     */
    AnimationMultiple.AnimationMultipleListener _goToMarkerListener = new AnimationMultiple.AnimationMultipleListener() {

        @Override
        public void onAnimationMultipleStopped(Object animation) {
            // A stopped move still gives touch handling back to the event well.
            EventWellLayout.getInstance(getContext()).activate();
        }

        @Override
        public void onAnimationMultipleStarted(Object animation) {
        }

        @Override
        public void onAnimationMultipleEnded(Object animation) {

            // Detached first, so later animations run by the manager do not call this listener
            // again.
            getAnimationsManager().setAnimationMultipleListener(null);

            updateBounds();
            EventWellLayout.getInstance(getContext()).activate();

            // For content mode 1 pages, goToMarker widened the scroll limit to the whole bounds.
            // The saved size comes back here, placed at the new origin, so the page scrolls from
            // where the move ended.
            if (_currentPage != null && _currentPage.getPageContentMode() == 1) {
                _scrollLimit.origin.x = _bounds.origin.x;
                _scrollLimit.origin.y = _bounds.origin.y;
                _scrollLimit.size.width = _scrollLimitBeforGoToMarker.size.width;
                _scrollLimit.size.height = _scrollLimitBeforGoToMarker.size.height;
            }

            // Clamps the position against the restored limit and refreshes the layout.
            applyLimit();
        }

        @Override
        public void onAnimationMultipleChanged(Object animation, float[] value) {
        }
    };

    /**
     * Posted by initializeForParallax 50 after the latest pager scroll event. Each new event
     * pushes it back.
     */
    Runnable _enableQualityTimeOut = new Runnable() {
        @Override
        public void run() {
            enableQuality();
        }
    };

    /**
     * Reloads the container once its resources become available.
     */
    PropertyChangeListener _resourcesListener = new PropertyChangeListener() {
        @Override
        @SuppressLint("NewApi")
        public void propertyChange(PropertyChangeEvent event) {
            // The new value is a Boolean, and only a change to true triggers reloading.
            if ((Boolean) event.getNewValue()) {
                // The current page is preloaded without reinitialising its bounds, then loaded and
                // started right away. Any other page is only preloaded, which reinitialises its
                // bounds.
                if (_currentPage.getStatus().isCurrentPage()) {
                    preload(SnapDirectionType.LEFT, false);
                    load();
                    start();
                } else {
                    preload(SnapDirectionType.LEFT);
                }
            }
        }
    };

    /**
     * Registers the layout elements to the event well and loads them,
     * then starts them if the container is already started.
     */
    Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            // Reports a run outside the main thread without stopping, since the loop below touches
            // views and the event well.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Thread.dumpStack();
            }
            EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
            _isLEAdded = true;
            // Elements of a sublayout container register at the event well position of their
            // parent's listener. Elements of a top-level container register at position 0.
            int eventPosition = LayoutContainer.this instanceof SubLayoutContainer
                    ? eventWell.getViewToReceiveEventPosition(((SubLayoutContainer) LayoutContainer.this).getParentEventWell()) : 0;
            for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements) {
                // Each element is registered for touch events before it loads.
                eventWell.addViewToReceiveEvents(eventPosition, layoutElement.getEventWellListener());
                layoutElement.load();
            }

            // Tells the first element's action controller that the page is ready, once the
            // elements are loaded.
            launchPendingActions();

            performFinishedLELoading(_layoutElements);

            // If start ran before the elements existed, the elements start here instead.
            // _isOnStartCalled then prevents start from starting them a second time.
            if (_stateType == ILayoutPager.ComponentStateType.Started && !_isOnStartCalled) {
                for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements) {
                    layoutElement.start();
                }

                _isOnStartCalled = true;
                initMarkerChannels();
            }
        }
    };

    DispatchEvent4<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection, Constants.Point> _onCatchBeginGestureEvent = new DispatchEvent4<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection, Constants.Point>(OnCatchEventWellListener.class) {
        @Override
        public void dispatch(OnCatchEventWellListener listener, LayoutContainer container, ITouchEventWell.GestureType eventType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
            // Adapts the begin-gesture event for DispatchListenersManager.
            // performCatchBeginGesture dispatches it to global listeners, and the end-gesture
            // adapter below works the same way.
            listener.onCatchBeginGesture(container, eventType, gestureDirection, point);
        }
    };

    DispatchEvent3<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection> _onCatchEndGestureEvent = new DispatchEvent3<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection>(OnCatchEventWellListener.class) {
        @Override
        public void dispatch(OnCatchEventWellListener listener, LayoutContainer container, ITouchEventWell.GestureType eventType, ITouchEventWell.GestureDirection gestureDirection) {
            listener.onCatchEndGesture(container, eventType, gestureDirection);
        }
    };

    static {
        // The shared debug paint starts as a 2-pixel red stroke.
        _paintDebug.setStrokeWidth(2.0f);
        _paintDebug.setColor(Color.RED);
        _paintDebug.setStyle(Paint.Style.STROKE);
    }

    public LayoutContainer(Context context) {
        super(context);
        // The navigation manager can be chosen by the launching activity
        if (context instanceof Activity) {
            Intent intent = ((Activity) context).getIntent();
            if (intent != null && intent.getExtras() != null) {
                // The extra names a class, which the factory maps to a manager. With extras but no
                // such name, the field is set to null and the fallback below applies.
                String navigationManagerClassName = intent.getStringExtra(NAVIGATION_MANAGER_EXTRA);
                if (navigationManagerClassName != null) {
                    _navigationManager = NavigationManagerFactory.getInstance().getNavigationManager(navigationManagerClassName);
                } else {
                    _navigationManager = null;
                    Log.e(LOG_TAG, "Constructor : Invalid INavigationManager class name as extra.");
                }
            }
        }
        // Covers every case where no manager was set: a context that is not an Activity, an intent
        // without extras, or a missing extra.
        if (_navigationManager == null) {
            _navigationManager = NavigationManagerFactory.getInstance().getNavigationManager(GuidedNavigationManager.class.getName());
        }
        // FrameLayout skips its own draw by default. The overlays painted in draw need it to run.
        setWillNotDraw(false);
        _layoutElements = new ArrayList<>();
        _onLoadingListener = new ArrayList<>();
        _parentScale = 1.0;
        // _bounds is still empty here, so the params start at zero size with no margins until
        // updateBounds sets them.
        setLayoutParams(generateDefaultLayoutParams());
        _eventWellListener = new LayoutContainerEventWellListener(this);
        _onCatchEventWellListeners = new ArrayList<>();
        _reflowDetector = new ReflowDetector();
        // Created before the mask, because the mask registers itself with this manager.
        _animationsManager = new LayoutContainerAnimManager(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _backGroundThumbView = new ImageView(getContext());
        _backGroundThumbView.setLayoutParams(params);
        _backGroundThumbView.setScaleType(ImageView.ScaleType.FIT_XY);
        _handler = SafeHandler.getInstance().createHandler();
        _highlightPaint = new Paint();
        _highlightPaint.setColor(Color.parseColor("#006666FA"));
        // The highlight alpha is kept separately because drawHighlight reapplies it on every
        // frame.
        _alphaHighlight = _highlightPaint.getAlpha();
        _paddingPaint = new Paint();
        _paddingPaint.setColor(_paddingPaintColor);
        _relativeHighlightRects = new ArrayList<>();
        // Added as the first child, so element views added later cover it.
        addView(_backGroundThumbView);
        _screenSize = DeviceUtils.getDisplaySize(getContext());
        _displayMask = ReaderEngineSettings.MASK_ENABLED;
        if (_animationsManager != null && _displayMask) {
            _navigationMask = new RectMask(this);
            _animationsManager.addNavigationAnimationListener(_navigationMask);
        }
        // Sets up the cache strip paint and its fade-out animation.
        buildCache();
    }

    private void animateGoToPageInSpread(boolean defaultAnimation, Constants.Rect rect, AnimationMultiple.AnimationMultipleListener listener) {
        // The caller's listener receives the end of this move. defaultAnimation selects the
        // two-argument move; otherwise the extra argument 1 is passed to the animation manager.
        getAnimationsManager().setAnimationMultipleListener(listener);
        if (defaultAnimation) {
            getAnimationsManager().startAnimationMoveToRect(rect, 1.0);
        } else {
            getAnimationsManager().startAnimationMoveToRect(rect, 1.0, 1);
        }
        // The index listener is told right away, before the move has finished.
        notifyPageIndexChangeListener(_currentPageIndex);
    }

    private void buildCache() {
        // Builds the paint for the strip drawn by drawCache, and a fade that runs from the paint's
        // current alpha down to 0 over 300. With the default opaque black, that alpha is 255.
        _cacheRect = new Rect();

        _cachePaint = new Paint();
        _cachePaint.setColor(_paddingPaintColor);
        _animationFadeOut = new AnimationMultiple(_cachePaint.getAlpha(), 0f, 300);
        _animationFadeOut.addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {
            @Override
            public void onAnimationMultipleStopped(Object animation) {
            }

            @Override
            public void onAnimationMultipleStarted(Object animation) {
            }

            @Override
            public void onAnimationMultipleEnded(Object animation) {
            }

            @Override
            public void onAnimationMultipleChanged(Object animation, float[] value) {
                // Each frame writes the faded alpha into the paint and redraws the container.
                _cachePaint.setAlpha((int) value[0]);
                invalidate();
            }
        });
    }

	/**
	 * Update maximum scroll point, scale, point of view. We want the page to be
	 * full screen, but we don't want deteriorate the viewing quality. Original
	 * size of page is for example 1024x768, we are looking to position this
	 * scaled view in the center of the screen.
	 */
	private void computePaddingSmartFill(Constants.Rect pageRect) {
		// wp and hp are the page size in model units, and wpl and hpl are the size of the page's
		// parent layout. A zero layout side means that size is not known.
		double wp = 1f * _currentPage.getSize().width;
		double hp = 1f * _currentPage.getSize().height;

		double targetRatio = 1f * pageRect.size.width / pageRect.size.height;
		double rp = 1f * wp / hp;
		double wpl = _currentPage.getParentLayout().getLayoutDescription().getSize().width;
		double hpl = _currentPage.getParentLayout().getLayoutDescription().getSize().height;

		// The plain fit is used in two cases: the layout size is unknown and the page ratio is
		// within a factor of two of the target ratio, or the layout is at least as large as the
		// page in both directions. With a target ratio of 0.75, page ratios from 0.375 to 1.5
		// qualify for the first case.
		if (((wpl == 0 || hpl == 0) && (rp < 2 * targetRatio && rp > targetRatio / 2)) || (wpl >= wp && hpl >= hp)) {
			computePaddingDisplayFit(
				new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height),
				pageRect);

		} else if (hpl > 0) {
			// A layout wider than it is tall is scaled so its height matches the bounds height.
			// Bounds 1000 high over a layout 500 high gives 2, so a 400 by 300 page becomes 800 by
			// 600, and the spare parent width is split evenly between both sides.
			if (hpl < wpl) {
				_screenFitScale = 1f * _bounds.size.height / hpl;
				double w = wp * _screenFitScale;
				double h = hp * _screenFitScale;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)w, false);
				_pageVerticalPadding = 0;
				_pageHorizontalPadding = (_parentBounds.size.width - w) / 2;
				// The horizontal padding is added on both sides, so the bounds width becomes the
				// parent width.
				w += _pageHorizontalPadding * 2;
				_bounds.size.width = w;
				_bounds.size.height = h;
			} else {
				// Otherwise the layout width is matched to the bounds width, and the scaled layout
				// height is centred vertically: the vertical padding is half the amount by which
				// the bounds height exceeds it.
				_screenFitScale = 1f * _bounds.size.width / wpl;
				double w = wp * _screenFitScale;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)w, false);
				double hs = hpl * _screenFitScale;
				_pageVerticalPadding = (_bounds.size.height - hs) / 2;
				_pageHorizontalPadding = 0;
				w += _pageHorizontalPadding * 2;
				double h = hp * _screenFitScale + _pageVerticalPadding * 2;
				_bounds.size.width = w;
				_bounds.size.height = h;
			}

		} else {
			// With no layout height, a layout narrower than the bounds uses wpl divided by the
			// bounds width as its scale and is centred horizontally in the parent. Otherwise the
			// page fills the bounds.
			if (wpl < _bounds.size.width) {
				_screenFitScale = 1f * wpl / _bounds.size.width;
				double h = hp * _screenFitScale;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)wpl, false);
				_pageVerticalPadding = 0;
				_pageHorizontalPadding = (_parentBounds.size.width - wpl) / 2;
				wpl += _pageHorizontalPadding * 2;
				_bounds.size.width = wpl;
				_bounds.size.height = h;
			} else {
				computePaddingDisplayFill(
					new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height),
					_bounds, true);
			}
		}

		// The scroll limit covers the whole computed bounds.
		_scrollLimit.origin.x = _bounds.origin.x;
		_scrollLimit.origin.y = _bounds.origin.y;
		_scrollLimit.size.width = _bounds.size.width;
		_scrollLimit.size.height = _bounds.size.height;
	}

	/**
	 * Update maximum scroll point, scale, point of view. We want the page to be
	 * full screen, but we don't want deteriorate the viewing quality. Original
	 * size of page is for example 1024x768, we are looking to position this
	 * scaled view in the center of the screen.
	 */
	private void computePaddingSmartFit(Constants.Rect pageRect, boolean replaceAbsLayoutElement) {
		// Nothing is computed until initBounds has given the container a width.
		if (_bounds.size.width == 0) {
			return;
		}

		// Progressive
		if (pageRect.size.width > pageRect.size.height || !(_currentPage instanceof Spread) ||
			((Spread)_currentPage).getPages().size() == 0) {
			computePaddingDisplayFit(
				new Constants.Rect(0, 0, _currentPage.getSize().width, _currentPage.getSize().height),
				pageRect);

		} else {
			// Snapping between pages is allowed only in these spread layouts; computePadding
			// clears the flag beforehand.
			_spreadCanSnap = true;

			// Left and right pages
			_bounds.origin.x = 0;
			_bounds.origin.y = 0;

			// The first page's size stands for one page of the spread, and h is the full spread
			// height.
			Constants.Size widthPages = ((Spread)_currentPage).getPages().get(0).getSize();
			double w = widthPages.width;
			double h = ((Spread)_currentPage).getSize().height;

			// Spread Mode, set two pages on the screen
			double r = widthPages.width / widthPages.height;
			double rs = _parentBounds.size.width / _parentBounds.size.height;

			// When one page is relatively wider than the viewport, each page is scaled to the
			// viewport width. Two 600-wide pages in an 800-wide viewport give 1600 over 1200, a
			// scale of about 1.33, and a bounds width of 1600.
			if (r > rs) {
				_enableCache = false;
				// One-to-one, full screen and scrolling editorial
				w = 0;
				for (Page p : ((Spread)_currentPage).getPages()) {
					w += p.getSize().width;
				}

				double ww = w;
				w = _parentBounds.size.width * ((Spread)_currentPage).getPages().size();
				_screenFitScale = w / ww;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int)(ww * _screenFitScale),
					false);

				h = h * _screenFitScale;
				// The vertical padding is taken from the previous bounds height, before the bounds
				// height is set to the parent height.
				_pageVerticalPadding = (_bounds.size.height - h) / 2;
				_pageHorizontalPadding = 0;
				_bounds.size.height = _parentBounds.size.height;
				_bounds.size.width = ww * _screenFitScale;

			} else if (replaceAbsLayoutElement) {
				// Otherwise the spread is scaled to the bounds height. Bounds 1000 high over a
				// spread 800 high gives 1.25, so a 600-wide first page becomes 750, and in an
				// 800-wide parent each side gets 25 of padding.
				_enableCache = true;
				double ht = _bounds.size.height;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int)ht, false);
				_screenFitScale = ht / h;

				double wr = w * _screenFitScale;
				_pageVerticalPadding = 0;
				_pageHorizontalPadding = (_parentBounds.size.width - wr) / 2;

				// The padding is dropped when one scaled page fits inside the parent but the whole
				// scaled spread is wider, so the spread starts flush with the left edge.
				if ((wr < _parentBounds.size.width) &&
					(_currentPage.getSize().width * _screenFitScale > _parentBounds.size.width)) {
					_pageHorizontalPadding = 0;
				}

				// The bounds width is the scaled spread width plus the padding on both sides.
				w = (((Spread)_currentPage).getSize().width * _screenFitScale) +
					(_pageHorizontalPadding * 2);
				h = ht;

				_bounds.size.height = h;
				_bounds.size.width = w;

			} else {
				// Without replaceAbsLayoutElement the same height fit applies, but the horizontal
				// padding is the whole spare width of one page instead of half of it, and the
				// cache stays off.
				double ht = _bounds.size.height;
				_previewSize = new PreviewConstraint(
					PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int)ht, false);
				_screenFitScale = ht / h;
				_pageVerticalPadding = 0;
				_pageHorizontalPadding = _parentBounds.size.width - w * _screenFitScale;
				w = (((Spread)_currentPage).getSize().width * _screenFitScale) +
					(_pageHorizontalPadding * 2);
				h = ht;

				_bounds.size.height = h;
				_bounds.size.width = w;
			}
		}

		// As in the other layouts, the scroll limit follows the new bounds.
		_scrollLimit.origin.x = _bounds.origin.x;
		_scrollLimit.origin.y = _bounds.origin.y;
		_scrollLimit.size.width = _bounds.size.width;
		_scrollLimit.size.height = _bounds.size.height;
	}

	private void drawCache(Canvas canvas) {
		// The opaque strip is drawn only when the page overlay is on, the spread layout has
		// enabled the cache, and the content is wider than the screen.
		if (_isPageOverlayEnabled && _enableCache && _contentWidth > _screenSize.x) {
			int ht = (int)_bounds.origin.y;
			int h = (int)_bounds.size.height;
			// At original size the strip is recomputed from the scroll position and stored in
			// _cacheRect for use once the page is zoomed.
			if (_isOriginalSize) {
				_cachePaint.setAlpha(255);
				// Near the left edge, the strip is 20 pixels plus the left padding wide. It starts
				// just past the middle of the content, shifted by twice the scroll offset and by
				// the right padding.
				if (Math.round(Math.abs(_bounds.origin.x)) <= getPaddingLeft()) {
					int l = (int)(getPaddingRight() + _contentWidth / 2 + Math.abs(_bounds.origin.x) * 2);
					int w = 20;
					canvas.drawRect(l, ht, l + w + getPaddingLeft(), ht + h, _cachePaint);
					_cacheRect.set(l, ht, l + w + getPaddingLeft(), ht + h);
				} else {
					// Scrolled to the middle or beyond, the strip starts at the scroll offset and
					// spans whatever remains of the right padding past the middle.
					if (Math.round(Math.abs(_bounds.origin.x)) >= Math.round(Math.abs(_contentWidth / 2)) - getPaddingRight()) {
						int l = (int)(Math.round(Math.abs(_bounds.origin.x)));
						int w = (int)((getPaddingRight() - Math.round(Math.abs(_contentWidth / 2 - Math.abs(_bounds.origin.x)))));
						canvas.drawRect(l, ht, l + w, ht + h, _cachePaint);
						_cacheRect.set(l, ht, l + w, ht + h);
					}
				}
			} else {
				// When zoomed, the stored strip is redrawn relative to the scroll offset. Before a
				// quarter of the content width it keeps its stored edges; beyond that it keeps
				// only its width, starting at the offset. At exactly a quarter nothing is drawn.
				int l = (int)(Math.abs(_bounds.origin.x));
				if (Math.round(Math.abs(_bounds.origin.x)) < (Math.round(Math.abs(_contentWidth / 4)))) {
					canvas.drawRect(l + _cacheRect.left, ht, l + _cacheRect.right, ht + h, _cachePaint);
				} else if (Math.round(Math.abs(_bounds.origin.x)) > (Math.round(Math.abs(_contentWidth / 4)))) {
					canvas.drawRect(l, ht, l + (_cacheRect.right - _cacheRect.left), ht + h, _cachePaint);
				}
			}
		}
	}

	private void drawHighlight(Canvas canvas) {
		// Relative rects are scaled by the page size captured when they were set, times the
		// current scale, then shifted by the scaled page padding. For example, x 0.25 on an
		// 800-wide page at scale 2 with padding 10 lands at 400 + 20 = 420.
		if (_isSceneHighlightEnabled) {
			_highlightPaint.setAlpha(_alphaHighlight);
			for (Constants.Rect r : _relativeHighlightRects) {
				int l = (int)(r.origin.x * _pageOriginalSize.width * getScale());
				int t = (int)(r.origin.y * _pageOriginalSize.height * getScale());
				int w = (int)(r.size.width * _pageOriginalSize.width * getScale());
				int h = (int)(r.size.height * _pageOriginalSize.height * getScale());
				l += _pageHorizontalPadding * getScale();
				t += _pageVerticalPadding * getScale();
				canvas.drawRect(l, t, l + w, t + h, _highlightPaint);
			}
		}
	}

	private void drawMask(Canvas canvas) {
		// The mask is drawn only when it exists and is displayed, the navigation manager is
		// running, and its navigator has masks enabled.
		if(_navigationMask != null && _displayMask) {
			if(_navigationManager != null && _navigationManager.isRunning()
					&& _navigationManager.getNavigator() != null
					&& _navigationManager.getNavigator().isMaskEnabled()) {
				_navigationMask.draw(canvas);
			}
		}
	}

	private void drawPadding(Canvas canvas) {
		// The bands cover the best layout padding at fixed places in the viewport: offsetting by
		// the negative origin turns viewport coordinates into container coordinates. Each band is
		// grown 2 pixels past its edges.
		if (_enableVerticalPaddingDraw) {
			int intersectifier = 2;
			float l = (float)-_bounds.origin.x - intersectifier;
			float t = (float)-_bounds.origin.y - intersectifier;
			float r = (float)(-_bounds.origin.x + _bounds.size.width);
			float b = (float)(-_bounds.origin.y + _bestLayoutVerticalPadding);

			// Top band, from the viewport top down to the best layout vertical padding.
			canvas.drawRect(l, t, r + intersectifier, b + intersectifier, _paddingPaint);

			l = (float)-_bounds.origin.x - intersectifier;
			// Bottom band, from the padding above the viewport bottom down to the viewport bottom.
			t = Math.round(-_bounds.origin.y + Math.round(_parentBounds.size.height - _bestLayoutVerticalPadding)) - intersectifier;
			r = (float)(-_bounds.origin.x + _bounds.size.width) + intersectifier;
			b = (float)(-_bounds.origin.y + _parentBounds.size.height) + intersectifier;

			canvas.drawRect(l, t, r, b, _paddingPaint);

		} else if (_enableHorizontalPaddingDraw) {
			float intersectifier = 2;
			float l = (float)-_bounds.origin.x - intersectifier;
			float t = (float)-_bounds.origin.y - intersectifier;
			float r = (float)(-_bounds.origin.x + _bestLayoutHorizontalPadding) + intersectifier;
			float b = (float)(-_bounds.origin.y + _bounds.size.height) + intersectifier;
			canvas.drawRect(l, t, r, b, _paddingPaint);

			l = Math.round(-_bounds.origin.x + Math.round(_parentBounds.size.width - _bestLayoutHorizontalPadding)) - intersectifier;
			t = (float)-_bounds.origin.y - intersectifier;
			r = (float)(-_bounds.origin.x + _parentBounds.size.width) + intersectifier;
			b = (float)(-_bounds.origin.y + _bounds.size.height) + intersectifier;

			canvas.drawRect(l, t, r, b, _paddingPaint);
		}
	}

	private void drawZone(Canvas canvas, Constants.Rect rect, int strokeColor, int fillColor) {
		// The zone is converted to screen coordinates at the current scale, capped at the zoom
		// max. A fillColor of -1 skips the fill; any other value fills first, then the rect is
		// stroked with strokeColor.
		if (rect != null) {
			rect = computeRelativeRectToScreen(rect, getScale());

			if (fillColor > -1) {
				_paintDebug.setColor(fillColor);
				_paintDebug.setStyle(Paint.Style.FILL);

				canvas.drawRect(
					(float)(rect.origin.x), (float)(rect.origin.y),
					(float)(rect.origin.x + rect.size.width),
					(float)(rect.origin.y + rect.size.height), _paintDebug);
			}

			_paintDebug.setColor(strokeColor);
			_paintDebug.setStyle(Paint.Style.STROKE);

			canvas.drawRect(
				(float)(rect.origin.x),
				(float)(rect.origin.y),
				(float)(rect.origin.x + rect.size.width),
				(float)(rect.origin.y + rect.size.height), _paintDebug);
		}
	}

	private void hideGlasspane(ITouchEventWell.GestureType gestureType) {
		// Every gesture except a touch up, including a null type, asks the glass pane listeners to
		// hide feature 0.
		if (gestureType == null || !(gestureType == ITouchEventWell.GestureType.TouchUp)) {
			DispatchListenersManager.getInstance().perform(new DispatchEvent<OnGlasspaneChangeRequest>(OnGlasspaneChangeRequest.class) {
				@Override
				public void dispatch(OnGlasspaneChangeRequest listener) {
					listener.requestFeatureVisibility(0, false, true, null);
				}
			});
		}
	}

	private void initVideoView(Context context) {
		// Only the first container in the process adds an invisible zero-size VideoView. The
		// handler removes it again on a later turn of the loop.
		if (firstInit) {
			_video = new VideoView(context);
			_video.setVisibility(INVISIBLE);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(0, 0, Gravity.CENTER);
			_video.setLayoutParams(lp);
			addView(_video);
			_safeHandler.post(new Runnable() {
				@Override
				public void run() {
					removeView(_video);
					_video = null;
				}
			});
			firstInit = false;
		}
	}

	private boolean isResourceAvailable() {
		// When the status says resources are missing and the page names a resource file, a
		// persisted map is checked for that name. The outcome is written back into the page
		// status, so later status reads agree with it.
		String targetFile = _currentPage.getResourceName();
		boolean resourceReady = _currentPage.getStatus().isResourcesAvailable();
		if (targetFile != null && !resourceReady) {
			@SuppressWarnings("unchecked")
			HashMap<String, String> unzipHashMap = (HashMap<String, String>)Persistor.getInstance().getEntry(
				"com.ralvavan.tasks.ZavePartBuilderTask");
			if (unzipHashMap != null) {
				resourceReady = unzipHashMap.containsKey(targetFile);
			}
		}
		_currentPage.getStatus().setResourcesAvailable(resourceReady);
		return resourceReady;
	}

	private void launchPendingActions() {
		// Only the first element's action listener is consulted, and only when it is an
		// AveActionController.
		if(!_layoutElements.isEmpty()) {
			Object aveActionListener = _layoutElements.get(0).getAveActionListener();
			if(aveActionListener != null && aveActionListener instanceof AveActionController) {
				final AveActionController controller = (AveActionController)aveActionListener;
				// Posted so the controller runs after the current load step. _currentPage is
				// checked again because destroy may have cleared it in the meantime.
				_handler.post(new Runnable() {
					@Override
					public void run() {
						if(_currentPage != null) {
							controller.onReadyForActions(_currentPage.getArticleIndex(), _currentPage.getIndexInArticle());
						}
					}
				});
			}
		}
	}

	private void optimizationBackground() {
		// currentDescription describes the background already held, if there is one.
		LEPDFDescription currentDescription = null;
		if (_optimisationBackground != null) {
			currentDescription = _optimisationBackground.getLayoutElementDescription();
		}

		LEPDFDescription lepdfDescription = null;
		boolean hasBackground = false;
		// Picks the first PDF description among the page's elements.
		for (LayoutElementDescription layoutElementDescription : _currentPage.getLayoutElements()) {
			if (layoutElementDescription instanceof LEPDFDescription && !hasBackground) {
				lepdfDescription = (LEPDFDescription)layoutElementDescription;
				hasBackground = true;
			}
		}

		// No background, or the optimisationBackground is the same as the last one
		if (lepdfDescription == null ||
			(currentDescription != null && lepdfDescription.getID().contentEquals(currentDescription.getID()))) {

			// Forcing the background load is dropped when the page has no PDF element, or when
			// that element is the one already held.
			_forceLoadBackground = false;

		} else {
			_currentPage.getReaderSettings().getDocumentType();
		}
	}

	private void performScrollPermitListener() {
		// Each permit is the scroll check for the opposite gesture. For example, permission to
		// scroll left means the content can still move on a Right gesture.
		if (_onLayoutContainerScrollPermit != null) {
			_onLayoutContainerScrollPermit
				.onScrollToLeftPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Right));
			_onLayoutContainerScrollPermit
				.onScrollToRightPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Left));
			_onLayoutContainerScrollPermit.onScrollToTopPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Bottom));
			_onLayoutContainerScrollPermit
				.onScrollToBottomPermitChanged(isHandledScroll(ITouchEventWell.GestureDirection.Top));
		}
	}

	private void preloadTiles(float init, Constants.Rect rect) {
		DeviceUtils.getDisplaySize(getContext());

		// Each PDF element gets the rect moved from container coordinates to content coordinates
		// by the view padding. A rect with zero width and height is passed as null.
		int size = _layoutElements.size();
		int location[] = new int[2];

		for (int i = 0; i < size; i++) {
			LayoutElement<?> layoutElement = _layoutElements.get(i);
			if (layoutElement instanceof AbsLEPDF) {
				Constants.Rect f = rect;

				if (f != null) {
					// Copied so the caller's rect keeps its coordinates.
					f = new Constants.Rect(rect);
					f.origin.x -= getPaddingLeft();
					f.origin.y -= getPaddingTop();

					layoutElement.getLocationOnScreen(location);

					if (f.size.width == 0 && f.size.height == 0) {
						f = null;
					}
				}

				((AbsLEPDF)layoutElement).preloadRect(init, f);
			}
		}
	}

    public void bindSubLayout(final LESubLayout subLayout) {
        // Stores the sublayout's current container as the bound container, used for scale and
        // position mirroring.
        this._boundContainer = subLayout.getCurrentLayoutContainer();
    }

    public void applyLimit() {
        // Zero moves clamp the current origin to the scroll limit without moving it. The bounds
        // are pushed to the layout either way.
        if (this._applyLimit) {
            this.addMoveY(0.0F);
            this.addMoveX(0.0F);
        }

        this.updateBounds();
    }

    public void applyLimitScale(final boolean isLimited) {
        this._isScaleLimited = isLimited;
    }

    public double applyLimitScale(final double pScale) {
        // Returns the factor actually applied to _scale. With limits off or no page, this is the
        // request unchanged.
        double newScale = pScale;
        if (this._isScaleLimited && this._currentPage != null) {
            double currentWidth = this._currentPage.getSize().width;
            double currentHeight = this._parentBounds.size.height;
            double zoomMax = this.getZoomMax();
            // A shrinking request that would leave the bounds no larger than the parent in either
            // dimension becomes 1 / _scale, which brings _scale exactly to 1. At _scale 1.5, a
            // request of 0.5 on 1200-wide bounds in an 800-wide parent returns about 0.667.
            if (pScale < 1.0D
                    && (this._bounds.size.width * pScale <= this._parentBounds.size.width
                    || this._bounds.size.height * pScale <= this._parentBounds.size.height)) {
                newScale = 1.0D / this._scale;
            }

            // Zoom is frozen while the reader forbids it, the resources are missing, or the glass
            // pan is visible. The isResourceAvailable call also refreshes the page status.
            if (!this._canZoom || !this.isResourceAvailable() || (this._glassPanView != null && this._glassPanView.getVisibility() == VISIBLE)) {
                newScale = 1.0D;
            }
        }

        return newScale;
    }

    /**
     * Animation to apply the limit visually after scaling.
     */
    public void applyLimitScaleAnimation() {
        // Starts only when the scale exceeds the zoom max and no limit animation is running. Touch
        // handling is turned off for the duration, and both the end and stop callbacks turn it
        // back on.
        final double maxScale = this.getZoomMax();
        if (this.getScale() > maxScale && this._zoomLimitAnimation == null) {
            EventWellLayout.getInstance(this.getContext()).desactivate();

            this._zoomLimitAnimation = new AnimationMultiple();
            this._zoomLimitAnimation.setAnimationEasing(Easing.CUBIC_OUT);
            // Copied into finals, so later scale gestures do not move the center this animation
            // uses.
            final double scaleCenterX = this._lastScaleCenterX;
            final double scaleCenterY = this._lastScaleCenterY;

            this._zoomLimitAnimation.addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {

                @Override
                public void onAnimationMultipleStarted(Object animationSource) {
                }

                @Override
                public void onAnimationMultipleStopped(Object animationSource) {
                    EventWellLayout.getInstance(LayoutContainer.this.getContext()).activate();
                }

                @Override
                public void onAnimationMultipleEnded(Object animationSource) {
                    EventWellLayout.getInstance(LayoutContainer.this.getContext()).activate();
                    LayoutContainer.this._zoomLimitAnimation = null;
                }

                @Override
                public void onAnimationMultipleChanged(Object animationSource, float[] values) {
                    // Animated values are absolute scales, and dividing by the current scale gives
                    // the relative factor. From 4 toward a max of 3, a frame at 3.5 applies 0.875.
                    float newScale = (float) (values[0] / LayoutContainer.this.getScale());
                    LayoutContainer.this.setScaleFactor(newScale, scaleCenterX, scaleCenterY, true);
                }
            });

            // Animates from the current scale to the zoom max over 500.
            this._zoomLimitAnimation.startAnimation((float) this.getScale(), (float) maxScale, 500);
        }
    }

    protected void computePadding() {
        // init
        this._pageDisplayMode = Constants.PageDisplay.PageDisplayDefault;
        // Paddings start at zero because computePaddingDisplayFit adds to them rather than setting
        // them.
        this._pageVerticalPadding = 0;
        this._pageHorizontalPadding = 0;

        // get the page display
        this._pageDisplayMode = this._currentPage.getReaderSettings().getPageDisplay();

        // get the page type (ContentMode)
        int contentMode = this._currentPage.getPageContentMode();

        // If the page display is not set
        // try to set the page display depend to type of the page
        if (this._pageDisplayMode == null
                || this._pageDisplayMode == Constants.PageDisplay.PageDisplayDefault) {
            // Content mode 0 fills, 1 fills without scroll, 2 fits, and 5 goes full screen. Any
            // other mode stays at the default.
            if (contentMode == 0) {
                this._pageDisplayMode = Constants.PageDisplay.PageDisplayFill;
            } else if (contentMode == 1) {
                this._pageDisplayMode = Constants.PageDisplay.PageDisplayFillWithoutScroll;
            } else if (contentMode == 2) {
                this._pageDisplayMode = Constants.PageDisplay.PageDisplayFit;
            } else if (contentMode == 5) {
                this._pageDisplayMode = Constants.PageDisplay.PageDisplayFullscreen;
            }
        }

        // If the page display is not set
        // try to set the page display depend to the document type
        if ((this._pageDisplayMode != null && this._pageDisplayMode != Constants.PageDisplay.PageDisplayDefault)
                || this._currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            // A mode still at default becomes SmartFitCenter for a PDF, and a non-PDF page with no
            // mode falls back to Fill. SmartFitCenter has no case in the switch below, so it
            // reaches the default branch.
            if (this._pageDisplayMode == null
                    || this._pageDisplayMode == Constants.PageDisplay.PageDisplayDefault) {
                this._pageDisplayMode = Constants.PageDisplay.PageDisplaySmartFitCenter;
            }
        } else {
            this._pageDisplayMode = Constants.PageDisplay.PageDisplayFill;
        }

        // The reference starts as the bounds object itself; the best layout step below may replace
        // it with the fitted box.
        Constants.Rect referenceDimension = this._bounds;

        // Reset vars flag (for filler margin or padding)
        this._isFited = false;
        this._isFilled = false;
        this._enableHorizontalPaddingDraw = false;
        this._enableVerticalPaddingDraw = false;
        this._disableFillPadding = false;

        /*
         * Use the best layout as the reference dimension when it is set
         */
        if (this._currentPage.getReaderSettings().isFitInBestLayout()
                && contentMode != 2) {
            // Content mode 2 pages skip the best layout, and a best layout with a zero side is
            // ignored.
            LayoutDescription layoutDescription = this._currentPage.getBestLayout(getContext());
            if (layoutDescription != null
                    && layoutDescription.getSize().width != 0
                    && layoutDescription.getSize().height != 0) {
                this._isFited = true;
                // Fitting the best layout into the parent with _isFited set records the best
                // layout padding and turns on padding drawing. The size it returns then frames the
                // page in the mode chosen below.
                referenceDimension = computePaddingDisplayFit(new Constants.Rect(
                        0, 0, layoutDescription.getSize().width,
                        layoutDescription.getSize().height), this._parentBounds);

                // The container is placed at the best layout padding
                this._pageContainer = new Constants.Rect(referenceDimension);
                this._pageContainer.origin.x = this._bestLayoutHorizontalPadding;
                this._pageContainer.origin.y = this._bestLayoutVerticalPadding;

                // Copied so that later zoom changes to _pageContainer leave the unscaled box
                // available as a reference.
                this._initalPageContainer = new Constants.Rect(this._pageContainer);
            }
        }

        // Remove the spread possibility to snap
        this._spreadCanSnap = false;
        // Only computePaddingSmartFit can turn snapping and the cache back on.
        this._enableCache = false;
        // Compute and resize the page depend to the page display mode and
        // its content mode
        switch (this._pageDisplayMode) {
            case PageDisplayFill:
                // Fill modes pass the page model size and the reference. true makes the scroll
                // limit follow the bounds, while FillWithoutScroll passes false.
                computePaddingDisplayFill(new Constants.Rect(0, 0,
                        this._currentPage.getSize().width, this._currentPage.getSize().height), referenceDimension, true);
                break;
            case PageDisplayFit:
                computePaddingDisplayFit(new Constants.Rect(0, 0,
                        this._currentPage.getSize().width, this._currentPage.getSize().height), referenceDimension);
                break;
            case PageDisplaySmartFit:
                computePaddingSmartFit(referenceDimension, false);
                break;
            case PageDisplaySmartFill:
                computePaddingSmartFill(referenceDimension);
                break;
            case PageDisplayFillWithoutScroll:
                computePaddingDisplayFill(new Constants.Rect(0, 0,
                        this._currentPage.getSize().width, this._currentPage.getSize().height), referenceDimension, false);
                break;
            case PageDisplayFullscreen:
                computePaddingDisplayFullscreen();
                break;
            default:
                computePaddingSmartFit(referenceDimension, true);
                break;
        }

        // The view padding is applied right after the padding values change.
        applyPadding();

        /* Retrieve for cache */
        this._contentWidth = getContentWidth();
        this._contentHeight = getContentHeight();

    }

    public void applyPadding() {
        if (this._currentPage != null) {

            // Content mode 5 is full screen and gets no view padding.
            if (this._currentPage.getPageContentMode() != 5) {
                /* Apply the padding to the actual view */
                int left = (int) Math.round(this._pageHorizontalPadding * getScale());
                double right = Math.round(this._bounds.size.width)
                        - Math.round(this._currentPage.getSize().width
                        * this._screenFitScale
                        * getScale()) - left;
                int top = (int) Math.round(this._pageVerticalPadding * getScale());
                double bottom = Math.round(this._bounds.size.height)
                        - Math.round(this._currentPage.getSize().height
                        * this._screenFitScale
                        * getScale()) - top;

                // Left and right padding kept for the cache position
                this._cacheLeft = left;
                this._cacheRight = (int) Math.round(right);
                setPadding(left, top, (int) Math.round(right), (int) Math.round(bottom));
            } else {
                // Fullscreen content has no padding
                setPadding(0, 0, 0, 0);
            }

        }

    }

    protected void applyParallax(int scrollX, int scrollY, int oldX, int oldY,
                                 int width, int height, boolean forceAnimation,
                                 Direction direction) {
        // Every element gets the same values; onPagerScroll fills these parameters with its own
        // computed values.
        for (LayoutElement<? extends LayoutElementDescription> lElement : this._layoutElements) {
            lElement.onParentScrollPositionChanged(scrollX, scrollY, oldX,
                    oldY, width, height, forceAnimation, direction);
        }
    }

    /**
     * Allow a scale on the layoutcontainer
     *
     * @param autorize
     */
    public void autorizeScale(boolean autorize) {
        // While false, setScaleFactor returns false for every request.
        this._isAutorizedScale = autorize;
    }

    protected void buildGlassPan() {
        // The glass pan color comes from a resource, with its alpha forced to fully opaque.
        Resources res = getContext().getResources();
        int color = res.getColor(R.color.afdpreaderengine_glasspan_color);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this._glassPanView = new LayoutContainer.GlassPanView(getContext());
        this._glassPanView.setBackgroundColor(Color.argb(255, Color.red(color),
                Color.green(color), Color.blue(color)));

        // Hidden from the start when the resources are already available.
        if (isResourceAvailable()) {
            this._glassPanView.setVisibility(View.GONE);
        }
        // Added after the existing children, so it covers them. AddElementRunnable brings it back
        // to the front after each new element.
        addView(this._glassPanView, layoutParams);
    }

    protected void addBackground() {
        // Removed first so that adding it again does not fail on a view that already has this
        // parent. It also ends up as the top child.
        removeView(this._optimisationBackground);
        addView(this._optimisationBackground);
        this._optimisationBackground.invalidate();
        this._loadedBackground = true;
    }

    public boolean changePage(boolean isNext, AnimationMultiple.AnimationMultipleListener animationListener) {
        // Paging inside a spread happens only for PDF documents in portrait orientation and not in
        // Fit mode. Otherwise the method returns false and the index is untouched.
        if (this._currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this._currentPage instanceof Spread
                    && this._currentPage.getReaderSettings().getPageDisplay() != Constants.PageDisplay.PageDisplayFit) {
                Spread spread = (Spread) this._currentPage;
                // Retrieve the current page and load the current page index
                int currentPageIndex = getCurrentPageIndexInSpread();
                this._currentPageIndex = 0;
                // The index is clamped to the spread. With 3 pages at index 2, next stays at 2, so
                // nothing moves and the method returns false.
                if (isNext) {
                    // NEXT
                    this._currentPageIndex = Math.min(currentPageIndex + 1, spread.getPages().size() - 1);
                } else {
                    // PREVIOUS
                    this._currentPageIndex = Math.max(currentPageIndex - 1, 0);
                }

                if (this._currentPageIndex != currentPageIndex) {
                    // Touch handling is off during the move; the end listener set below turns it
                    // back on.
                    EventWellLayout.getInstance(getContext()).desactivate();
                    Constants.Rect boundPage = getRelativePageBoundsInSpread(this._currentPageIndex);

                    // PDF tile rendering stops before the move starts.
                    stopPDFTile();

                    // Start the animation to the rect
                    getAnimationsManager().startAnimationMoveToRect(boundPage, 1);

                    AnimationMultiple.AnimationMultipleListener pageAnimationListener = new AnimationMultiple.AnimationMultipleListener() {

                        @Override
                        public void onAnimationMultipleStarted(Object animationSource) {

                        }

                        @Override
                        public void onAnimationMultipleStopped(Object animationSource) {

                        }

                        @Override
                        public void onAnimationMultipleChanged(Object animationSource,
                                                               float[] values) {

                        }

                        @Override
                        public void onAnimationMultipleEnded(Object animationSource) {
                            getAnimationsManager().setAnimationMultipleListener(null);
                            EventWellLayout.getInstance(getContext()).activate();
                        }
                    };

                    // The end listener is attached after the move has started, and it removes
                    // itself when it fires.
                    getAnimationsManager().setAnimationMultipleListener(pageAnimationListener);

                    // Listeners hear the new index at the start of the move, not at its end.
                    notifyPageIndexChangeListener(this._currentPageIndex);

                    return true;
                }
            }
        }
        return false;
    }

    public void addOnCatchEventWellListener(
            OnCatchEventWellListener onCatchEventWellListener) {
        // A listener that is already present is not added twice.
        if (!this._onCatchEventWellListeners.contains(onCatchEventWellListener)) {
            this._onCatchEventWellListeners.add(onCatchEventWellListener);
        }
    }

    /**
     * Whether the spread should snap to the current page.
     *
     * @return
     */
    public boolean animationShouldSnap() {
        // Only spreads that have pages can snap.
        if (this._currentPage instanceof Spread
                && (((Spread) this._currentPage).getPages().size() != 0)) {
            // Retrieve the current page and load the current page index
            int currentPageIndex = getCurrentPageIndexInSpread();
            // Snapping needs the reader setting, the spread layout from computePaddingSmartFit,
            // and an unzoomed page.
            boolean snapEnable = this._currentPage.getReaderSettings().isSnapActivated() && this._spreadCanSnap && !isScaled();

            // Left edge of the current page in unscaled container pixels.
            double updateXBounds = ((Spread) this._currentPage).getXPositionForPage(currentPageIndex)
                    * _screenFitScale;

            // The page is away from its snapped place when the scroll position differs from that
            // edge by more than 1 pixel.
            boolean snapToNextPage = Math.abs(updateXBounds - (-getBounds().origin.x)) > 1;
            Constants.Rect myBound = getBounds();
            Constants.Rect parentBound = getParentBounds();
            Page pageModel = getPageModel();
            double screenScale = getScreenFitScale();

            // The page starts left of the viewport, is wider than it and still covers it
            boolean pageCoversViewport = updateXBounds <= -myBound.origin.x;
            // A page that starts at or left of the viewport, is wider than it, and still reaches
            // its right edge is not snapped, so the user can pan inside it. For example, a page at
            // 800 with the origin at -850, width 1000 and parent 800 gives 1000 - 50 = 950, which
            // still covers 800.
            if (pageCoversViewport) {
                Page currentPage = ((Spread) pageModel).getPages().get(currentPageIndex);
                double pageWidth = currentPage.getSize().width * screenScale;
                pageCoversViewport = pageWidth > parentBound.size.width
                        && Math.round(pageWidth + (updateXBounds + myBound.origin.x)) >= parentBound.size.width;
            }

            return snapEnable && snapToNextPage && !pageCoversViewport;
        }
        return false;
    }

    public void addOnLoadingListener(OnLoadingListener onLoadingListener) {
        // Guarded by the same lock the performFinished methods hold while they notify.
        synchronized (this._onLoadingListener) {
            if (!this._onLoadingListener.contains(onLoadingListener)) {
                this._onLoadingListener.add(onLoadingListener);
            }
        }
    }

    /*
     *
     * Cache Management
     */

    /**
     * Starts fading out the cache
     */
    private void startCacheFadeOut() {
        // The strip becomes opaque again before each fade.
        _cachePaint.setAlpha(255);
        _animationFadeOut.startAnimation();
    }

    public enum Direction {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    public boolean addMoveX(float dx) {
        // A positive dx moves the content left by lowering the origin.
        this._bounds.origin.x -= dx;
        // getBoundsLimitWithoutPadding also refreshes _boundsWithoutPadding, which the width check
        // below reads.
        this._rectContentBoundsRecycle.set(getBoundsLimitWithoutPadding());
        this._rectLimitRecycle.origin.x = this._scrollLimit.origin.x;
        this._rectLimitRecycle.origin.y = this._scrollLimit.origin.y;
        boolean inXRange = true;

        // At original size, when the page is at least as wide as the viewport or padding is drawn,
        // the limit is shifted by the scaled page padding and shrunk by it. In every other case,
        // including zoomed, the limit is the full viewport size.
        if (!isScaled()) {
            // If the page is not narrower than the parent, or the padding
            // draw is enabled, the limit is moved by the padding
            if (!(this._boundsWithoutPadding.size.width < this._parentBounds.size.width)
                    || this._enableHorizontalPaddingDraw) {
                this._rectLimitRecycle.origin.x += this._pageHorizontalPadding
                        * getScale();
                this._rectLimitRecycle.origin.y += this._pageVerticalPadding
                        * getScale();
                // Remove the padding from the parent bounds
                // (from the viewport size)
                this._rectLimitRecycle.size.width = this._parentBounds.size.width
                        - this._pageHorizontalPadding * getScale();
                this._rectLimitRecycle.size.height = this._parentBounds.size.height
                        - this._pageVerticalPadding * getScale();
            } else {
                this._rectLimitRecycle.size.width = this._parentBounds.size.width;
                this._rectLimitRecycle.size.height = this._parentBounds.size.height;
            }
        } else {
            this._rectLimitRecycle.size.width = this._parentBounds.size.width;
            this._rectLimitRecycle.size.height = this._parentBounds.size.height;
        }

        // With horizontal padding drawn and a page not smaller than the viewport: when zoomed, the
        // limit starts after the best layout padding; at scale 1, the content width drops by the
        // scaled page padding.
        if (!this._isFillSmaller
                && (this._enableHorizontalPaddingDraw && (this._parentScale >= 1 || this._scale >= 1))) {
            if (this._parentScale > 1 || this._scale > 1) {
                this._rectLimitRecycle.origin.x += this._bestLayoutHorizontalPadding;
            } else {
                this._rectContentBoundsRecycle.size.width -= this._pageHorizontalPadding
                        * getScale();
            }
        }
        // The constrained top-left, minus the scaled padding, becomes the origin. The method
        // returns true when the origin already had that value, meaning the move stayed in range.
        if (this._applyLimit) {
            // Compute the new target x position with the provided range
            Constants.Point target = LayoutContainerConstraint.getContrainedRectangleTopLeft(
                    this._rectContentBoundsRecycle, this._rectLimitRecycle);
            inXRange = this._bounds.origin.x == target.x - this._pageHorizontalPadding * getScale();
            this._bounds.origin.x = target.x - this._pageHorizontalPadding * getScale();
        }

        return inXRange;
    }

    public boolean addMoveY(float dy) {
        this._bounds.origin.y -= dy;
        this._rectContentBoundsRecycle.set(getBoundsLimitWithoutPadding());
        // The bottom offset lets the content scroll that much further up.
        this._rectContentBoundsRecycle.size.height += this._bottomOffset;
        // The limit origin is rounded here, unlike in addMoveX.
        this._rectLimitRecycle.origin.x = Math.round(this._scrollLimit.origin.x);
        this._rectLimitRecycle.origin.y = Math.round(this._scrollLimit.origin.y);
        boolean inYRange = true;

        // If the page is not lower than the parent, or the vertical padding
        // draw is enabled, the limit is moved by the padding
        if (!isScaled()) {
            // Same padding rules as addMoveX, keyed on height instead of width.
            if (!(this._boundsWithoutPadding.size.height < this._parentBounds.size.height)
                    || this._enableVerticalPaddingDraw) {
                this._rectLimitRecycle.origin.x += this._pageHorizontalPadding
                        * getScale();
                this._rectLimitRecycle.origin.y += this._pageVerticalPadding
                        * getScale();
                this._rectLimitRecycle.size.width = this._parentBounds.size.width
                        - this._pageHorizontalPadding * getScale();
                this._rectLimitRecycle.size.height = this._parentBounds.size.height
                        - this._pageVerticalPadding * getScale();
            } else {
                this._rectLimitRecycle.size.width = this._parentBounds.size.width;
                this._rectLimitRecycle.size.height = this._parentBounds.size.height;
            }
        } else {
            this._rectLimitRecycle.size.width = this._parentBounds.size.width;
            this._rectLimitRecycle.size.height = this._parentBounds.size.height;
        }

        // With vertical padding drawn: when zoomed, the limit starts below the best layout
        // padding; at scale 1, the content height drops by the scaled page padding.
        if (this._enableVerticalPaddingDraw) {
            if ((this._parentScale >= 1 || this._scale >= 1)) {
                if (this._parentScale > 1 || this._scale > 1) {
                    this._rectLimitRecycle.origin.y += this._bestLayoutVerticalPadding;
                } else {
                    this._rectContentBoundsRecycle.size.height -= this._pageVerticalPadding
                            * getScale();
                }
            }
        }

        // Same constraint as addMoveX on the y axis; returns whether no clamping was needed.
        if (this._applyLimit) {
            // Compute the new target y position with the provided range
            Constants.Point target = LayoutContainerConstraint.getContrainedRectangleTopLeft(
                    this._rectContentBoundsRecycle, this._rectLimitRecycle);
            inYRange = this._bounds.origin.y == target.y - this._pageVerticalPadding * getScale();
            this._bounds.origin.y = target.y - this._pageVerticalPadding * getScale();
        }

        return inYRange;
    }

    /**
     * Compute a new padding display according to a guided reading (fill view).
     *
     * @param originRect
     *            original rect
     * @param noPadding
     *            the rect without padding
     * @param ilimitMatchBounds
     *            if true the limit is set to the bounds (for regular gesture), if false the limit corresponds to the
     *            page size.
     */
    protected void computePaddingDisplayFill(final Constants.Rect originRect, final Constants.Rect noPadding,
            final boolean ilimitMatchBounds)
    {
        // Nothing is computed until the reference has a width.
        if (noPadding.size.width == 0)
        {
            return;
        }
        _verticalScrollPadding = 0;
        _horizontalScrollPadding = 0;

        // originRect holds the page model size, and the pageSize values hold the reference the
        // page must fill.
        final double originWidth = originRect.size.width;
        final double originHeight = originRect.size.height;

        final double pageSizeWidth = Math.round(noPadding.size.width);
        final double pageSizeHeight = Math.round(noPadding.size.height);

        // The paddings are kept when the page is fitted in a best layout, because computePadding
        // computed them just before this call.
        if (!_currentPage.getReaderSettings().isFitInBestLayout())
        {
            _pageVerticalPadding = 0;
            _pageHorizontalPadding = 0;
        }

        _bounds.origin.x = 0;
        _bounds.origin.y = 0;

        _screenFitScale = 1;

        // At this time, the origin is 0, we check the scales/ratio comparison
        // according to the original one
        // Use a float basic precision.
        final float pageRatio = Math.round(pageSizeWidth / pageSizeHeight * 100) / 100f;
        // Both ratios are rounded to two decimals, so close ratios compare equal: 1.333 and 1.334
        // both become 1.33.
        final float screenRatio = Math.round(originWidth / originHeight * 100) / 100f;

        final boolean isSlidePageOnWidth;
        // Displayed size of the page
        double fitWidth;
        double fitHeight;
        // A reference relatively wider than the page, or equal ratios with horizontal padding
        // drawn, fills by width. A reference 800 by 600 and a page 400 by 400 give scale 2, a
        // fitted height of 800, and a scroll limit height of 600. Otherwise the height is filled
        // and the width overflows.
        if (pageRatio > screenRatio || (pageRatio == screenRatio && _enableHorizontalPaddingDraw))
        {
            isSlidePageOnWidth = true;
            _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) pageSizeWidth, false);
            _screenFitScale = pageSizeWidth / originWidth;
            fitWidth = pageSizeWidth;
            fitHeight = _screenFitScale * originHeight;
            _bounds.size.height = fitHeight;
            _scrollLimit.size.height = Math.round(pageSizeHeight);
            _scrollLimit.size.width = Math.round(_bounds.size.width);
        }
        else
        {
            isSlidePageOnWidth = false;
            _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT, (int) pageSizeHeight,
                    false);
            _screenFitScale = pageSizeHeight / originHeight;
            fitWidth = _screenFitScale * originWidth;
            fitHeight = pageSizeHeight;
            _bounds.size.width = fitWidth;
            _scrollLimit.size.height = Math.round(_bounds.size.height);
            _scrollLimit.size.width = Math.round(pageSizeWidth);
        }


        // With equal ratios, the filled side is set to the parent size.
        if ((pageRatio == screenRatio)) {
            if(_enableHorizontalPaddingDraw || isSlidePageOnWidth) {
                _bounds.size.width = _parentBounds.size.width;
            } else {
                _bounds.size.height = _parentBounds.size.height;
            }
        }

        _isFilled = true;

        double horizontalDelta = 0;
        double verticalDelta = 0;

        // Vertical padding drawn and page wider than the screen
        if (_enableVerticalPaddingDraw && (pageRatio > screenRatio))
        {
            fitHeight += _bestLayoutVerticalPadding;
            // A padded page taller than the viewport scrolls over its padding and is offset by
            // half of it. A shorter one is marked smaller and gets the negative half-gap: a fitted
            // height of 500 plus padding 50 in a 600 viewport gives -25 of fill padding, 25 of
            // scroll padding, and a delta of 25.
            if (fitHeight > _parentBounds.size.height)
            {
                _verticalScrollPadding = _bestLayoutVerticalPadding;
                verticalDelta = _bestLayoutVerticalPadding / 2;
            }
            else
            {
                _isFillSmaller = true;
                _pageVerticalFillPadding = (fitHeight - _parentBounds.size.height) / 2;
                _verticalScrollPadding = _bestLayoutVerticalPadding + _pageVerticalFillPadding;
                verticalDelta = _bestLayoutVerticalPadding + _pageVerticalFillPadding;
                _initVerticalScrollPadding = _verticalScrollPadding;
            }
            _bounds.size.height += _verticalScrollPadding;
            // When the limit does not follow the bounds, it spans the reference height plus the
            // scroll padding on both sides.
            if (ilimitMatchBounds == false)
            {
                _scrollLimit.size.height = pageSizeHeight + 2 * _verticalScrollPadding;
            }
        }
        else
        {
            // Horizontal padding drawn and page narrower than the screen
            if (_enableHorizontalPaddingDraw && (pageRatio < screenRatio))
            {
                // Same rules for horizontal padding when the page is filled by height.
                fitWidth += _bestLayoutHorizontalPadding;
                if (fitWidth > _parentBounds.size.width)
                {
                    _horizontalScrollPadding = _bestLayoutHorizontalPadding;
                    horizontalDelta = _bestLayoutHorizontalPadding / 2;
                }
                else
                {
                    _isFillSmaller = true;
                    _pageHorizontalFillPadding = (fitWidth - _parentBounds.size.width) / 2;
                    _horizontalScrollPadding = _bestLayoutHorizontalPadding + _pageHorizontalFillPadding;
                    horizontalDelta = _bestLayoutHorizontalPadding + _pageHorizontalFillPadding;
                    _initHorizontalScrollPadding = _horizontalScrollPadding;
                }
                _bounds.size.width += _horizontalScrollPadding;
                if (ilimitMatchBounds == false)
                {
                    _scrollLimit.size.width = pageSizeWidth + 2 * _horizontalScrollPadding;
                }
            }
            else
                if (_enableVerticalPaddingDraw || _enableHorizontalPaddingDraw)
                {
                    // Padding is drawn, but on the axis without overflow, so fill padding is
                    // flagged off for getBoundsLimitWithoutPadding.
                    _disableFillPadding = true;
                }
        }

        // Place the page according to its alignment position
        switch (_currentPage.getAlignmentPosition())
        {
            // The alignment moves the overflow out of view. Values 1, 4 and 7 centre horizontally;
            // 2, 5 and 8 align right; 3, 4 and 5 centre vertically; 6, 7 and 8 align to the
            // bottom; other values keep the top-left. A fitted width of 1000 in an 800 reference
            // with alignment 1 gives x -100.
            case 1 :
                _bounds.origin.x = -(fitWidth - pageSizeWidth) / 2 + horizontalDelta;
                break;
            case 2 :
                _bounds.origin.x = -(fitWidth - pageSizeWidth) + horizontalDelta;
                break;
            case 3 :
                _bounds.origin.y = -(fitHeight - pageSizeHeight) / 2 + verticalDelta;
                break;
            case 4 :
                _bounds.origin.x = -(fitWidth - pageSizeWidth) / 2 + horizontalDelta;
                _bounds.origin.y = -(fitHeight - pageSizeHeight) / 2 + verticalDelta;
                break;
            case 5 :
                _bounds.origin.x = -(fitWidth - pageSizeWidth) + horizontalDelta;
                _bounds.origin.y = -(fitHeight - pageSizeHeight) / 2 + verticalDelta;
                break;
            case 6 :
                _bounds.origin.y = -(fitHeight - pageSizeHeight) + verticalDelta;
                break;
            case 7 :
                _bounds.origin.x = -(fitWidth - pageSizeWidth) / 2 + horizontalDelta;
                _bounds.origin.y = -(fitHeight - pageSizeHeight) + verticalDelta;
                break;
            case 8 :
                _bounds.origin.x = -(fitWidth - pageSizeWidth) + horizontalDelta;
                _bounds.origin.y = -(fitHeight - pageSizeHeight) + verticalDelta;
                break;
            default :
                break;
        }

        // By default the limit starts where the alignment placed the page.
        _scrollLimit.origin.x = Math.round(_bounds.origin.x);
        _scrollLimit.origin.y = Math.round(_bounds.origin.y);

        // When the limit follows the bounds, it starts at 0 and spans the bounds plus the scroll
        // padding.
        if (ilimitMatchBounds)
        {
            _scrollLimit.origin.x = 0;
            _scrollLimit.origin.y = 0;
            _scrollLimit.size.width = Math.round(_bounds.size.width + _horizontalScrollPadding);
            _scrollLimit.size.height = Math.round(_bounds.size.height + _verticalScrollPadding);
        }
    }

    /**
     * Compute the size of the page fitted in the given rect and the best layout padding around it.
     *
     * @param originRect
     *            original rect
     * @param noPadding
     *            the rect without padding
     */
    protected Constants.Rect computePaddingDisplayFit(final Constants.Rect originRect, final Constants.Rect noPadding)
    {
        // Before initBounds, the reference comes back unchanged.
        if (_bounds.size.width == 0)
        {
            return noPadding;
        }

        Constants.Rect resultRect = new Constants.Rect();

        final double originWidth = Math.round(originRect.size.width);
        final double originHeight = Math.round(originRect.size.height);

        final double pageSizeWidth = Math.round(noPadding.size.width);
        final double pageSizeHeight = Math.round(noPadding.size.height);

        _screenFitScale = 1;

        // A reference relatively wider than the page fits by height. A 1000 by 600 reference and a
        // 400 by 400 page give scale 1.5, a width of 600, and 200 more horizontal padding on each
        // side.
        if (pageSizeWidth / pageSizeHeight > originWidth / originHeight)
        {
            _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT,
                    (int) pageSizeHeight, false);
            _screenFitScale = pageSizeHeight / originHeight;

            resultRect.size.width = _screenFitScale * originWidth;
            resultRect.size.height = pageSizeHeight;

            // Padding is added rather than set, so callers reset it first.
            _pageHorizontalPadding += (pageSizeWidth - resultRect.size.width) / 2;
            // During the best layout step, this padding also becomes the best layout padding and
            // its initial value, and the bands are turned on.
            if (_isFited)
            {
                _enableHorizontalPaddingDraw = true;

                _bestLayoutHorizontalPadding = _pageHorizontalPadding;
                _initBestLayoutHorizontalPadding = _pageHorizontalPadding;
            }
        }
        else
        {
            // Otherwise the page fits by width and is centred vertically.
            _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH,
                    (int) pageSizeWidth, false);
            _screenFitScale = pageSizeWidth / originWidth;

            resultRect.size.width = pageSizeWidth;
            resultRect.size.height = _screenFitScale * originHeight;

            _pageVerticalPadding += (pageSizeHeight - resultRect.size.height) / 2;
            if (_isFited)
            {
                _enableVerticalPaddingDraw = true;
                _bestLayoutVerticalPadding = _pageVerticalPadding;

                _initBestLayoutVerticalPadding = _pageVerticalPadding;
            }
        }

        // The scroll limit is the whole current bounds.
        _scrollLimit.origin.x = 0;
        _scrollLimit.origin.y = 0;
        _scrollLimit.size.width = Math.round(_bounds.size.width);
        _scrollLimit.size.height = Math.round(_bounds.size.height);

        // Cleared so that only the first fit after computePadding's best layout step records the
        // best layout padding.
        _isFited = false;

        // Only the size of the result is meaningful; its origin stays at 0.
        return resultRect;
    }

    /**
     * Compute the full screen padding
     */
    protected void computePaddingDisplayFullscreen()
    {
        // Full screen drops every padding and padding band and uses the page at a fit scale of 1.
        _enableHorizontalPaddingDraw = false;
        _enableVerticalPaddingDraw = false;
        _pageVerticalPadding = 0;
        _pageHorizontalPadding = 0;
        _screenFitScale = 1;
    }

    /**
     * Compute the screen coordinate of the rectangle relative to the easified screen The scale is limited to the
     * given scaleMax.
     */
    public Constants.Rect computeRelativeRectToScreen(final Constants.Rect rectToVisualise, double scale,
            double scaleMax)
    {
        // Works on a clone, so the caller's rect is left unchanged.
        final Constants.Rect originalRect = (Constants.Rect) rectToVisualise.clone();
        // The scale is held between 1 and scaleMax.
        if (scale > scaleMax)
        {
            scale = scaleMax;
        }
        else
        {
            if (scale < 1)
            {
                scale = 1;
            }
        }
        // Relative rects, in page fractions, are scaled by the unscaled page size and the chosen
        // scale, then shifted by the scaled padding. For example, x 0.5 on a 600-wide page at
        // scale 2 with padding 20 gives 600 + 40 = 640. Absolute rects come back as the unchanged
        // clone.
        if (originalRect.isRelative())
        {
            final Constants.Size origSize = this.getOriginalSize();
            originalRect.origin.x *= origSize.width * scale;
            originalRect.origin.y *= origSize.height * scale;
            originalRect.size.width *= origSize.width * scale;
            originalRect.size.height *= origSize.height * scale;

            originalRect.origin.x += this.getPageHorizontalPadding() * scale;
            originalRect.origin.y += this.getPageVerticalPadding() * scale;
        }
        return originalRect;
    }

    /**
     * Compute the screen coordinate of the rectangle relative to the easified screen
     */
    public Constants.Rect computeRelativeRectToScreen(final Constants.Rect rectToVisualise, double scale)
    {
        // Caps the scale at the container's zoom max.
        return computeRelativeRectToScreen(rectToVisualise, scale, true);
    }

    /**
     * Compute the screen coordinate of the rectangle relative to the easified screen
     *
     * @param limitScale
     *            tells the method to limit the scale to the containers zoom max.
     */
    public Constants.Rect computeRelativeRectToScreen(final Constants.Rect rectToVisualise, double scale,
            boolean limitScale)
    {
        final Constants.Rect originalRect = (Constants.Rect) rectToVisualise.clone();

        // Without limitScale, scales above 1 pass uncapped; scales below 1 become 1 in either
        // case.
        if (limitScale && scale > getZoomMax())
        {
            scale = getZoomMax();
        }
        else
        {
            if (scale < 1)
            {
                scale = 1;
            }
        }
        if (originalRect.isRelative())
        {
            final Constants.Size origSize = this.getOriginalSize();
            originalRect.origin.x *= origSize.width * scale;
            originalRect.origin.y *= origSize.height * scale;
            originalRect.size.width *= origSize.width * scale;
            originalRect.size.height *= origSize.height * scale;

            originalRect.origin.x += this.getPageHorizontalPadding() * scale;
            originalRect.origin.y += this.getPageVerticalPadding() * scale;
        }
        return originalRect;
    }

    public boolean currentSpreadCanSnap()
    {
        // Needs the spread layout of computePaddingSmartFit and the reader's snap setting.
        return _spreadCanSnap && _currentPage.getReaderSettings().isSnapActivated();
    }

    public void decrPDFLoadedSync()
    {
        synchronized (_lockSyncLoading)
        {
            // The waiting thread is woken only when the count reaches zero.
            _nbrLESyncLoading--;
            if (_nbrLESyncLoading == 0)
            {
                _lockSyncLoading.notify();
            }
        }
    }

    @SuppressLint("NewApi")
    public void destroy()
    {
        // Reports calls made outside the main thread
        if (Looper.getMainLooper() != Looper.myLooper())
        {
            Thread.dumpStack();
        }

        // Destroy the glass pan view
        if (_glassPanView != null){
            _glassPanView.destroy();
        }

        if (_currentPage != null)
        {
            // The page status returns to not loaded before its listeners are removed.
            _currentPage.getStatus().setState(Status.LoadState.None);
        }
        // Listeners are removed while _currentPage still points at the page they were registered
        // on.
        unregisterPageListener();

        _stateType = ILayoutPager.ComponentStateType.Destroyed;
        this._preloaded = false;
        this._postLoad = null;

        // Destroy the loading thread
        if (_layoutContainerLoadThread != null)
        {
            // Both load tasks are cancelled while _currentPage is still set, because the
            // background task's cancel counts the page's background elements.
            _layoutContainerLoadThread.cancel();
            _layoutContainerLoadThread = null;
        }

        // Destroy the loading thread
        if (_leBackgroundLoadThread != null)
        {
            _leBackgroundLoadThread.cancel();
            _leBackgroundLoadThread = null;
        }

        // Each element leaves the view tree before it is destroyed.
        for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements)
        {
            removeView(layoutElement);
            layoutElement.destroy();
        }

        _layoutElements.clear();

        _isLEAdded = false;

        if (_currentPage != null && Debug.LOGENABLED)
        {
            Log.i("LayoutContainer", "--Destroy " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
                    + _currentPage.getArticleIndex() + ")  & page index ("
                    + _currentPage.getIndexInArticle() + ")");
        }

        // Interrupt the background loading thread
        if (_bakcgroundLoadThread != null)
        {
            // The interrupt makes BackgroundLoadThread skip adding the background.
            _bakcgroundLoadThread.interrupt();
        }

        // Clean the bitmap preview
        if (_currentPage != null
                && _currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
        {
            // PDF pages drop their preview bitmap.
            setPreviewBitmap(null);
        }

        _isOnStartCalled = false;

        _isLoadedPreview = false;
        _isLEAdded = false;
        _isLELoaded = false;
        // Cancel the preview task
        if (_taskPreview != null)
        {
            // Running preview tasks are cancelled and forgotten, so a later initPreview can create
            // new ones.
            _taskPreview.cancel();
        }
        if (_taskProgressiveDownload != null)
        {
            _taskProgressiveDownload.cancel();
        }

        _taskPreview = null;
        _taskProgressiveDownload = null;
        // Cleared last, because the steps above read the page.
        _currentPage = null;
    }

    public boolean detectReadingMotion()
    {
        // Asks the navigation manager using the padding-free bounds, the parent bounds, and the
        // current left and top view padding. Returns true when the detection found a reading
        // motion.
        if (_navigationManager != null && _currentPage != null)
        {
            Constants.Rect boundWithoutPadding = getBoundsWithoutPadding();

            _paddingForRMRecycle.width = getPaddingLeft();
            _paddingForRMRecycle.height = getPaddingTop();

            ReadingMotionDetectEvent rmEvent = _navigationManager.detectReadingMotion(this, boundWithoutPadding,
                    _parentBounds, _paddingForRMRecycle);
            return (rmEvent != null && rmEvent.getReadingMotion() != null);
        }
        return false;
    }

    public void disableLimit()
    {
        // Until enableLimit is called, moves are not clamped.
        _applyLimit = false;
    }

    /**
     * Does nothing in this class. initializeForParallax calls it and then schedules enableQuality,
     * which is also empty here.
     */
    public void disableQuality()
    {

    }

    @Override
    @SuppressLint("NewApi")
    public void draw(Canvas canvas)
    {
        // Children draw first, then the cache strip, the padding bands, the highlight, the debug
        // zones, and finally the mask on top.
        super.draw(canvas);

        // Draw Cache
        drawCache(canvas);

        // Draw Padding
        drawPadding(canvas);

        // Draw the Highlight
        drawHighlight(canvas);

        // Debug drawing outlines the debug zones and fills every reading zone. Motions of type
        // "730" are tinted red and "711" blue; any other type keeps the tint of the previous
        // motion, starting from red.
        if (ReaderEngineConstants.DEBUG_GUIDED_READING)
        {
            if (_currentPage != null)
            {
                int color = Color.argb(100, 255, 0, 0);
                for (Constants.Rect rect : _debugZone)
                {
                    drawZone(canvas, rect, Color.argb(100, 255, 0, 0), 0);
                }

                for (ReadingMotion rm : _currentPage.getReadingMotions())
                {
                    if (rm.getType().equals("730"))
                    {
                        color = Color.argb(100, 255, 0, 0);
                    }
                    else
                    {
                        if (rm.getType().equals("711"))
                        {
                            color = Color.argb(100, 0, 0, 255);
                        }
                    }

                    for (ReadingZone rz : rm.getReadingZones())
                    {
                        drawZone(canvas, rz.getZone(), 0, color);
                    }
                }
            }
        }

        // Draw the animated mask
        drawMask(canvas);
    }

    public void enableLimit()
    {
        _applyLimit = true;
    }

    /**
     * Allow to enable pdf fastrender.
     */
    public void enablePDFFastRender(boolean isEnable)
    {
        // Only PDF elements receive the flag.
        final int layoutElementsSize = _layoutElements.size();
        for (int i = 0; i < layoutElementsSize; i++)
        {
            LayoutElement<? extends LayoutElementDescription> layoutElement = _layoutElements.get(i);
            if (layoutElement instanceof AbsLEPDF)
            {
                ((AbsLEPDF) layoutElement).enableFastRender(isEnable);
            }
        }
    }

    public void enableQuality()
    {
    }

    public void endGesture(ITouchEventWell.GestureType eventId)
    {
        // Single taps skip reading motion detection. Every gesture still dispatches the end event.
        if (!eventId.equals(ITouchEventWell.GestureType.SingleTapUp))
        {
            // Detection runs once per gesture, and not while the navigation manager is already
            // running.
            if (!_navigationManager.isRunning() && !_endGestureReached)
            {
                if (_navigationManager.isRMNavigationMode() && detectReadingMotion())
                {
                    // When zoomed, the detector bar is shown unless the last detected motion has
                    // type "730". At original size the bar is hidden.
                    if(_isOriginalSize == false) {
                        ReadingMotionDetectEvent event = _navigationManager.getLastRMDetectEvent();
                        if (event != null && !event.getReadingMotion().getType().equals("730")) {
                            _navigationManager.setDetectorBarVisibility(true);
                        }
                    }else {
                        _navigationManager.setDetectorBarVisibility(false);
                    }
                }
            }
        }

        // The end event carries no direction.
        performCatchEndGesture(eventId, null);
        _endGestureReached = true;
    }

    public void forceMaskUpdate()
    {
        // If a mask is defined, force it to be calculated.
        if (_navigationMask != null){
            _navigationMask.forceUpdate();
        }
    }

    @Override
    protected FrameLayout.LayoutParams generateDefaultLayoutParams()
    {
        // The default params mirror _bounds: its size, and its origin as the top and left margins,
        // with no gravity.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams((int) _bounds.size.width, (int) _bounds.size.height,
                Gravity.NO_GRAVITY);
        lp.setMargins((int) _bounds.origin.x, (int) _bounds.origin.y, 0, 0);
        return lp;
    }

    public LayoutContainerAnimManager getAnimationsManager()
    {
        return _animationsManager;
    }

    public double getBestLayoutHorizontalPadding()
    {
        return _bestLayoutHorizontalPadding;
    }

    public double getBestLayoutHorizontalPaddingAtScale(double scale)
    {
        // Starts from the initial padding, or the initial scroll padding for a page smaller than
        // the viewport, and reduces it by the viewport growth at the given scale, never below
        // zero. With 100 of padding and an 800-wide viewport, scale 1.1 gives 20 and scale 1.2
        // gives 0.
        double originWidth = _parentBounds.size.width;
        double result = (!_isFillSmaller ? _initBestLayoutHorizontalPadding : _initHorizontalScrollPadding)
                + (originWidth - (scale * originWidth));
        return Math.max(result, 0);
    }

    public double getBestLayoutVerticalPadding()
    {
        return _bestLayoutVerticalPadding;
    }

    public double getBestLayoutVerticalPaddingAtScale(double scale)
    {
        // Measures against the initial page container height, so computePadding must have fitted a
        // best layout first.
        double originHeight = _initalPageContainer.size.height;
        double result = (!_isFillSmaller ? _initBestLayoutVerticalPadding : _initVerticalScrollPadding)
                + (originHeight - (scale * originHeight));
        return Math.max(result, 0);
    }

    public int getBottomOffset()
    {
        return _bottomOffset;
    }

    public enum ScrollOrientation {
        VERTICAL, HORIZONTAL
    }

    public Constants.Rect getBounds() {

        return _bounds;
    }

    /**
     * Return the scroll limit bounds without the page padding, adjusted by
     * the padding added during the fill mode.
     */
    public Constants.Rect getBoundsLimitWithoutPadding() {

        // Refreshes _boundsWithoutPadding for callers such as addMoveX.
        getBoundsWithoutPadding();

        if (_boundsLimitWithoutPadding == null) {
            // The origin comes from the bounds and the size from the rounded scroll limit.
            _boundsLimitWithoutPadding = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, Math.round(_scrollLimit.size.width), Math.round(_scrollLimit.size.height));
        } else {
            _boundsLimitWithoutPadding.origin.x = _bounds.origin.x;
            _boundsLimitWithoutPadding.origin.y = _bounds.origin.y;
            _boundsLimitWithoutPadding.size.width = Math.round(_scrollLimit.size.width);
            _boundsLimitWithoutPadding.size.height = Math.round(_scrollLimit.size.height);
        }

        // The scaled page padding is removed from every side.
        _boundsLimitWithoutPadding.origin.x += _pageHorizontalPadding * getScale();
        _boundsLimitWithoutPadding.origin.y += _pageVerticalPadding * getScale();
        _boundsLimitWithoutPadding.size.width -= _pageHorizontalPadding * getScale() * 2.0;
        _boundsLimitWithoutPadding.size.height -= _pageVerticalPadding * getScale() * 2.0;

        // --- Following code take care of padding that are add during the fill mode:
        if (_enableVerticalPaddingDraw) {
            // Filled pages not smaller than the viewport, at or above scale 1, get both best
            // layout padding bands added back.
            if (_isFilled && !_isFillSmaller && (_parentScale >= 1.0 || _scale >= 1.0)) {
                _boundsLimitWithoutPadding.size.height += _bestLayoutVerticalPadding * 2.0;
            } else if (_isFillSmaller && (_parentScale >= 1.0 || _scale >= 1.0)) {
                _boundsLimitWithoutPadding.size.height += (_verticalScrollPadding * 2.0 - _pageVerticalFillPadding / 2.0);
            } else {

                // Below scale 1, one band of padding is added back in every branch.
                if (_isFilled) {
                    if (!_disableFillPadding) {
                        _boundsLimitWithoutPadding.size.height += _bestLayoutVerticalPadding;
                    } else {
                        _boundsLimitWithoutPadding.size.height += _bestLayoutVerticalPadding;
                    }
                } else {
                    _boundsLimitWithoutPadding.size.height += _bestLayoutVerticalPadding;
                }
            }
        }

        if (_enableHorizontalPaddingDraw) {
            // Same rules for the width, except the first case does not check _isFilled.
            if (!_isFillSmaller && (_parentScale >= 1.0 || _scale >= 1.0)) {
                _boundsLimitWithoutPadding.size.width += _bestLayoutHorizontalPadding * 2.0;
            } else if (_isFillSmaller && (_parentScale >= 1.0 || _scale >= 1.0)) {
                _boundsLimitWithoutPadding.size.width += (_horizontalScrollPadding * 2.0 - _pageHorizontalFillPadding / 2.0);
            } else {

                if (_isFilled) {
                    if (!_disableFillPadding) {
                        _boundsLimitWithoutPadding.size.width += _bestLayoutHorizontalPadding;
                    } else {
                        _boundsLimitWithoutPadding.size.width += _bestLayoutHorizontalPadding;
                    }
                } else {
                    _boundsLimitWithoutPadding.size.width += _bestLayoutHorizontalPadding;
                }
            }
        }

        return _boundsLimitWithoutPadding;
    }

    /**
     * Return the bounds without page padding.
     */
    public Constants.Rect getBoundsWithoutPadding() {

        // One shared rect is reused, so the next call overwrites the result.
        if (_boundsWithoutPadding == null) {
            _boundsWithoutPadding = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, _bounds.size.width, _bounds.size.height);
        } else {
            _boundsWithoutPadding.origin.x = _bounds.origin.x;
            _boundsWithoutPadding.origin.y = _bounds.origin.y;
            _boundsWithoutPadding.size.width = _bounds.size.width;
            _boundsWithoutPadding.size.height = _bounds.size.height;
        }

        // Removes the scaled page padding from each side.
        _boundsWithoutPadding.origin.x += _pageHorizontalPadding * getScale();
        _boundsWithoutPadding.origin.y += _pageVerticalPadding * getScale();
        _boundsWithoutPadding.size.width -= _pageHorizontalPadding * getScale() * 2.0;
        _boundsWithoutPadding.size.height -= _pageVerticalPadding * getScale() * 2.0;


        return _boundsWithoutPadding;
    }

    public HashMap<String, LayoutElement<?>> getChildrenCollection() {

        return _childrenCollection;
    }

    public ILayoutPager.ComponentStateType getComponentStateType() {

        return _stateType;
    }

    public double getContentHeight() {

        // The bounds height minus the scaled vertical padding on both sides.
        return (_bounds.size.height - (_pageVerticalPadding * 2.0 * getScale()));
    }

    public double getContentWidth() {

        return (_bounds.size.width - (_pageHorizontalPadding * 2.0 * getScale()));
    }

    protected int getCurrentIndexInPager(Pager pager, ScrollOrientation scrollOrientation) {

        // Horizontally, paging mode 1 on a pages pager uses the index within the article, and any
        // other horizontal case uses the article index. Vertically it is the index within the
        // article.
        if (scrollOrientation == ScrollOrientation.HORIZONTAL) {

            return (_currentPage.getReaderSettings().getPagingMode() == 1 && pager.getPagerType() == PagerType.PagerPages) ? _currentPage.getIndexInArticle() : _currentPage.getArticleIndex();

        } else {

            return _currentPage.getIndexInArticle();
        }
    }

    public double getCurrentLayoutScale() {

        // Converts model units to screen pixels: fit scale times zoom.
        return getScale() * getScreenFitScale();
    }

    public int getCurrentPageIndex() {

        return _currentPageIndex;
    }

    public int getCurrentPageIndexInSpread() {

        // Only portrait layouts page through a spread; other orientations report 0.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? getPageIndexInSpread(_parentBounds, _currentPage) : 0;
    }

    public LayoutContainerEventWellListener getEventWellListener() {

        return _eventWellListener;
    }

    public List<LayoutElement<?>> getLayoutElements() {

        // Returns the live list under a wider type, not a copy.
        return (List<LayoutElement<?>>) (List<?>) _layoutElements;
    }

    public double getLayoutScale() {

        return _scale;
    }

    public double getMaxScale() {
        return ReaderPDFPersistance.getInstance(getContext()).getZoomMaxValue();
    }

    public INavigationManager getNavigationManager() {

        return _navigationManager;
    }

    public int getNumberOfPagesInSpread() {
        // A page that is not a spread counts as one page.
        return (_currentPage instanceof Spread) ? ((Spread) _currentPage).getNumberOfPages() : 1;
    }

    public OnLayoutContainerScrollPermit getOnLayoutContainerScrollPermit() {
        return _onLayoutContainerScrollPermit;
    }

    public Constants.Size getOriginalSize() {
        // Unscaled content size: the bounds divided by the scale, minus the padding on both sides.
        // For example, 1600-wide bounds at scale 2 with padding 50 give 700.
        return new Constants.Size(_bounds.size.width / getScale() - _pageHorizontalPadding * 2.0, _bounds.size.height / getScale() - _pageVerticalPadding * 2.0);
    }

    public Page getPage() {
        return _currentPage;
    }

    public Constants.Rect getPageContainer() {
        return _pageContainer;
    }

    public Constants.PageDisplay getPageDisplayMode() {

        return _pageDisplayMode;
    }

    public double getPageHorizontalPadding() {
        return _pageHorizontalPadding;
    }

    public int getPageIndexInSpread(Constants.Rect areaRect, Page spread) {

        int pageIndex = 0;

        if (spread instanceof Spread) {

            Spread spreadInstance = (Spread) spread;
            // Pages are laid out left to right from the content's left edge at fit scale times
            // zoom. The last page that contains the center of areaRect, measured from areaRect's
            // own origin, wins. With the content at -900 and 800-wide pages, page 1 spans -100 to
            // 700 and holds a center at 400. With no match, or no spread, the result is 0.
            double currentPagePositionX = getBoundsWithoutPadding().origin.x;
            Constants.Point areaRectCenter = new Constants.Point(areaRect.size.width / 2, areaRect.size.height / 2);

            double scale = getScreenFitScale() * getScale();

            int currentIndex = 0;

            for (Page page : spreadInstance.getPages()) {
                Constants.Rect pageRect = new Constants.Rect(currentPagePositionX, _pageVerticalPadding, page.getSize().width * scale, page.getSize().height * scale);
                if (pageRect.contains(areaRectCenter)) {
                    pageIndex = currentIndex;
                }

                currentPagePositionX += pageRect.size.width;
                currentIndex++;
            }
        }

        return pageIndex;
    }

    public Page getPageModel() {
        return _currentPage;
    }

    public Page getPageModelInSpread(int indexInSpread) {
        Page pageResult = _currentPage;

        // An out-of-range index, landscape orientation, or a page that is not a spread returns the
        // whole page model.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (_currentPage instanceof Spread) {
                Spread spread = (Spread) _currentPage;
                if (indexInSpread >= 0 && indexInSpread < spread.getPages().size()) {
                    pageResult = spread.getPages().get(indexInSpread);
                }
            }
        }

        return pageResult;
    }

    public Constants.Size getPageModelSize() {
        return _currentPage.getSize();
    }

    public double getPageVerticalPadding() {
        return _pageVerticalPadding;
    }

    public Constants.Rect getParentBounds() {

        return _parentBounds;
    }

    public Constants.Rect getParentBoundsInScreenUpdate() {

        ((View) getParent()).getLocationOnScreen(_locationOnScreenRecycle);

        // The parent view's screen position together with the parent bounds size. The parent must
        // be a View, and the returned rect is shared between calls.
        _parentBoundsInScreen.origin.x = _locationOnScreenRecycle[0];
        _parentBoundsInScreen.origin.y = _locationOnScreenRecycle[1];
        _parentBoundsInScreen.size.width = _parentBounds.size.width;
        _parentBoundsInScreen.size.height = _parentBounds.size.height;

        return _parentBoundsInScreen;
    }

    public double getParentScale() {

        return _parentScale;
    }

    /**
     * Return the preview bitmap. Try to get the preview of the page. If we
     * can't, get the thumbnail. If there isn't any thumbnail, return null.
     */
    public Bitmap getPreviewBitmap() {
        // Returns null when there is no page.
        if (_currentPage == null) {
            return null;
        }

        // Try to get the preview.
        try {
            Bitmap previewBitmap = null;
            String filepath = _currentPage.getPreviewFilePath();

            // If the file doesn't exist, get the thumbnail.
            if (filepath == null || !new File(filepath).exists()) {
                // Falls back to the thumbnail when no preview file exists.
                filepath = _currentPage.getThumbnailFilePath();
            }

            // Get the file list from the path.
            if (filepath != null) {
                // A path may hold several file paths; SpreadHelper splits them and concatenates
                // their bitmaps.
                List<String> filepathList = SpreadHelper.splitString(filepath);
                // Get the bitmap.
                if (filepathList.get(0).endsWith(".jpg") || filepathList.get(0).endsWith(".png")) {

                    // Only JPEG or PNG names, judged by the first path, are decoded. The previews
                    // resolution from the settings is passed only when both of its sides are
                    // non-zero.
                    if (_currentPage.getReaderSettings() != null) {
                        Point previewsResolution = _currentPage.getReaderSettings().getPreviewsResolution();
                        if (previewsResolution != null && previewsResolution.x != 0 && previewsResolution.y != 0) {
                            previewBitmap = SpreadHelper.concatBitmaps(filepathList, _previewSize, _currentPage.getReaderSettings().getPreviewsResolution());
                        } else {
                            previewBitmap = SpreadHelper.concatBitmaps(filepathList, _previewSize);
                        }
                    } else {
                        previewBitmap = SpreadHelper.concatBitmaps(filepathList, _previewSize);
                    }
                }
            }

            return previewBitmap;
        } catch (OutOfMemoryError oome) {
            // Running out of memory clears the bitmap cache and returns null. Other exceptions are
            // logged and also give null.
            BitmapCache.getInstance(getContext()).clear();
            return null;
        } catch (Exception e) {
            Log.e("LayoutContainer ", "getPreviewBitmap : " + e);
        }
        return null;
    }

    public ReadingMotion getReadingMotion(Constants.Point point) {

        // Detection uses the content rect without padding and the left and top view padding as
        // offset. Returns null when nothing is found.
        ReadingMotionDetectEvent event = ReadingMotionDetector.detectReadingMotion(
                this,
                new Constants.Rect(_bounds.origin.x, _bounds.origin.y, getContentWidth(), getContentHeight()),
                point,
                new Constants.Size(getPaddingLeft(), getPaddingTop())
        );

        return (event != null) ? event.getReadingMotion() : null;
    }

    public ReflowDetector getReflowDetector() {

        return _reflowDetector;
    }

    public Constants.Rect getRelativeCurrentPageBoundsInSpread() {

        return getRelativePageBoundsInSpread(getCurrentPageIndexInSpread());
    }

    public Constants.Rect getRelativePageBoundsInSpread(int pageIndexInSpread) {

        // Defaults to the whole page, 0,0 to 1,1.
        Constants.Rect bounds = new Constants.Rect(0, 0, 1, 1);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && _currentPage instanceof Spread) {

            Spread spread = (Spread) _currentPage;
            Page pageModel = getPageModelInSpread(pageIndexInSpread);
            // For an out-of-range index, getPageModelInSpread returns the whole spread, which is
            // not one of its own pages, so the default rect stays.
            int indexOfPageModel = spread.getPages().indexOf(pageModel);

            if (indexOfPageModel != -1) {

                // Gives page fractions of the spread. A page at x 800 and 800 wide in a 1600-wide
                // spread gives origin 0.5 and width 0.5.
                bounds.origin.x = spread.getXPositionForPage(indexOfPageModel) / _currentPage.getSize().width;
                bounds.size.width = pageModel.getSize().width / spread.getSize().width;
                bounds.size.height = pageModel.getSize().height / spread.getSize().height;
            }
        }

        return bounds;
    }

    public double getScale() {

        // Total zoom: the enclosing scale times this container's scale.
        return _parentScale * _scale;
    }

    public String getSceneId(Constants.Point point) {

        return ReadingMotionDetector.detectSceneId(
                this,
                new Constants.Rect(_bounds.origin.x, _bounds.origin.y, getContentWidth(), getContentHeight()),
                point,
                new Constants.Size(getPaddingLeft(), getPaddingTop())
        );
    }

    public double getScreenFitScale() {
        return _screenFitScale;
    }

    protected Direction getScrollDirection(int dx, int dy) {

        // A horizontal delta wins over a vertical one. Positive dx means right to left, positive
        // dy means bottom to top, and no delta gives left to right.
        Direction direction = Direction.LEFT_TO_RIGHT;

        if (dx != 0) {
            direction = (dx > 0) ? Direction.RIGHT_TO_LEFT : Direction.LEFT_TO_RIGHT;
        } else if (dy != 0) {
            direction = (dy > 0) ? Direction.BOTTOM_TO_TOP : Direction.TOP_TO_BOTTOM;
        }

        return direction;
    }

    public Constants.Rect getScrollLimit() {

        return _scrollLimit;
    }

    /**
     * Return a thumbnail bitmap. If the thumbnail doesn't exist, return null.
     */
    public Bitmap getThumbnailBitmap() {
        // Concatenates the thumbnail files at the preview size. Returns null without a page or a
        // thumbnail path.
        return (_currentPage != null && _currentPage.getThumbnailFilePath() != null) ? SpreadHelper.concatBitmaps(SpreadHelper.splitString(_currentPage.getThumbnailFilePath()), _previewSize) : null;
    }

    public double getZoomMax() {

        // Before layout, the zoom max is 1.
        if (getWidth() == 0) {
            return 1;
        }

        // Get the screen size
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // 3000 divided by the unscaled page height in dips, with the height capped at the display
        // height. A page 1200 pixels high that converts to 600 dips gives 5.
        int h = (int) Math.min(getOriginalSize().height, metrics.heightPixels);
        double displayH = Pixels.convertPixelsToDips(h);

        return 3000.0 / (displayH * 1.0);
    }

    /**
     * Move the layout to the marker position. The name of the marker is used
     * to get the marker in the list of layout element. Several markers may
     * share the same name.
     *
     * @param markerName : Name of the marker
     */
    public void goToMarker(String markerName) {
        // Every marker with this name starts a move, one after another in list order.
        for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements) {
            if (layoutElement instanceof LEMarker) {
                if (((LEMarkerDescription) layoutElement.getLayoutElementDescription()).getMarkerName().equals(markerName)) {
                    goToMarker((LEMarker) layoutElement);
                }
            }
        }
    }

    /**
     * Move the page to the marker position.
     *
     * @param marker : Marker
     */
    public void goToMarker(LEMarker marker) {
        if (marker != null && _currentPage != null) {
            // Any running fling stops before the move.
            _animationsManager.stopAnimationFling();

            // Content mode 1 pages widen the scroll limit to the whole bounds at origin 0 so the
            // marker can be reached. _goToMarkerListener restores the saved size afterwards.
            if (_currentPage.getPageContentMode() == 1) {
                _scrollLimitBeforGoToMarker = new Constants.Rect(_scrollLimit);

                _scrollLimit = new Constants.Rect(_bounds);
                _scrollLimit.origin.x = 0;
                _scrollLimit.origin.y = 0;
                _scrollLimit.size.width = _bounds.size.width;
                _scrollLimit.size.height = _bounds.size.height;
            }

            double currentX = _bounds.origin.x;
            double currentY = _bounds.origin.y;

            // The target is found by running the clamped moves. A marker at x 500 with the origin
            // at -100 moves by 400, reaching -500 before clamping.
            addMoveX((float) (marker.getBounds().origin.x + _bounds.origin.x));
            addMoveY((float) (marker.getBounds().origin.y + _bounds.origin.y));

            double x = _bounds.origin.x;
            double y = _bounds.origin.y;

            // The origin goes back so the animation starts from where the page currently is.
            _bounds.origin.x = currentX;
            _bounds.origin.y = currentY;

            getAnimationsManager().setAnimationMultipleListener(_goToMarkerListener);

            getAnimationsManager().startAnimationMoveTo((float) x, (float) y);
        }
    }

    /**
     * Move the layout to the specified page number (start at 0). If the page
     * index doesn't exist, nothing will be animated. If the page is inside of a
     * Spread this Spread will be scrolled to the wanted page. The Spread must
     * be in portrait mode.
     *
     * @param position  : Page position
     * @param listener  : Listener of the page
     * @param needSpace : Forwarded to the spread animation
     * @return boolean : true if the page will be displayed
     */
    public boolean goToPage(int position, final AnimationMultiple.AnimationMultipleListener listener, boolean needSpace) {

        boolean hasBeenMoved = false;


        // Only portrait PDF spreads that are not in Fit mode animate. Landscape PDF spreads only
        // record the index, and other documents do nothing.
        if ((_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (_currentPage instanceof Spread)) {

            if (_currentPage.getReaderSettings().getPageDisplay() != Constants.PageDisplay.PageDisplayFit) {
                Spread spread = (Spread) _currentPage;

                // As in the non-portrait PDF branch below, the index is stored only when in
                // range.
                if (spread.getPages().size() > position) {
                    _currentPageIndex = position;

                    hasBeenMoved = true;

                    // Touch handling is off until the move ends. The end callback turns it back
                    // on, then forwards the end to the caller's listener.
                    EventWellLayout.getInstance(getContext()).desactivate();

                    // A negative position also passes the size check;
                    // getRelativePageBoundsInSpread then falls back to the whole spread.
                    Constants.Rect relativeBounds = getRelativePageBoundsInSpread(_currentPageIndex);
                    stopPDFTile();

                    animateGoToPageInSpread(needSpace, relativeBounds, new AnimationMultiple.AnimationMultipleListener() {

                        @Override
                        public void onAnimationMultipleStarted(Object o) {
                            // nothing to do
                        }

                        @Override
                        public void onAnimationMultipleEnded(Object o) {

                            LayoutContainer.this.getAnimationsManager().setAnimationMultipleListener(null);
                            EventWellLayout.getInstance(getContext()).activate();

                            if (listener != null) {
                                listener.onAnimationMultipleEnded(o);
                            }
                        }

                        @Override
                        public void onAnimationMultipleChanged(Object o, float[] floats) {
                            // nothing to do
                        }

                        @Override
                        public void onAnimationMultipleStopped(Object o) {
                            // nothing to do
                        }
                    });
                }
            }
        } else if (_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            if (_currentPage instanceof Spread) {
                Spread spread = (Spread) _currentPage;

                if (spread.getPages().size() > position) {
                    _currentPageIndex = position;
                }
            }
        }

        // True only when a move was started.
        return hasBeenMoved;
    }

    public void hardRefresh() {
        // The page and state are saved before unload and destroy clear them.
        final Page currentPage = getPageModel();
        final ILayoutPager.ComponentStateType stateBackup = _stateType;

        if (this.getNavigationManager() != null) {
            this.getNavigationManager().stop(false);
        }

        this.unload(SnapDirectionType.NONE);
        this.destroy();

        // The model is set again, then each lifecycle step up to the saved state is replayed:
        // preload for Preloaded and later states, load for Loaded and Started, and start for
        // Started.
        this.updateModel(currentPage);
        if (stateBackup == ILayoutPager.ComponentStateType.Loaded ||
                stateBackup == ILayoutPager.ComponentStateType.Preloaded ||
                stateBackup == ILayoutPager.ComponentStateType.Started) {
            this.preload(SnapDirectionType.NONE);
        }
        if (stateBackup == ILayoutPager.ComponentStateType.Loaded ||
                stateBackup == ILayoutPager.ComponentStateType.Started) {
            this.load();
        }
        if (stateBackup == ILayoutPager.ComponentStateType.Started) {
            this.start();
        }
    }

    public void initBounds(Constants.Rect containerBounds) {

        // Needs a page. A parent with zero width or height leaves the geometry untouched, but
        // onBoundsInitialized still runs.
        if (_currentPage != null) {
            if (containerBounds.size.width > 0 && containerBounds.size.height > 0) {
                // Stores the caller's rect itself.
                _parentBounds = containerBounds;

                getParentBoundsInScreenUpdate();

                // The bounds start as the viewport at scale 1, before the padding computation
                // resizes them.
                _bounds.origin.x = 0;
                _bounds.origin.y = 0;
                _bounds.size.width = _parentBounds.size.width;
                _bounds.size.height = _parentBounds.size.height;

                _parentScale = 1;
                _scale = 1;
                _isOriginalSize = true;

                if (_bounds.size.width != 0 && _currentPage != null) {
                    computePadding();
                }

                // Except for content mode 1, entering from the right starts at the right end of
                // the scroll limit, and entering from the bottom starts at its bottom. A limit
                // 1600 wide in an 800-wide parent puts x at -800.
                if (_currentPage.getPageContentMode() != 1) {
                    if (_snapArticleDirection.equals(SnapDirectionType.RIGHT)) {
                        _bounds.origin.x = -(_scrollLimit.size.width - _parentBounds.size.width);
                    } else if (_snapArticleDirection.equals(SnapDirectionType.BOTTOM)) {
                        _bounds.origin.y = -(_scrollLimit.size.height - _parentBounds.size.height);
                    }
                }

                if (_currentPage instanceof LESubLayoutPageDescription) {

                    LESubLayoutPageDescription subLayoutPage = (LESubLayoutPageDescription) _currentPage;

                    // Flipped sublayout pages start at the far end of their bounds on their own
                    // axis.
                    if (subLayoutPage.isFlipped()) {
                        if (subLayoutPage.isVertical()) {
                            _bounds.origin.y = -(_bounds.size.height - _parentBounds.size.height);
                        } else {
                            _bounds.origin.x = -(_bounds.size.width - _parentBounds.size.width);
                        }
                    }
                }


                // Publishes the new geometry before each element recomputes its own bounds.
                updateBounds();

                for (LayoutElement<? extends LayoutElementDescription> le : _layoutElements) {
                    le.initBounds();
                }

                _isInitializedBounds = true;
            }

            onBoundsInitialized();
        }
    }

    protected void onBoundsInitialized() {
        // Marker channels need the bounds, so they are set up once the bounds are known.
        initMarkerChannels();
    }

    protected void onBoundsUpdated() {
        // The mask follows each bounds change. Once the container is loaded, the parent pager
        // page, which must be a LayoutPagerPage, rechecks its markers.
        if (_navigationMask != null) {
            _navigationMask.parentBoundsUpdated();
        }

        if (_stateType == ILayoutPager.ComponentStateType.Loaded) {
            final LayoutPagerPage layoutPagerPage = (LayoutPagerPage) getParent();
            layoutPagerPage.checkMarkers();
        }
    }

    public boolean isOriginalSize() {
        return _isOriginalSize;
    }

    public boolean isScaled() {
        // True when zoomed in at either level; scales below 1 do not count.
        return _parentScale > 1 || _scale > 1;
    }

    public boolean isAutorizeScale() {
        // Reads the page model's permission, not the flag set by autorizeScale.
        return _currentPage.isAutorizeScale();
    }

    public boolean isAvailableReadingMotion(Constants.Point point) {
        // Returns false without a navigation manager. Otherwise the check uses the content rect
        // with the view padding as offset.
        if (_navigationManager == null) {
            return false;
        }
        Constants.Rect contentBounds = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, getContentWidth(), getContentHeight());
        return _navigationManager.isAvailableReadingMotion(this, contentBounds, point, new Constants.Size(getPaddingLeft(), getPaddingTop()));
    }

    public void load() {

        // Starts at the first page of a spread, or at the last page when entering from the right.
        _currentPageIndex = 0;

        if (_snapArticleDirection.equals(SnapDirectionType.RIGHT)) {
            if (_currentPage instanceof Spread) {
                final List<Page> pages = ((Spread) _currentPage).getPages();
                if (pages != null && pages.size() > 0) {
                    _currentPageIndex = ((Spread) _currentPage).getPages().size() - 1;
                }
            }
        }

        load(true);

    }

    public void load(boolean allowDefer) {
        if (Debug.LOGENABLED) {
            Log.i("LayoutContainer", "--Load " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID (" + _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
        }
        // The state becomes Loaded at once, even when the load itself is deferred.
        _stateType = ILayoutPager.ComponentStateType.Loaded;

        // Before preload finishes, the element list may be incomplete, so the load is kept for the
        // load task's postExecute. Otherwise it runs now, on the calling thread.
        if (allowDefer && !_preloaded) {
            _postLoad = _loadRunnable;
        } else {
            _loadRunnable.run();
        }
    }

    protected void loadBackground() {
        // Runs on the BackgroundLoadThread worker. The background element must already be set.
        _forceLoadBackground = false;
        _optimisationBackground.initBounds();
        _optimisationBackground.preload();
        _optimisationBackground.preloadTiles();
    }

    @SuppressLint("NewApi")
    public void initPreview(boolean force) {
        // Runs once per model unless forced, and only when there is a page.
        if ((!_isLoadedPreview || force) && _currentPage != null) {
            // With resources missing, a blurred placeholder is built once: the thumbnail for PDF,
            // the preview otherwise. It is shown in the glass pan with no fade-out delay, if
            // resources are still missing when it is ready.
            if (!_currentPage.getStatus().isResourcesAvailable()) {
                if (_taskProgressiveDownload == null) {
                    _taskProgressiveDownload = new Task<Object, Bitmap>(null) {
                        @Override
                        public Bitmap doInBackground() {
                            if (isCancelled()) {
                                return null;
                            }
                            Bitmap pageImage;
                            if (_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
                                pageImage = LayoutContainer.this.getThumbnailBitmap();
                            } else {
                                pageImage = LayoutContainer.this.getPreviewBitmap();
                            }
                            try {
                                if (pageImage == null || isCancelled()) {
                                    return null;
                                }
                                // Blurred with radius 2. Running out of memory keeps the unblurred
                                // image.
                                pageImage = BitmapUtils.fastblur(LayoutContainer.this.getContext(), pageImage, 2);
                            } catch (OutOfMemoryError err) {
                                err.printStackTrace();
                            }
                            return pageImage;
                        }

                        @Override
                        public void postExecute(Bitmap bitmap) {
                            if (!_currentPage.getStatus().isResourcesAvailable() && _glassPanView != null && bitmap != null) {
                                _glassPanView.showGlassPan(bitmap, 0);
                            }
                        }
                    };
                    _taskProgressiveDownload.executeOnExecutor(Executors.getMultipleExecutor());
                }
            } else {
                // With resources available, a cached preview keyed by the article index is shown
                // at once.
                final Bitmap cachedPreview = BitmapCache.getInstance(getContext()).get("preview-" + _currentPage.getArticleIndex());
                if (cachedPreview != null) {
                    _backGroundThumbView.setAlpha(1f);
                    setPreviewBitmap(cachedPreview);
                } else if (_taskPreview == null && (_currentPage.getReaderSettings().getDocumentType() != Constants.AVEDocumentType.AVEDocumentTypePdf
                        || _currentPage.hasConcatPreview())) {
                    // Otherwise a single preview task runs, for non-PDF pages or for PDF pages
                    // with a concatenated preview.
                    _taskPreview = new Task<Object, Bitmap>(null) {
                        @Override
                        public Bitmap doInBackground() {
                            Bitmap previewBitmap = LayoutContainer.this.getPreviewBitmap();
                            if (previewBitmap != null) {
                                int bitmapMaxSide = Math.max(previewBitmap.getWidth(), previewBitmap.getHeight());
                                Point displaySize = DeviceUtils.getDisplaySize(LayoutContainer.this.getContext());
                                int displayMaxSide = Math.max(displaySize.x, displaySize.y);
                                // Downscale large previews when the screen is smaller than the limit
                                if (bitmapMaxSide > 2048 && displayMaxSide < 2048) {
                                    // The longer side is brought down to 2048, keeping the aspect
                                    // ratio: 4096 by 3000 becomes 2048 by 1500.
                                    float ratio = 2048f / (bitmapMaxSide * 1f);
                                    previewBitmap = Bitmap.createScaledBitmap(previewBitmap, (int) (previewBitmap.getWidth() * ratio),
                                            (int) (previewBitmap.getHeight() * ratio), true);
                                }
                            }
                            // Without a preview, the thumbnail is used.
                            return previewBitmap == null ? LayoutContainer.this.getThumbnailBitmap() : previewBitmap;
                        }

                        @Override
                        @SuppressLint("NewApi")
                        public void postExecute(Bitmap bitmap) {
                            if (bitmap != null) {
                                // PDF previews are cached for the article and fade in over 300 on
                                // the thumbnail view. Other documents show the preview in the
                                // glass pan with the reader's timeout.
                                if (_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
                                    BitmapCache.getInstance(LayoutContainer.this.getContext()).put("preview-" + _currentPage.getArticleIndex(), bitmap);
                                    LayoutContainer.this.setPreviewBitmap(bitmap);
                                    _backGroundThumbView.setAlpha(0f);
                                    _backGroundThumbView.animate().alpha(1f).setDuration(300);
                                } else if (_glassPanView != null) {
                                    _glassPanView.showGlassPan(bitmap, _currentPage.getReaderSettings().getGlassPanTimeOut());
                                }
                                // Marked loaded only when a bitmap arrived.
                                _isLoadedPreview = true;
                            }
                        }
                    };
                    _taskPreview.executeOnExecutor(Executors.getMultipleExecutor());
                }
            }
        }

        if (_currentPage != null && _currentPage.getReaderSettings() != null
                && _currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            // PDF pages keep the thumbnail view background transparent.
            _backGroundThumbView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void onResume() {
        // A container hidden as GONE becomes visible again; then each element hears that the
        // activity resumed.
        if (getVisibility() == View.GONE) {
            setVisibility(View.VISIBLE);
        }
        synchronized (_layoutElements) {
            for (LayoutElement<? extends LayoutElementDescription> le : _layoutElements) {
                le.onActivityResume();
            }
        }
    }

    public void onPause() {
        // Each element hears the pause while the list's lock is held.
        synchronized (_layoutElements) {
            for (LayoutElement<? extends LayoutElementDescription> le : _layoutElements) {
                le.onActivityPause();
            }
        }
    }

    public void onPageTransitionStart() {
        // Pauses the load task, which resumes by itself after 500, and pauses each element.
        if (_layoutContainerLoadThread != null) {
            _layoutContainerLoadThread.pause();
        }

        synchronized (_layoutElements) {
            for (LayoutElement<? extends LayoutElementDescription> le : _layoutElements) {
                le.pause();
            }
        }
    }

    //**********************************************************************
    //*****************parallax animation***********************************
    //**********************************************************************
    public boolean isActivatedParallaxAnimation() {
        return _isActivatedParallaxAnimation;
    }

    @Override
    public void onPagerScroll(Pager pager, int pagePosition, int pagePositionOffset, int dx, int dy, int scrollX, int scrollY, int scrollExtend) {
        // Only article and pages pagers drive parallax, and only while parallax is on.
        if (_isActivatedParallaxAnimation && (pager.getPagerType() == PagerType.PagerArticle || pager.getPagerType() == PagerType.PagerPages)) {
            // Also schedules the quality restore. Stops here when there is no page or no element.
            if (!initializeForParallax(pager)) {
                return;
            }

            int currentPage = pager.getCurrentPage();


            // Limits and offsets come from half and full of the padding-free bounds size: the
            // width feeds the previous side and the height feeds the next side.
            int previousParalaxLimit = (int) (getBoundsWithoutPadding().size.width / 2);
            int nextParalaxLimit = (int) (getBoundsWithoutPadding().size.height / 2);
            int nextOfsset = (int) getBoundsWithoutPadding().size.height;
            int prevOffset = (int) getBoundsWithoutPadding().size.width;

            ScrollOrientation orientation = ScrollOrientation.VERTICAL;
            int paramDx = 0;
            int paramDy = 0;
            boolean isParallax = false;
            // For a purely horizontal delta, paramDx is the distance scrolled past this
            // container's own page start. For example, dx 2300 at index 2 with an extent of 1000
            // gives 300.
            if (dy == 0 && dx != 0) {
                // scroll horizontal
                orientation = ScrollOrientation.HORIZONTAL;
                int currentIndex = getCurrentIndexInPager(pager, orientation);
                paramDx = Math.abs(dx) - currentIndex * scrollExtend;
                paramDy = 0;
                // isPrevious is true when the pager's current page is this container's index. The
                // effect is forced when dx is behind scrollX for that page, or ahead of it for any
                // other page.
                boolean isPrevious = currentPage == currentIndex;
                isParallax = (isPrevious && dx < scrollX)
                        || (!isPrevious && dx > scrollX) ? true : false;

            } else if (dx == 0 && dy != 0) {
                // scroll vertical
                orientation = ScrollOrientation.VERTICAL;
                // Same handling for a purely vertical delta. Diagonal deltas leave both values at
                // zero.
                int currentIndex = getCurrentIndexInPager(pager, orientation);
                paramDy = Math.abs(dy) - currentIndex * scrollExtend;
                paramDx = 0;
                boolean isPrevious = currentPage == currentIndex;
                isParallax = (isPrevious && dy < scrollY)
                        || (!isPrevious && dy > scrollY) ? true : false;
            }

            Direction direction = getScrollDirection(paramDx, paramDy);

            // Passed into applyParallax's scroll, old position and size parameters, in that order.
            applyParallax(paramDx, paramDy, previousParalaxLimit, nextParalaxLimit, prevOffset, nextOfsset, isParallax, direction);

        }
    }

    public boolean isLELoaded() {
        return _isLELoaded;
    }

    public void notifyPageIndexChangeListener(int newIndex) {
        // Only the single listener set through setPageIndexChangeListener is told.
        if (_pageIndexChangeListener != null) {
            _pageIndexChangeListener.onPageIndexChange(this, newIndex);
        }
    }

    public boolean isEnablePaddingDraw() {
        return _enableHorizontalPaddingDraw || _enableVerticalPaddingDraw;
    }

    public boolean isEnableVerticalPaddingDraw() {
        return _enableVerticalPaddingDraw;
    }

    public boolean isEnableHorizontalPaddingDraw() {
        return _enableHorizontalPaddingDraw;
    }

    protected void initMarkerChannels() {
        // Runs only once the parent bounds have a width and the container is loaded or started.
        // The parent must be a LayoutPagerPage.
        if (_parentBounds.size.width > 0 && (_stateType == ILayoutPager.ComponentStateType.Loaded || _stateType == ILayoutPager.ComponentStateType.Started)) {
            final LayoutPagerPage layoutPagerPage = (LayoutPagerPage) getParent();
            layoutPagerPage.initMarkerChannels();
        }
    }

    public void incrLoadedSync() {
        // Each synchronous load adds one; onLoadingEnd takes it away again.
        synchronized (_lockSyncLoading) {
            _nbrLESyncLoading++;
        }
    }

    public void initLELoadedSync() {
        // Reset before a new batch of loads is counted.
        synchronized (_lockSyncLoading) {
            _nbrLESyncLoading = 0;
        }
    }

    public boolean isSpreadWithMultiplePage() {
        int nbrPage = 1;
        if (_currentPage instanceof Spread) {
            nbrPage = ((Spread) _currentPage).getPages().size();
        }
        return nbrPage > 1;
    }

    @Override
    public void onLoadingEnd(SyncLoadLayoutElement<?> layoutElement) {
        // Counts one synchronous element load as finished.
        decrPDFLoadedSync();
    }


    //***************************************
    // Messages between Pager and LayoutPAger
    //***************************************


    public void onAnimationStart(double lefPosition, double topPosition, double width, double height, double paddingH, double paddingV) {
        // Only background PDF elements hear the start of a pager animation.
        int sizeLE = _layoutElements.size();
        for (int i = 0; i < sizeLE; i++) {
            LayoutElement<?> layoutElement = _layoutElements.get(i);
            if (layoutElement instanceof LEBackgroundPDF) {
                ((AbsLEPDF) layoutElement).onAnimationStart(lefPosition, topPosition, width, height, paddingH, paddingV);
            }
        }
    }

    //***************************************************
    // Other naviation features
    //***************************************************

    public void onGuidedReadingStateChanged(boolean enabled) {
        // Turning guided reading on clears any annotation selection through the null-ID path of
        // performAnnotationClicked.
        if (enabled) {
            performAnnotationClicked(null, null);
        }
    }

    public boolean isEndGestureReached() {
        return _endGestureReached;
    }

    public boolean isHandledScroll(ITouchEventWell.GestureDirection direction) {
        // True when the content can still move for that gesture. At original size the raw bounds
        // replace the padding-free bounds.
        Constants.Rect bounds = getBoundsWithoutPadding();
        Constants.Rect scrollLimit = getBoundsLimitWithoutPadding();
        if (!isScaled())
            bounds = _bounds;
        if (getPageContainer() == null)
            getParentBounds();

        // Left: the viewport's right edge, plus 1, is still short of the limit's far edge. Right:
        // the origin is still left of the limit origin, for example -10 against 0. Top and Bottom
        // work the same way vertically.
        if (direction == ITouchEventWell.GestureDirection.Left) {
            return Math.round(Math.abs(bounds.origin.x) + getParentBounds().size.width) + 1 < Math.round(Math.abs(_scrollLimit.origin.x - scrollLimit.size.width));
        } else if (direction == ITouchEventWell.GestureDirection.Right) {
            return Math.round(bounds.origin.x) < Math.round(_scrollLimit.origin.x);
        } else if (direction == ITouchEventWell.GestureDirection.Top) {
            return Math.round(Math.abs(bounds.origin.y) + getParentBounds().size.height) + 1 < Math.round(Math.abs(_scrollLimit.origin.y - scrollLimit.size.height));
        } else if (direction == ITouchEventWell.GestureDirection.Bottom) {
            return Math.round(bounds.origin.y) < Math.round(_scrollLimit.origin.y);
        }

        return false;
    }

    //***************************************************
    // Parallax animation
    //***************************************************


    protected boolean initializeForParallax(Pager pager) {
        boolean initializeForParallax = false;
        // Quality drops while scrolling and comes back 50 after the latest event, because each
        // call pushes the restore back.
        disableQuality();
        _handler.removeCallbacks(_enableQualityTimeOut);
        _handler.postDelayed(_enableQualityTimeOut, 50);

        if (_currentPage != null && _layoutElements != null && !_layoutElements.isEmpty() && _isActivatedParallaxAnimation) {
            initializeForParallax = true;
        }

        return initializeForParallax;
    }

    public boolean isOnStartCalled() {
        return _isOnStartCalled;
    }

    public boolean isLongPressEnded() {
        return _isLongPressEnded;
    }

	/************************************************************************************************************/
	/*************************************************** IEvent *************************************************/
	/************************************************************************************************************/
	public boolean performAnnotationClicked(String annotationID, ComicsAnnotationListener listener) {
		// Returns true only when the ID belongs to the page's annotations and has a translation.
		boolean performClic = false;

		if (annotationID != null) {

			if (getPageModel() != null) {
				List<ReadingMotion> readingMotions = getPageModel().getReadingMotions();
				List<ReadingZone> currentRZs = null;
				ReadingZone currentRZ = null;
				// Reads the navigator's reading zone state: the current zone and its merged zones,
				// when that list is non-empty.
				if (_navigationManager != null && _navigationManager.getNavigator() != null && _navigationManager.getNavigator().getCurrentRZ() != null) {

					currentRZ = _navigationManager.getNavigator().getCurrentRZ();

					currentRZs = (_navigationManager.getNavigator().getCurrentReadingZonesMerged() != null && !_navigationManager.getNavigator().getCurrentReadingZonesMerged().isEmpty()) ? _navigationManager.getNavigator()
							.getCurrentReadingZonesMerged() : null;

				}
				if (readingMotions != null && !readingMotions.isEmpty()) {
					Map<String, AnnotationTranslation> annotationTranslations = new HashMap<String, AnnotationTranslation>();
					List<String> annotationIds = new ArrayList<String>();
					for (ReadingMotion readingMotion : readingMotions) {

						// Translations from every motion are gathered unless the navigator is on a
						// zone with a scene ID. Annotation IDs are gathered in both cases.
						if (currentRZ == null || currentRZ.getSceneID() == null) {
							// on ne reset les translations que si on est
							// pas soit meme en rz->bulle par bulle
							annotationTranslations.putAll(readingMotion.getAllAnnotationTranslations());
						}
						annotationIds.addAll(readingMotion.getAllAnnotation());
					}

					ComicsAnnotationData data = new ComicsAnnotationData(annotationID, annotationIds, annotationTranslations);

					// On a scene zone, the merged zones, or else the single zone, supply
					// translations and the first and last annotation. Otherwise the first and last
					// IDs on the page are used.
					if (currentRZ != null && currentRZ.getSceneID() != null) {
						if (currentRZs != null) {
							for (ReadingZone rz : currentRZs) {
								annotationTranslations.putAll(rz.getAnnotationTranslations());
								if (rz.getFirstAnnotationId() != null && data.getFirstAnnotation() == null) {
									data.setFirstAnnotation(rz.getFirstAnnotationId());
								}
								String annotationLastId = rz.getLastAnnotationId();
								if (annotationLastId != null) {
									data.setLastAnnotation(annotationLastId);
								}
							}
						} else {
							annotationTranslations.putAll(currentRZ.getAnnotationTranslations());
							data.setFirstAnnotation(currentRZ.getFirstAnnotationId());
							String annotationLastId = currentRZ.getLastAnnotationId();
							data.setLastAnnotation(annotationLastId);
						}
					}
					else if (!annotationIds.isEmpty()) {
						data.setFirstAnnotation(annotationIds.get(0));
						String annotationLastId = annotationIds.get(annotationIds.size() - 1);
						data.setLastAnnotation(annotationLastId);
					}

					performClic = annotationIds.contains(annotationID) && annotationTranslations.containsKey(annotationID);
					// Each listener hears the selection, with the caller's listener attached to
					// the data.
					if (performClic) {
						data.setListener(listener);
						for (OnCatchEventWellListener onCatchEvent : _onCatchEventWellListeners) {
							onCatchEvent.onComicsAnnotationSelected(data);
						}
					}
				}
			}
		}
		else if (ReaderEngineSettings.COMICS_SETTINGS != null) {
			// A null ID clears the selection for listeners when comics settings exist; the method
			// then returns false.
			for (OnCatchEventWellListener onCatchEvent : _onCatchEventWellListeners) {
				onCatchEvent.onComicsAnnotationSelected(null);
			}
		}
		return performClic;
	}

	public void performCatchBeginGesture(final ITouchEventWell.GestureType type, final ITouchEventWell.GestureDirection direction, final Constants.Point point) {

		// A new gesture reopens reading motion detection for endGesture.
		_endGestureReached = false;

		for (OnCatchEventWellListener onCatchEventListener : _onCatchEventWellListeners) {
			onCatchEventListener.onCatchBeginGesture(LayoutContainer.this, type, direction, point);
		}

		// Local listeners are told first, then the glass pane request is made, then global
		// listeners are notified.
		this.hideGlasspane(type);

		DispatchListenersManager.getInstance().perform(_onCatchBeginGestureEvent, LayoutContainer.this, type, direction, point);
	}

	public void performCatchEndGesture(final ITouchEventWell.GestureType type, final ITouchEventWell.GestureDirection direction) {

		for (OnCatchEventWellListener onCatchEventListener : _onCatchEventWellListeners) {
			onCatchEventListener.onCatchEndGesture(LayoutContainer.this, type, direction);
		}

		DispatchListenersManager.getInstance().perform(_onCatchEndGestureEvent, LayoutContainer.this, type, direction);

		// A fling or scroll that lands on another page of the spread updates the index and
		// notifies the index listener.
		if (_currentPageIndex != getCurrentPageIndexInSpread() && (type == ITouchEventWell.GestureType.Fling || type == ITouchEventWell.GestureType.ScrollHorizontal || type == ITouchEventWell.GestureType.ScrollVertical)) {
			_currentPageIndex = getCurrentPageIndexInSpread();
			notifyPageIndexChangeListener(_currentPageIndex);
		}
	}

	protected void performFinishedLECreated(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		// Local listeners are notified under the list's lock, then global listeners; every
		// performFinished method follows this pattern.
		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLECreated(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLECreated(LayoutContainer.this, LELoaded);
			}
		});

	}

	protected void performFinishedLELoading(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLELoading(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLELoading(LayoutContainer.this, LELoaded);
			}
		});

		// Marks the elements loaded after notifying; the preloading and starting notifications set
		// this flag too.
		_isLELoaded = true;
	}

	protected void performFinishedLEPreloading(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLEPreloading(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLEPreloading(LayoutContainer.this, LELoaded);
			}
		});

		_isLELoaded = true;
	}

	protected void performFinishedLEStarting(final List<LayoutElement<? extends LayoutElementDescription>> LELoaded) {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLEStarting(this, LELoaded);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLEStarting(LayoutContainer.this, LELoaded);
			}
		});

		_isLELoaded = true;
	}

	protected void performFinishedLoading() {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedLoading(this);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedLoading(LayoutContainer.this);
			}
		});

	}

	protected void performFinishedPreloading() {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedPreloading(this);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedPreloading(LayoutContainer.this);
			}
		});

	}

	protected void performFinishedUnloading() {

		synchronized (_onLoadingListener) {
			for (OnLoadingListener onLoadingListener : _onLoadingListener) {
				onLoadingListener.onFinishedUnloading(this);
			}
		}

		DispatchListenersManager.getInstance().perform(new DispatchEvent<OnLoadingListener>(OnLoadingListener.class) {
			@Override
			public void dispatch(OnLoadingListener item) {
				item.onFinishedUnloading(LayoutContainer.this);
			}
		});

	}

	public boolean performHorizontalPageScrolled(final float value) {
		// Returns true whatever listeners are registered.
		boolean perform = true;
		for (OnCatchEventWellListener onCatchEventWellListener : _onCatchEventWellListeners) {
			perform = true;
		}

		return perform;
	}

	public void performHorizontalScrollFinished() {
		for (OnCatchEventWellListener onCatchEventWellListener : _onCatchEventWellListeners) {
			onCatchEventWellListener.onCatchHorizontalScrollFinished();
		}
	}

	public boolean performPageFlinged(float velocityX, float velocityY) {

		// Returns true whatever listeners are registered.
		boolean perform = true;
		for (OnCatchEventWellListener onCatchEventListener : _onCatchEventWellListeners) {
			perform = true;
		}
		return perform;
	}

	public void performPageSizeChanged(boolean isScale, Constants.Rect bounds) {
		// Does nothing without a listener; unload removes the listener.
		if (_onPageSizeListener != null) {
			_onPageSizeListener.onPageSizeChanged(isScale, bounds);
		}
	}

	public boolean performVerticalPageScrolled(float value) {
		// Returns true whatever listeners are registered.
		boolean perform = true;
		for (OnCatchEventWellListener onCatchEventWellListener : _onCatchEventWellListeners) {
			perform = true;
		}

		return perform;
	}

	public void preload(final SnapDirectionType direction) {
		// Reinitialises the bounds before loading.
		preload(direction, true);
	}

	public void preload(final SnapDirectionType direction, boolean reinitBounds) {

		if (Debug.LOGENABLED) {
			Log.i("LayoutContainer", "--Preload " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID (" + _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
		}

		// Runs only while the container has no elements and no load task. Later calls do nothing
		// until destroy clears both.
		if (_layoutElements == null || _layoutElements.size() == 0) {

			if (_layoutContainerLoadThread == null) {

				if (Debug.LOGENABLED) {
					Log.i("LayoutContainer", "--Preload " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " islayoutContainerLoadThreadNull : parent article ID ("
							+ _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
				}

				// The status becomes Loading and the state Preloaded before any work starts.
				_currentPage.getStatus().setState(Status.LoadState.Loading);
				_stateType = ILayoutPager.ComponentStateType.Preloaded;

				// Recorded for initBounds and for the order used by the background task.
				_snapArticleDirection = direction;

				if (reinitBounds) {
					reinitBounds();
				}
				// A preview is built only once the bounds and the preview size are known.
				if (_parentBounds.size.width != 0.0 && _previewSize != null) {
					initPreview(false);
				}

				// Page bullée initialisation sur la page zero

				_currentPageIndex = 0;

				// Page droite
				if (direction.equals(SnapDirectionType.RIGHT)) {
					if (_currentPage instanceof Spread) {
						List<Page> pages = ((Spread) _currentPage).getPages();
						if (pages != null && pages.size() > 0) {
							int last = ((Spread) _currentPage).getPages().size() - 1;
							_currentPageIndex = last;
						}
					}
				}

				// Without resources nothing is loaded; _resourcesListener calls preload again once
				// they arrive.
				if (_currentPage.getStatus().isResourcesAvailable()) {

					if (Debug.LOGENABLED) {
						Log.i("LayoutContainer", "--Preload " + (!(this instanceof SubLayoutContainer) ? "LayoutContainer" : "SublayoutContainer") + " isResourcesAvailable : parent article ID (" + _currentPage.getArticleIndex()
								+ ")  & page index (" + _currentPage.getIndexInArticle() + ")");
					}

					// The background task is created only when the page has background elements.
					if (_currentPage.getBackgroundElements().size() > 0) {
						_leBackgroundLoadThread = new LoadLEBackgroundThread("");
					}

					_layoutContainerLoadThread = new LayoutContainerOnlyLoadThread("");
					// On the main thread, both tasks go to the medium executor. On any other
					// thread their run methods are called directly, one after the other, on that
					// thread.
					if (Looper.getMainLooper() == Looper.myLooper()) {
						if (_leBackgroundLoadThread != null) {
							_leBackgroundLoadThread.executeOnExecutor(Executors.getMediumTaskExecutor());
						}
						_layoutContainerLoadThread.executeOnExecutor(Executors.getMediumTaskExecutor());
					}
					else {
						if (_leBackgroundLoadThread != null) {
							_leBackgroundLoadThread.run();
						}
						_layoutContainerLoadThread.run();
					}
				}
			}
		}
	}

	public void preloadPDFTiles(Constants.Rect rect) {

		// Without a rect, a smart navigator gets a listener that preloads tiles for each new
		// reading zone at its target scale; other navigators get nothing. With a rect, tiles are
		// preloaded now at the current scale.
		if (rect == null) {

			if (_navigationManager.getNavigator() != null) {
				INavigator navigator = _navigationManager.getNavigator();
				if (navigator instanceof SmartNavigator) {
					((SmartNavigator) navigator).setOnReadingMotionChangedListener(new OnReadingMotionChangedListener() {
						@Override
						public void onReadingZoneChanged(ReadingZone zone, Constants.Rect targetRect, double scale) {
							 Constants.Rect relativeRectToScreen = computeRelativeRectToScreen(targetRect, scale);
							 preloadTiles((float) scale, relativeRectToScreen);
							 invalidate();
						}
					});
				}
			}
		}
		else {
			preloadTiles((float) getScale(), rect);
		}
	}

	/************************************************************************************************************/
	/*********************************************** PropertyChange *********************************************/
	/************************************************************************************************************/

	@Override
	public void propertyChange(PropertyChangeEvent evt) {

		// Only events from reader settings are handled.
		if (evt.getSource() instanceof ReaderSettings) {
			if (evt.getPropertyName().equals(ReaderSettings.Properties.ZOOMMAX.toString())) {
				// A lower zoom max brings the scale down to it.
				if (_currentPage.getReaderSettings().getZoomMax() < getScale()) {
					setScale(_currentPage.getReaderSettings().getZoomMax());
				}
			}
			else if (evt.getPropertyName().equals(ReaderSettings.Properties.CANZOOM.toString())) {
				// Disabling zoom runs setScaleFactor with factor 1, which refreshes paddings and
				// limits without changing the scale.
				_canZoom = _currentPage.getReaderSettings().canZoom();
				if (!_canZoom) {
					setScaleFactor(1.0, 0.0, 0.0, false);
				}
			}
			else if (evt.getPropertyName().equals(ReaderSettings.Properties.PAGEDISPLAY.toString())) {
				// A new page display setting recomputes the whole geometry.
				reinitBounds();
			}
			else if (evt.getPropertyName().equals(ReaderSettings.Properties.SNAPACTIVATED.toString())) {

				// Turning snapping on snaps the page right away.
				if (_currentPage.getReaderSettings().isSnapActivated()) {
					this.touchUp();
				}
			}
		}
	}

	public void refreshScaleFactor() {
		// Factor 1 around the viewport center: the zoom does not change, but paddings, the bound
		// container and the limits are refreshed.
		setScaleFactor(1.0, _parentBounds.size.width / 2.0, _parentBounds.size.height / 2.0, true);
	}

	/************************************************************************************************************/
	/********************************************* MetaModel *****************************************************/
	/************************************************************************************************************/

	protected void registerPageListeners() {
		// Listens to the reader settings and to the page's resource availability;
		// unregisterPageListener removes both.
		if (_currentPage != null) {
			_currentPage.getReaderSettings().addPropertyChangeListener(this);
			_currentPage.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
		}
	}

	public void reinitBounds() {
		// Recomputes all geometry for the current parent bounds.
		this.initBounds(_parentBounds);
	}

	public void removeAllOnLoadingListener() {

		synchronized (_onLoadingListener) {
			_onLoadingListener.clear();
		}
	}

	public void removeBottomOffset() {
		_bottomOffset = 0;
	}

	public void removeOnEventWellListener(OnCatchEventWellListener onCatchEventWellListener) {
		_onCatchEventWellListeners.remove(onCatchEventWellListener);
	}

	public void removeOnLoadingListener(OnLoadingListener onLoadingListener) {

		synchronized (_onLoadingListener) {
			_onLoadingListener.remove(onLoadingListener);
		}

	}

	public void resumePDFTile() {
		int layoutElementsCount = _layoutElements.size();
		for (int index = 0; index < layoutElementsCount; index++) {
			LayoutElement<? extends LayoutElementDescription> layoutElementToStart = _layoutElements.get(index);
			if (layoutElementToStart instanceof AbsLEPDF) {
				((AbsLEPDF) layoutElementToStart).resumeTile();
			}
		}
	}

	public void setActivatedParallaxAnimation(boolean isActivated) {
		_isActivatedParallaxAnimation = isActivated;
	}

	public void setBestLayoutHorizontalPadding(double bestLayoutHorizontalPadding) {
		this._bestLayoutHorizontalPadding = bestLayoutHorizontalPadding;
	}

	public void setBestLayoutVerticalPadding(double bestLayoutVerticalPadding) {
		this._bestLayoutVerticalPadding = bestLayoutVerticalPadding;
	}

	public void setBottomOffset(int offset) {
		// Takes dips and stores pixels.
		_bottomOffset = Pixels.convertDipsToPixels(offset);
	}

	public void setDebugReadingMotion(Constants.Rect debugZone) {
		// Keeps only the latest zone.
		_debugZone.clear();
		_debugZone.add(debugZone); // FIXME : ajouter plutrot un currentRZ ou
		// une liste de RZ (bullage) ?
	}

	protected void setLayoutContainerBackground(final Page page) {
		// A transparent reader color leaves the current background in place.
		if (page.getReaderSettings().getBackgroundColor() != Color.TRANSPARENT) {
			this.setBackgroundColor(page.getReaderSettings().getBackgroundColor());
		}
	}

	public void setLongPressEnded(final boolean isLongPressEnded) {
		this._isLongPressEnded = isLongPressEnded;
	}

	public void setMaskTarget(Constants.Rect targetRect) {

		// Relative targets become pixels in the unscaled page; left 0.1 on an 800-wide page gives
		// 80. A null target clears the focus.
		if (_navigationMask != null) {
			if (targetRect != null) {
				double width = getOriginalSize().width;
				double height = getOriginalSize().height;
				int left = (int) (targetRect.left() * width);
				int top = (int) (targetRect.top() * height);
				int right = (int) (targetRect.right() * width);
				int bottom = (int) (targetRect.bottom() * height);
				_navigationMask.setCurrentFocus(new android.graphics.Rect(left, top, right, bottom));
			}
			else {
				_navigationMask.setCurrentFocus(null);
			}

		}
	}

	public void setNavigationManager(INavigationManager navigationManager) {
		_navigationManager = navigationManager;
	}
	public void setOnLayoutContainerScrollPermit(OnLayoutContainerScrollPermit onLayoutContainerScrollPermit)
	{
		_onLayoutContainerScrollPermit = onLayoutContainerScrollPermit;
		// The new listener hears the current permits straight away.
		performScrollPermitListener();
	}

	public void setOnPageSizeListener(OnPageSizeListener onPageSizeListener)
	{
		_onPageSizeListener = onPageSizeListener;
	}

	public void setPageContainer(Constants.Rect pageContainer)
	{
		this._pageContainer = pageContainer;
	}

	public void setPageDisplayMode(Constants.PageDisplay displayMode)
	{
		this._pageDisplayMode = displayMode;
	}

	public void setPreviewBitmap(Bitmap bitmap)
	{
		// Passing null clears the thumbnail view.
		_previewIsReady = bitmap != null;
		_backGroundThumbView.setImageBitmap(bitmap);
	}

	public void setRelativeHighlightRects(List<Constants.Rect> relativeHighlightRects)
	{
		// Copies the caller's rects. The page size captured next is what drawHighlight scales them
		// by.
		_relativeHighlightRects.clear();
		_relativeHighlightRects.addAll(relativeHighlightRects);

		// Compute the page original size when the highlight rects change
		_pageOriginalSize = getOriginalSize();
	}

	public void setSceneAlphaHighlight(int alpha)
	{
		_alphaHighlight = alpha;
	}

	public void setScrollLimit(Constants.Rect scrollLimit)
	{
		// Stores the caller's rect itself; setScaleFactor later scales it in place.
		_scrollLimit = scrollLimit;
	}

	public void setParentBounds(Constants.Rect parentBounds)
	{
		// Keeps the rect by reference without recomputing the padding; reinitBounds does that.
		_parentBounds = parentBounds;
		getParentBoundsInScreenUpdate();

		initMarkerChannels();
	}

	/**
	 * Sets the listener notified when the page index changes
	 * 
	 * @param l
	 */
	public void setPageIndexChangeListener(OnPageIndexChangeListener l)
	{
		_pageIndexChangeListener = l;
	}

	public void setScale(double newScale)
	{
		// Turns an absolute scale into a relative factor; going from 2 to 3 applies 1.5. Scales
		// around 0,0 and adjusts the origin.
		double previousScale = getScale();
		setScaleFactor(newScale / previousScale, 0, 0, true);
	}

	public void setScale(double newScale, double xMiddle, double yMiddle)
	{
		// Same conversion, but the origin is not adjusted.
		double previousScale = getScale();
		setScaleFactor(newScale / previousScale, xMiddle, yMiddle, false);
	}

	public void setScaleFromOrigin(double newScale)
	{
		// Scales from the origin, with no origin adjustment.
		double previousScale = getScale();
		setScaleFactor(newScale / previousScale, 0, 0, false);
	}

	/**
	 * The scaleFactor is relative to the actual scale value.
	 * 
	 * @param layoutScaleFactor
	 *            2 double the size | 0.5 Half the size
	 * @param xMiddle
	 *            from where the scale is done
	 * @param yMiddle
	 *            from where the scale is done
	 * @param adjustOrigin
	 *            moves the origin around the scale center
	 * @return true if succeed
	 */
	public boolean setScaleFactor(double layoutScaleFactor, double xMiddle, double yMiddle, boolean adjustOrigin)
	{
		// Not from a parent and driven by the controller, so the limits apply and the bound
		// container follows.
		return setScaleFactor(layoutScaleFactor, xMiddle, yMiddle, adjustOrigin, false);
	}

	public boolean setScaleFactor(double layoutScaleFactor, double xMiddle, double yMiddle, boolean adjustOrigin, boolean fromParent)
	{
		// Treated as coming from the controller.
		return setScaleFactor(layoutScaleFactor, xMiddle, yMiddle, adjustOrigin, fromParent, true);
	}

	/**
	 * The scaleFactor is relative to the actual scale value.
	 * 
	 * @param layoutScaleFactor
	 *            2 double the size | 0.5 Half the size
	 * @param xMiddle
	 *            from where the scale is done
	 * @param yMiddle
	 *            from where the scale is done
	 * @param adjustOrigin
	 *            moves the origin around the scale center
	 * @param propagateToParent
	 *            if true the factor is applied to the parent scale, without
	 *            the scale limits
	 * @param fromController
	 *            if true the scale is forwarded to the bound container and the
	 *            limits are applied
	 * @return true if succeed
	 */
	public boolean setScaleFactor(double layoutScaleFactor, double xMiddle, double yMiddle, boolean adjustOrigin, boolean propagateToParent, boolean fromController)
	{
		// The center is recorded even when scaling is refused.
		_lastScaleCenterX = xMiddle;
		_lastScaleCenterY = yMiddle;
		if (!_isAutorizedScale)
			return false;

		// Change the parent scale of this LayoutContainer
		if (propagateToParent)
		{
			// Changes to the parent scale bypass the limits.
			_parentScale *= layoutScaleFactor;
		}
		// Change the scale of this LayoutContainer
		else
		{
			double limitedScaleFactor = applyLimitScale(layoutScaleFactor);
			// If the limiter answers 1 to a different request, the request is refused. Shrinking
			// at scale 1 below the parent size returns false.
			if (limitedScaleFactor == 1 && layoutScaleFactor != limitedScaleFactor)
			{
				return false;
			}
			layoutScaleFactor = limitedScaleFactor;
			_scale *= (layoutScaleFactor);
		}

		boolean originalSize = _parentScale == 1 && _scale == 1;

		// Adjust vertical padding to reframe to border
		double upPaddingVertTemp = 0;
		double upPaddingHorTemp = 0;
		if (_initalPageContainer != null)
		{
			// Growth of the initial page container at the total scale, halved and negated. A
			// 600-wide box at scale 1.2 grows by 120, giving -60.
			double scaledBestLayoutVerticalPadding = (_initalPageContainer.size.height * getScale() - _initalPageContainer.size.height);
			_scaledBestLayoutVerticalRemoved = -scaledBestLayoutVerticalPadding / 2;

			double scaledBestLayoutHorizontalPadding = (_initalPageContainer.size.width * getScale() - _initalPageContainer.size.width);
			_scaledBestLayoutHorizontalRemoved = -scaledBestLayoutHorizontalPadding / 2;

			// The parent scale alone gives the padding given up to the page container size.
			upPaddingVertTemp = _initalPageContainer.size.height - _initalPageContainer.size.height * _parentScale;
			upPaddingVertTemp = upPaddingVertTemp / 2;

			upPaddingHorTemp = _initalPageContainer.size.width - _initalPageContainer.size.width * _parentScale;
			upPaddingHorTemp = upPaddingHorTemp / 2;

			// While the growth has not yet used up the initial best layout padding, scaling pivots
			// on the viewport center instead of the gesture point.
			xMiddle = (-_scaledBestLayoutHorizontalRemoved <= _initBestLayoutHorizontalPadding) ? _parentBounds.getCenter().x : xMiddle;
			yMiddle = (-_scaledBestLayoutVerticalRemoved <= _initBestLayoutVerticalPadding) ? _parentBounds.getCenter().y : yMiddle;
		}

		if (adjustOrigin)
		{
			// The origin scales away from the center. With center 400, origin -100 and factor 2,
			// the new origin is 400 + (-500 times 2) = -600.
			_bounds.origin.x = xMiddle + (_bounds.origin.x - xMiddle) * layoutScaleFactor;
			_bounds.origin.y = yMiddle + (_bounds.origin.y - yMiddle) * layoutScaleFactor;
		}
		_bounds.size.width *= layoutScaleFactor;
		_bounds.size.height *= layoutScaleFactor;

		// The scroll limit scales along with the bounds, origin included.
		_scrollLimit.origin.x *= layoutScaleFactor;
		_scrollLimit.origin.y *= layoutScaleFactor;
		_scrollLimit.size.width *= layoutScaleFactor;
		_scrollLimit.size.height *= layoutScaleFactor;

		// ADJUST the padding horizontal after the _parentScale
		if (_enableHorizontalPaddingDraw)
		{
			// Best layout and scroll paddings shrink by the growth and stay between 0 and their
			// initial values. An initial 100 less 60 gives 40.
			_bestLayoutHorizontalPadding = Math.max(_initBestLayoutHorizontalPadding + _scaledBestLayoutHorizontalRemoved, 0);
			_bestLayoutHorizontalPadding = Math.min(_initBestLayoutHorizontalPadding, _bestLayoutHorizontalPadding);
			_horizontalScrollPadding = Math.max(_initHorizontalScrollPadding + _scaledBestLayoutHorizontalRemoved, 0);
			_horizontalScrollPadding = Math.min(_initHorizontalScrollPadding, _horizontalScrollPadding);
		}

		if (_enableVerticalPaddingDraw)
		{
			// ADJUST the padding vertical after the _parentScale
			_bestLayoutVerticalPadding = Math.max(_initBestLayoutVerticalPadding + _scaledBestLayoutVerticalRemoved, 0);
			_bestLayoutVerticalPadding = Math.min(_initBestLayoutVerticalPadding, _bestLayoutVerticalPadding);
			_verticalScrollPadding = Math.max(_initVerticalScrollPadding + _scaledBestLayoutVerticalRemoved, 0);
			_verticalScrollPadding = Math.min(_initVerticalScrollPadding, _verticalScrollPadding);

		}

		// Box the page content within the paddings
		if (_pageContainer != null)
		{
			// The page box sits at the current paddings and grows by the padding given up.
			_pageContainer.origin.x = _bestLayoutHorizontalPadding;
			_pageContainer.origin.y = _bestLayoutVerticalPadding;
			_pageContainer.size.height = _initalPageContainer.size.height + (_initBestLayoutVerticalPadding - upPaddingVertTemp) * 2;
			_pageContainer.size.width = _initalPageContainer.size.width + (_initBestLayoutHorizontalPadding - upPaddingHorTemp) * 2;
		}

		// Adjust the layout elements size
		for (int i = 0, size = _layoutElements.size(); i < size; i++)
		{
			// Elements receive the relative factor, not the absolute scale.
			_layoutElements.get(i).setFactorScale(layoutScaleFactor);
		}
		for (int i = 0, size = _debugReadingMotions.size(); i < size; i++)
		{
			_debugReadingMotions.get(i).setFactorScale(layoutScaleFactor);
		}

		// Reaching or leaving original size notifies the page size listener; leaving it also fades
		// out the cache strip.
		if (originalSize != _isOriginalSize)
		{
			_isOriginalSize = originalSize;

			performPageSizeChanged(_isOriginalSize, _bounds);

			if (!_isOriginalSize)
				startCacheFadeOut();
		}

		// The bound container repeats the step with fromController false, so it does not send the
		// step back.
		if (_boundContainer != null && fromController && !propagateToParent)
		{
			_boundContainer.setScaleFactor(layoutScaleFactor, xMiddle, yMiddle, adjustOrigin, propagateToParent, false);
		}

		// Only controller-driven steps clamp the position and relayout.
		if (fromController)
			applyLimit();

		return true;
	}

	public void softRefresh()
	{
		// Each element refreshes in place; nothing is rebuilt.
		if (_layoutElements != null)
		{
			for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements)
			{
				layoutElement.softRefresh();
			}
		}
	}

	public void start()
	{
		// Dump the stack when called outside the UI thread
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			Thread.dumpStack();
		}

		// Marks the page as the current page before the state changes.
		if (_currentPage != null)
		{
			_currentPage.getStatus().setCurrentPage(true);
			if (Debug.LOGENABLED)
			{
				Log.i("LayoutContainer", "--Start " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
						+ _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
			}
		}

		_stateType = ILayoutPager.ComponentStateType.Started;
		// The action controller and the starting listeners are told even when the elements have
		// not been added yet.
		launchPendingActions();
		performFinishedLEStarting(_layoutElements);
		_isStarted = true;

		// Elements start here only when _loadRunnable has already added them; otherwise
		// _loadRunnable starts them.
		if (_isLEAdded && !_isOnStartCalled)
		{
			for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements)
			{
				layoutElement.start();
			}
			_isOnStartCalled = true;
			initMarkerChannels();
		}

		// The reader's reflow controller hears of the reading motions tapped on this page (unload removes it).
		if (getContext() instanceof ReaderActivity) {
			_reflowDetector.setOnReflowDetectorListener(((ReaderActivity) getContext()).getReflowController());
		}
		// Reflow detection turns on whether or not a listener was set.
		_reflowDetector.setReflowDetectorActivation(true);
	}

	public void stopPDFTile()
	{
		// Only PDF elements stop their tiles.
		for (int i = 0, size = _layoutElements.size(); i < size; i++)
		{
			LayoutElement<? extends LayoutElementDescription> layoutElement = _layoutElements.get(i);
			if (layoutElement instanceof AbsLEPDF)
			{
				((AbsLEPDF) layoutElement).stopTile();
			}
		}
	}

	public void touchUp()
	{
		// Snaps only when no snap is running and animationShouldSnap agrees.
		if (!_animationsManager.animationIsAlreadySnapping() && animationShouldSnap())
		{
			_animationsManager.stopAnimationSnap();
			_animationsManager.startAnimationSnap(0, 0, null);
		}
	}

	public void touchUp(ITouchEventWell.GestureType gestureType, ITouchEventWell.GestureDirection gestureDirection)
	{
		// Same as touchUp, but passes the gesture direction to the snap.
		if (!_animationsManager.animationIsAlreadySnapping() && animationShouldSnap())
		{
			_animationsManager.stopAnimationSnap();
			_animationsManager.startAnimationSnap(0, 0, gestureDirection);
		}

		// With nothing animating, page visibility consolidators hear which page of the spread is
		// shown.
		if (!_animationsManager.isRunning())
		{
			DispatchListenersManager.getInstance().perform(new DispatchEvent<OnPageVisibleListener.Consolidator>(OnPageVisibleListener.Consolidator.class)
			{
				@Override
				public void dispatch(OnPageVisibleListener.Consolidator consolidator)
				{
					consolidator.onPagePositionLocationSpreadEvent(LayoutContainer.this, getCurrentPageIndexInSpread());
				}
			});
		}
	}

	public void unload(SnapDirectionType snapDirection)
	{
		// Dump the stack when called outside the UI thread
		if (Looper.getMainLooper() != Looper.myLooper())
		{
			Thread.dumpStack();
		}

		// Marks the container unloaded and the page as no longer current.
		_stateType = ILayoutPager.ComponentStateType.Unloaded;

		if (_currentPage != null)
		{
			_currentPage.getStatus().setCurrentPage(false);
			if (Debug.LOGENABLED)
			{
				Log.i("LayoutContainer", "--Unload " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
						+ _currentPage.getArticleIndex() + ")  & page index (" + _currentPage.getIndexInArticle() + ")");
			}
		}

		// A deferred load is dropped, and the snap direction is kept for the next preload and
		// initBounds.
		_postLoad = null;
		_snapArticleDirection = snapDirection;
		_isOnStartCalled = false;
		removeBottomOffset();
		// Size and gesture listeners are dropped; loading listeners are kept.
		_onPageSizeListener = null;
		_onCatchEventWellListeners.clear();

		EventWellLayout eventWellLayout = EventWellLayout.getInstance(getContext());
		synchronized (_layoutElements)
		{
			// Elements leave the event well and unload, but they stay children and stay in the
			// list; destroy removes them.
			for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements)
			{
				eventWellLayout.removeViewToReceiveEvents(layoutElement.getEventWellListener());
				layoutElement.unload();
			}
		}

		// The bounds reset to the viewport, using the stored snap direction.
		reinitBounds();

		if (_navigationMask != null)
		{
			_navigationMask.setCurrentFocus(null);
		}

		_reflowDetector.removeOnReflowListener();
		_reflowDetector.setReflowDetectorActivation(false);
	}

	protected void unregisterPageListener()
	{
		if (_currentPage != null)
		{
			_currentPage.getReaderSettings().removePropertyChangeListener(this);
			_currentPage.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), _resourcesListener);
		}
	}

	public void updateBounds()
	{
		// Adding 0.5 before the int cast rounds half up for positive values and truncates toward
		// zero for negative ones: 10.5 gives 11, while -10.7 gives -10.
		int x = (int) (_bounds.origin.x + 0.5);
		int y = (int) (_bounds.origin.y + 0.5);
		int width = (int) (_bounds.size.width + 0.5);
		int height = (int) (_bounds.size.height + 0.5);

		// The layout params are edited in place, so they must be the FrameLayout params set in the
		// constructor.
		FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) getLayoutParams();
		layoutParams.width = width;
		layoutParams.height = height;
		layoutParams.setMargins(x, y, 0, 0);

		// The visible part of the content is the scroll offset past the left padding, clamped at
		// 0; for example, origin -300 with padding 50 gives 250. Its size is the viewport, capped
		// by the padding-free bounds.
		_visibleRect.origin.x = Math.max(0, -_bounds.origin.x - getPaddingLeft());
		_visibleRect.origin.y = Math.max(0, -_bounds.origin.y - getPaddingTop());
		_visibleRect.size.width = Math.min(_parentBounds.size.width, getBoundsWithoutPadding().size.width);
		_visibleRect.size.height = Math.min(_parentBounds.size.height, getBoundsWithoutPadding().size.height);

		// Every element hears the new visible rect.
		for (int i = 0, size = _layoutElements.size(); i < size; i++)
		{
			_layoutElements.get(i).onParentVisibleRectChange(_visibleRect, _parentBounds);
		}

		// Keep the bound container at the same position when both share the same scale
		if (_boundContainer != null)
		{
			// Mirrors the origin only when both containers have the same layout scale, and stops
			// the other container's animations first. The flag makes the other container's
			// updateBounds clear it instead of mirroring back.
			if (!_isUpdatedByBoundContainer)
			{
				if (getLayoutScale() == _boundContainer.getLayoutScale())
				{
					_boundContainer.getAnimationsManager().stopAllAnimations();
					_boundContainer._isUpdatedByBoundContainer = true;
					_boundContainer._bounds.origin.x = _bounds.origin.x;
					_boundContainer._bounds.origin.y = _bounds.origin.y;
					_boundContainer.updateBounds();
				}
			}
			else
			{
				_isUpdatedByBoundContainer = false;
			}
		}

		// Padding and layout happen on the main thread; from any other thread they are posted.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			applyPadding();
			requestLayout();
		}
		else
		{
			_safeHandler.post(requestLayoutRunnable);
		}

		// Scroll permits are refreshed after each bounds change.
		if (_onLayoutContainerScrollPermit != null)
		{
			performScrollPermitListener();
		}

		onBoundsUpdated();
	}

	@SuppressLint("NewApi")
	public void updateModel(Page page)
	{
		// A new model has to be preloaded again before load can run directly.
		_preloaded = false;

		if (Debug.LOGENABLED)
		{
			Log.i("LayoutContainer", "--UpdateModel " + (this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
					+ page.getArticleIndex() + ")  & page index (" + page.getIndexInArticle() + ")");
		}

		_currentPage = page;
		setLayoutContainerBackground(page);

		// Non-PDF pages take the page background color, parsed with -1 as the default, and store
		// the reader background color in _paddingPaintColor when it is non-zero.
		if (page.getReaderSettings().getDocumentType() != Constants.AVEDocumentType.AVEDocumentTypePdf)
		{
			if (page.getBackgroundColor() != null)
			{
				_backgroundColor = Constants.parseColor(page.getBackgroundColor(), -1);
			}
			setBackgroundColor(_backgroundColor);

			if (page.getReaderSettings().getBackgroundColor() != 0)
			{
				_paddingPaintColor = page.getReaderSettings().getBackgroundColor();
			}
		}

		boolean pushTransition = _currentPage.getReaderSettings().getTransitionType() == PageTransition.TransitionType.PUSH;

		// The glass pan is built once, the first time a model asks for it.
		if (_currentPage.getReaderSettings().displayGlassPan() && _glassPanView == null)
		{
			buildGlassPan();
		}

		// Parallax runs only with push transitions.
		setActivatedParallaxAnimation(pushTransition);
		_isLoadedPreview = false;
		_stateType = ILayoutPager.ComponentStateType.ModelAdded;

		if (_glassPanView != null)
		{
			_glassPanView.updateModel(page);
		}

		// Registers for settings and resource changes; destroy unregisters them.
		registerPageListeners();

		// The highlight color, the highlight switch and the page overlay switch come from the
		// reflow settings.
		_highlightPaint.setColor(_currentPage.getReaderSettings().getReflowSettings().getSceneHighlightColor());
		_isSceneHighlightEnabled = _currentPage.getReaderSettings().getReflowSettings().isSceneHighlightEnabled();
		_isPageOverlayEnabled = _currentPage.getReaderSettings().getReflowSettings().isPageOverlayEnabled();

		// Tint the container when logs are enabled
		if (Debug.LOGENABLED)
		{
			setBackgroundColor(this instanceof SubLayoutContainer ? -16711936 : -256);
		}
	}

	public boolean waitLELoadedSync(int timeout)
	{
		// success stays true unless the wait is interrupted. A timeout of 0 or less does not wait
		// and is logged as timed out.
		boolean success = true;
		boolean timedout = true;
		if (timeout > 0)
		{
			timedout = false;
			final String LOG_TAG = "LayoutContainer";
			final long starting = System.currentTimeMillis();
			// Wakes the waiting thread once the timeout is reached
			final Runnable happyFin = new Runnable()
			{
				@Override
				public void run()
				{
					synchronized (_lockSyncLoading)
					{
						_lockSyncLoading.notify();
					}
				}
			};

			// The wake-up runnable is posted after the timeout, so a wait with no further loads
			// still ends.
			_safeHandler.postDelayed(happyFin, timeout);
			try
			{
				synchronized (_lockSyncLoading)
				{
					// Each wake rechecks both the count and the elapsed time, so the loop ends
					// either on the notify from decrPDFLoadedSync at zero or on a wake after the
					// timeout.
					while (_nbrLESyncLoading != 0 && !timedout)
					{
						_lockSyncLoading.wait();
						timedout = (System.currentTimeMillis() - starting) > timeout;
					}
				}
			}
			catch (InterruptedException ie)
			{
				success = false;
				Log.w(LOG_TAG, "waitLELoadedSync interrupted : " + ie.toString());
			}
		}
		// A timeout is logged but still returns true.
		if (timedout)
		{
			Log.w("LayoutContainer", "waitLELoadedSync Timed Out after " + timeout + " ms");
		}
		return success;
	}

    //region inner class

    private class GlassPanView extends FrameLayout {

        /**
         * Image view that holds the placeholder, stretched over the pane.
         */
        protected ImageView _glassPanImageView;
        /**
         * Model whose status listeners decide when the pane hides.
         */
        protected Page _pageModel;
        int _currentPageIndexInSpread = 0;
        /**
         * Hides the pane once more than 80% of the page's elements report loaded, or the page has
         * a preview, unless the page keeps its preview; 9 of 10 gives 0.9. It then removes itself
         * and the resource listener.
         */
        PropertyChangeListener _changeGlassPanAlphaListenerNbEltLoaded = new PropertyChangeListener() {
            @SuppressLint("NewApi")
            public void propertyChange(PropertyChangeEvent evt) {

                Page pageModel = (Page)evt.getSource();

                // hide the GlassPan once more than 80% of the LE are loaded or the page has a preview, unless the preview must be kept
                if(((((Integer)evt.getNewValue())/((float)pageModel.getLayoutElements().size()) > 0.8) || pageModel.hasPreview()) && pageModel.shouldKeepPreview() == false){
                    hide();

                    GlassPanView.this._pageModel.getStatus().removePropertyChangeListener(this);
                    GlassPanView.this._pageModel.getStatus().removePropertyChangeListener(GlassPanView.this._changeGlassPanAlphaListener);
                }
            }
        };
        /**
         * Hides the pane on any change of resource availability, then removes itself.
         */
        PropertyChangeListener _changeGlassPanAlphaListener = new PropertyChangeListener() {
            @SuppressLint("NewApi")
            public void propertyChange(PropertyChangeEvent evt) {
                hide();

                GlassPanView.this._pageModel.getStatus().removePropertyChangeListener(this);
            }
        };

        /**
         * Default Construtor
         *
         * @param context : The Context of the GlassPan
         */
        public GlassPanView(Context context) {
            super(context);
            // The image child is built at construction.
            buildUI();
        }

        /**
         * Factory Method : Instantiate the UI of the GlassPan
         */
        protected void buildUI() {

            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT);
            this._glassPanImageView = new ImageView(getContext());
            this._glassPanImageView.setLayoutParams(layoutParams);
            this._glassPanImageView.setScaleType(ImageView.ScaleType.FIT_XY);

            addView(this._glassPanImageView);
        }

        public void updateModel(Page pageModel) {
            this._pageModel = pageModel;
            if (this._pageModel != null) {
                // Documents of type Mag hide on loaded-element counts; other types hide on
                // resource availability.
                if(pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag){
                    this._pageModel.getStatus().addPropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), this._changeGlassPanAlphaListenerNbEltLoaded);
                } else {
                    this._pageModel.getStatus().addPropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this._changeGlassPanAlphaListener);
                }

            }
        }

        public void destroy() {

            // Stops any fade and hides the pane, then removes the listener that updateModel added.
            cancelGlassPanAnim();

            if (_pageModel != null && _changeGlassPanAlphaListenerNbEltLoaded != null) {
                if(_pageModel.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypeMag){
                    _pageModel.getStatus().removePropertyChangeListener(PageStatus.Properties.NBLELOADED.toString(), this._changeGlassPanAlphaListenerNbEltLoaded);
                } else {
                    this._pageModel.getStatus().removePropertyChangeListener(PageStatus.Properties.RESOURCESAVAILABLE.toString(), this._changeGlassPanAlphaListener);
                }
            }
        }

        /**
         * Hide the GlassPan : fade the GlassPan's alpha to 0
         */
        @SuppressLint("NewApi")
        void hide() {

            // The thumbnail view takes the page background color, then the pane fades to
            // transparent over 1000.
            GlassPanView.this
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            _backGroundThumbView.setBackgroundColor(_backgroundColor);

                        }
                    });
            this.animate().setInterpolator(new AccelerateInterpolator()).alpha(0)
                    .setDuration(1000).setListener(new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {
                            // Only a fully faded pane is hidden, 250 after the fade, and its
                            // bitmap released; a cancelled fade is handled the same way.
                            if (GlassPanView.this.getAlpha() == 0) {
                                GlassPanView.this.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlassPanView.this.setVisibility(View.GONE);
                                        GlassPanView.this._glassPanImageView.setImageBitmap(null);
                                    }
                                }, 250);
                            }
                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {
                            if (GlassPanView.this.getAlpha() == 0) {
                                GlassPanView.this.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        GlassPanView.this.setVisibility(View.GONE);
                                        GlassPanView.this._glassPanImageView.setImageBitmap(null);
                                    }
                                }, 250);
                            }
                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });
        }

        /**
         * Show the GlassPan with the given content, fading it out after the given delay
         */
        @SuppressLint("NewApi")
        public void showGlassPan(Bitmap content, int delayInMs) {

            // Skipped when the reader ignores glass pan previews.
            if (_currentPage.getReaderSettings().ignoreGlasspanPreview()){
                return;
            }

            this._glassPanImageView.setImageBitmap(content);
            // The image fades in to the alpha of the glass pan resource color.
            this._glassPanImageView.setAlpha(0f);
            int glassPanColor = getContext().getResources().getColor(R.color.afdpreaderengine_glasspan_color);
            float glassAlpha = Color.alpha(glassPanColor) / 255f;
            this._glassPanImageView.animate().alpha(glassAlpha).setDuration(ViewConfiguration.getScrollBarFadeDuration());
            this.setVisibility(View.VISIBLE);
            this._glassPanImageView.setBackgroundColor(_backgroundColor);

            // A fade-out is scheduled only for a positive delay, with resources available and a
            // preview that need not be kept. initPreview passes 0 while resources are missing.
            if (delayInMs > 0 && _pageModel.getStatus().isResourcesAvailable() && _pageModel.shouldKeepPreview() == false) {
                _handler.postDelayed(_glassPanFadeOut, delayInMs);
            }
        }

        /**
         * Cancels the GlassPan animation and hides it
         */
        @SuppressLint("NewApi")
        private void cancelGlassPanAnim() {
            // Drops a pending fade-out, stops the running fade, and hides the pane at full alpha.
            _handler.removeCallbacks(_glassPanFadeOut);
            this.animate().cancel();
            this.setAlpha(1f);
            this.setVisibility(View.GONE);
            this._glassPanImageView.setImageBitmap(null);
        }

        /**
         * Scheduled by showGlassPan and removed by cancelGlassPanAnim.
         */
        Runnable _glassPanFadeOut = new Runnable() {
            @SuppressLint("NewApi")
            @Override
            public void run() {
                hide();
            }
        };
    }

    //endregion

    //region LoadThread

    public class AddElementRunnable implements Runnable {
        /**
         * Elements waiting to be added on the UI thread; the load tasks fill it from their worker
         * threads.
         */
        protected LinkedBlockingQueue<LayoutElement<?>> _queue;
        /**
         * Set by cancel; after that, run skips every remaining element.
         */
        protected boolean _isCancelled = false;

        public AddElementRunnable() {
            this._queue = new LinkedBlockingQueue<LayoutElement<?>>();
        }

        public void addLayoutElement(LayoutElement<?> element) {
            this._queue.add(element);
        }

        public synchronized void cancel() {
            this._isCancelled = true;
        }

        public synchronized boolean isCancelled() {
            return this._isCancelled;
        }

        public void run() {

            try {
                // Only the elements queued when the run starts are taken, so take never blocks.
                // When the same runnable is posted once per element, later runs find the queue
                // already drained.
                int size = _queue.size();
                for (int i = 0; i < size; i++) {
                    LayoutElement<?> element = _queue.take();
                    // Elements that already have a parent, or that arrive after cancellation, are
                    // taken off the queue but not added.
                    if (element.getParent() != null || isCancelled())
                        continue;
                    _layoutElements.add(element);
                    LayoutContainer.this.addView(element);
                    // The glass pan stays above each newly added element.
                    if (_glassPanView != null)
                        _glassPanView.bringToFront();
                    element.initBounds();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    public class LoadLEBackgroundThread extends Task<String, List<LayoutElement<?>>> {

        /**
         * Counts one per background element. It reaches zero once each has loaded, been skipped,
         * or been released by cancel.
         */
        private final CountDownLatch _countDownLatch;

        /**
         * Adds the elements on the UI thread once all of them have loaded.
         */
        AddElementRunnable _addElement = new AddElementRunnable();

        public LoadLEBackgroundThread(String name) {
            super(name);

            // Sized from the page's background elements at creation.
            _countDownLatch = new CountDownLatch(LayoutContainer.this._currentPage.getBackgroundElements().size());
        }

        @SuppressLint("NewApi")
        private List<LayoutElement<?>> buildBackgroundElement() {
            // Background elements are created and preloaded on this worker while hidden and
            // transparent.
            final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();

            // fetch the background layoutElements
            List<LayoutElementDescription> bgLayoutElementsDescriptions = LayoutContainer.this._currentPage.getBackgroundElements();

            // nothing to load and nothing to wait for
            if (bgLayoutElementsDescriptions.isEmpty())
                return layoutElements;

            // preload each layoutElements
            int index;

            // if the SnapArticleDirection mode is set to RIGHT, the items are processed in reverse order
            if (LayoutContainer.this._snapArticleDirection == SnapDirectionType.RIGHT) {
                // Entering from the right processes the elements last to first; both loops perform
                // the same steps.
                for (int i = 0, n = bgLayoutElementsDescriptions.size(); i < n; i++) {
                    index = n - i - 1;

                    final LayoutElementDescription layoutDesc = bgLayoutElementsDescriptions.get(index);
                    LayoutElement<? extends LayoutElementDescription> layoutElement = LayoutElementFactory
                            .getLayoutElement(layoutDesc, getContext());
                    // A missing element or a cancellation still counts down, so the wait below
                    // ends.
                    if (layoutElement == null || isCancelled()) {
                        _countDownLatch.countDown();
                        continue;
                    }

                    layoutElement.setVisibility(View.GONE);

                    layoutElement.setLayoutContainerParent(LayoutContainer.this);
                    layoutElements.add(layoutElement);

                    layoutElement.onParentVisibleRectChange(LayoutContainer.this._visibleRect, LayoutContainer.this._parentBounds);

                    _addElement.addLayoutElement(layoutElement);

                    layoutElement.initBounds();

                    layoutElement.disablePreloadingFade();
                    layoutElement.setAlpha(0f);

                    // The latch counts down when the element's status becomes Loaded, and the
                    // listener then removes itself.
                    layoutDesc.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {
                            if (((Status.LoadState) evt.getNewValue()).equals(Status.LoadState.Loaded)) {
                                _countDownLatch.countDown();
                                layoutDesc.getStatus().removePropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), this);
                            }
                        }
                    });
                    layoutElement.preload();

                }
            }
            // otherwise the items are processed in their order
            else {
                for (index = 0; index < bgLayoutElementsDescriptions.size(); index++) {

                    final LayoutElementDescription layoutDesc = bgLayoutElementsDescriptions.get(index);
                    LayoutElement<? extends LayoutElementDescription> layoutElement = LayoutElementFactory
                            .getLayoutElement(layoutDesc, getContext());
                    if (layoutElement == null || isCancelled()) {
                        _countDownLatch.countDown();
                        continue;
                    }

                    layoutElement.setVisibility(View.GONE);

                    layoutElement.setLayoutContainerParent(LayoutContainer.this);
                    layoutElements.add(layoutElement);

                    layoutElement.onParentVisibleRectChange(LayoutContainer.this._visibleRect, LayoutContainer.this._parentBounds);

                    _addElement.addLayoutElement(layoutElement);

                    layoutElement.initBounds();

                    layoutElement.disablePreloadingFade();
                    layoutElement.setAlpha(0f);

                    layoutDesc.getStatus().addPropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), new PropertyChangeListener() {

                        @Override
                        public void propertyChange(PropertyChangeEvent evt) {

                            if (((Status.LoadState) evt.getNewValue()).equals(Status.LoadState.Loaded)) {
                                _countDownLatch.countDown();
                                layoutDesc.getStatus().removePropertyChangeListener(LayoutElementStatus.Properties.STATE.toString(), this);
                            }
                        }
                    });
                    layoutElement.preload();
                }
            }

            try {
                // Blocks the worker until every background element has loaded or cancel releases
                // the latch.
                _countDownLatch.await();

                // Adds the elements, then fades them in over 300 on the UI thread unless the task
                // was cancelled.
                _handler.post(_addElement);

                if (!isCancelled()) {
                    _handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                for (LayoutElement<?> element : layoutElements) {
                                    if (isCancelled())
                                        return;

                                    try {
                                        element.setVisibility(View.VISIBLE);

                                        // Elements that reached the view tree fade in; the others
                                        // simply become opaque.
                                        if (element.getParent() != null) {
                                            element.animate().alpha(1f).setDuration(300);
                                        } else
                                            element.setAlpha(1f);

                                    } catch (Exception e1) {
                                        if (element != null) {
                                            element.setAlpha(1f);
                                        }
                                    }

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            return layoutElements;
        }

        @Override
        public synchronized void cancel() {
            // Cancels the task and the pending adds, and counts the latch down once per background
            // element so a blocked worker resumes. Then it drops any queued add.
            super.cancel();

            if (_addElement != null)
                _addElement.cancel();

            for (int i = 0, n = LayoutContainer.this._currentPage.getBackgroundElements().size(); i < n; i++) {
                _countDownLatch.countDown();
            }

            _handler.removeCallbacks(_addElement);
        }

        @Override
        public List<LayoutElement<?>> doInBackground() {
            return buildBackgroundElement();
        }

        @Override
        public void postExecute(List<LayoutElement<?>> result) {
        }


    }

    public class LayoutContainerOnlyLoadThread extends Task<String, List<LayoutElement<?>>> {

        /**
         * Adds preloaded elements to the container on the UI thread.
         */
        AddElementRunnable _addElement = new AddElementRunnable();

        public LayoutContainerOnlyLoadThread(String name) {
            super(name);
        }

        private List<LayoutElement<?>> buildLayoutElement() {
            // Creates one element per description on the worker thread, skipping those the factory
            // cannot build and stopping once cancelled.
            final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();

            _childrenCollection = new HashMap<String, LayoutElement<?>>();


            for (LayoutElementDescription layoutDesc : LayoutContainer.this._currentPage.getLayoutElements()) {
                if (isCancelled())
                    break;

                LayoutElement<?> layoutElement = LayoutElementFactory.getLayoutElement(layoutDesc, getContext());
                if (layoutElement == null || isCancelled())
                    continue;

                // Indexed by description ID; a repeated ID keeps the later element.
                _childrenCollection.put(layoutDesc.getID(), layoutElement);

                layoutElement.setLayoutContainerParent(LayoutContainer.this);
                layoutElements.add(layoutElement);
                layoutElement.onParentVisibleRectChange(LayoutContainer.this._visibleRect, LayoutContainer.this._parentBounds);
                layoutElement.initBounds();
            }

            return layoutElements;
        }

        @Override
        public synchronized void cancel() {
            // Besides cancelling, it signals notPaused so that a thread waiting on it wakes up.
            super.cancel();

            if (_addElement != null)
                _addElement.cancel();

            _handler.removeCallbacks(_addElement);

            lock.lock();
            try {
                notPaused.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public List<LayoutElement<?>> doInBackground() {

            final List<LayoutElement<?>> layoutElements = new ArrayList<LayoutElement<?>>();

            // _isRunning stays true while the elements are built and preloaded.
            _isRunning = true;


            if (Debug.LOGENABLED)
                Log.i("LayoutContainer", "--LayoutContainerOnlyLoadThread (doInBackground) => " + (LayoutContainer.this instanceof SubLayoutContainer ? "SublayoutContainer" : "LayoutContainer") + " : parent article ID ("
                        + LayoutContainer.this._currentPage.getArticleIndex() + ") " + " & page index ("
                        + LayoutContainer.this._currentPage.getIndexInArticle() + ") ");

            if (!isCancelled()) {
                try {
                    // If building throws, the list stays empty and the error is logged.
                    layoutElements.clear();
                    layoutElements.addAll(buildLayoutElement());

                } catch (Exception e) {
                    Log.e("LayoutContainer", e.toString());
                    e.printStackTrace();
                }
                try {
                    // Call on the main ui thread the event that handle the creation of the every childrens, so it is possible to add them on the main ui thread
                    SafeHandler.getInstance().postAndWait(new Runnable() {
                        @Override
                        public void run() {
                            // Update the bound before performing the LayoutElementCreated
                            LayoutContainer.this.updateBounds();
                            LayoutContainer.this.performFinishedLECreated(layoutElements);
                        }
                    });
                    // Each element preloads on the worker, then is queued and an add is posted.
                    // Adds run on the UI thread while later elements are still preloading.
                    for (LayoutElement<?> element : layoutElements) {
                        if (isCancelled()) {
                            break;
                        }

                        try {
                            element.preload();

                            _addElement.addLayoutElement(element);
                            if (!isCancelled())
                                _handler.post(_addElement);
                        } catch (Exception e) {
                            Log.e("LayoutContainer", "LayoutContainerOnlyLoadThread : " + e.toString());
                            e.printStackTrace();
                        }

                    }
                } catch (Exception e) {
                    Log.e("LayoutContainer", "LayoutContainerOnlyLoadThread : " + e.toString());
                    e.printStackTrace();
                }

                _isRunning = false;
            }

            return layoutElements;
        }

        /**
         * Pause state guarded by lock; pause raises it, and resume clears it and signals
         * notPaused.
         */
        boolean paused;
        final Lock lock = new ReentrantLock();
        final Condition notPaused = lock.newCondition();

        private boolean _isRunning = true;

        /**
         * Posted by pause to resume after 500.
         */
        Runnable resumeRunnable = new Runnable() {

            @Override
            public void run() {
                resume();
            }
        };

        public boolean isRunning() {
            return _isRunning;
        }

        public void pause() {

            // Only a call on the main thread pauses, and each call pushes the automatic resume
            // back.
            if (Looper.getMainLooper() == Looper.myLooper()) {
                lock.lock();
                try {
                    paused = true;

                    // resume automatically after a short delay
                    _handler.removeCallbacks(resumeRunnable);
                    _handler.postDelayed(resumeRunnable, 500);
                } finally {
                    lock.unlock();
                }
            }
        }

        public void resume() {
            lock.lock();
            try {
                paused = false;
                notPaused.signal();
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void postExecute(List<LayoutElement<?>> result) {

            // Update the bound before performing the LayoutElementPreloading
            LayoutContainer.this.updateBounds();

            // Finished Preloading
            LayoutContainer.this.performFinishedLEPreloading(LayoutContainer.this._layoutElements);
            // Marks preload as done and runs the load that load(true) deferred.
            LayoutContainer.this._preloaded = true;

            if (_postLoad != null)
                _postLoad.run();
        }
    }

    /**
     * Callback for the end of a container animation.
     */
    public interface OnAnimationEndedListener {

        /**
         * Called when an animation has ended
         *
         * @param layoutContainer
         */
        void onAnimationEnded(LayoutContainer layoutContainer);

    }

}
