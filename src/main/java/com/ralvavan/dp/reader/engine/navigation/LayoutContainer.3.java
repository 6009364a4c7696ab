package com.ralvavan.dp.reader.engine.navigation;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.widget.FrameLayout;
import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.engine.EventWellLayout;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.SyncLoadLayoutElement;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutDescription;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.easing.Easing;
import com.ralvavan.utils.AnimationMultiple;
import java.beans.PropertyChangeListener;
import java.util.List;

/**
 * Frame layout holding a page's layout elements. It computes the page padding for the display mode
 * and keeps scrolling and zoom inside their limits.
 */
public class LayoutContainer extends FrameLayout implements OnPagerScrollListener, SyncLoadLayoutElement.LayoutElementSyncLoadListener, PropertyChangeListener {
    protected Page _currentPage;
    protected List<LayoutElement<? extends LayoutElementDescription>> _layoutElements;
    protected List<LayoutContainer.OnLoadingListener> _onLoadingListener;
    protected Constants.Rect _bounds;
    private Constants.Rect _scrollLimit;
    protected Constants.Rect _parentBounds;
    protected double _parentScale;
    protected double _scale;
    protected int _bottomOffset;
    private double _contentWidth;
    private double _contentHeight;
    private LayoutContainer.GlassPanView _glassPanView;
    protected double _pageHorizontalPadding;
    protected double _pageVerticalPadding;
    protected double _screenFitScale = 1.0;
    private Constants.Rect _boundsWithoutPadding;
    private Constants.Rect _pageContainer;
    private Constants.Rect _initalPageContainer;
    private Constants.PageDisplay _pageDisplayMode;
    private boolean _isFillSmaller;
    private boolean _isFilled;
    private boolean _isFited;
    private double _bestLayoutHorizontalPadding;
    private double _bestLayoutVerticalPadding;
    private int _cacheLeft;
    private int _cacheRight;
    private boolean _spreadCanSnap = false;
    private int _currentPageIndex;
    private boolean _applyLimit = true;
    private boolean _canZoom = true;
    private double _lastScaleCenterX = 0.0;
    private double _lastScaleCenterY = 0.0;
    private boolean _loadedBackground = false;
    private boolean _enableVerticalPaddingDraw = false;
    private boolean _enableHorizontalPaddingDraw = false;
    private boolean _disableFillPadding;
    private boolean _enableCache;
    private Paint _cachePaint;
    private AnimationMultiple _zoomLimitAnimation = null;
    public LayoutContainer _boundContainer;
    private boolean _isScaleLimited;
    protected boolean _isAutorizedScale;
    private final Constants.Rect _rectLimitRecycle;
    private final Constants.Rect _rectContentBoundsRecycle;
    protected List<OnCatchEventWellListener> _onCatchEventWellListeners;
    private AnimationMultiple _animationFadeOut;
    private LEPDF _optimisationBackground;

    public void bindSubLayout(final LESubLayout subLayout) {
        this._boundContainer = subLayout.getCurrentLayoutContainer();
    }

    public void applyLimit() {
        if (this._applyLimit) {
            // Moving by zero only re-runs the clamp, pulling the bounds back inside the scroll
            // limit.
            this.addMoveY(0.0F);
            this.addMoveX(0.0F);
        }

        this.updateBounds();
    }

    public void applyLimitScale(final boolean isLimited) {
        this._isScaleLimited = isLimited;
    }

    public double applyLimitScale(final double pScale) {
        // Without the scale limit, or with no current page, the requested factor is returned
        // unchanged.
        double newScale = pScale;
        if (this._isScaleLimited && this._currentPage != null) {
            double currentWidth = this._currentPage.getSize().width;
            double currentHeight = this._parentBounds.size.height;
            double zoomMax = this.getZoomMax();
            if (pScale < 1.0D
                    && (this._bounds.size.width * pScale <= this._parentBounds.size.width
                    || this._bounds.size.height * pScale <= this._parentBounds.size.height)) {
                // Returning the reciprocal of the current scale resets the zoom to 1 once it is
                // applied as a factor. For example, at _scale 2.0 a factor of 0.4 that would bring
                // either side to or below the parent size becomes 0.5, and 2.0 × 0.5 = 1.0.
                newScale = 1.0D / this._scale;
            }

            // This check runs last, so when zoom is disabled, resources are unavailable or the
            // glass pan is showing, the factor is forced to 1 (no change) even if the clamp above
            // applied.
            if (!this._canZoom || !this.isResourceAvailable() || this._glassPanView.getVisibility() == VISIBLE) {
                newScale = 1.0D;
            }
        }

        return newScale;
    }

