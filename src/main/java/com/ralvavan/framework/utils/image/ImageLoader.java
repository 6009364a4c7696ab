/*
 * Decodes an image file into a Bitmap in two passes: one reads only the size, and the other
 * decodes the pixels into a bitmap claimed from a BitmapBin for reuse. One Options object is
 * shared by both passes, and a cancel flag stops the work between steps or aborts a decode in
 * progress.
 */
package com.ralvavan.framework.utils.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ralvavan.framework.utils.io.IOUtils;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public class ImageLoader implements ImageWorker.BitmapLoader {

    private BitmapBin _bitmapBin = new BitmapBin(Integer.MAX_VALUE);
    /**
     * Nothing here ever clears this flag, so once cancel is called, every later load(String)
     * returns null.
     */
    private final AtomicBoolean _canceled = new AtomicBoolean();
    private BitmapFactory.Options _options = new BitmapFactory.Options();

    public ImageLoader() {
    }

    public ImageLoader(BitmapBin bitmapBin) {
        this._bitmapBin = bitmapBin;
    }

    @Override
    public void cancel() {
        _canceled.set(true);
        BitmapFactory.Options options = _options;
        if (options != null) {
            // Asks BitmapFactory to abort a decode already running with these options.
            options.requestCancelDecode();
        }
    }

    @Override
    public boolean isCancelled() {
        return _canceled.get();
    }

    public Bitmap load(InputStream inputStream) {
        _options.inBitmap = null;
        return null;
    }

    @Override
    public Bitmap load(String filename) {
        Bitmap bitmap = null;

        // One stream is used to read the bounds, the other one to decode the pixels
        BufferedInputStream bufferedInputStream = null;
        BufferedInputStream input2 = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(filename));
            // The bounds pass consumes the first stream, so a second stream opened on the same
            // file supplies the pixels.
            input2 = new BufferedInputStream(new FileInputStream(filename));

            // With this flag set, the first pass only fills outWidth and outHeight and allocates
            // no pixels.
            _options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(bufferedInputStream, null, _options);

            if (!isCancelled()) {
                _options.inSampleSize = 1;
                // The claimed bitmap, sized to the measured width and height, becomes the target
                // the decoder writes into.
                _options.inBitmap = _bitmapBin.claim(_options.outWidth, _options.outHeight, Bitmap.Config.ARGB_8888);

                _options.inJustDecodeBounds = false;
                if (!isCancelled()) {
                    bitmap = BitmapFactory.decodeStream(input2, null, _options);
                }
            }
        } catch (FileNotFoundException e) {
            // A missing file is only logged, and the method returns null.
            e.printStackTrace();
        } finally {
            // Both streams are closed on every path, including a cancel.
            IOUtils.closeQuietly(bufferedInputStream);
            IOUtils.closeQuietly(input2);
        }

        return bitmap;
    }
}
