package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import com.ralvavan.dp.reader.engine.Executors;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.LEBackgroundPDF;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.os.Task;
import java.beans.PropertyChangeListener;
import java.util.List;

public class LayoutContainer extends FrameLayout implements OnPagerScrollListener, SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {

    protected Page _currentPage;
    private ILayoutPager.ComponentStateType _stateType;
    protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;


    protected ImageView _backGroundThumbView;
    protected RectMask _navigationMask;
    protected INavigationManager _navigationManager;

    private boolean _isActivatedParallaxAnimation;

    private boolean _isLongPressEnded;


    private final Handler _handler;
    private boolean _isLoadedPreview;
    private int _nbrLESyncLoading;
    private boolean _isOnStartCalled;

    private int _currentPageIndex;

    public static enum ScrollOrientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * Rebuilds the container and replays its lifecycle up to the state it had before. The page and
     * state are captured first because unload and destroy come before the replay. A Started
     * container gets preload, load and start, a Loaded one gets preload and load, a Preloaded one
     * only preload, and any other state only gets the model back.
     */
    public void hardRefresh() {
        final Page currentPage = getPageModel();
        final ILayoutPager.ComponentStateType stateBackup = _stateType;

        if (this.getNavigationManager() != null) {
            this.getNavigationManager().stop(false);
        }

        this.unload(SnapDirectionType.NONE);
        this.destroy();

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

    //***************************************************
    // Membres lies au bounds
    //***************************************************

    private boolean _isInitializedBounds = false;
    protected Constants.Rect _bounds;
    private Constants.Rect _scrollLimit;
    protected Constants.Rect _parentBounds;
    protected double _parentScale;
    protected double _scale;
    protected boolean _isOriginalSize;
    protected SnapDirectionType _snapArticleDirection;

    //***************************************************
    // Optimisation tiles
    //***************************************************

    private LEPDF _optimisationBackground;
    private boolean _forceLoadBackground = true;

    //***************************************************
    // Page Index Change Listener
    //***************************************************

    private OnPageIndexChangeListener _pageIndexChangeListener;

    //***************************************************
    // Preloading
    //***************************************************

    private boolean _preloaded = false;

    Task<Object, Bitmap> _taskPreview;
    Task<Object, Bitmap> _taskProgressiveDownload;

    //**
    // Members with threads
    //**

    private LayoutContainerOnlyLoadThread _layoutContainerLoadThread;

    // Quality

    private boolean _endGestureReached = false;

    /**
     * This is posted on _handler as the delayed end of the quality drop during parallax.
     */
    Runnable _enableQualityTimeOut = new Runnable() {

        @Override
        public void run() {
            enableQuality();
        }
    };

    public void initBounds(Constants.Rect containerBounds) {

        if (_currentPage != null) {
            // A zero-sized container leaves the bounds and scale unchanged.
            if (containerBounds.size.width > 0 && containerBounds.size.height > 0) {
                _parentBounds = containerBounds;

                getParentBoundsInScreenUpdate();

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

                if (_currentPage.getPageContentMode() != 1) {
                    if (_snapArticleDirection.equals(SnapDirectionType.RIGHT)) {
                        // Entering from the right starts at the far end of the scroll area. For
                        // example, a scroll limit width of 2000 and a parent width of 800 give
                        // origin.x -1200. Pages with content mode 1 keep origin 0.
                        _bounds.origin.x = -(_scrollLimit.size.width - _parentBounds.size.width);
                    } else if (_snapArticleDirection.equals(SnapDirectionType.BOTTOM)) {
                        _bounds.origin.y = -(_scrollLimit.size.height - _parentBounds.size.height);
                    }
                }

                if (_currentPage instanceof LESubLayoutPageDescription) {

                    LESubLayoutPageDescription subLayoutPage = (LESubLayoutPageDescription) _currentPage;

                    if (subLayoutPage.isFlipped()) {
                        if (subLayoutPage.isVertical()) {
                            // A flipped sublayout also starts at its far end, on the vertical or
                            // horizontal axis as configured. This overrides the snap offset set
                            // above.
                            _bounds.origin.y = -(_bounds.size.height - _parentBounds.size.height);
                        } else {
                            _bounds.origin.x = -(_bounds.size.width - _parentBounds.size.width);
                        }
                    }
                }


                updateBounds();

                for (LayoutElement<? extends LayoutElementDescription> le : _layoutElements) {
                    le.initBounds();
                }

                _isInitializedBounds = true;
            }

            // This runs even when the container size was zero, but then _isInitializedBounds stays
            // false and the bounds keep their previous values.
            onBoundsInitialized();
        }
    }

    protected void onBoundsInitialized() {
        initMarkerChannels();
    }

    protected void onBoundsUpdated() {
        if (_navigationMask != null) {
            _navigationMask.parentBoundsUpdated();
        }

        // Markers are rechecked only in the Loaded state. The parent must then be a
        // LayoutPagerPage or the cast fails.
        if (_stateType == ILayoutPager.ComponentStateType.Loaded) {
            final LayoutPagerPage layoutPagerPage = (LayoutPagerPage) getParent();
            layoutPagerPage.checkMarkers();
        }
    }

    public boolean isOriginalSize() {
        return _isOriginalSize;
    }

    public boolean isScaled() {
        // Zoom from either the parent or the container itself counts as scaled.
        return _parentScale > 1 || _scale > 1;
    }

    public boolean isAutorizeScale() {
        return _currentPage.isAutorizeScale();
    }

    public boolean isAvailableReadingMotion(Constants.Point point) {
        if (_navigationManager == null) {
            return false;
        }
        Constants.Rect contentBounds = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, getContentWidth(), getContentHeight());
        return _navigationManager.isAvailableReadingMotion(this, contentBounds, point, new Constants.Size(getPaddingLeft(), getPaddingTop()));
    }

