package com.ralvavan.dp.reader.engine.navigation;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.marker.LEMarker;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PreviewConstraint;
import com.ralvavan.dp.reader.model.ReadingMotion;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;
import com.ralvavan.dp.reader.persistance.ReaderPDFPersistance;
import com.ralvavan.dp.reader.readingmotion.INavigationManager;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetectEvent;
import com.ralvavan.dp.reader.readingmotion.ReadingMotionDetector;
import com.ralvavan.dp.reader.readingmotion.ReflowDetector;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.cache.BitmapCache;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.HashMap;
import java.util.List;

/**
 * A FrameLayout holding one page or spread. It tracks its own scale, the parent's scale and the
 * page padding, and every bound it reports is derived from these.
 */
public class LayoutContainer extends FrameLayout implements OnPagerScrollListener, SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {

    private double _bestLayoutHorizontalPadding;
    private double _bestLayoutVerticalPadding;

    public enum ScrollOrientation {
        VERTICAL, HORIZONTAL
    }

    public enum Direction {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    /**
     * Receives changes in whether scrolling past each edge is currently allowed.
     */
    public interface OnLayoutContainerScrollPermit {
        void onScrollToRightPermitChanged(boolean isActive);

        void onScrollToTopPermitChanged(boolean isActive);

        void onScrollToBottomPermitChanged(boolean isActive);

        void onScrollToLeftPermitChanged(boolean isActive);
    }


    protected LayoutContainerEventWellListener _eventWellListener;

    private ILayoutPager.ComponentStateType _stateType;
    protected INavigationManager _navigationManager;

    protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;
    private HashMap<String, LayoutElement<?>> _childrenCollection;

    private OnLayoutContainerScrollPermit _onLayoutContainerScrollPermit;
    private final ReflowDetector _reflowDetector;

    private final int[] _locationOnScreenRecycle;

    protected double _scale;
    protected double _parentScale;
    protected double _screenFitScale = 1;
    protected Constants.Rect _bounds, _parentBounds, _parentBoundsInScreen;
    private Constants.Rect _boundsWithoutPadding;
    private Constants.Rect _boundsLimitWithoutPadding;
    private Constants.Rect _scrollLimit;
    private Constants.Rect _scrollLimitBeforGoToMarker;
    protected LayoutContainerAnimManager _animationsManager;

    private Constants.PageDisplay _pageDisplayMode;
    protected Page _currentPage;
    protected PreviewConstraint _previewSize;
    private int _currentPageIndex;
    private boolean _isFilled;
    private boolean _isFillSmaller;
    private boolean _disableFillPadding;
    private Constants.Rect _pageContainer;
    private double _horizontalScrollPadding;
    private double _verticalScrollPadding;
    protected double _pageVerticalPadding;
    protected double _pageHorizontalPadding;
    private double _pageHorizontalFillPadding;
    private double _pageVerticalFillPadding;

    private boolean _enableVerticalPaddingDraw = false;
    private boolean _enableHorizontalPaddingDraw = false;

    public Constants.Rect getBounds() {

        return _bounds;
    }

    /**
     * Return the scroll limit bounds without the page padding, adjusted by
     * the padding added during the fill mode.
     */
    public Constants.Rect getBoundsLimitWithoutPadding() {

        // Called only to refresh the cached _boundsWithoutPadding; its return value is not used
        // here.
        getBoundsWithoutPadding();

        if (_boundsLimitWithoutPadding == null) {
            // The same Rect instance is reused on every call, so a reference kept by a caller
            // changes the next time this method runs. The origin comes from _bounds, but the size
            // comes from _scrollLimit, rounded to whole pixels.
            _boundsLimitWithoutPadding = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, Math.round(_scrollLimit.size.width), Math.round(_scrollLimit.size.height));
        } else {
            _boundsLimitWithoutPadding.origin.x = _bounds.origin.x;
            _boundsLimitWithoutPadding.origin.y = _bounds.origin.y;
            _boundsLimitWithoutPadding.size.width = Math.round(_scrollLimit.size.width);
            _boundsLimitWithoutPadding.size.height = Math.round(_scrollLimit.size.height);
        }

        // Padding is in unscaled page units, so it is multiplied by getScale() and removed from
        // both sides. For example, padding 10 at scale 2 moves the origin by 20 and shrinks the
        // size by 40.
        _boundsLimitWithoutPadding.origin.x += _pageHorizontalPadding * getScale();
        _boundsLimitWithoutPadding.origin.y += _pageVerticalPadding * getScale();
        _boundsLimitWithoutPadding.size.width -= _pageHorizontalPadding * getScale() * 2.0;
        _boundsLimitWithoutPadding.size.height -= _pageVerticalPadding * getScale() * 2.0;

