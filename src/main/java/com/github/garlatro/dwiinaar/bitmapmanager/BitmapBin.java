package com.github.garlatro.dwiinaar.bitmapmanager;

import android.graphics.Bitmap;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Pool of mutable bitmaps given back after use, to be decoded into again instead of allocating
 * new ones. It keeps at most maxBytes of bitmaps.
 */
public class BitmapBin {

    private static final int DEFAULT_MAX_BYTES = 32 * 1024 * 1024;
    private static BitmapBin sInstance;

    private final LinkedList<Bitmap> _bitmaps = new LinkedList<Bitmap>();
    private final int _maxBytes;
    private int _bytes;

    public BitmapBin(int maxBytes) {
        _maxBytes = maxBytes;
    }

    public static synchronized BitmapBin getInstance() {
        if (sInstance == null) {
            sInstance = new BitmapBin(DEFAULT_MAX_BYTES);
        }
        return sInstance;
    }

    /**
     * @return a mutable bitmap of that size and configuration, from the pool when one is there
     */
    public synchronized Bitmap claim(int width, int height, Bitmap.Config config) {
        Iterator<Bitmap> iterator = _bitmaps.iterator();
        while (iterator.hasNext()) {
            Bitmap bitmap = iterator.next();
            if (bitmap.getWidth() == width && bitmap.getHeight() == height && bitmap.getConfig() == config) {
                iterator.remove();
                _bytes -= bitmap.getByteCount();
                bitmap.eraseColor(0);
                return bitmap;
            }
        }
        return Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), config);
    }

    /**
     * Gives a bitmap back to the pool; the oldest ones are recycled when the pool is full.
     */
    public synchronized void offer(Bitmap bitmap) {
        if (bitmap == null || bitmap.isRecycled() || !bitmap.isMutable() || _bitmaps.contains(bitmap)) {
            return;
        }
        _bitmaps.addLast(bitmap);
        _bytes += bitmap.getByteCount();
        while (_bytes > _maxBytes && !_bitmaps.isEmpty()) {
            Bitmap oldest = _bitmaps.removeFirst();
            _bytes -= oldest.getByteCount();
            oldest.recycle();
        }
    }

    /**
     * Empties the pool.
     */
    public synchronized void gc() {
        for (Bitmap bitmap : _bitmaps) {
            bitmap.recycle();
        }
        _bitmaps.clear();
        _bytes = 0;
    }
}
