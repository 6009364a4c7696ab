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

public class LayoutContainer extends FrameLayout implements OnPagerScrollListener, SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {

    /**
     * Loads the background after a short delay, then adds it on the UI thread.
     */
    public class BackgroundLoadThread extends Thread {
        @Override
        public void run() {
            boolean launchInThread = false;
            try {
                // The load begins one second after the thread starts and runs on this worker
                // thread; only adding the result goes through the UI thread.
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

            // addBackground runs only when loadBackground returned normally; an interrupt during
            // the wait or any exception from the load skips it. The cast requires the context to
            // be an Activity.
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

    public static interface OnPageSizeListener {
        /**
         * @param scaleLimited
         * @param original
         */
        void onPageSizeChanged(boolean scaleLimited, Constants.Rect original);
    }

    public interface OnLayoutContainerScrollPermit {
        void onScrollToBottomPermitChanged(boolean scrollToBottom);

        void onScrollToLeftPermitChanged(boolean scrollToLeft);

        void onScrollToRightPermitChanged(boolean scrollToRight);

        void onScrollToTopPermitChanged(boolean scrollToTop);
    }

    /**
     * Callbacks for the container's loading stages. In _loadRunnable, onFinishedLELoading is
     * reported through performFinishedLELoading after load has been called on every element.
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
    protected Handler _safeHandler = SafeHandler.getInstance().createHandler();
    /**
     * Intent extra holding the class name of the navigation manager to use.
     */
    public static final String NAVIGATION_MANAGER_EXTRA = "Navigation_Manager_Extra";
    protected double _screenFitScale = 1;
    protected double _parentScale;

    private boolean _previewIsReady = false;
    private boolean _displayMask = true;
    private boolean _spreadCanSnap = false;
    public LayoutContainer _boundContainer;
    protected Constants.Rect _parentBounds = new Constants.Rect();
    protected Constants.Rect _parentBoundsInScreen = new Constants.Rect();
    private boolean _isInitializedBounds = false;

    private boolean _preloaded = false;
    public boolean _isUpdatedByBoundContainer = false;
    private int _currentPageIndex;
    protected int _backgroundColor = -1;
    protected int _paddingPaintColor = Color.BLACK;
    Task<Object, Bitmap> _taskPreview;
    Task<Object, Bitmap> _taskProgressiveDownload;
    /**
     * Static, so the flag is shared by every container in the process.
     */
    static boolean firstInit = true;

    private Constants.Size _pageOriginalSize;
    private Constants.PageDisplay _pageDisplayMode;
    protected double _pageVerticalPadding;
    protected double _pageHorizontalPadding;
    private double _pageVerticalFillPadding;
    private double _pageHorizontalFillPadding;
    private Constants.Rect _initalPageContainer;

    private boolean _isFillSmaller;
    private boolean _disableFillPadding;
    private boolean _isFilled;
    private boolean _isFited;
    private HashMap<String, LayoutElement<?>> _childrenCollection;

    private boolean _enableCache;
    private GlassPanView _glassPanView;
    private OnLayoutContainerScrollPermit _onLayoutContainerScrollPermit;
    private LEPDF _optimisationBackground;
    private Constants.Rect _pageContainer;
    private Constants.Rect _boundsWithoutPadding;
    private boolean _applyLimit = true;
    protected PreviewConstraint _previewSize;

    private double _scaledBestLayoutHorizontalRemoved;
    private double _scaledBestLayoutVerticalRemoved;
    private double _initBestLayoutHorizontalPadding;
    private double _initBestLayoutVerticalPadding;
    private double _bestLayoutVerticalPadding;
    private double _bestLayoutHorizontalPadding;
    private double _initHorizontalScrollPadding;
    private double _initVerticalScrollPadding;
    private double _horizontalScrollPadding;
    private double _verticalScrollPadding;
    private double _contentHeight;
    private double _contentWidth;

    protected List<Pager> _parentPagers;
    private boolean _isLELoaded;
    protected Page _currentPage;
    private boolean _endGestureReached = false;

    private Runnable _postLoad;

    private boolean _canZoom = true;

    private VideoView _video;
    private double _lastScaleCenterX = 0;
    private double _lastScaleCenterY = 0;
    private BackgroundLoadThread _bakcgroundLoadThread;
    private LayoutContainerOnlyLoadThread _layoutContainerLoadThread;
    private LoadLEBackgroundThread _leBackgroundLoadThread;
    protected INavigationManager _navigationManager;

    protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;

    private final List<LayoutElement<? extends LayoutElementDescription>> _debugReadingMotions = new ArrayList<LayoutElement<? extends LayoutElementDescription>>();

    protected List<OnLoadingListener> _onLoadingListener;

    protected ReadingMotionDetector _RMDetector;

    private final int[] _locationOnScreenRecycle = new int[2];

    private final Constants.Rect _pageRectForRMRecycle = new Constants.Rect();
    private Constants.Rect _scrollLimitBeforGoToMarker = null;

    private Constants.Rect _boundsLimitWithoutPadding = new Constants.Rect();
    private final Constants.Size _paddingForRMRecycle = new Constants.Size(0.0d, 0.0d);
    private Constants.Rect _cacheRect;
    private Paint _cachePaint;
    private int _cacheLeft, _cacheRight;
    private AnimationMultiple _animationFadeOut;
    protected Constants.Rect _bounds = new Constants.Rect();
    private Constants.Rect _scrollLimit = new Constants.Rect();
    protected Constants.Rect _visibleRect = new Constants.Rect();

    protected double _scale = 1.0f;

    protected int _bottomOffset = 0;

    protected boolean _isOriginalSize = true;

    protected SnapDirectionType _snapArticleDirection = SnapDirectionType.LEFT;
    private boolean _isScaleLimited = true;

    protected boolean _isAutorizedScale = true;
    private ILayoutPager.ComponentStateType _stateType = ILayoutPager.ComponentStateType.WaitingModel;
    private boolean _isActivatedParallaxAnimation = true;
    private boolean _isLoadedPreview = false;
    private boolean _isOnStartCalled = false;
    private boolean _isLEAdded = false;
    private final Constants.Rect _rectInScreenPhone = new Constants.Rect();
    private final Constants.Rect _rectLimitRecycle = new Constants.Rect();
    private final Constants.Rect _rectContentBoundsRecycle = new Constants.Rect();
    private final int _leContentloaded = 0;

    private boolean _isStarted;

    protected LayoutContainerEventWellListener _eventWellListener;
    protected List<OnCatchEventWellListener> _onCatchEventWellListeners;
    private final ReflowDetector _reflowDetector;

    protected LayoutContainerAnimManager _animationsManager;
    private int _nbrLESyncLoading;
    protected ImageView _backGroundThumbView;
    private final Handler _handler;
    /**
     * Static and configured once in the static block below; all containers share this red stroke
     * paint with a width of 2.
     */
    private static Paint _paintDebug = new Paint();

    private Paint _paintFillDebug;

    private final Paint _highlightPaint;

    private final List<Constants.Rect> _relativeHighlightRects;

    private int _alphaHighlight;

    private final Paint _paddingPaint;

    private final Point _screenSize;

    protected RectMask _navigationMask;

    private final List<Constants.Rect> _debugZone = new ArrayList<Constants.Rect>();

    private boolean _forceLoadBackground = true;
    private boolean _loadedBackground = false;

    /**
     * request a redraw of the content
     */
    private final Runnable requestLayoutRunnable = new Runnable() {
        // applyPadding runs before requestLayout so the next layout pass uses the updated padding.
        @Override
        public void run() {
            applyPadding();
            requestLayout();
        }
    };

    private final Object _lockSyncLoading = new Object();
    private boolean _isSceneHighlightEnabled = false;
    private boolean _isPageOverlayEnabled = false;
    private boolean _enableVerticalPaddingDraw = false;
    private boolean _enableHorizontalPaddingDraw = false;
    private AnimationMultiple _zoomLimitAnimation = null;

    protected OnPageSizeListener _onPageSizeListener;

    private OnPageIndexChangeListener _pageIndexChangeListener;

    private boolean _isLongPressEnded;

    AnimationMultiple.AnimationMultipleListener _goToMarkerListener = new AnimationMultiple.AnimationMultipleListener() {

        @Override
        public void onAnimationMultipleStopped(Object animation) {
            // A stopped animation reactivates the event well just as an ended one does, but it
            // skips the bounds and limit update.
            EventWellLayout.getInstance(getContext()).activate();
        }

        @Override
        public void onAnimationMultipleStarted(Object animation) {
        }

        @Override
        public void onAnimationMultipleEnded(Object animation) {

            // The listener removes itself first, so a later animation on the same manager does not
            // call it again.
            getAnimationsManager().setAnimationMultipleListener(null);

            updateBounds();
            EventWellLayout.getInstance(getContext()).activate();

            // In page content mode 1 the scroll limit moves to the new bounds origin but keeps the
            // size saved before the marker animation. _scrollLimitBeforGoToMarker must be non-null
            // in that mode.
            if (_currentPage != null && _currentPage.getPageContentMode() == 1) {
                // Only the origin follows the new bounds; width and height come from the saved
                // limit.
                _scrollLimit.origin.x = _bounds.origin.x;
                _scrollLimit.origin.y = _bounds.origin.y;
                _scrollLimit.size.width = _scrollLimitBeforGoToMarker.size.width;
                _scrollLimit.size.height = _scrollLimitBeforGoToMarker.size.height;
            }

            // Runs after the bounds and scroll limit are updated, so the limit is applied to the
            // final position.
            applyLimit();
        }

        @Override
        public void onAnimationMultipleChanged(Object animation, float[] value) {
        }
    };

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
            // The new value is unboxed, so it must be a non-null Boolean; false does nothing.
            // _currentPage must already be set when this fires.
            if ((Boolean) event.getNewValue()) {
                // Only the current page is loaded and started again; any other page is only
                // preloaded.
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
            // Off the main thread a stack trace is printed, but the run still continues.
            if (Looper.getMainLooper() != Looper.myLooper()) {
                Thread.dumpStack();
            }
            EventWellLayout eventWell = EventWellLayout.getInstance(getContext());
            // Set before the loop, so it is already true while the elements load.
            _isLEAdded = true;
            // A sub container inserts its elements' listeners at the position of its parent's
            // event well listener. A top-level container inserts them at position 0.
            int eventPosition = LayoutContainer.this instanceof SubLayoutContainer
                    ? eventWell.getViewToReceiveEventPosition(((SubLayoutContainer) LayoutContainer.this).getParentEventWell()) : 0;
            for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements) {
                eventWell.addViewToReceiveEvents(eventPosition, layoutElement.getEventWellListener());
                layoutElement.load();
            }

            launchPendingActions();

            performFinishedLELoading(_layoutElements);

            // Elements are started here only when the container is already in the Started state.
            // _isOnStartCalled keeps them from being started a second time.
            if (_stateType == ILayoutPager.ComponentStateType.Started && !_isOnStartCalled) {
                for (LayoutElement<? extends LayoutElementDescription> layoutElement : _layoutElements) {
                    layoutElement.start();
                }

                _isOnStartCalled = true;
                // Marker channels are set up only after every element has been started.
                initMarkerChannels();
            }
        }
    };