    /**
     * Animation to apply the limit visually after scaling.
     */
    public void applyLimitScaleAnimation() {
        final double maxScale = this.getZoomMax();
        // Runs only once the scale is past the zoom maximum and no limit animation is already
        // running.
        if (this.getScale() > maxScale && this._zoomLimitAnimation == null) {
            // Events stay off for the animation and are reactivated when it stops or ends.
            EventWellLayout.getInstance(this.getContext()).desactivate();

            this._zoomLimitAnimation = new AnimationMultiple();
            this._zoomLimitAnimation.setAnimationEasing(Easing.CUBIC_OUT);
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
                    // Clearing the field lets the next over-limit scale start a new animation.
                    LayoutContainer.this._zoomLimitAnimation = null;
                }

                @Override
                public void onAnimationMultipleChanged(Object animationSource, float[] values) {
                    // values[0] is the animated absolute scale, but setScaleFactor takes a factor
                    // relative to the current scale, so the current scale is divided out. For
                    // example, a current scale of 3.0 and an animated value of 2.7 give a factor
                    // of 0.9. The pivot is the last scale centre captured when the animation
                    // started.
                    float newScale = (float) (values[0] / LayoutContainer.this.getScale());
                    LayoutContainer.this.setScaleFactor(newScale, scaleCenterX, scaleCenterY, true);
                }
            });

            // Animates from the current scale to the maximum over 500 ms with a cubic ease-out.
            this._zoomLimitAnimation.startAnimation((float) this.getScale(), (float) maxScale, 500);
        }
    }

    protected void computePadding() {
        // init
        this._pageDisplayMode = Constants.PageDisplay.PageDisplayDefault;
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
            // Content modes other than 0, 1, 2 and 5 leave the mode unresolved here.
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
            if (this._pageDisplayMode == null
                    || this._pageDisplayMode == Constants.PageDisplay.PageDisplayDefault) {
                this._pageDisplayMode = Constants.PageDisplay.PageDisplaySmartFitCenter;
            }
        } else {
            this._pageDisplayMode = Constants.PageDisplay.PageDisplayFill;
        }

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
            LayoutDescription layoutDescription = this._currentPage.getBestLayout(getContext());
            if (layoutDescription != null
                    && layoutDescription.getSize().width != 0
                    && layoutDescription.getSize().height != 0) {
                this._isFited = true;
                // The fitted best layout becomes the reference for the mode computations below.
                // The page container is then placed at the best-layout padding values read right
                // after this call.
                referenceDimension = computePaddingDisplayFit(new Constants.Rect(
                        0, 0, layoutDescription.getSize().width,
                        layoutDescription.getSize().height), this._parentBounds);

                // The container is placed at the best layout padding
                this._pageContainer = new Constants.Rect(referenceDimension);
                this._pageContainer.origin.x = this._bestLayoutHorizontalPadding;
                this._pageContainer.origin.y = this._bestLayoutVerticalPadding;

                // A separate copy keeps the initial rect apart from later changes to
                // _pageContainer.
                this._initalPageContainer = new Constants.Rect(this._pageContainer);
            }
        }

        // Remove the spread possibility to snap
        this._spreadCanSnap = false;
        // Snapping and caching start disabled on every recompute, so animationShouldSnap returns
        // false unless _spreadCanSnap is set again after this point.
        this._enableCache = false;
        // Compute and resize the page depend to the page display mode and
        // its content mode
        switch (this._pageDisplayMode) {
            case PageDisplayFill:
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
            // Reached by SmartFitCenter and by any other mode without its own case.
            default:
                computePaddingSmartFit(referenceDimension, true);
                break;
        }

        // Padding is applied only after the mode computation has set the padding values it reads.
        applyPadding();

        /* Retrieve for cache */
        this._contentWidth = getContentWidth();
        this._contentHeight = getContentHeight();

    }

    public void applyPadding() {
        // Does nothing when no page is set.
        if (this._currentPage != null) {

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
        // Every layout element receives the parent scroll change.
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
        this._isAutorizedScale = autorize;
    }

    protected void buildGlassPan() {
        Resources res = getContext().getResources();
        int color = res.getColor(R.color.afdpreaderengine_glasspan_color);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        this._glassPanView = new LayoutContainer.GlassPanView(getContext());
        // The resource colour's alpha is dropped, so the glass pan is always fully opaque.
        this._glassPanView.setBackgroundColor(Color.argb(255, Color.red(color),
                Color.green(color), Color.blue(color)));

        // The glass pan is hidden when the resource is available. While visible it also blocks
        // zoom in applyLimitScale.
        if (isResourceAvailable()) {
            this._glassPanView.setVisibility(View.GONE);
        }
        addView(this._glassPanView, layoutParams);
    }

    protected void addBackground() {
        // Removing first means the background is never added twice and ends as the last child,
        // drawn above the others. Removing a view that is not a child does nothing.
        removeView(this._optimisationBackground);
        addView(this._optimisationBackground);
        this._optimisationBackground.invalidate();
        this._loadedBackground = true;
    }

    public boolean changePage(boolean isNext, AnimationMultiple.AnimationMultipleListener animationListener) {
        // Only a PDF spread in portrait whose display is not Fit steps page by page. In every
        // other case the method changes nothing and returns false.
        if (this._currentPage.getReaderSettings().getDocumentType() == Constants.AVEDocumentType.AVEDocumentTypePdf
                && getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (this._currentPage instanceof Spread
                    && this._currentPage.getReaderSettings().getPageDisplay() != Constants.PageDisplay.PageDisplayFit) {
                Spread spread = (Spread) this._currentPage;
                // Retrieve the current page and load the current page index
                int currentPageIndex = getCurrentPageIndexInSpread();
                this._currentPageIndex = 0;
                if (isNext) {
                    // NEXT
                    this._currentPageIndex = Math.min(currentPageIndex + 1, spread.getPages().size() - 1);
                } else {
                    // PREVIOUS
                    this._currentPageIndex = Math.max(currentPageIndex - 1, 0);
                }

                // The index is clamped to the spread's pages, so at either end it stays the same
                // and the method returns false.
                if (this._currentPageIndex != currentPageIndex) {
                    // Events stay off until the move animation ends, and the listener then removes
                    // itself.
                    EventWellLayout.getInstance(getContext()).desactivate();
                    Constants.Rect boundPage = getRelativePageBoundsInSpread(this._currentPageIndex);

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

                    getAnimationsManager().setAnimationMultipleListener(pageAnimationListener);

                    // Listeners hear the new index right away, before the animation finishes.
                    notifyPageIndexChangeListener(this._currentPageIndex);

                    return true;
                }
            }
        }
        return false;
    }

    public void addOnCatchEventWellListener(
            OnCatchEventWellListener onCatchEventWellListener) {
        // Adding the same listener twice has no effect.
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
        // Only spreads with at least one page can snap.
        if (this._currentPage instanceof Spread
                && (((Spread) this._currentPage).getPages().size() != 0)) {
            // Retrieve the current page and load the current page index
            int currentPageIndex = getCurrentPageIndexInSpread();
            // Snapping also needs the reader setting, the per-recompute _spreadCanSnap flag and an
            // unscaled view.
            boolean snapEnable = this._currentPage.getReaderSettings().isSnapActivated() && this._spreadCanSnap && !isScaled();

            // The page's x position in the spread is scaled by the screen fit scale to match the
            // bounds.
            double updateXBounds = ((Spread) this._currentPage).getXPositionForPage(currentPageIndex)
                    * _screenFitScale;

            // The bounds origin x is the negated scroll, so this asks whether the view is more
            // than 1 px away from the page's left edge.
            boolean snapToNextPage = Math.abs(updateXBounds - (-getBounds().origin.x)) > 1;
            Constants.Rect myBound = getBounds();
            Constants.Rect parentBound = getParentBounds();
            Page pageModel = getPageModel();
            double screenScale = getScreenFitScale();

            // The page starts left of the viewport, is wider than it and still covers it
            boolean pageCoversViewport = updateXBounds <= -myBound.origin.x;
            if (pageCoversViewport) {
                Page currentPage = ((Spread) pageModel).getPages().get(currentPageIndex);
                double pageWidth = currentPage.getSize().width * screenScale;
                // For example, a page at 0 with scaled width 1200, a viewport of 800 and a bounds
                // origin x of -300 give 1200 + (0 − 300) = 900 ≥ 800. The page still covers the
                // viewport, so no snap happens.
                pageCoversViewport = pageWidth > parentBound.size.width
                        && Math.round(pageWidth + (updateXBounds + myBound.origin.x)) >= parentBound.size.width;
            }

            return snapEnable && snapToNextPage && !pageCoversViewport;
        }
        return false;
    }

    public void addOnLoadingListener(OnLoadingListener onLoadingListener) {
        // The list is locked while it is checked and added to, and a duplicate is ignored.
        synchronized (this._onLoadingListener) {
            if (!this._onLoadingListener.contains(onLoadingListener)) {
                this._onLoadingListener.add(onLoadingListener);
            }
        }
    }

    public interface OnLoadingListener {
        public void onFinishedPreloading(LayoutContainer layoutContainer);

        public void onFinishedLoading(LayoutContainer layoutContainer);

        public void onFinishedLEStarting(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        public void onFinishedLEPreloading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        public void onFinishedLELoading(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

        public void onFinishedUnloading(LayoutContainer layoutContainer);

        public void onFinishedLECreated(LayoutContainer layoutContainer, List<LayoutElement<? extends LayoutElementDescription>> layoutElements);

    }

    /*
     *
     * Cache Management
     */

    /**
     * Starts fading out the cache
     */
    private void startCacheFadeOut() {
        // Alpha is reset to fully opaque so each fade starts from a visible cache.
        _cachePaint.setAlpha(255);
        _animationFadeOut.startAnimation();
    }

    public enum Direction {
        LEFT_TO_RIGHT, RIGHT_TO_LEFT, TOP_TO_BOTTOM, BOTTOM_TO_TOP
    }

    public boolean addMoveX(float dx) {
        this._bounds.origin.x -= dx;
        // The recycled rects are rewritten on every move, so their values hold only until the next
        // call.
        this._rectContentBoundsRecycle.set(getBoundsLimitWithoutPadding());
        this._rectLimitRecycle.origin.x = this._scrollLimit.origin.x;
        this._rectLimitRecycle.origin.y = this._scrollLimit.origin.y;
        boolean inXRange = true;

        if (!isScaled()) {
            // If the page is not narrower than the parent, or the padding
            // draw is enabled, the limit is moved by the padding
            if (!(this._boundsWithoutPadding.size.width < this._parentBounds.size.width)
                    || this._enableHorizontalPaddingDraw) {
                // The limit's y origin also shifts here, but only the x of the clamp result is
                // used by this method.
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

        if (!this._isFillSmaller
                && (this._enableHorizontalPaddingDraw && (this._parentScale >= 1 || this._scale >= 1))) {
            // Above 1 the limit shifts by the best-layout padding. Otherwise neither scale is
            // above 1 and one is exactly 1, and the content width loses the scaled padding
            // instead.
            if (this._parentScale > 1 || this._scale > 1) {
                this._rectLimitRecycle.origin.x += this._bestLayoutHorizontalPadding;
            } else {
                this._rectContentBoundsRecycle.size.width -= this._pageHorizontalPadding
                        * getScale();
            }
        }
        if (this._applyLimit) {
            // Compute the new target x position with the provided range
            Constants.Point target = LayoutContainerConstraint.getContrainedRectangleTopLeft(
                    this._rectContentBoundsRecycle, this._rectLimitRecycle);
            // True only when clamping left the moved position untouched. With _applyLimit off the
            // move is never clamped and the method returns true.
            inXRange = this._bounds.origin.x == target.x - this._pageHorizontalPadding * getScale();
            // The clamp works on the content without padding, so the scaled padding is subtracted
            // back to get the view origin. For example, a target x of -120 with padding 20 at
            // scale 1.5 gives -150.
            this._bounds.origin.x = target.x - this._pageHorizontalPadding * getScale();
        }

        return inXRange;
    }

    public boolean addMoveY(float dy) {
        this._bounds.origin.y -= dy;
        this._rectContentBoundsRecycle.set(getBoundsLimitWithoutPadding());
        // The bottom offset extends the clampable content height, so the page can scroll that far
        // past its bottom edge.
        this._rectContentBoundsRecycle.size.height += this._bottomOffset;
        this._rectLimitRecycle.origin.x = Math.round(this._scrollLimit.origin.x);
        this._rectLimitRecycle.origin.y = Math.round(this._scrollLimit.origin.y);
        boolean inYRange = true;

        // If the page is not lower than the parent, or the vertical padding
        // draw is enabled, the limit is moved by the padding
        if (!isScaled()) {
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

        if (this._applyLimit) {
            // Compute the new target y position with the provided range
            Constants.Point target = LayoutContainerConstraint.getContrainedRectangleTopLeft(
                    this._rectContentBoundsRecycle, this._rectLimitRecycle);
            inYRange = this._bounds.origin.y == target.y - this._pageVerticalPadding * getScale();
            this._bounds.origin.y = target.y - this._pageVerticalPadding * getScale();
        }

        return inYRange;
    }

}
