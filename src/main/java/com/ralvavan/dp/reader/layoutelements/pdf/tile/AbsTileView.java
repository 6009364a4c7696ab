package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPDFDescription;

/**
 * Base of the views that draw a PDF page as tiles inside a PDF layout element (AbsLEPDF). The
 * element hands on its bounds, scale, visible rect and loading state.
 */
public abstract class AbsTileView extends View {

    protected Constants.Rect _bounds;
    protected boolean _onlyWhenScaled;

    public AbsTileView(Context context) {
        super(context);
    }

    public void initBounds(Constants.Rect bounds) {
        _bounds = bounds;
    }

    public void setOnlyWhenScaled(boolean onlyWhenScaled) {
        _onlyWhenScaled = onlyWhenScaled;
    }

    public void cancelAllLoadings() {
        pauseTileLoading();
    }

    public void invalidateIfNeeded() {
        if (getVisibility() == VISIBLE) {
            invalidate();
        }
    }

    /** Bytes held by the view's own drawing buffer; the tiles live in the shared tile pool. */
    public long computeMemorySize() {
        return 0;
    }

    public void freeMemory() {
    }

    public void onAnimationStart(double ax, double ay, double bx, double by, double startScale, double endScale) {
    }

    public abstract void enableFastRender(boolean fastRender);

    public abstract void pauseTileLoading();

    public abstract void forceLoad();

    public abstract void forceRenderOutside(boolean render);

    public abstract void highlightText(String text);

    public abstract void preloadRect(float factorSize, Constants.Rect rect);

    public abstract void resumeTileWithoutDelay();

    public abstract void setCurrentScale(float currentScale, float totalScale);

    public abstract void setDataSource(LEPDFDescription dataSource);

    public abstract void setMaxTilingZoom(float maxTilingZoom);

    public abstract void setOnTilesLoadedListener(PDFTileView.TileViewLoadListener listener);

    public abstract void setOriginalSize(float w, float h);

    public abstract void setTileBackroundColor(int color);

    public abstract void setVisibleRect(Rect visibleRect);

    public abstract void unload();
}
