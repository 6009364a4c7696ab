/*
 * Decodes images from files, resources or URLs into bitmaps and keeps them in one LruCache for the
 * whole process, sized to an eighth of the heap. A caller builds a BitmapKey, registers a callback
 * for it with addCallback, then calls decode. A cached bitmap is handed over at once on the
 * calling thread; otherwise a decode is queued on a two-thread pool, unless one for an equal key
 * is already pending. Callbacks are held weakly per key, and load, eviction and decode errors all
 * reach them. cancel drops a queued decode, and DecodeRequest can abort one that is running.
 */
package com.github.garlatro.dwiinaar.bitmapmanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.util.Log;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Process-wide memory cache of decoded bitmaps, keyed by their source (file, url or resource)
 * and decode options. Decoding runs on background threads; the callbacks registered for a key are
 * told on that thread when its bitmap is loaded, evicted or fails to decode.
 */
public class BitmapCache {

    private static final String TAG = "BitmapCache";

    /**
     * Told of the bitmap of a key.
     */
    public interface BitmapCallback {
        void onBitmapLoaded(BitmapKey key, Bitmap bitmap);

        /**
         * @param self true when the bitmap left the cache, false when another replaced it
         */
        void onBitmapEvicted(BitmapKey key, boolean self, Bitmap oldBitmap, Bitmap newBitmap);

        void onBitmapDecodingError(BitmapKey key, Throwable error);
    }

    /**
     * A decode asked by a view; setting mCancel stops it before or during the decode.
     */
    public static class DecodeRequest {
        /**
         * The worker reads this before decoding; volatile so a cancel set from another thread is
         * seen there.
         */
        public volatile boolean mCancel;
        /**
         * Set by decodeNow only while the real decode runs, so requestCancelDecode can reach the
         * options in use.
         */
        volatile BitmapFactory.Options mOptions;

        public void requestCancelDecode() {
            mCancel = true;
            // Read once into a local because the worker may reset the field to null between the
            // check and the call.
            BitmapFactory.Options options = mOptions;
            if (options != null) {
                options.requestCancelDecode();
            }
        }
    }

    /**
     * A bitmap source with its decode options: configuration, sample size, maximum size and
     * region of the source.
     */
    public static class BitmapKey {
        /**
         * mContext is only needed to open res: sources and takes no part in equality.
         */
        final String mSource;
        final Context mContext;
        /**
         * Defaults are ARGB_8888, no subsampling, no size limit and the whole image.
         */
        Bitmap.Config mConfig = Bitmap.Config.ARGB_8888;
        int mSampleSize = 1;
        int mMaxWidth;
        int mMaxHeight;
        Rect mRegion;

