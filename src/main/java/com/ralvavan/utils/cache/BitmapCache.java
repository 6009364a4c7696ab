/*
 * Keeps decoded bitmaps in a size-bounded in-memory LRU map keyed by string, with an optional disk
 * cache behind it that callers fill and read through separate methods. Each bitmap is wrapped
 * together with a weakly held listener, and when the LRU drops an entry on its own, that listener
 * is told and the wrapper lets go of its bitmap. The shared instance from getInstance() sizes the
 * memory cache from the heap limit, while the public constructor takes an explicit size in
 * kilobytes. Until initDiskCache() succeeds, the disk methods return null or false or do nothing.
 */
package com.ralvavan.utils.cache;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.util.Log;

import java.lang.ref.WeakReference;

public class BitmapCache {

    /**
     * Created lazily by getInstance() and dropped by releaseInstance(), after which the next
     * getInstance() builds a fresh one.
     */
    private static BitmapCache _instance = null;

    /**
     * Capacity and entry sizes are both in kilobytes, because sizeOf() reports each bitmap's byte
     * count divided by 1024.
     */
    private LruCache<String, BitmapCacheItem> _memoryCache = null;

    /**
     * Stays null until initDiskCache() succeeds, and every disk method checks it before use.
     */
    private DiskLruImageCache _diskCache = null;

    private Context _context = null;

    /**
     * Size in kilobytes at which isNearLimit() reports true; only the singleton constructor sets
     * it.
     */
    private int _nearLimit = 0;
    private int memClass;

    private BitmapCache(Context context) {
        // Use 1/6th of the available memory for this memory cache.

        _context = context.getApplicationContext();
        final ActivityManager activityManager = (ActivityManager) _context.getSystemService(Context.ACTIVITY_SERVICE);
        memClass = activityManager.getMemoryClass();
        // The heap limit in kilobytes is divided by six: a 64 MB limit gives 65536 KB, a cache of
        // 10922 KB, and a 95% mark of 10375 KB.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        final int cacheSize = (int)(maxMemory / 6.f);
        init(cacheSize);
        _nearLimit = (int)(cacheSize * 0.95);
    }


    public BitmapCache(Context context, int iMAX_MEM_CACHE) {
        // Holding the application context rather than the caller's keeps a long-lived cache from
        // keeping an activity in memory.
        _context = context.getApplicationContext();
        init(iMAX_MEM_CACHE);
    }

    public static BitmapCache getInstance(Context context) {
        if (_instance == null) {
            _instance = new BitmapCache(context);
        }

        return _instance;
    }

    private void init(int iMAX_MEM_CACHE) {

        _memoryCache = new LruCache<String, BitmapCache.BitmapCacheItem>(iMAX_MEM_CACHE) {

            /**
             * Measure item size in kilobytes rather than units which is more
             * practical for a bitmap cache
             */
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(String key, BitmapCacheItem item) {
                int bitmapSize = 0;
                if (item != null && item._bmp != null)
                {
                    // Uses integer division, so a 1000x1000 ARGB_8888 bitmap of 4,000,000 bytes
                    // counts as 3906, and any bitmap under 1024 bytes counts as 0 toward capacity.
                    bitmapSize = item._bmp.getByteCount() / 1024;
                }
                return bitmapSize;
            }

            @Override
            protected void entryRemoved(boolean evicted, String key, BitmapCacheItem oldValue, BitmapCacheItem newValue) {
                // Only entries the cache drops itself, whether by trimming or by evictAll() in
                // clear(), notify the listener. remove() and replacing a key through put() pass
                // evicted as false and skip this block.
                if (oldValue != null && oldValue._bmp != null && !oldValue._bmp.isRecycled() && evicted)
                {
                    OnEntryRemovedListener listener = oldValue._listener.get();
                    if (listener != null)
                    {
                        listener.onEntryRemoved(evicted, key, oldValue._bmp, newValue != null ? newValue._bmp : null);
                    }
                    oldValue._bmp = null;
                    oldValue._listener.clear();
                }
            }
        };
    }

    private class BitmapCacheItem {
        Bitmap _bmp;
        WeakReference<OnEntryRemovedListener> _listener;
    }

