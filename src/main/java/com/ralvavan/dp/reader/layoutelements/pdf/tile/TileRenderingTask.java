/*
 * Renders one tile of a PDF page into that tile's preallocated bitmap on a background thread, then
 * reports the outcome back to the tile. doInBackground offsets the page display matrix by the
 * tile's target rectangle and the crop origin, so only the tile's region lands in the bitmap. It
 * then drives the library's incremental render step by step and checks for cancellation between
 * steps. The document's close semaphore is held for the whole render and released in a finally
 * block. postExecute clears the tile's generation handle and marks the tile loaded or not loaded.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.tile;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.SystemClock;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.utils.os.Task;
import com.zaltero.gsdk.pdf.PDFPage;
import com.zaltero.gsdk.pdf.Progress;
import com.zaltero.gsdk.pdf.RenderContext;
import com.zaltero.gsdk.pdf.Renderer;

import java.util.concurrent.Semaphore;

public class TileRenderingTask extends Task<Tile, Bitmap> {

    static final boolean DEBUG = false;

    public TileRenderingTask(Tile data) {
        super(data);
    }

    @Override
    public void onCancelled() {
        super.onCancelled();
    }


    @Override
    public Bitmap doInBackground() {

        // A cancelled task, a missing tile or a tile flagged as last renders nothing. With a
        // non-null tile, postExecute then records it as not loaded.
        if (isCancelled() || _data == null || _data._lastTile) {
            return null;
        }
        try {
            int width = (int) _data._targetRect.width();
            int height = (int) _data._targetRect.height();

            if (!isCancelled() && !isCancelled()
                    && _data._targetRect.width() > 0
                    && _data._targetRect.height() > 0) {

                // Shifts the page so the tile's top-left corner lands at the bitmap origin. For
                // example, target left 320, crop left 10 and zoom 2 give x = -320 - 20 = -340.
                int x = (int) (-_data._targetRect.left - _data._grid._document.getCropRect().left * _data._zoom);
                int y = (int) (-_data._targetRect.top - _data._grid._document.getCropRect().top * _data._zoom);

                if (!isCancelled() && width > 0 && height > 0 && _data._grid._document._pageIndex > -1) {
                    Bitmap b = _data._bmp;
                    DocumentPage d = _data._grid._document;

                    if (b != null) {
                        PDFPage page = _data._grid._document._page;
                        Semaphore closeSemaphore = _data._grid._document._closeSemaphore;
                        Progress progress = null;
                        Matrix matrix;
                        if (page != null) {
                            // Acquired before the try, so an interrupted wait throws without
                            // entering the finally block and never releases a permit it did not
                            // take.
                            closeSemaphore.acquire();

                            RenderContext rc = null;
                            Renderer r = null;
                            try {
                                Constants.Size pageSize = d._pageSize;
                                // The display size is the page size scaled by the tile zoom. For
                                // example, a 600×800 page at zoom 2 is laid out as 1200×1600, and
                                // each tile sees only its own window of that.
                                matrix = page.getDisplayMatrix(x, y, (int) (pageSize.width * _data._zoom), (int) (pageSize.height * _data._zoom), 0);

                                // Painting white first means content left in the bitmap from an
                                // earlier render does not show through areas the page leaves
                                // unpainted.
                                b.eraseColor(Color.WHITE);

                                if (!isCancelled()) {

                                    r = Renderer.create(b);
                                    rc = RenderContext.create();
                                    rc.setMatrix(matrix);
                                    rc.setHalftoneLimit(Integer.MAX_VALUE);

                                    progress = page.startRender(rc, r, 0);
                                    // continue rendering in steps until the progress reports 2 (finished)
                                    int state = 1;
                                    do {
                                        // Each step is called with 10 as its argument. The loop
                                        // ends only when the step returns 2, and cancellation is
                                        // checked after every step, so a cancel takes effect
                                        // within one step.
                                        state = progress.continueProgress(10);
                                        if (isCancelled()) {
                                            // resources and the semaphore are released in finally
                                            return null;
                                        }

                                    } while (state != 2);
                                }
                            } finally {
                                if (progress != null) {
                                    progress.release();
                                }
                                if (rc != null) {
                                    rc.release();
                                }
                                if (r != null) {
                                    r.release();
                                }
                                closeSemaphore.release();
                            }

                            return b;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public void postExecute(Bitmap result) {
        // A non-null result means the render completed. _lastRendered is taken from the calling
        // thread's running time in milliseconds.
        boolean loaded = true;
        if (result != null) {
            _data._genBmp = null;
            _data._lastRendered = SystemClock.currentThreadTimeMillis();
        } else if (_data == null) {
            return;
        } else {
            _data._genBmp = null;
            loaded = false;
        }
        // Reached for both outcomes with a non-null tile, so a failed or cancelled render is
        // reported as isLoaded(false).
        _data.isLoaded(loaded);
    }

}