        // --- Following code take care of padding that are add during the fill mode:
        if (_enableVerticalPaddingDraw) {
            // When zoomed in (either scale at least 1), a filled page that is not fill-smaller
            // gets the best-layout padding on both sides, and a fill-smaller page gets twice the
            // scroll padding minus half the fill padding. Every remaining case adds the
            // best-layout padding once.
            if (_isFilled && !_isFillSmaller && (_parentScale >= 1.0 || _scale >= 1.0)) {
                _boundsLimitWithoutPadding.size.height += _bestLayoutVerticalPadding * 2.0;
            } else if (_isFillSmaller && (_parentScale >= 1.0 || _scale >= 1.0)) {
                _boundsLimitWithoutPadding.size.height += (_verticalScrollPadding * 2.0 - _pageVerticalFillPadding / 2.0);
            } else {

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
            // Unlike the vertical case, the first branch here does not require _isFilled.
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

        if (_boundsWithoutPadding == null) {
            _boundsWithoutPadding = new Constants.Rect(_bounds.origin.x, _bounds.origin.y, _bounds.size.width, _bounds.size.height);
        } else {
            _boundsWithoutPadding.origin.x = _bounds.origin.x;
            _boundsWithoutPadding.origin.y = _bounds.origin.y;
            _boundsWithoutPadding.size.width = _bounds.size.width;
            _boundsWithoutPadding.size.height = _bounds.size.height;
        }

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

        // For example, height 1000 with padding 20 at scale 1.5 gives 1000 - 60 = 940.
        return (_bounds.size.height - (_pageVerticalPadding * 2.0 * getScale()));
    }

    public double getContentWidth() {

        return (_bounds.size.width - (_pageHorizontalPadding * 2.0 * getScale()));
    }

    protected int getCurrentIndexInPager(Pager pager, ScrollOrientation scrollOrientation) {

        if (scrollOrientation == ScrollOrientation.HORIZONTAL) {

            // In paging mode 1 with a page pager, the horizontal position counts pages within the
            // article. Otherwise it is the article index.
            return (_currentPage.getReaderSettings().getPagingMode() == 1 && pager.getPagerType() == PagerType.PagerPages) ? _currentPage.getIndexInArticle() : _currentPage.getArticleIndex();

        } else {

            return _currentPage.getIndexInArticle();
        }
    }

    public double getCurrentLayoutScale() {

        // Unlike getScale(), this also includes the screen-fit factor.
        return getScale() * getScreenFitScale();
    }

    public int getCurrentPageIndex() {

        return _currentPageIndex;
    }

    public int getCurrentPageIndexInSpread() {

        // Only portrait resolves a page inside a spread; landscape always reports 0.
        return (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? getPageIndexInSpread(_parentBounds, _currentPage) : 0;
    }

    public LayoutContainerEventWellListener getEventWellListener() {

        return _eventWellListener;
    }

    public List<LayoutElement<?>> getLayoutElements() {

        // The double cast only changes the generic type. It is unchecked and returns the field's
        // own list.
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
        return (_currentPage instanceof Spread) ? ((Spread) _currentPage).getNumberOfPages() : 1;
    }

    public OnLayoutContainerScrollPermit getOnLayoutContainerScrollPermit() {
        return _onLayoutContainerScrollPermit;
    }

    public Constants.Size getOriginalSize() {
        // The size is unscaled first, then the unscaled padding is removed. For example, width
        // 1240 at scale 2 with padding 10 gives 620 - 20 = 600.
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
            double currentPagePositionX = getBoundsWithoutPadding().origin.x;
            // The centre is taken from the area's size only, so it is relative to the area and
            // ignores its origin.
            Constants.Point areaRectCenter = new Constants.Point(areaRect.size.width / 2, areaRect.size.height / 2);

            double scale = getScreenFitScale() * getScale();

            int currentIndex = 0;

            // Pages are laid side by side from the padded origin. The last page whose rect
            // contains the centre wins, and if none contains it, 0 is returned.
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

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (_currentPage instanceof Spread) {
                Spread spread = (Spread) _currentPage;
                // An index outside the spread falls back to the whole current page.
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
        if (_currentPage == null) {
            return null;
        }

        // Try to get the preview.
        try {
            Bitmap previewBitmap = null;
            String filepath = _currentPage.getPreviewFilePath();

            // If the file doesn't exist, get the thumbnail.
            if (filepath == null || !new File(filepath).exists()) {
                filepath = _currentPage.getThumbnailFilePath();
            }

            // Get the file list from the path.
            if (filepath != null) {
                // One path string may hold several files. Only the first file's extension decides
                // whether any bitmap is loaded.
                List<String> filepathList = SpreadHelper.splitString(filepath);
                // Get the bitmap.
                if (filepathList.get(0).endsWith(".jpg") || filepathList.get(0).endsWith(".png")) {

                    if (_currentPage.getReaderSettings() != null) {
                        Point previewsResolution = _currentPage.getReaderSettings().getPreviewsResolution();
                        // A resolution with a zero component is treated as unset.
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
            BitmapCache.getInstance(getContext()).clear();
            return null;
        } catch (Exception e) {
            Log.e("LayoutContainer ", "getPreviewBitmap : " + e);
        }
        return null;
    }

    public ReadingMotion getReadingMotion(Constants.Point point) {

        // The detection area starts at the current origin but uses the content size without page
        // padding. The view's own padding is passed as an offset.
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

        // The unit rect (the whole page) is returned unless the page is a Spread shown in portrait
        // and the page is found in it. An out-of-range index makes getPageModelInSpread return the
        // spread itself, and the unit rect is kept whenever indexOf gives -1.
        Constants.Rect bounds = new Constants.Rect(0, 0, 1, 1);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT && _currentPage instanceof Spread) {

            Spread spread = (Spread) _currentPage;
            Page pageModel = getPageModelInSpread(pageIndexInSpread);
            int indexOfPageModel = spread.getPages().indexOf(pageModel);

            if (indexOfPageModel != -1) {

                // These are fractions of the spread. For example, a second page at x 1000, 1000
                // wide, in a 2000-wide spread gives origin.x 0.5 and width 0.5.
                bounds.origin.x = spread.getXPositionForPage(indexOfPageModel) / _currentPage.getSize().width;
                bounds.size.width = pageModel.getSize().width / spread.getSize().width;
                bounds.size.height = pageModel.getSize().height / spread.getSize().height;
            }
        }

        return bounds;
    }

    public double getScale() {

        // This is the effective scale; all padding conversions in this class multiply by it.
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

        Direction direction = Direction.LEFT_TO_RIGHT;

        // Horizontal movement takes precedence over vertical. With no movement at all,
        // LEFT_TO_RIGHT is returned.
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
        // Returns null when there is no page or no thumbnail path.
        return (_currentPage != null && _currentPage.getThumbnailFilePath() != null) ? SpreadHelper.concatBitmaps(SpreadHelper.splitString(_currentPage.getThumbnailFilePath()), _previewSize) : null;
    }

    public double getZoomMax() {

        // Before the view has been laid out, no zoom beyond 1 is allowed.
        if (getWidth() == 0) {
            return 1;
        }

        // Get the screen size
        Display display = ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The page height is capped at the screen height and converted to dips. For example, 1500
        // dp gives a maximum zoom of 3000 / 1500 = 2.0.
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
        // Every marker whose name matches starts its own move, in list order.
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
            _animationsManager.stopAnimationFling();

            // In content mode 1, the scroll limit is widened to the full bounds at origin 0,0 so
            // the marker target is not held back by it. The previous limit is copied into
            // _scrollLimitBeforGoToMarker.
            if (_currentPage.getPageContentMode() == 1) {
                _scrollLimitBeforGoToMarker = new Constants.Rect(_scrollLimit);

                _scrollLimit = new Constants.Rect(_bounds);
                _scrollLimit.origin.x = 0;
                _scrollLimit.origin.y = 0;
                _scrollLimit.size.width = _bounds.size.width;
                _scrollLimit.size.height = _bounds.size.height;
            }

            // addMoveX/addMoveY apply the move to _bounds. The resulting origin is read as the
            // target, and the original origin is then put back so the animation runs from the
            // current position to the target.
            double currentX = _bounds.origin.x;
            double currentY = _bounds.origin.y;

            addMoveX((float) (marker.getBounds().origin.x + _bounds.origin.x));
            addMoveY((float) (marker.getBounds().origin.y + _bounds.origin.y));

            double x = _bounds.origin.x;
            double y = _bounds.origin.y;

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

        // True only when a spread page animation has been started.
        boolean hasBeenMoved = false;


        // Animation only happens for a PDF shown in portrait whose current page is a Spread and
        // whose display mode is not fit. Every other case returns false.
        if ((_currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf) && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) && (_currentPage instanceof Spread)) {

            if (_currentPage.getReaderSettings().getPageDisplay() != Constants.PageDisplay.PageDisplayFit) {
                Spread spread = (Spread) _currentPage;

                // In this branch the index is stored before the range check. In the non-portrait
                // PDF branch below, it is stored only when in range.
                _currentPageIndex = position;

                if (spread.getPages().size() > _currentPageIndex) {

                    hasBeenMoved = true;

                    // Touch events are switched off while the spread animates and switched back on
                    // in onAnimationMultipleEnded.
                    EventWellLayout.getInstance(getContext()).desactivate();

                    Constants.Rect relativeBounds = getRelativePageBoundsInSpread(_currentPageIndex);
                    stopPDFTile();

                    animateGoToPageInSpread(needSpace, relativeBounds, new AnimationMultiple.AnimationMultipleListener() {

                        @Override
                        public void onAnimationMultipleStarted(Object o) {
                            // nothing to do
                        }

                        @Override
                        public void onAnimationMultipleEnded(Object o) {

                            // The container listener is cleared before the caller's listener is
                            // notified.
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

        return hasBeenMoved;
    }

}