    private Runnable _postLoad;

    public void load() {

        _currentPageIndex = 0;

        if (_snapArticleDirection.equals(SnapDirectionType.RIGHT)) {
            if (_currentPage instanceof Spread) {
                final List<Page> pages = ((Spread) _currentPage).getPages();
                if (pages != null && pages.size() > 0) {
                    // Snapping in from the right opens a spread on its last page. For example, a
                    // spread of 3 pages gives index 2. Every other case starts at index 0.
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
        _stateType = ILayoutPager.ComponentStateType.Loaded;

        // The state becomes Loaded at once, even when the real work is deferred. If the container
        // is not preloaded yet, the load runnable is parked in _postLoad instead of running now.
        if (allowDefer && !_preloaded) {
            _postLoad = _loadRunnable;
        } else {
            _loadRunnable.run();
        }
    }

    protected void loadBackground() {
        // Clearing the flag first means the forced background load happens once. The steps run in
        // order: bounds, then preload, then tiles.
        _forceLoadBackground = false;
        _optimisationBackground.initBounds();
        _optimisationBackground.preload();
        _optimisationBackground.preloadTiles();
    }

    @SuppressLint("NewApi")
    public void initPreview(boolean force) {
        // The preview is built once unless forced. _isLoadedPreview is set only when the preview
        // task delivers a bitmap, so a failed attempt is retried on the next call.
        if ((!_isLoadedPreview || force) && _currentPage != null) {
            if (!_currentPage.getStatus().isResourcesAvailable()) {
                // While resources are missing, a blurred thumbnail (PDF) or preview is shown in
                // the glass pane with timeout 0. The task is created only once per container.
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
                                pageImage = BitmapUtils.fastblur(LayoutContainer.this.getContext(), pageImage, 2);
                            } catch (OutOfMemoryError err) {
                                err.printStackTrace();
                            }
                            return pageImage;
                        }

                        @Override
                        public void postExecute(Bitmap bitmap) {
                            // Resources may have become available while the blur ran, so this is
                            // checked again before the glass pane is shown.
                            if (!_currentPage.getStatus().isResourcesAvailable() && _glassPanView != null && bitmap != null) {
                                _glassPanView.showGlassPan(bitmap, 0);
                            }
                        }
                    };
                    _taskProgressiveDownload.executeOnExecutor(Executors.getMultipleExecutor());
                }
            } else {
                // The cache key depends only on the article index, so every container of the same
                // article shares one cached preview.
                final Bitmap cachedPreview = BitmapCache.getInstance(getContext()).get("preview-" + _currentPage.getArticleIndex());
                if (cachedPreview != null) {
                    _backGroundThumbView.setAlpha(1f);
                    setPreviewBitmap(cachedPreview);
                } else if (_taskPreview == null && (_currentPage.getReaderSettings().getDocumentType() != Constants.AVEDocumentType.AVEDocumentTypePdf
                        || _currentPage.hasConcatPreview())) {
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
                                    float ratio = 2048f / (bitmapMaxSide * 1f);
                                    previewBitmap = Bitmap.createScaledBitmap(previewBitmap, (int) (previewBitmap.getWidth() * ratio),
                                            (int) (previewBitmap.getHeight() * ratio), true);
                                }
                            }
                            // If there is no preview, the thumbnail is used instead.
                            return previewBitmap == null ? LayoutContainer.this.getThumbnailBitmap() : previewBitmap;
                        }