    DispatchEvent4<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection, Constants.Point> _onCatchBeginGestureEvent = new DispatchEvent4<OnCatchEventWellListener, LayoutContainer, ITouchEventWell.GestureType, ITouchEventWell.GestureDirection, Constants.Point>(OnCatchEventWellListener.class) {
        @Override
        public void dispatch(OnCatchEventWellListener listener, LayoutContainer container, ITouchEventWell.GestureType eventType, ITouchEventWell.GestureDirection gestureDirection, Constants.Point point) {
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
                String navigationManagerClassName = intent.getStringExtra(NAVIGATION_MANAGER_EXTRA);
                if (navigationManagerClassName != null) {
                    _navigationManager = NavigationManagerFactory.getInstance().getNavigationManager(navigationManagerClassName);
                } else {
                    _navigationManager = null;
                    Log.e(LOG_TAG, "Constructor : Invalid INavigationManager class name as extra.");
                }
            }
        }
        // Falls back to GuidedNavigationManager in several cases: the context is not an Activity,
        // the intent has no extras, the extra is absent, or the factory gives null for the name.
        if (_navigationManager == null) {
            _navigationManager = NavigationManagerFactory.getInstance().getNavigationManager(GuidedNavigationManager.class.getName());
        }
        // FrameLayout skips its own drawing by default; this makes onDraw run for this container.
        setWillNotDraw(false);
        _layoutElements = new ArrayList<>();
        _onLoadingListener = new ArrayList<>();
        _parentScale = 1.0;
        setLayoutParams(generateDefaultLayoutParams());
        _eventWellListener = new LayoutContainerEventWellListener(this);
        _onCatchEventWellListeners = new ArrayList<>();
        _reflowDetector = new ReflowDetector();
        _animationsManager = new LayoutContainerAnimManager(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _backGroundThumbView = new ImageView(getContext());
        _backGroundThumbView.setLayoutParams(params);
        _backGroundThumbView.setScaleType(ImageView.ScaleType.FIT_XY);
        _handler = SafeHandler.getInstance().createHandler();
        _highlightPaint = new Paint();
        // The color string starts with an alpha byte of 00, so the highlight starts fully
        // transparent and _alphaHighlight starts at 0.
        _highlightPaint.setColor(Color.parseColor("#006666FA"));
        _alphaHighlight = _highlightPaint.getAlpha();
        _paddingPaint = new Paint();
        _paddingPaint.setColor(_paddingPaintColor);
        _relativeHighlightRects = new ArrayList<>();
        // Added before any other child, so the thumbnail is drawn beneath every child added later.
        addView(_backGroundThumbView);
        _screenSize = DeviceUtils.getDisplaySize(getContext());
        _displayMask = ReaderEngineSettings.MASK_ENABLED;
        // With the mask disabled, _navigationMask stays null and no mask listener is registered.
        if (_animationsManager != null && _displayMask) {
            _navigationMask = new RectMask(this);
            _animationsManager.addNavigationAnimationListener(_navigationMask);
        }
        buildCache();
    }

    /**
     * The listener is set before the animation starts so it receives all of its callbacks. The
     * page index listener is notified right away, not when the move ends.
     */
    private void animateGoToPageInSpread(boolean defaultAnimation, Constants.Rect rect, AnimationMultiple.AnimationMultipleListener listener) {
        getAnimationsManager().setAnimationMultipleListener(listener);
        if (defaultAnimation) {
            getAnimationsManager().startAnimationMoveToRect(rect, 1.0);
        } else {
            getAnimationsManager().startAnimationMoveToRect(rect, 1.0, 1);
        }
        notifyPageIndexChangeListener(_currentPageIndex);
    }

    private void buildCache() {
        _cacheRect = new Rect();

        _cachePaint = new Paint();
        _cachePaint.setColor(_paddingPaintColor);
        // Fades from the cache paint's alpha down to 0 over a duration of 300. With the padding
        // color left at opaque black, that alpha is 255.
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
                // Each step truncates the animated value to an int alpha and redraws; for example,
                // 127.8 becomes 127.
                _cachePaint.setAlpha((int) value[0]);
                invalidate();
            }
        });
    }

}