        BitmapKey(String source, Context context) {
            mSource = source;
            mContext = context;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof BitmapKey)) {
                return false;
            }
            BitmapKey other = (BitmapKey) o;
            // Keys match only when the source and every decode option agree, so one file decoded
            // at two sizes gives two cache entries.
            return mSource.equals(other.mSource) && mConfig == other.mConfig && mSampleSize == other.mSampleSize
                    && mMaxWidth == other.mMaxWidth && mMaxHeight == other.mMaxHeight
                    && (mRegion == null ? other.mRegion == null : mRegion.equals(other.mRegion));
        }

        @Override
        public int hashCode() {
            // Uses only the source and sample size; keys that differ in other options share a
            // bucket, which holds because equal keys still hash alike.
            return mSource.hashCode() * 31 + mSampleSize;
        }

        @Override
        public String toString() {
            return mSource + "@" + mSampleSize + (mRegion == null ? "" : mRegion.toShortString());
        }
    }

    /**
     * Two worker threads, so at most two decodes run at once and the rest wait in the pool's
     * queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(2);
    /**
     * Guarded by synchronizing on the map itself; the lists hold weak references, so a registered
     * view can still be garbage collected.
     */
    private static final Map<BitmapKey, List<WeakReference<BitmapCallback>>> CALLBACKS = new HashMap<BitmapKey, List<WeakReference<BitmapCallback>>>();
    /**
     * One Future per key being decoded or queued, guarded by its own lock and cleared when the
     * task ends or is cancelled.
     */
    private static final Map<BitmapKey, Future<?>> PENDING = new HashMap<BitmapKey, Future<?>>();
    /**
     * The budget in bytes is maxMemory/8, capped at Integer.MAX_VALUE; e.g. a 256 MB heap gives 32
     * MB. sizeOf counts bytes, so it matches that unit.
     */
    private static final LruCache<BitmapKey, Bitmap> CACHE = new LruCache<BitmapKey, Bitmap>((int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(BitmapKey key, Bitmap value) {
            return value.getByteCount();
        }

        // Runs on eviction for space, on evictAll and when put overwrites a key; self is true when
        // no new value takes the old one's place, and false when put replaced it.
        @Override
        protected void entryRemoved(boolean evicted, BitmapKey key, Bitmap oldValue, Bitmap newValue) {
            for (BitmapCallback callback : callbacksOf(key)) {
                callback.onBitmapEvicted(key, newValue == null, oldValue, newValue);
            }
        }
    };

    public static String sourceOf(File file) {
        // The "file:" prefix is what open looks for to read from disk; URL sources carry no prefix
        // and are opened as URLs.
        return "file:" + file.getAbsolutePath();
    }

    public static BitmapKey createKey(String source, Bitmap.Config config, int sampleSize, int maxWidth, int maxHeight, Rect region) {
        // A key made here has no context; only keyForResource supplies one, and open needs it for
        // a res: source.
        BitmapKey key = new BitmapKey(source, null);
        setDecodeOptions(key, config, sampleSize, maxWidth, maxHeight, region);
        return key;
    }

    /**
     * Same as keyForFile.
     */
    public static BitmapKey getKey(File file) {
        return keyForFile(file);
    }

    public static BitmapKey keyForFile(File file) {
        return new BitmapKey(sourceOf(file), null);
    }

    public static BitmapKey keyForUrl(URL url) {
        return new BitmapKey(url.toString(), null);
    }

    public static BitmapKey keyForResource(Context context, int id) {
        // The application context is kept, so the key does not hold on to a shorter-lived context
        // such as an activity.
        return new BitmapKey("res:" + id, context.getApplicationContext());
    }

    /**
     * Sets how the source of the key is decoded: maxWidth and maxHeight (0 for none) raise the
     * sample size until the image fits; region (null for all) is the part of the source decoded.
     */
    public static void setDecodeOptions(BitmapKey key, Bitmap.Config config, int sampleSize, int maxWidth, int maxHeight, Rect region) {
        key.mConfig = config;
        // Sample sizes below 1 are raised to 1, and the region is copied, so later changes to the
        // caller's Rect don't alter the key. Set the options before the key is used in any map,
        // because they change its equality and hash.
        key.mSampleSize = Math.max(1, sampleSize);
        key.mMaxWidth = maxWidth;
        key.mMaxHeight = maxHeight;
        key.mRegion = region == null ? null : new Rect(region);
    }

    public static void addCallback(BitmapKey key, BitmapCallback callback) {
        synchronized (CALLBACKS) {
            List<WeakReference<BitmapCallback>> callbacks = CALLBACKS.get(key);
            if (callbacks == null) {
                callbacks = new ArrayList<WeakReference<BitmapCallback>>();
                CALLBACKS.put(key, callbacks);
            }
            // There is no duplicate check, so a callback registered twice hears each event twice.
            callbacks.add(new WeakReference<BitmapCallback>(callback));
        }
    }

    public static void removeCallback(BitmapKey key, BitmapCallback callback) {
        synchronized (CALLBACKS) {
            List<WeakReference<BitmapCallback>> callbacks = CALLBACKS.get(key);
            if (callbacks != null) {
                Iterator<WeakReference<BitmapCallback>> iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    BitmapCallback registered = iterator.next().get();
                    // Also prunes references whose callback was collected; every registration of
                    // this callback is removed.
                    if (registered == null || registered == callback) {
                        iterator.remove();
                    }
                }
                // An empty list is dropped, so hasCallbacks and callbacksOf find no entry for the
                // key.
                if (callbacks.isEmpty()) {
                    CALLBACKS.remove(key);
                }
            }
        }
    }

    /**
     * @return true while a callback is registered for the key
     */
    public static boolean hasCallbacks(BitmapKey key) {
        return !callbacksOf(key).isEmpty();
    }

    private static List<BitmapCallback> callbacksOf(BitmapKey key) {
        // Copies the live callbacks under the lock and calls them outside it, so a callback may
        // add or remove callbacks without a ConcurrentModificationException.
        List<BitmapCallback> result = new ArrayList<BitmapCallback>();
        synchronized (CALLBACKS) {
            List<WeakReference<BitmapCallback>> callbacks = CALLBACKS.get(key);
            if (callbacks != null) {
                for (WeakReference<BitmapCallback> reference : callbacks) {
                    if (reference.get() != null) {
                        result.add(reference.get());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Hands the bitmap of the key to its callbacks: at once when it is cached, else once decoded.
     */
    public static void decode(final BitmapKey key, final DecodeRequest request) {
        // LruCache.get counts a hit or a miss and marks the entry as most recently used.
        Bitmap cached = CACHE.get(key);
        // A recycled bitmap in the cache counts as absent and is decoded again.
        if (cached != null && !cached.isRecycled()) {
            // A cache hit calls back on the caller's thread before decode returns.
            for (BitmapCallback callback : callbacksOf(key)) {
                callback.onBitmapLoaded(key, cached);
            }
            return;
        }
        synchronized (PENDING) {
            // Concurrent decodes of an equal key collapse into one, and the first request's
            // DecodeRequest governs cancelling it; the later callers still hear the result because
            // callbacks are registered per key.
            if (PENDING.containsKey(key)) {
                return;
            }
            PENDING.put(key, EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A request cancelled while queued decodes nothing and notifies no one.
                        if (!request.mCancel) {
                            Bitmap bitmap = decodeNow(key, request);
                            if (bitmap != null) {
                                // Cached before the callbacks run, so a callback that calls decode
                                // again gets a hit.
                                CACHE.put(key, bitmap);
                                for (BitmapCallback callback : callbacksOf(key)) {
                                    callback.onBitmapLoaded(key, bitmap);
                                }
                            } else if (!request.mCancel) {
                                // A null result counts as a failure only if not cancelled; a
                                // cancelled decode can also return null and then ends silently.
                                throw new IOException("Can't decode " + key);
                            }
                        }
                    } catch (Throwable error) {
                        // Any throwable, including OutOfMemoryError, goes to the key's callbacks
                        // on the worker thread instead of ending the task unnoticed.
                        for (BitmapCallback callback : callbacksOf(key)) {
                            callback.onBitmapDecodingError(key, error);
                        }
                    } finally {
                        synchronized (PENDING) {
                            // Always cleared, so after success, failure or cancel a later decode
                            // of the key can queue again.
                            PENDING.remove(key);
                        }
                    }
                }
            }));
        }
    }

    private static InputStream open(BitmapKey key) throws IOException {
        // The prefix picks the stream: "file:" opens the path after its 5 characters, "res:"
        // parses the resource id after its 4 characters, and anything else is opened as a URL.
        if (key.mSource.startsWith("file:")) {
            return new java.io.FileInputStream(key.mSource.substring(5));
        } else if (key.mSource.startsWith("res:")) {
            return key.mContext.getResources().openRawResource(Integer.parseInt(key.mSource.substring(4)));
        }
        return new URL(key.mSource).openStream();
    }

    private static Bitmap decodeNow(BitmapKey key, DecodeRequest request) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = key.mConfig;
        options.inSampleSize = key.mSampleSize;
        // With a size limit the source is read twice: a bounds-only pass, then the real decode
        // with the sample size grown to fit.
        if (key.mMaxWidth > 0 || key.mMaxHeight > 0) {
            options.inJustDecodeBounds = true;
            decodeStream(key, options);
            options.inJustDecodeBounds = false;
            // Doubles the sample size until both sides fit; e.g. width 4000, max width 1000,
            // starting sample 1: 4000/1 and 4000/2 are too wide, 4000/4 = 1000 fits, so it stops
            // at 4.
            while ((key.mMaxWidth > 0 && options.outWidth / options.inSampleSize > key.mMaxWidth)
                    || (key.mMaxHeight > 0 && options.outHeight / options.inSampleSize > key.mMaxHeight)) {
                options.inSampleSize *= 2;
            }
        }
        // Exposed only during the real decode so requestCancelDecode can act on it; the finally
        // clears it even if decoding throws.
        request.mOptions = options;
        try {
            return decodeStream(key, options);
        } finally {
            request.mOptions = null;
        }
    }

    private static Bitmap decodeStream(BitmapKey key, BitmapFactory.Options options) throws IOException {
        // Each call opens a fresh stream, since the bounds pass and the decode pass each read the
        // source from the start.
        InputStream inputStream = open(key);
        try {
            if (key.mRegion != null) {
                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(inputStream, false);
                try {
                    // For a region, the bounds pass reports the region's size, so the sample size
                    // is fitted to the part decoded rather than the whole image.
                    if (options.inJustDecodeBounds) {
                        options.outWidth = key.mRegion.width();
                        options.outHeight = key.mRegion.height();
                        return null;
                    }
                    return decoder.decodeRegion(key.mRegion, options);
                } finally {
                    // The region decoder is freed after each pass, so one is created per pass.
                    decoder.recycle();
                }
            }
            // BitmapFactory.decodeStream returns null when it cannot decode the data or when only
            // bounds are asked for.
            return BitmapFactory.decodeStream(inputStream, null, options);
        } finally {
            // The stream is closed in every case, including after a failed decode.
            inputStream.close();
        }
    }

    /**
     * Drops the decode of the key not started yet.
     */
    public static void cancel(BitmapKey key) {
        if (key == null) {
            return;
        }
        synchronized (PENDING) {
            // Removing the entry lets a later decode of the key queue a new task at once.
            Future<?> future = PENDING.remove(key);
            if (future != null) {
                // false does not interrupt a decode already running, which may still finish and
                // cache its bitmap; stopping a running decode is left to
                // DecodeRequest.requestCancelDecode.
                future.cancel(false);
            }
        }
    }

    /**
     * Evicts every cached bitmap.
     */
    public static void clear() {
        // evictAll calls entryRemoved for each entry, so every registered callback hears
        // onBitmapEvicted with self true.
        CACHE.evictAll();
    }

    public static void dumpStats() {
        // Sizes are in bytes, because sizeOf reports bytes.
        Log.d(TAG, "size " + CACHE.size() + "/" + CACHE.maxSize() + ", hits " + CACHE.hitCount() + ", misses " + CACHE.missCount()
                + ", evictions " + CACHE.evictionCount());
    }
}
