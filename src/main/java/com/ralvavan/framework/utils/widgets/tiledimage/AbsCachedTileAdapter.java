/*
 * Keeps decoded tile bitmaps in a byte-bounded LRU cache, keyed by an integer that subclasses
 * derive from column and row. offer() stores a tile, claim() and ready() look it up, and
 * onGridDisposed() empties the cache. Subclasses supply getCacheKey and can override claim to
 * produce a tile when the lookup misses.
 */
package com.ralvavan.framework.utils.widgets.tiledimage;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.LruCache;

import java.util.Stack;

public abstract class AbsCachedTileAdapter implements TileAdapter {

    /**
     * Budget in bytes, because sizeOf reports each bitmap's byte count; a 256 by 256 ARGB_8888
     * tile takes 262144 bytes, so about 128 such tiles fit.
     */
    public static final int CACHE_SIZE = 0x02000000;   // 32 MB

    protected int _tileSize;
    protected float _density;
    LruCache<Integer, Bitmap> _cache;

    Stack<Bitmap> _bin = new Stack<>();

    public AbsCachedTileAdapter(int tileSize, float density) {
        _tileSize = tileSize;
        _density = density;

        _cache = new LruCache<Integer, Bitmap>(CACHE_SIZE) {
            @Override
            protected int sizeOf(Integer key, Bitmap value) {
                return value.getByteCount();
            }

            @Override
            protected void entryRemoved(boolean evicted, Integer key, Bitmap oldValue, Bitmap newValue) {
            }
        };
    }

    @Override
    @Nullable
    public Bitmap claim(int column, int row) {
        int key = getCacheKey(column, row);
        return _cache.get(key);
    }

    protected abstract int getCacheKey(int column, int row);

    @Override
    public float getDensity() {
        return _density;
    }

    protected Bitmap getRecyclable(int width, int height) {
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    }

    @Override
    public int getTileSize() {
        return _tileSize;
    }

    @Override
    public void offer(int column, int row, @NonNull Bitmap bitmap) {
        int key = getCacheKey(column, row);
        // Only full-size square tiles are cached: with a tileSize of 256, a 256 by 100 edge tile
        // is dropped, and ready() stays false for it.
        if (bitmap.getWidth() == _tileSize && bitmap.getHeight() == _tileSize) {
            _cache.put(key, bitmap);
        }
    }

    @Override
    public void onGridDisposed() {
        _cache.evictAll();
        _bin.clear();
    }

    @Override
    public void onGridResumed() {
    }

    @Override
    public boolean ready(int column, int row) {
        int key = getCacheKey(column, row);
        return _cache.get(key) != null;
    }

}
