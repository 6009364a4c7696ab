package com.ralvavan.dp.reader.layoutelements.pdf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.AbsTileView;
import com.ralvavan.dp.reader.layoutelements.pdf.tile.PDFTileView;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.crypto.MD5;

/**
 * Abstract layout element which holds a TileView.
 * <p/>
 * Any class extending from it must provide the TileView.
 */
public abstract class AbsLEPDF<T extends LEPDFDescription> extends LayoutElement<T>
    implements PDFTileView.TileViewLoadListener {

    /**
     * The preview image view is added before this view, so the tiles are drawn above the preview.
     */
    protected AbsTileView _pdfView;
    // view that displays a preview of the page.
    protected ImageView _previewImageView;
    protected boolean _onlyWhenScaled = false; // flag to know how to load the page
    // must initialize the loading when bounds are
    // known
    private boolean _hasToLoad = false;
    private boolean _fastRendererEnable = false;
    private boolean _blockRendererQuality = false;
    // the preview of the page if available
    protected Bitmap _preview;
    // if true the preview cache will be used and if available
    // the preview will be displayed.
    protected boolean _useBitmapCache = true;
    private final LEPDFEventWellListener _gestureListener = new LEPDFEventWellListener(this);

    private final Rect _pdfViewVisibleRect = new Rect();

    public AbsLEPDF(Context context, AbsTileView pdfTileView) {
        super(context);
        _pdfView = pdfTileView;
        _pdfView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));

        _pdfView.setTileBackroundColor(Color.TRANSPARENT);
        _pdfView.setOnTilesLoadedListener(this);

        _previewImageView = new ImageView(context);
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        _previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        addView(_previewImageView, p);
        addView(_pdfView);

    }

    /**
     * Private loading method.
     * Set the background color, launches the tiling process.
     */
    private void performLoading() {
        setPDFBackgroundColor(_layoutElementDescription.getBackgroundColor());
        preloadTiles();
    }

    /**
     * cancel loading of the TileView
     */
    @Override
    public void cancelLoading() {
        _pdfView.cancelAllLoadings();
    }

    /**
     * set the visible rect on the TileView
     * according to the bounds
     */
    protected void defaultVisibleRect() {
        // A negative origin means the element starts left of or above the viewport, so the visible
        // part begins at -origin. Adding 0.5 before the int cast rounds non-negative values:
        // origin.x -120.3 gives left 120, and with width 800 the right edge is (int)(120 + 800 +
        // 0.5) = 920.
        int left = (int) (Math.max((double) 0, -_bounds.origin.x) + 0.5);
        int top = (int) (Math.max((double) 0, -_bounds.origin.y) + 0.5);

        _pdfViewVisibleRect.set(left,top,(int) (left + _bounds.size.width + 0.5),(int) (top + _bounds.size.height + 0.5));

        _pdfView.setVisibleRect(_pdfViewVisibleRect);
    }


    /**
     * Activate/Desactivate the fast rendering on the TileView
     * Fast rendering fasten the renderer but lower the quality.
     */
    public void enableFastRender(boolean enable) {
        // While blocked, the tile view's render mode is left as it is;
        // setBlockRendererQuality(value, enable) is the way to change it then.
        if (_blockRendererQuality) return;

        _pdfView.enableFastRender(enable);

        if (_fastRendererEnable == enable) return;

        _fastRendererEnable = enable;
    }


    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureListener;
    }

    /**
     * @return the current rect that define the visible part of the TileView.
     */
    public Rect getVisibleRect() {
        return _pdfViewVisibleRect;
    }

    @Override
    public void initBounds() {
        super.initBounds();
    }

    /**
     * Init bounds of the Tileview and several other stuff
     * @param relativeFrame frame of the layout element
     * @param relativeOriginalSize original size the frame is relative to
     */
    @Override
    public abstract void initWithoutDescription(Constants.Rect relativeFrame, Constants.Size relativeOriginalSize);

    /**
     * Return if the block renderer quality flag is locked.
     */
    public boolean isBlockRendererQuality() {
        return _blockRendererQuality;
    }

    @Override
    public void onAllTilesLoaded(AbsTileView view) {

    }

    /**
     * Props the transform values
     * to the TileView before an animation start for a better
     * rendering
     * @param transX value of the translation on the X axis
     * @param transY value of the translation on the Y axis
     * @param newTransX new value of the translation on the X axis
     * @param newTransY new value new value of the translation on the Y axis
     * @param scale value of the scale
     * @param newScale new of the scale
     */
    public void onAnimationStart(double transX ,
                                 double transY,
                                 double newTransX,
                                 double newTransY,
                                 double scale,
                                 double newScale) {
        _pdfView.onAnimationStart(transX, transY, newTransX, newTransY, scale, newScale);
    }


    @Override
    protected long onComputeMemorySize() {
        return _pdfView.computeMemorySize();
    }

    @Override
    public void onDestroy() {
        setLoadContentState(Status.LoadState.None);
        _preview = null;
    }

    @Override
    protected void onInitBounds() {
        super.onInitBounds();
        _pdfView.initBounds(_roundedBounds);

        // The original size is the rounded size without the combined scale: width 1536 with
        // _parentScale 2 and _layoutScale 0.75 gives 1536 / 1.5 = 1024.
        _pdfView.setOriginalSize((float) (_roundedBounds.size.width / (_parentScale * _layoutScale)), (float) (_roundedBounds.size.height / (_parentScale * _layoutScale)));

        _pdfView.setCurrentScale((float) (_parentScale * _layoutScale), (float) _parentScale);



        requestLayout();

        // Completes a load that onPreload postponed because the bounds were still empty. It runs
        // once, on its own thread, one step below normal priority.
        if (_hasToLoad && !_bounds.isEmpty()) {
            defaultVisibleRect();
            Thread loadingThread = new Thread(new Runnable() {

                @Override
                public void run() {
                    performLoading();
                }
            });
            loadingThread.setPriority(Thread.NORM_PRIORITY - 1);
            loadingThread.start();
            _hasToLoad = false;
        }

    }
    @Override
    protected void onLEAnimationEnd() {

    }

    @Override
    protected void onLEAnimationStart() {
    }

    @Override
    public void onLoad() {
        _pdfView.setMaxTilingZoom((float) getLayoutContainerParent().getZoomMax());
    }

    @Override
    public void onParentVisibleRectChange(Constants.Rect parentFrameRect, Constants.Rect visibleRect) {
        super.onParentVisibleRectChange(parentFrameRect, visibleRect);

        // Turns the parent's visible rect into this element's local coordinates, clamped to
        // 0..bounds size. With a parent origin.x of 300, a bounds origin.x of 200, a visible width
        // of 500 and a bounds width of 400, this gives left 100 and right min(600, 400) = 400.
        int top = (int) (Math.max((double) 0, parentFrameRect.origin.y + -_bounds.origin.y) + 0.5);
        int left = (int) (Math.max((double) 0, parentFrameRect.origin.x + -_bounds.origin.x) + 0.5);
        int right = (int) (Math.min(parentFrameRect.origin.x + -_bounds.origin.x +visibleRect.size.width, _bounds.size.width) + 0.5);
        int bottom = (int) (Math.min(parentFrameRect.origin.y + -_bounds.origin.y +visibleRect.size.height, _bounds.size.height) + 0.5);

        _pdfViewVisibleRect.set(left,top,right,bottom);
        _pdfView.setVisibleRect(_pdfViewVisibleRect);
    }

    @Override
    public void onPause() {

    }

    @Override
    public synchronized void onPreload() {

        _pdfView.forceRenderOutside(isAnimatedFromDescription());
        _pdfView.setMaxTilingZoom((float) getLayoutContainerParent().getZoomMax());
        setOnlyWhenScaled(((LEPDFDescription) _layoutElementDescription).isTileOnlyWhenScaledEnabled());

        // No bounds and no relative frame: load the tiles at once. A frame but no bounds yet: wait
        // for onInitBounds. Known bounds: load here on the calling thread.
        if (_bounds.isEmpty() && (((LEPDFDescription) _layoutElementDescription).getRelativeFrame() == null || ((LEPDFDescription) _layoutElementDescription).getRelativeFrame().isEmpty())) {
            _hasToLoad = false;
            _pdfView.forceLoad();
        } else if (_bounds.isEmpty()) {
            Log.v("AFDPLEPdf", " load pdf postpone. LEPDF is waiting to know its bounds.");
            _hasToLoad = true;
        } else {
            performLoading();
        }


        LEPDFDescription description = (LEPDFDescription) getLayoutElementDescription();

        if(_preview == null && _useBitmapCache) {

            // The cache key is the MD5 of the file path followed by the page index, so every page
            // of a file has its own preview. The lookup happens only while _preview is null, and
            // onDestroy clears it.
            String hashKey = MD5.getHashString(description.getFileSource().getAbsoluteFilePath() + description.getPageIndex());

            _preview = BitmapCache.getInstance(getContext()).get(hashKey);
            if(_preview != null) {
                // The preview is set through _handler. The white background shows behind a preview
                // that does not cover the whole view.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _previewImageView.setBackgroundColor(Color.WHITE);
                        _previewImageView.setImageBitmap(_preview);
                    }
                });

            }
        }

    }

    @Override
    public void onRestoreLEState() {
        super.onRestoreLEState();
        _pdfView.invalidateIfNeeded();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Runs only once a non-zero parent rect and a visible rect are known. The right and bottom
        // edges are clamped to the view's actual width and height, not to the bounds.
        if ( _currentParentRect != null
                && _currentParentRect.size.width != 0
                && _currentParentRect.size.height != 0
                && _currentVisibleRect != null) {

            int left = (int) (Math.max((double) 0, _currentVisibleRect.origin.x + -_bounds.origin.x) + 0.5);
            int top = (int) (Math.max((double) 0, _currentVisibleRect.origin.y + -_bounds.origin.y) + 0.5);
            int right = (int) (Math.min(_currentVisibleRect.origin.x + -_bounds.origin.x + _currentParentRect.size.width, getWidth()) + 0.5);
            int bottom = (int) (Math.min(_currentVisibleRect.origin.y + -_bounds.origin.y + _currentParentRect.size.height, getHeight()) + 0.5);

            _pdfViewVisibleRect.set(left, top, right, bottom);
            _pdfView.setCurrentScale((float) (_parentScale * _layoutScale), (float) _parentScale);
            _pdfView.setVisibleRect(_pdfViewVisibleRect);
        }
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onTilesLoaded(AbsTileView view) {
        if (view != null) {
            // Detaching the listener makes this the only notification from that view, so later
            // tile loads do not set the state again.
            view.setOnTilesLoadedListener(null);
        }
        setLoadContentState(Status.LoadState.Loaded);
    }

    @Override
    public void onUnload() {
        _pdfView.unload();
    }

    /**
     * launches the preloading of the rect
     * @param scaleFactor scale at which the rect must be
     *                    preloaded
     * @param rect to preload
     */
    public void preloadRect(float scaleFactor, Constants.Rect rect) {
        // The caller's rect is changed in place into element-local coordinates.
        rect.origin.x = rect.origin.x - _bounds.origin.x;
        rect.origin.y = rect.origin.y - _bounds.origin.y;
        _pdfView.preloadRect(scaleFactor, rect);
    }
    /**
     * Launches the preloading of the Tileview
     */
    public void preloadTiles() {
        _pdfView.forceLoad();
    }

    /**
     * Start again the preloading if it was requested
     */
    public void resumeTile() {
        _pdfView.resumeTileWithoutDelay();
    }

    @Override
    public void setBackgroundColor(int color) {
        Log.w("LEPDF", "background color in layout element pdf shouldn't be set!");
        Log.w("LEPDF", "use setPDFBackgroundColor() instead");
        // Whatever colour is passed, the view's own background stays transparent; the page colour
        // goes through setPDFBackgroundColor.
        super.setBackgroundColor(Color.TRANSPARENT);
    }

    /**
     * block the render quality of the text in the PDF,
     */
    public void setBlockRendererQuality(boolean value) {
        _blockRendererQuality = value;
    }

    /**
     * block the render quality of the text in the PDF,
     */
    public void setBlockRendererQuality(boolean value, boolean enableFastRennder) {

        // The block is lifted for a moment so that enableFastRender is not skipped, then value is
        // applied.
        _blockRendererQuality = false;
        enableFastRender(enableFastRennder);
        _blockRendererQuality = value;
    }

    public void setOnTilesLoadedListener(PDFTileView.TileViewLoadListener listener) {
    }

    public void setOnlyWhenScaled(boolean onlyWhenScaled) {
        _onlyWhenScaled = onlyWhenScaled;
        _pdfView.setOnlyWhenScaled(onlyWhenScaled);
    }

    /**
     * Sets background color of the Tileview
     * @param color value
     */
    public void setPDFBackgroundColor(int color) {
        _pdfView.setTileBackroundColor(color);
    }

    /**
     * Stop temporarily the preloading process of the Tileview
     */
    public void stopTile() {
        _pdfView.pauseTileLoading();
    }

    @Override
    public void updateBounds() {
        super.updateBounds();
    }

}
