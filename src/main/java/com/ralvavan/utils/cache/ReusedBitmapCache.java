/*
 * Keeps a single shared pool of bitmaps, held through soft references and keyed by string in
 * insertion order, so callers can hand a bitmap back and later take one out by key or by exact
 * width and height. The instance is created lazily by the nested holder class and reached through
 * getInstance, while releaseInstance only empties its map. Lookups by size walk the map from the
 * oldest entry, drop entries whose bitmap has been collected, and remove and return the first
 * match. No method synchronizes access to the shared map.
 */
package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReusedBitmapCache {
    /** Map used to store recycle bitmap */
    private LinkedHashMap<String, SoftReference<Bitmap>> _cache;

    /** Counter used to keep generated keys distinct */
    private long _keySequence;

    /**
     * Default constructor
     */
    private ReusedBitmapCache() {
        // Insertion order means size lookups return the oldest matching bitmap first.
        _cache = new LinkedHashMap<String, SoftReference<Bitmap>>();
    }

    /**
     * Get instance
     *
     * @return ReusedBitmapCache
     */
    public static ReusedBitmapCache getInstance() {
        // The holder class is initialised on first access, which is when the instance gets
        // created.
        return ReusedBitmapCacheHolder.sInstance;
    }

    public static void releaseInstance() {
        // Only the entries are cleared; later getInstance calls return the same object.
        getInstance()._cache.clear();
    }

    /**
     * Add recyclable bitmap to 'cache'
     *
     * @param b        : recyclable bitmap
     */
    public void add(Bitmap b) {
        // The current time plus an ever-increasing counter keeps keys distinct even for two adds
        // in the same millisecond, e.g. "<time>_0" then "<time>_1".
        _cache.put("" + System.currentTimeMillis() + "_" + (_keySequence++), new SoftReference<Bitmap>(b));
    }


    /**
     * Add recyclable bitmap to 'cache'
     *
     * @param b        : recyclable bitmap
     */
    public void add(String key, Bitmap b) {
        // An existing entry under the same key is replaced.
        _cache.put(key, new SoftReference<Bitmap>(b));
    }
    /**
     * Get recyclable bitmap
     *
     * @param width  : bitmap's width
     * @param height : bitmap's height
     * @return bitmap
     */
    public Bitmap remove(int width, int height) {
        // An explicit iterator lets entries be removed during the walk without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<String, SoftReference<Bitmap>>> it = _cache.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, SoftReference<Bitmap>> pairs = it.next();

            // The soft reference returns null once the garbage collector has cleared it.
            Bitmap b = pairs.getValue().get();
            if (b == null) {
                // Stale entries are pruned as the scan passes them.
                it.remove();
            } else if ((b.getWidth() == width) && (b.getHeight() == height)) {
                it.remove();
                return b;
            }
        }

        // Returns null when no live bitmap matches, though pruning may still have shortened the
        // map.
        return null;
    }

    public Bitmap remove(String key) {
        SoftReference<Bitmap> cached = _cache.get(key);
        Bitmap b = null;
        if (cached != null) {
            b = cached.get();
        }
        // The entry for the key is removed even when its bitmap was already collected.
        _cache.remove(key);
        return b;
    }

    public Bitmap remove(String key, int width, int height) {
        SoftReference<Bitmap> cached = _cache.get(key);
        Bitmap b = null;
        if (cached != null) {
            b = cached.get();
        }
        _cache.remove(key);

        // Falls back to a size search only when the key gave no live bitmap.
        if (b == null) {
            Iterator<Map.Entry<String, SoftReference<Bitmap>>> it = _cache.entrySet().iterator();

            while (it.hasNext()) {
                Map.Entry<String, SoftReference<Bitmap>> pairs = it.next();

                Bitmap bTest = pairs.getValue().get();
                String strKey= pairs.getKey();
                if (bTest == null) {
                    it.remove();
                } else if ((bTest.getWidth() == width) && (bTest.getHeight() == height)) {
                    // The match must also be stored under a key ending with the requested key's
                    // suffix from its last "."; e.g. a request for "a/b.png" can take a 100x50
                    // bitmap stored as "c/d.png". The requested key must contain a ".", because
                    // lastIndexOf returns -1 otherwise and substring(-1) throws.
                    if(strKey.endsWith(key.substring(key.lastIndexOf(".")))) {
                        it.remove();
                        return bTest;
                    }
                }
            }
            // Reached only when b is null, so this returns null.
            return b;
        }
        return b;
    }


    /**
     * Lazy holder
     */
    private static class ReusedBitmapCacheHolder {
        /**
         * Class initialisation runs once, on the first getInstance call.
         */
        private static ReusedBitmapCache sInstance = new ReusedBitmapCache();
    }

}