    public static void releaseInstance() {
        if (_instance != null) {
            if (_instance._diskCache != null) {
                _instance._diskCache.closeCache();
            }

            _instance.clear();
            _instance = null;
        }
    }

    public void clear() {
        if (_memoryCache != null)
            _memoryCache.evictAll();
        //Force immediate send to GC
        System.gc();
    }

    public boolean containsKeyDisk(String key) {
        return _diskCache != null ? _diskCache.containsKey(key) : false;

    }

    public void dumpStats() {
        float percFilled = (float) _memoryCache.size() / (float) _memoryCache.maxSize() * 100;
        Log.d("BitmapCache", "Old bitmapCache size: " + _memoryCache.size() + "/" + _memoryCache.maxSize() + "(" + percFilled + "%), hit: " + _memoryCache.hitCount() + ", miss: "
                + _memoryCache.missCount() + ", create: " + _memoryCache.createCount() + ", put: " + _memoryCache.putCount() + ", evictions: " + _memoryCache.evictionCount());
    }

    public Bitmap get(String key) {
        BitmapCacheItem retVal = _memoryCache.get(key);
        if (retVal != null) {
            // A bitmap recycled elsewhere while still cached is removed here, so later lookups
            // miss instead of handing out an unusable bitmap.
            if (retVal._bmp.isRecycled()) {
                // Remove obj
                remove(key);
                return null;
            } else {
                return retVal._bmp;
            }
        }
        return null;
    }

    public Bitmap get(String key, OnEntryRemovedListener entryRemovedListener) {
        BitmapCacheItem retVal = _memoryCache.get(key);
        if (retVal != null) {
            if (retVal._bmp.isRecycled()) {
                // Remove obj
                remove(key);
                return null;
            } else {
                final Bitmap returnedBitmap = retVal._bmp;

                final WeakReference<OnEntryRemovedListener> weakReferenceListener = retVal._listener;

                // A listener that is still alive is kept. The caller's listener is attached only
                // when the earlier one was null or has been garbage-collected.
                if (weakReferenceListener.get() == null) {
                    retVal._listener = new WeakReference<OnEntryRemovedListener>(entryRemovedListener);
                }

                return returnedBitmap;
            }
        }
        return null;
    }

    public Bitmap getDiskCache(String key) {
        if (_diskCache != null) {
            return _diskCache.getBitmap(key);
        }
        return null;
    }

    public Bitmap getDiskCache(String key, Bitmap reUsableBitmap) {
        if (_diskCache != null) {
            return _diskCache.getBitmap(key, reUsableBitmap);
        }
        return null;
    }

    public int getLimit() {
        return _nearLimit;
    }

    public void initDiskCache(String unique_name, String prefix, int limit) {
        try {
            // Any failure is printed and swallowed, leaving _diskCache unchanged, so the disk
            // methods keep their no-cache behaviour.
            _diskCache = new DiskLruImageCache(_context, unique_name, prefix, limit, Bitmap.CompressFormat.PNG, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isNearLimit() {
        int sz = _memoryCache.size();
        return sz >= _nearLimit;
    }

    public boolean isNearLimit(int percentage) {
        int sz = _memoryCache.size();

        return sz >= percentage;
    }

    public void put(String key, Bitmap bmp) {
        put(key, bmp, null);
    }

    public void put(String key, Bitmap bmp, OnEntryRemovedListener listener) {
        // A null bitmap is silently ignored rather than stored.
        if (bmp != null) {
            BitmapCacheItem wrapper = new BitmapCacheItem();
            wrapper._bmp = bmp;
            // The listener is held weakly so the cache does not keep it alive. A null listener
            // gives a reference whose get() returns null, and both entryRemoved() and get(key,
            // listener) handle that.
            wrapper._listener = new WeakReference<OnEntryRemovedListener>(listener);

            _memoryCache.put(key, wrapper);
        }
    }

    public void putDisk(String key, Bitmap bmp) {
        if (_diskCache != null && bmp != null) {
            _diskCache.put(key, bmp);
        }

    }

    public Bitmap remove(String key) {
        BitmapCacheItem tmp = _memoryCache.remove(key);
        return (tmp != null) ? tmp._bmp : null;
    }

    public long size() {
        return _memoryCache.size();
    }
}