                        @Override
                        @SuppressLint("NewApi")
                        public void postExecute(Bitmap bitmap) {
                            if (bitmap != null) {
                                // Only PDF previews are cached and faded in over 300 ms from alpha
                                // 0. Other document types go to the glass pane with the configured
                                // timeout.
                                if (_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
                                    BitmapCache.getInstance(LayoutContainer.this.getContext()).put("preview-" + _currentPage.getArticleIndex(), bitmap);
                                    LayoutContainer.this.setPreviewBitmap(bitmap);
                                    _backGroundThumbView.setAlpha(0f);
                                    _backGroundThumbView.animate().alpha(1f).setDuration(300);
                                } else if (_glassPanView != null) {
                                    _glassPanView.showGlassPan(bitmap, _currentPage.getReaderSettings().getGlassPanTimeOut());
                                }
                                _isLoadedPreview = true;
                            }
                        }
                    };
                    _taskPreview.executeOnExecutor(Executors.getMultipleExecutor());
                }
            }
        }

        // This runs for PDF pages whether or not a preview was started above.
        if (_currentPage != null && _currentPage.getReaderSettings() != null
                && _currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) {
            _backGroundThumbView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void onResume() {
        if (getVisibility() == View.GONE) {
            setVisibility(View.VISIBLE);
        }
        // The element list itself is the lock, so code that changes the list must synchronize on
        // it too.
        synchronized (_layoutElements) {
            for (LayoutElement<? extends LayoutElementDescription> le : _layoutElements) {
                le.onActivityResume();
            }
        }
    }

    public void onPause() {
        synchronized (_layoutElements) {
            for (LayoutElement<? extends LayoutElementDescription> le : _layoutElements) {
                le.onActivityPause();
            }
        }
    }

    public void onPageTransitionStart() {
        // The load thread is paused before the elements, so it does not keep loading during the
        // transition.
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
        // Parallax applies only in article and page pagers.
        if (_isActivatedParallaxAnimation && (pager.getPagerType() == PagerType.PagerArticle || pager.getPagerType() == PagerType.PagerPages)) {
            if (!initializeForParallax(pager)) {
                return;
            }

            int currentPage = pager.getCurrentPage();


            // The previous-side limit and offset come from the width, and the next-side ones from
            // the height.
            int previousParalaxLimit = (int) (getBoundsWithoutPadding().size.width / 2);
            int nextParalaxLimit = (int) (getBoundsWithoutPadding().size.height / 2);
            int nextOfsset = (int) getBoundsWithoutPadding().size.height;
            int prevOffset = (int) getBoundsWithoutPadding().size.width;

            ScrollOrientation orientation = ScrollOrientation.VERTICAL;
            int paramDx = 0;
            int paramDy = 0;
            boolean isParallax = false;
            // Diagonal or zero movement leaves both deltas at 0, isParallax false and the
            // orientation vertical.
            if (dy == 0 && dx != 0) {
                // scroll horizontal
                orientation = ScrollOrientation.HORIZONTAL;
                int currentIndex = getCurrentIndexInPager(pager, orientation);
                // This gives the offset inside the current page. For example, dx 2500 at index 2
                // with scrollExtend 1000 gives 500.
                paramDx = Math.abs(dx) - currentIndex * scrollExtend;
                paramDy = 0;
                boolean isPrevious = currentPage == currentIndex;
                isParallax = (isPrevious && dx < scrollX)
                        || (!isPrevious && dx > scrollX) ? true : false;

            } else if (dx == 0 && dy != 0) {
                // scroll vertical
                orientation = ScrollOrientation.VERTICAL;
                int currentIndex = getCurrentIndexInPager(pager, orientation);
                paramDy = Math.abs(dy) - currentIndex * scrollExtend;
                paramDx = 0;
                boolean isPrevious = currentPage == currentIndex;
                isParallax = (isPrevious && dy < scrollY)
                        || (!isPrevious && dy > scrollY) ? true : false;
            }

            Direction direction = getScrollDirection(paramDx, paramDy);

            applyParallax(paramDx, paramDy, previousParalaxLimit, nextParalaxLimit, prevOffset, nextOfsset, isParallax, direction);

        }
    }

    //***************************************************
    // Appels de fonctions
    //***************************************************

    private boolean _isLELoaded;

    public boolean isLELoaded() {
        return _isLELoaded;
    }

    public void notifyPageIndexChangeListener(int newIndex) {
        if (_pageIndexChangeListener != null) {
            _pageIndexChangeListener.onPageIndexChange(this, newIndex);
        }
    }

    private boolean _enableVerticalPaddingDraw = false;
    private boolean _enableHorizontalPaddingDraw = false;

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
        // Marker channels need a positive parent width and a Loaded or Started state. The parent
        // must be a LayoutPagerPage.
        if (_parentBounds.size.width > 0 && (_stateType == ILayoutPager.ComponentStateType.Loaded || _stateType == ILayoutPager.ComponentStateType.Started)) {
            final LayoutPagerPage layoutPagerPage = (LayoutPagerPage) getParent();
            layoutPagerPage.initMarkerChannels();
        }
    }

    private final Object _lockSyncLoading = new Object();

    public void incrLoadedSync() {
        // The counter of layout elements still loading synchronously is guarded by
        // _lockSyncLoading. It is reset by initLELoadedSync and lowered from onLoadingEnd.
        synchronized (_lockSyncLoading) {
            _nbrLESyncLoading++;
        }
    }

    public void initLELoadedSync() {
        synchronized (_lockSyncLoading) {
            _nbrLESyncLoading = 0;
        }
    }

    public boolean isSpreadWithMultiplePage() {
        int nbrPage = 1;
        // Anything that is not a Spread counts as a single page.
        if (_currentPage instanceof Spread) {
            nbrPage = ((Spread) _currentPage).getPages().size();
        }
        return nbrPage > 1;
    }

    @Override
    public void onLoadingEnd(SyncLoadLayoutElement<?> layoutElement) {
        // Each synchronous element that finishes lowers the count of pending synchronous loads.
        decrPDFLoadedSync();
    }


    //***************************************
    // Messages between Pager and LayoutPAger
    //***************************************


    public void onAnimationStart(double lefPosition, double topPosition, double width, double height, double paddingH, double paddingV) {
        int sizeLE = _layoutElements.size();
        for (int i = 0; i < sizeLE; i++) {
            LayoutElement<?> layoutElement = _layoutElements.get(i);
            // Only background PDF elements receive the animation start. They are called through
            // the AbsLEPDF type.
            if (layoutElement instanceof LEBackgroundPDF) {
                ((AbsLEPDF) layoutElement).onAnimationStart(lefPosition, topPosition, width, height, paddingH, paddingV);
            }
        }
    }

    //***************************************************
    // GlassPane View
    //***************************************************

    private GlassPanView _glassPanView;

    //***************************************************
    // Other naviation features
    //***************************************************

    public void onGuidedReadingStateChanged(boolean enabled) {
        if (enabled) {
            // Turning guided reading on calls the annotation click handler with nulls. Turning it
            // off does nothing.
            performAnnotationClicked(null, null);
        }
    }

    public boolean isEndGestureReached() {
        return _endGestureReached;
    }

    public boolean isHandledScroll(ITouchEventWell.GestureDirection direction) {
        Constants.Rect bounds = getBoundsWithoutPadding();
        Constants.Rect scrollLimit = getBoundsLimitWithoutPadding();
        // Without zoom, the raw bounds including padding are tested instead of the padded ones.
        if (!isScaled())
            bounds = _bounds;
        if (getPageContainer() == null)
            getParentBounds();

        if (direction == ITouchEventWell.GestureDirection.Left) {
            // There is one pixel of tolerance before the far edge. For example, origin.x -1200,
            // parent width 800, limit origin 0 and limit width 2000 give 1200 + 800 + 1 = 2001,
            // which is not below 2000, so the left gesture is not handled.
            return Math.round(Math.abs(bounds.origin.x) + getParentBounds().size.width) + 1 < Math.round(Math.abs(_scrollLimit.origin.x - scrollLimit.size.width));
        } else if (direction == ITouchEventWell.GestureDirection.Right) {
            // The right gesture is handled while the origin is still left of the limit origin.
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
        // Quality drops even when the method then returns false.
        disableQuality();
        _handler.removeCallbacks(_enableQualityTimeOut);
        // Every parallax scroll event drops quality and restarts this timer, so quality comes back
        // only 50 ms after the last event. Removing the pending callback first keeps only one
        // timer queued.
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
}
