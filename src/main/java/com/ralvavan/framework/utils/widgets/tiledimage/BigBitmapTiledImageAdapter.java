/*
 * Serves a large raster image as tiles by decoding rectangular regions of it on demand with
 * BitmapRegionDecoder. The outer adapter reports the preview URI and the full size. Each Tiler it
 * creates downsamples by a whole factor taken from the density, checks the parent cache first, and
 * decodes the region only on a miss.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.PointF;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

public class BigBitmapTiledImageAdapter implements TiledImageAdapter {

    BitmapRegionDecoder _decoder;
    Uri _preview;
    InputStream _fullres;

    public BigBitmapTiledImageAdapter(Uri preview, InputStream fullres) throws IOException {
        _preview = preview;
        _decoder = BitmapRegionDecoder.newInstance(fullres, false);
    }

    @Override
    public boolean isVectorized() {
        return false;
    }

    @Nullable
    @Override
    public Uri getPreviewURI() {
        return _preview;
    }

    @Override
    public void getSize(@NonNull PointF pointF) {
        pointF.set(_decoder.getWidth(), _decoder.getHeight());
    }

    @NonNull
    @Override
    public TileAdapter getTileAdapter(int tileSize, float density) {
        return new Tiler(_fullres, tileSize, density);
    }

    class Tiler extends AbsCachedTileAdapter {

        BitmapFactory.Options _options;

        int _totalWidth, _totalHeight;
        int _tileCountH;

        public Tiler(InputStream stream, int tileSize, float density) {
            super(tileSize, density);
            _options = new BitmapFactory.Options();
            // Density maps to a whole sample factor: 0.5 gives 2, 1 gives 1, and 0.3 gives 3
            // (rounded from 3.33).
            _options.inSampleSize = Math.round(1f / density);
            _totalWidth = _decoder.getWidth();
            _totalHeight = _decoder.getHeight();
            _tileCountH = TileUtils.getTileCount(_totalWidth, _tileSize);
        }

        @Nullable
        @Override
        public Bitmap claim(int column, int row) {
            Bitmap claimed = super.claim(column, row);
            if (claimed != null) return claimed;

            Rect region = new Rect();
            // Bounds are in full-resolution pixels, so the tile size is scaled up by the sample
            // factor; with tileSize 256, factor 2 and a 1000 pixel wide image, column 1 spans 512
            // to 1000.
            TileUtils.getTileBounds(region, _tileSize * _options.inSampleSize, column, row, _totalWidth, _totalHeight);
            try {
                // The target bitmap is sized in sampled pixels, so the 488 pixel wide region above
                // gives a 244 pixel wide tile; if decoding throws, the error is logged and null is
                // returned.
                _options.inBitmap = getRecyclable(region.width() / _options.inSampleSize, region.height() / _options.inSampleSize);
                claimed = _decoder.decodeRegion(region, _options);
            } catch (Exception e) {
                Log.e("BBTIA", "Couldn't decode region : "+region+", for tile "+column+", "+row+" on image of size "+getTotalPixelWidth()+", "+getTotalPixelHeight());
                e.printStackTrace();
            }

            return claimed;
        }

        @Override
        protected int getCacheKey(int column, int row) {
            // Row-major key; with _tileCountH at 4, row 2 column 1 maps to 9.
            return row * _tileCountH + column;
        }

        @Override
        public int getTotalPixelHeight() {
            return _totalHeight / _options.inSampleSize;
        }

        @Override
        public int getTotalPixelWidth() {
            return _totalWidth / _options.inSampleSize;
        }
    }
}
