/*
 * Android view that shows one PDF page through tiled rendering once the total scale exceeds 1.2.
 * At lower scales it only reports its tiles as loaded. setDataSource opens a DocumentPage
 * asynchronously, and the init callback stores the page, pushes buffered size, colour and
 * highlight settings into it, and starts the first render. Scale changes recompute a snapped tile
 * zoom level and postpone rendering by 200 ms through a handler, so a burst of scale updates ends
 * in a single render. Visible-rect changes and preload requests go through the same render path,
 * and an auto-reversing animation drives the search highlight's zoom factor.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.text.TextUtils;

import com.ralvavan.dp.reader.engine.search.ZaveIndex;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.HighlightStyle;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;
import com.ralvavan.events.EventListener;
import com.ralvavan.utils.AnimationMultiple;
import com.ralvavan.utils.SafeHandler;

import java.util.NavigableSet;
import java.util.concurrent.ConcurrentSkipListSet;

public class TileView extends AbsTileView {

    private static int TILE_SIZE = 320;
    private final Handler _handler = SafeHandler.getInstance().createHandler();
    AnimationMultiple animHighlight;
    protected Rect _tileRect = new Rect();
    Rect _lastVisiRect = new Rect();
    Rect _visibleRect = new Rect();
    private Constants.Rect _preloadRect;
    private boolean _scaleHappened;
    private float _fitScale;
    private DocumentPage _documentPage;
    /**
     * Set as soon as a page is created, while _documentPage is only set once initialization
     * finishes. Closing and grid resets go through this field, so they also reach a page that is
     * still initializing.
     */
    private DocumentPage _releaseDocumentPage;
    private LEPDFDescription _lePDFDescription;
    private Float _firstFitScale = null;
    private float _maxTilingZoom = Float.MAX_VALUE;
    private float zoom = (float) 1.0;
    private PDFTileView.TileViewLoadListener _listener;
    private float _lastTileZoom = 0;
    private float _currentScale = 1.0f;
    private float _firstScale = 0;
    private float _totalScale;
    private boolean _pauseRendering;
    private boolean _stopDrawing;
    private boolean _fastRender;
    private float _currentTileZoomLevel;
    /**
     * Sorted, concurrent set of allowed tile zoom levels, filled once on the first flooring
     * lookup. Each tile zoom is snapped down to one of these, so nearby scales share the same
     * level and the same tiles.
     */
    private final NavigableSet<Float> _seuilsSet = new ConcurrentSkipListSet<Float>();
    private boolean _seuilsSetInitialized;
    private boolean _forceRenderOutsideVisible;
    private float _originalWidth;
    private float _originalHeight;
    private boolean _firstFitScaleInitialized = false;
    private HighlightStyle _highlight;
    private int _tileBackgroundColor = 0;

    /**
     * Redraws the view whenever the page reports a refresh, unless rendering is paused.
     */
    private final EventListener<Void> _refreshedListener = new EventListener<Void>() {

        @Override
        public void onNotify(Object sender, Void data) {
            if (!_pauseRendering) {
                invalidate();
            }
        }

    };
    /**
     * Posted 200 ms after the latest scale change. Clearing _scaleHappened first is what lets
     * render() and preloadRect actually render again.
     */
    private final Runnable _scaleHappenedRunnable = new Runnable() {
        public void run() {
            try {
                _scaleHappened = false;
                render();
                invalidate();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public TileView(Context context) {
        super(context);

        // values[0] of this animation becomes the zoom passed to drawHighlights. highlightText
        // starts it from 1 to 5 with 300 as the duration argument, and it then reverses
        // automatically.
        animHighlight = new AnimationMultiple();
        animHighlight.setAutoReversed(true);

        // Listener
        animHighlight.addAnimationMultipleListener(new AnimationMultiple.AnimationMultipleListener() {
            @Override
            public void onAnimationMultipleStarted(Object sender) {

            }

            @Override
            public void onAnimationMultipleChanged(Object sender, float[] values) {
                zoom = values[0];
                postInvalidate();
            }

            @Override
            public void onAnimationMultipleStopped(Object sender) {

            }

            @Override
            public void onAnimationMultipleEnded(Object sender) {

            }
        });
    }

    /**
     * Both candidate levels come from the same floored lookup, so the result equals the snapped
     * fit level. _lastTileZoom keeps the previous level.
     */
    private void computeCurrentTileZoom() {
        _lastTileZoom = _currentTileZoomLevel;

        float newTileZoomLevel;
        float newZoomLevel;
        newZoomLevel = getSeuilZoomLevel(_fitScale, true);
        newTileZoomLevel = getSeuilZoomLevel(_fitScale, true);
        _currentTileZoomLevel = newTileZoomLevel;

        float currentDiff = Math.abs(_currentTileZoomLevel - _lastTileZoom);
        float newDiff = Math.abs(_currentTileZoomLevel - newZoomLevel);

        if (newDiff < currentDiff || _lastTileZoom == 0) {
            _currentTileZoomLevel = newZoomLevel;
        } else {
            _currentTileZoomLevel = _lastTileZoom;
        }
    }

    /**
     * Does nothing until a page with a non-empty crop exists. The first fit scale is fixed once,
     * with the zoom factored out. For example, width 1200, total scale 2 and crop width 600 give a
     * first fit of 1.0, while the current _fitScale is 2.0.
     */
    private void computeScale() {
        if (_documentPage == null || _documentPage.getCropRect().isEmpty()) {
            return;
        }
        if (!_firstFitScaleInitialized) {
            _firstFitScale = (getWidth() / _totalScale) / _documentPage.getCropRect().width();
            _firstFitScaleInitialized = true;
        }
        _fitScale = (getWidth()) / _documentPage.getCropRect().width();

        computeCurrentTileZoom();
        if (_documentPage != null) {
            _documentPage.setCurrentScale(_currentScale, _currentTileZoomLevel);
        }

    }

    /**
     * Converts a fit scale into a tile zoom. The screen zoom is rounded up to a third and
     * multiplied by the first fit scale, capped at _maxTilingZoom times that fit, truncated to
     * tenths, and optionally floored to a threshold. For example, first fit 1.0 and desired 1.5
     * give ceil(4.5)/3 ≈ 1.667, then 1.6 before flooring. A screen zoom of 1 or less yields the
     * first fit scale.
     */
    private float getSeuilZoomLevel(float desiredFitZoomLevel, boolean floor) {

        if (!_seuilsSetInitialized && floor) {
            // Seeds about thirty thresholds at steps of roughly one third, up to ten times the
            // first fit. Passing false keeps these nested calls from trying to fill the set again.
            for (float i = 0; i < 10f; i += 0.333333333f) {
                _seuilsSet.add(getSeuilZoomLevel(_firstFitScale * i, false));
            }
            _seuilsSetInitialized = true;
        }

        float screenZoomScale = desiredFitZoomLevel / _firstFitScale;

        float nextZoomScale = roundTo(screenZoomScale, 3);

        if (screenZoomScale <= 1) {
            nextZoomScale = _firstFitScale;
        } else {
            nextZoomScale = nextZoomScale * desiredFitZoomLevel / screenZoomScale;
        }

        float fitZoom10th = (int) (Math.min(_maxTilingZoom * _firstFitScale, nextZoomScale) * 10) / 10f;
        if (floor) {
            Float closestLowerSeuilLevel = _seuilsSet.floor(fitZoom10th);
            if (closestLowerSeuilLevel != null) {
                fitZoom10th = closestLowerSeuilLevel;
            }
        }

        return fitZoom10th;
    }

    /**
     * Rounds up to the next multiple of 1/precision. For example, roundTo(1.5, 3) = ceil(4.5)/3 =
     * 5/3.
     */
    public static float roundTo(float f, float precision) {
        double tmp = f * precision;
        tmp = Math.ceil(tmp);
        tmp /= (double) precision;
        return (float) tmp;
    }

    @Override
    public void enableFastRender(boolean fastRender) {
        if (_fastRender != fastRender) {
            _fastRender = fastRender;
        }
    }

    @Override
    public void pauseTileLoading() {


    }

    @Override
    public void forceLoad() {
        performTilesLoaded();
    }

    @Override
    public void forceRenderOutside(boolean render) {
        _forceRenderOutsideVisible = render;
    }

    @Override
    public void freeMemory() {
        super.freeMemory();
        if (_releaseDocumentPage != null) {
            _releaseDocumentPage.resetGrids();
        }
    }

    @Override
    public void highlightText(String text) {
        if (_documentPage == null) {
            return;
        }
        _documentPage.highlightText(text);

        if (!TextUtils.isEmpty(text)) {
            animHighlight.startAnimation(1, 5, 300);
        }
    }


    @Override
    public void onAnimationStart(double ax, double ay, double bx, double by, double startScale, double endScale) {
        super.onAnimationStart(ax, ay, bx, by, startScale, endScale);

        // A scale jump larger than 0.5 suspends tile drawing until resumeTileWithoutDelay clears
        // the flag.
        if (Math.abs(endScale - startScale) > 0.5)
            _stopDrawing = true;
    }

    @Override
    protected boolean onSetAlpha(int i) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (_totalScale > 1.2) {
            if (_documentPage != null && !_stopDrawing) {
                _documentPage.draw(canvas, _fastRender, 1.0f);
            }
        } else {
            performTilesLoaded();
        }
        if (_documentPage != null) {
            _documentPage.drawHighlights(canvas, _highlight, zoom);
        }
        super.onDraw(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
    }

    public void performTilesLoaded() {
        if (_listener != null) {
            _listener.onTilesLoaded(this);
        }
    }

    @Override
    public void preloadRect(float factorSize, Constants.Rect rect) {
        if (!_scaleHappened && _documentPage != null && _totalScale > 1.2) {
            computeScale();
            _documentPage.render(_currentTileZoomLevel, rect);
        } else {
            _preloadRect = rect;
        }
    }

    /**
     * computeScale runs first so that the tile zoom level matches the current scale before any
     * tiles are requested.
     */
    protected void render() {
        computeScale();
        if (_documentPage != null) {
            _documentPage.computeLocationOnScreen();
            if (!_pauseRendering && !_scaleHappened && _totalScale > 1.2) {
                _documentPage.render(_currentTileZoomLevel);

                if (_preloadRect != null) {
                    _documentPage.render(_currentTileZoomLevel, _preloadRect);
                    _preloadRect = null;
                }
            }
        }

    }

    @Override
    public void resumeTileWithoutDelay() {
        _stopDrawing = false;
        invalidate();
    }

    @Override
    public void setCurrentScale(float currentScale, float totalScale) {
        if (_firstScale == 0) {
            _firstScale = currentScale;
        }
        _totalScale = totalScale;
        if (_currentScale != currentScale) {
            _currentScale = currentScale;
            computeScale();

            if (_totalScale > 1.2 && _documentPage != null) {
                _scaleHappened = true;
                _handler.removeCallbacks(_scaleHappenedRunnable);
                _handler.postDelayed(_scaleHappenedRunnable, 200);
            }
        }
    }

    @Override
    public void setDataSource(LEPDFDescription dataSource) {
        this._lePDFDescription = dataSource;
        if (_releaseDocumentPage != null) {
            _releaseDocumentPage.close();
            _documentPage = null;
        }
        _releaseDocumentPage = new DocumentPage(
                this,
                _lePDFDescription.getFileSource().getAbsoluteFilePath(),
                _lePDFDescription.getPageIndex(),
                _lePDFDescription.getSrcRect(),
                TILE_SIZE,
                _lePDFDescription.getPdfPageSize(),
                new DocumentPage.OnInitializedListener() {
                    @Override
                    public void onInitialized(DocumentPage documentPage) {
                        // Any exception here leaves _documentPage null, and the view then behaves
                        // as if it has no page.
                        try {
                            _documentPage = documentPage;
                            _documentPage.setOriginalSize(_originalWidth, _originalHeight);
                            _documentPage.setTileBackgroundColor(_tileBackgroundColor);
                            _documentPage.onRefreshed(_refreshedListener);
                            _lePDFDescription.setPdfPageSize(_documentPage.getPageSize());
                            _highlight = _lePDFDescription.getParentPage().getReaderSettings().getSearchSettings().getHighlightStyle();
                            if (!TextUtils.isEmpty(ZaveIndex.getSearchedText())) {
                                highlightText(ZaveIndex.getSearchedText());
                            }
                            render();
                        } catch (Exception e) {
                            e.printStackTrace();
                            _documentPage = null;
                        }

                    }
                });
    }

    @Override
    public void setMaxTilingZoom(float maxTilingZoom) {
        // An infinite or NaN limit is replaced with 2, which keeps the cap in getSeuilZoomLevel
        // finite.
        _maxTilingZoom = Float.isInfinite(maxTilingZoom) || Float.isNaN(maxTilingZoom) ? 2f : maxTilingZoom;
    }

    @Override
    public void setOnTilesLoadedListener(PDFTileView.TileViewLoadListener listener) {
        _listener = listener;
    }

    @Override
    public void setOriginalSize(float w, float h) {
        this._originalWidth = w;
        this._originalHeight = h;
        if (_documentPage != null) {
            _documentPage.setOriginalSize(w, h);
        }
    }

    @Override
    public void setTileBackroundColor(int color) {
        _tileBackgroundColor = color;
        if (_documentPage != null) {
            _documentPage.setTileBackgroundColor(color);
        }
    }

    @Override
    public void setVisibleRect(Rect visibleRect) {
        if (_documentPage != null) {
            render();

            _lastVisiRect.set(_visibleRect);
            _visibleRect.set(visibleRect);
        }
        invalidate();
    }

    @Override
    public void unload() {
        if (_releaseDocumentPage != null) {
            _releaseDocumentPage.removeRefreshedListener(_refreshedListener);
            _releaseDocumentPage.close();
            DocumentPage.reset();
            _documentPage = null;
            _releaseDocumentPage = null;
        }
    }

    public interface AsyncRequest<T> {
        void process(T result);
    }

}
