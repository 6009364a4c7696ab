package com.ralvavan.dp.reader.engine.navigation;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.widget.FrameLayout;
import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.AbsLEPDF;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.ReadingZone;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.utils.Debug;
import com.ralvavan.utils.os.Task;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class LayoutContainer extends FrameLayout implements OnPagerScrollListener,
        SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener
{
    private boolean _isFillSmaller;

    // Offset bottom
    protected int _bottomOffset;

    private boolean _isFited;

    private boolean _isFilled;

    // Current page
    protected Page _currentPage;

    // Current scale relative to screen (!= scale relative to itself).
    protected double _screenFitScale = 1;

    // whether the spread holding this container can snap
    private boolean _spreadCanSnap = false;

    // current best layout horizontal padding
    private double _bestLayoutHorizontalPadding;

    // current best layout vertical padding
    private double _bestLayoutVerticalPadding;

    private double _initBestLayoutHorizontalPadding;

    private double _initBestLayoutVerticalPadding;

    // best layout horizontal right and left padding for current page
    protected double _pageHorizontalPadding;

    // best layout vertical top and bottom padding for current page
    protected double _pageVerticalPadding;

    private double _pageHorizontalFillPadding;

    private double _pageVerticalFillPadding;

    private boolean _preloaded = false;

    // thread allowing loading any thing background
    private LayoutContainerOnlyLoadThread _layoutContainerLoadThread;

    // thread loading the layout elements in background
    private LoadLEBackgroundThread _leBackgroundLoadThread;

    Task<Object, Bitmap> _taskProgressiveDownload;

    // synchro loadLE counter, tells when all sync loaded LE are loaded
    private int _nbrLESyncLoading;

    private double _horizontalScrollPadding;

    private double _verticalScrollPadding;

    private double _initHorizontalScrollPadding;

    private double _initVerticalScrollPadding;

    /**
     * Guards _nbrLESyncLoading and is used as the wait/notify monitor for synchronous element
     * loading.
     */
    private final Object _lockSyncLoading = new Object();

    // whether the vertical padding is drawn
    private boolean _enableVerticalPaddingDraw = false;

    // whether the horizontal padding is drawn
    private boolean _enableHorizontalPaddingDraw = false;

    private boolean _applyLimit = true;

    // flag that notifies that end gesture is reached
    private boolean _endGestureReached = false;

    // navigation manager
    protected INavigationManager _navigationManager;

    protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;

    protected Constants.Rect _bounds;

    // Guided-reading - parent bounds
    protected Constants.Rect _parentBounds;

    private ILayoutPager.ComponentStateType _stateType;

    private boolean _isLoadedPreview;

    private boolean _isOnStartCalled;

    private boolean _isLEAdded;

    private boolean _isLELoaded;

    // Layout Elements Animations
    protected LayoutContainerAnimManager _animationsManager;

    // Mask System
    protected RectMask _navigationMask;

    private boolean _disableFillPadding;

    /**
     * Reused for every reading motion detection and overwritten with the current top-left padding.
     */
    private final Constants.Size _paddingForRMRecycle;

    private Runnable _postLoad;

    Task<Object, Bitmap> _taskPreview;

    private BackgroundLoadThread _bakcgroundLoadThread;

    protected PreviewConstraint _previewSize;

    // Debug zones drawn in guided reading debug mode
    private final List<Constants.Rect> _debugZone = new ArrayList<Constants.Rect>();
    private Constants.Rect _initalPageContainer;
    private GlassPanView _glassPanView;
    private Constants.Rect _scrollLimit;

    protected boolean _isOriginalSize;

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
        // A zero page width would make pageRatio zero or NaN, so nothing is computed and all
        // fields keep their previous values.
        if (noPadding.size.width == 0)
        {
            return;
        }
        _verticalScrollPadding = 0;
        _horizontalScrollPadding = 0;

        final double originWidth = originRect.size.width;
        final double originHeight = originRect.size.height;

        final double pageSizeWidth = Math.round(noPadding.size.width);
        final double pageSizeHeight = Math.round(noPadding.size.height);

        // The page paddings are reset only when best layout fitting is off. Otherwise the values
        // accumulated by computePaddingDisplayFit are kept.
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
        final float screenRatio = Math.round(originWidth / originHeight * 100) / 100f;

        final boolean isSlidePageOnWidth;
        // Displayed size of the page
        double fitWidth;
        double fitHeight;
        // When the ratios are equal and horizontal padding is drawn, the page slides on its width.
        // Otherwise a tie slides on its height.
        if (pageRatio > screenRatio || (pageRatio == screenRatio && _enableHorizontalPaddingDraw))
        {
            isSlidePageOnWidth = true;
            _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH, (int) pageSizeWidth, false);
            // The width is fitted. For example, with a page 1000 wide and an origin rect of
            // 800x600, the scale is 1.25 and fitHeight is 750.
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


        // With equal ratios, the bounds dimension that was not recomputed above is forced to the
        // parent's dimension.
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
            if (fitHeight > _parentBounds.size.height)
            {
                _verticalScrollPadding = _bestLayoutVerticalPadding;
                verticalDelta = _bestLayoutVerticalPadding / 2;
            }
            else
            {
                _isFillSmaller = true;
                // Here fitHeight is at most the parent height, so this fill padding is zero or
                // negative. For example, fitHeight 900 and parent height 1000 give -50, which is
                // then added to the best layout padding.
                _pageVerticalFillPadding = (fitHeight - _parentBounds.size.height) / 2;
                _verticalScrollPadding = _bestLayoutVerticalPadding + _pageVerticalFillPadding;
                verticalDelta = _bestLayoutVerticalPadding + _pageVerticalFillPadding;
                _initVerticalScrollPadding = _verticalScrollPadding;
            }
            // The bounds grow by the scroll padding. The scroll limit, when not tied to the
            // bounds, spans the page plus that padding on both sides.
            _bounds.size.height += _verticalScrollPadding;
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
                    // Padding drawing is enabled, but the page ratio does not match the enabled
                    // side, so fill padding is turned off instead.
                    _disableFillPadding = true;
                }
        }

        // Place the page according to its alignment position
        switch (_currentPage.getAlignmentPosition())
        {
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

        _scrollLimit.origin.x = Math.round(_bounds.origin.x);
        _scrollLimit.origin.y = Math.round(_bounds.origin.y);

        // When the limit follows the bounds, its origin is reset to 0 and the scroll padding is
        // added to the bounds size a second time.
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
        // When the bounds have no width yet, noPadding itself is returned and no padding or scale
        // is changed.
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

        // This is the reverse of the fill case: a page wider than the origin rect is fitted on its
        // height. For example, page 1000x500 and origin 800x600 give scale 0.833, width 666.7 and
        // 166.7 added to the horizontal padding.
        if (pageSizeWidth / pageSizeHeight > originWidth / originHeight)
        {
            _previewSize = new PreviewConstraint(PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT,
                    (int) pageSizeHeight, false);
            _screenFitScale = pageSizeHeight / originHeight;

            resultRect.size.width = (double) _screenFitScale * originWidth;
            resultRect.size.height = pageSizeHeight;

            // The padding is added with +=, so calling this again without a reset grows it
            // further.
            _pageHorizontalPadding += (pageSizeWidth - resultRect.size.width) / 2;
            if (_isFited)
            {
                _enableHorizontalPaddingDraw = true;

                _bestLayoutHorizontalPadding = _pageHorizontalPadding;
                _initBestLayoutHorizontalPadding = _pageHorizontalPadding;
            }
        }
        else
        {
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

        _scrollLimit.origin.x = 0;
        _scrollLimit.origin.y = 0;
        _scrollLimit.size.width = Math.round(_bounds.size.width);
        _scrollLimit.size.height = Math.round(_bounds.size.height);

        // The best layout paddings are copied only on the first call after _isFited is set,
        // because the flag is cleared here.
        _isFited = false;

        return resultRect;
    }

    /**
     * Compute the full screen padding
     */
    protected void computePaddingDisplayFullscreen()
    {
        // Full screen drops all padding and resets the scale to 1.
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
        // The rect is cloned so that the caller's rect is never modified.
        final Constants.Rect originalRect = (Constants.Rect) rectToVisualise.clone();
        // The scale is clamped to [1, scaleMax]. scaleMax is checked first, so when scaleMax is
        // below 1 it still wins over the floor of 1.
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
        // Only relative rects are converted: they are multiplied by the original size times the
        // scale, and the padding is scaled too. For example, x 0.5 on a width of 800 at scale 2
        // gives 800 plus twice the horizontal padding. Non-relative rects come back as an
        // unchanged copy.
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

        // The scale is capped at the zoom max only when limitScale is true. It is always floored
        // at 1.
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
        // Snapping needs both the spread flag and the page's reader setting.
        return _spreadCanSnap && _currentPage.getReaderSettings().isSnapActivated();
    }

    public void decrPDFLoadedSync()
    {
        // The counter is changed only under _lockSyncLoading. Reaching zero wakes one thread
        // waiting on that lock.
        synchronized (_lockSyncLoading)
        {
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
            _currentPage.getStatus().setState(Status.LoadState.None);
        }
        unregisterPageListener();

        _stateType = ILayoutPager.ComponentStateType.Destroyed;
        this._preloaded = false;
        this._postLoad = null;

        // Destroy the loading thread
        if (_layoutContainerLoadThread != null)
        {
            _layoutContainerLoadThread.cancel();
            _layoutContainerLoadThread = null;
        }

        // Destroy the loading thread
        if (_leBackgroundLoadThread != null)
        {
            _leBackgroundLoadThread.cancel();
            _leBackgroundLoadThread = null;
        }

        // Each element is removed from the view hierarchy before it is destroyed. The list is
        // cleared afterwards, so it must not be modified inside this loop.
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
            _bakcgroundLoadThread.interrupt();
        }

        // Clean the bitmap preview
        if (_currentPage != null
                && _currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf)
        {
            setPreviewBitmap(null);
        }

        _isOnStartCalled = false;

        _isLoadedPreview = false;
        _isLEAdded = false;
        _isLELoaded = false;
        // Cancel the preview task
        if (_taskPreview != null)
        {
            _taskPreview.cancel();
        }
        if (_taskProgressiveDownload != null)
        {
            _taskProgressiveDownload.cancel();
        }

        _taskPreview = null;
        _taskProgressiveDownload = null;
        // The page is released last, because the steps above still read it for its status, its log
        // data and its document type.
        _currentPage = null;
    }

    public boolean detectReadingMotion()
    {
        if (_navigationManager != null && _currentPage != null)
        {
            Constants.Rect boundWithoutPadding = getBoundsWithoutPadding();

            // The same Size instance is overwritten on each call instead of a new one being
            // allocated.
            _paddingForRMRecycle.width = getPaddingLeft();
            _paddingForRMRecycle.height = getPaddingTop();

            ReadingMotionDetectEvent rmEvent = _navigationManager.detectReadingMotion(this, boundWithoutPadding,
                    _parentBounds, _paddingForRMRecycle);
            // The method returns true only when the manager returns an event that carries a
            // reading motion.
            return (rmEvent != null && rmEvent.getReadingMotion() != null);
        }
        return false;
    }

    public void disableLimit()
    {
        _applyLimit = false;
    }

    public void disableQuality()
    {

    }

    @Override
    @SuppressLint("NewApi")
    public void draw(Canvas canvas)
    {
        // The drawing order sets the layering: the cache, padding and highlight go over the
        // children, and the mask is drawn last so that it covers everything, including the debug
        // zones.
        super.draw(canvas);

        // Draw Cache
        drawCache(canvas);

        // Draw Padding
        drawPadding(canvas);

        // Draw the Highlight
        drawHighlight(canvas);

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
                    // A reading motion of any other type keeps the color from the previous motion.
                    // The first such motion uses red.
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
        final int layoutElementsSize = _layoutElements.size();
        for (int i = 0; i < layoutElementsSize; i++)
        {
            LayoutElement<? extends LayoutElementDescription> layoutElement = _layoutElements.get(i);
            // Only PDF layout elements take the fast render setting. Other elements are skipped.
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
        // Single taps never trigger reading motion detection, but performCatchEndGesture still
        // runs for them.
        if (!eventId.equals(ITouchEventWell.GestureType.SingleTapUp))
        {
            // Detection runs at most once per gesture end, because _endGestureReached is set below
            // and stays set until it is cleared.
            if (!_navigationManager.isRunning() && !_endGestureReached)
            {
                if (_navigationManager.isRMNavigationMode() && detectReadingMotion())
                {
                    // At original size the detector bar is hidden. Otherwise it is shown only when
                    // the last event's reading motion type is not "730".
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
        // The bounds are truncated to int. Their origin becomes the top and left margins, with no
        // gravity, so children are placed at the bounds origin.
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
        double originWidth = _parentBounds.size.width;
        // The base padding is the initial best layout padding, or the initial scroll padding when
        // the filled page is smaller than the parent. The base shrinks by width*(scale-1) and
        // never goes below 0. For example, width 1000, base 50 and scale 1.2 give 0.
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
        // The vertical variant uses the initial page container height, not the parent bounds.
        double originHeight = _initalPageContainer.size.height;
        double result = (!_isFillSmaller ? _initBestLayoutVerticalPadding : _initVerticalScrollPadding)
                + (originHeight - (scale * originHeight));
        return Math.max(result, 0);
    }

    public int getBottomOffset()
    {
        return _bottomOffset;
    }

}
