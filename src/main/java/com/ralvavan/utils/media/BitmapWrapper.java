package com.ralvavan.utils.media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.TypedValue;
import android.widget.ImageView;

import com.ralvavan.utils.BitmapUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.cache.BitmapCache;
import com.ralvavan.utils.cache.OnEntryRemovedListener;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.io.SharedBufferedInputStream;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.IOUtils;

/**
 * Wrapper of a Bitmap supporting asynchronous decoding, pausing, resuming and unloading.
 * 
 */
public class BitmapWrapper implements OnEntryRemovedListener {

    // DEBUG

    private static final String LOG_TAG = "BitmapWrapper";
    private static final boolean DEBUG = false;

    // QUALITY

    private static final int DEFAULT_MAXSIZE = 2048;
    private static final int MIN_MAXSIZE = 256;

    // ASYNCHRONOUS DECODING

    // maximum 5 threads to decode, cancellable
    private static BlockingQueue<Runnable> sWorkQueue = new LinkedBlockingQueue<>();
    /**
     * Because the work queue is unbounded, the executor never starts threads beyond its single
     * core thread, so decodes run one at a time. The static buffers below are shared by every
     * decode without locking.
     */
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1, 5, 200, TimeUnit.MILLISECONDS, sWorkQueue);

    private class AsyncLoader implements Runnable {
        @Override
        public void run() {
            // Decodes at the current maximum size. Clearing the loader afterwards lets check()
            // schedule another decode later.
            BitmapWrapper.this.loadBitmap(BitmapWrapper.this._curMaxSize);
            if (BitmapWrapper.this._loader == this) {
                BitmapWrapper.this._loader = null;
            }
        }
    }

    // REFERENCE COUNTING, BITMAP SHARING

    private static HashMap<String, AtomicInteger> sReferences = new HashMap<>();

    /**
     * Counts the wrappers holding a decoded bitmap under the same key. The first holder creates
     * the counter at 1.
     */
    private static void incRef(final BitmapWrapper wrapper) {
        synchronized (sReferences) {
            if (sReferences.get(wrapper._key) == null) {
                sReferences.put(wrapper._key, new AtomicInteger(1));
            } else {
                sReferences.get(wrapper._key).incrementAndGet();
            }
        }
    }

    /**
     * Does nothing for a key that was never counted. A counter that reaches 0 stays in the map,
     * and destroy() tests for that 0.
     */
    private static void decRef(final BitmapWrapper wrapper) {
        synchronized (sReferences) {
            if (sReferences.get(wrapper._key) != null) {
                sReferences.get(wrapper._key).decrementAndGet();
            }
        }
    }

    // UI THREAD

    private static SafeHandler sHandler = SafeHandler.getInstance();

    // DECODING

    private static final int DECODE_BUFFER_SIZE = 64 * 1024;
    private static final int TEMP_STORAGE_SIZE = 16 * 1024;

    /**
     * The 16 KB temp storage is given to every Options instance. The 64 KB buffer backs every
     * plain file stream.
     */
    private static byte[] sSharedTempStorage = new byte[TEMP_STORAGE_SIZE];
    private static byte[] sDecodeBuffer = new byte[DECODE_BUFFER_SIZE];
    /**
     * Reused for bounds-only probes. Only outWidth and outHeight are read after a probe.
     */
    private static BitmapFactory.Options sDecodeOptionsForSize;
    static {
        sDecodeOptionsForSize = new BitmapFactory.Options();
        sDecodeOptionsForSize.inJustDecodeBounds = true;
        sDecodeOptionsForSize.inTempStorage = sSharedTempStorage;
    }

    /**
     * Shows each valid bitmap in the view. Invalid notifications are ignored, so the view keeps
     * whatever bitmap it last received.
     */
    public static class SimpleImageViewProviderListener implements BitmapWrapperListener {
        protected ImageView _imageView;

        public SimpleImageViewProviderListener(final ImageView imageView) {
            this._imageView = imageView;
        }

        @Override
        public void onInvalidBitmap(final BitmapWrapper wrapper, final Throwable e) {
        }

        @Override
        public void onValidBitmap(final BitmapWrapper wrapper, Bitmap bitmap) {
            this._imageView.setImageBitmap(bitmap);
        }
    }

    // PRIVATE MEMBERS

    private boolean _active = false;
    private String _path;
    private Bitmap _bitmap = null;
    private int _curMaxSize = DEFAULT_MAXSIZE;
    private AsyncLoader _loader = null;
    private BitmapCache _cache;
    private String _key;
    private BitmapFactory.Options _options;
    private BitmapWrapperListener _listener;
    private Context _context;
    private int _res;

    /**
     * Listener to be notified upon the validity change of the wrapped Bitmap.
     */
    public interface BitmapWrapperListener {
        public void onValidBitmap(final BitmapWrapper wrapper, final Bitmap bitmap);

        public void onInvalidBitmap(final BitmapWrapper wrapper, final Throwable e);
    }

    /**
     * Indicates that a loaded Bitmap was unloaded.
     */
    public class BitmapUnloadedException extends RuntimeException {
        private static final long serialVersionUID = 7422867540123569859L;
    }

    // PRIVATE METHODS

    private boolean isBound() {
        // A resource id of 0 with no path counts as unbound, so check() schedules nothing.
        return this._res != 0 || this._path != null;
    }

    @Override
    @Deprecated
    public void finalize() throws Throwable {
        super.finalize();
    }

    private void check() {
        // Schedules only when nothing is loaded and no loader is pending. mCancel is reset so that
        // an earlier cancel does not abort the new decode.
        if (!this.loaded() && this._loader == null) {
            if (this.isBound()) {
                this._options.mCancel = false;
                this._loader = new AsyncLoader();
                sExecutor.execute(this._loader);
            }
        }
    }

    /**
     * Returns 1 when the image fits. For example, 5000x3000 with a max of 2048 gives
     * ceil(max(2.44, 1.46)) = 3. The decoder may round this down to a power of two.
     */
    private int getSampleSize() throws FileNotFoundException {
        if (this._path == null) {
            BitmapFactory.decodeResource(this._context.getResources(), this._res, sDecodeOptionsForSize);
        } else {
            InputStream in = null;
            try {
            	if(InputStreamFactory.getInstance().isZaveCrypted()){
            		in = InputStreamFactory.getInstance().createImageInputStream(this._path);
            	}else{
            		in = new SharedBufferedInputStream(new FileInputStream(this._path), sDecodeBuffer);
            	}
                // With inJustDecodeBounds set, only the dimensions are read and no pixels are
                // allocated.
                BitmapFactory.decodeStream(in, null, sDecodeOptionsForSize);
            } catch (FileNotFoundException e) {
                throw e;
            } finally {
            	IOUtils.closeQuietly(in);
            }
        }
        if (sDecodeOptionsForSize.outWidth <= this._curMaxSize && sDecodeOptionsForSize.outHeight <= this._curMaxSize) {
            return 1;
        } else {
            return (int) (Math.ceil(Math.max((float) sDecodeOptionsForSize.outWidth / this._curMaxSize,
                    (float) sDecodeOptionsForSize.outHeight / this._curMaxSize)));
        }
    }

    private Bitmap decode() throws FileNotFoundException {
        InputStream in = null;
        try {
            // Runs a bounds probe first and overwrites the inSampleSize of 1 set by
            // enableReusing().
            this._options.inSampleSize = getSampleSize();
            if (this._path == null) {
                TypedValue value = new TypedValue();
                in = this._context.getResources().openRawResource(this._res, value);
                // Passing the TypedValue lets resource density scaling apply, as long as inScaled
                // allows it.
                return BitmapFactory.decodeResourceStream(this._context.getResources(), value, in, null, this._options);
            } else {
                if(InputStreamFactory.getInstance().isZaveCrypted()){
            		in = InputStreamFactory.getInstance().createImageInputStream(this._path);
            	}else{
            		in = new SharedBufferedInputStream(new FileInputStream(this._path), sDecodeBuffer);
            	}
                return BitmapFactory.decodeStream(in, null, this._options);
            }
        } catch (final FileNotFoundException e) {
            throw e;
        } catch (final IllegalArgumentException e) {
            throw e;
        } catch (final OutOfMemoryError e) {
            throw e;
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    @SuppressLint("NewApi")
    private void loadBitmap(final int maxSize) {
        final String path = this._path;
        final int res = this._res;
        try {
            final Bitmap bitmap = decode();
            if (res != this._res || (path == null ? this._path != null : !path.equals(this._path))) {
                // The target changed while decoding, this result belongs to the previous one.
                return;
            }
            this._bitmap = bitmap;
            if (this._bitmap != null) {
                incRef(this);
                this._curMaxSize = maxSize;
                this.notifyValid();
            } else {
                if (!this._options.mCancel) {
                    this.notifyInvalid(new UnknownError());
                }
            }
        } catch (final IllegalArgumentException e) {
            // the reused inBitmap was rejected, retry without it
            if (this._options.inBitmap != null) {
                this._options.inBitmap = null;
                // Retries once, because inBitmap is now null and a second rejection cannot reach
                // this branch again.
                this.loadBitmap(maxSize);
                return;
            }
            this.notifyInvalid(e);
        } catch (final OutOfMemoryError e) {
            // Clears the whole shared cache to free memory, then retries with a quarter of the
            // requested size while that quarter is above 256. For example, 2048 retries at 512,
            // then 128 is too small, so the listener is told.
            this._cache.clear();
            this._bitmap = null;
            if (maxSize / 4 > MIN_MAXSIZE) {
                this._curMaxSize = maxSize / 4;
                this.loadBitmap(maxSize / 4);
            } else {
                this.notifyInvalid(e);
            }
        } catch (final IOException e) {
            this._bitmap = null;
            this.notifyInvalid(e);
        } finally {
            // A reuse target serves a single decode attempt only.
            this._options.inBitmap = null;
        }
    }

    @SuppressLint("NewApi")
    private void requestCancel() {
        // Stops a running decode and drops a queued one. mCancel stays set until check() or
        // reuse() resets it.
        this._options.requestCancelDecode();
        sExecutor.remove(this._loader);
        this._loader = null;
    }

    private void init(final Context pContext, final BitmapWrapperListener pListener) {
        this._context = pContext;
        this._listener = pListener;
        this._cache = BitmapCache.getInstance(pContext);
        this._options = new BitmapFactory.Options();
        this._options.inTempStorage = sSharedTempStorage;
        if (this._bitmap != null) {
            if (this._bitmap.isRecycled()) {
                this._bitmap = null;
                this._cache.remove(this._key);
            } else {
                incRef(this);
            }
        }
    }

    private void notifyInvalid(final Throwable error) {
        // Notifies only while active. Callbacks are posted to the UI thread, so they run after the
        // wrapper's state may have changed.
        if (this._active && this._listener != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    BitmapWrapper.this._listener.onInvalidBitmap(BitmapWrapper.this, error);
                }
            });
        }
    }

    private void notifyValid() {
        if (this._active && this._listener != null) {
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Reads _bitmap when the callback runs, not when it was posted, so it can be
                    // null if the wrapper was destroyed in between.
                    BitmapWrapper.this._listener.onValidBitmap(BitmapWrapper.this, BitmapWrapper.this._bitmap);
                }
            });
        }
    }

    // PUBLIC METHODS

    /**
     * Initialization of the BitmapWrapper from a resource id.
     * 
     * @param c
     *            Application context
     * @param r
     *            Resource id of the wrapped Bitmap
     * @param bl
     *            Listener of the validity or invalidity of the bitmap
     */
    public BitmapWrapper(final Context c, final int r, final BitmapWrapperListener bl) {
        this._path = null;
        this._res = r;
        // The key combines source and max size, for example "42@2048". It is the cache key and the
        // reference-count key.
        this._key = r + "@" + DEFAULT_MAXSIZE;
        init(c, bl);
    }

    /**
     * Initialization of the BitmapWrapper from a path.
     * 
     * @param c
     *            Application context
     * @param p
     *            Path to the image to wrap
     * @param bl
     *            Listener of the validity or invalidity of the bitmap
     */
    public BitmapWrapper(final Context c, final String p, final BitmapWrapperListener bl) {
        this._res = 0;
        this._path = p;
        this._key = this._path + "@" + DEFAULT_MAXSIZE;
        init(c, bl);
    }

    /**
     * Initialization of the BitmapWrapper. It will not wrap any bitmap.
     * 
     * @param c
     *            Application context
     * @param bl
     *            Listener of the validity or invalidity of the bitmap
     */
    public BitmapWrapper(final Context c, final BitmapWrapperListener bl) {
        // Unbound and without a key until reuse() supplies a target. Reusing is enabled so that
        // successive targets can decode into the same bitmap.
        this._path = null;
        this._res = 0;
        this._context = c;
        this._listener = bl;
        this._cache = BitmapCache.getInstance(c);
        this._options = new BitmapFactory.Options();
        this._options.inTempStorage = sSharedTempStorage;
        this.enableReusing();
    }

    /**
     * Sets the maximum size of the decoded bitmap.
     * 
     * @param maxsize
     *            Maximum size of the bitmap after decoding
     */
    @SuppressLint("NewApi")
    public void setMaxSize(final int maxsize) {
        // Ignored while a bitmap is held. Values below 256 are raised to 256.
        if (this._bitmap == null) {
            this._curMaxSize = Math.max(MIN_MAXSIZE, maxsize);
            this._key = (this._path == null ? String.valueOf(this._res) : this._path) + '@' + maxsize;
        }
    }

    /**
     * Enables decoding of a higher quality bitmap at the cost of more memory.
     */
    @SuppressLint("NewApi")
    public void enableQuality() {
        this._options.inPreferQualityOverSpeed = true;
        // 4 bytes per pixel.
        this._options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    }

    /**
     * Enables decoding of a faster but lower quality bitmap.
     */
    @SuppressLint("NewApi")
    public void enableSpeed() {
        this._options.inPreferQualityOverSpeed = false;
        // 2 bytes per pixel, half the memory of ARGB_8888.
        this._options.inPreferredConfig = Bitmap.Config.RGB_565;
    }

    /**
     * Enables decoding into mutable, unscaled bitmaps so that they can be reused.
     */
    @SuppressLint("NewApi")
    public void enableReusing() {
        // Only mutable bitmaps can be handed back as inBitmap.
        this._options.inMutable = true;
        this._options.inSampleSize = 1;
        this._options.inScaled = false;
    }

    /**
     * Set the configuration of the bitmap
     */
    @SuppressLint("NewApi")
    public void setConfiguration(Bitmap.Config pConfiguration) {
        this._options.inPreferredConfig = pConfiguration;
    }

    /**
     * Changes the target of the current BitmapWrapper. If the BitmapWrapper
     * already wraps a Bitmap, its reference count will be one less, and the
     * BitmapWrapper will be notified of its invalidity. If the old and new
     * resource targets are the same, nothing will happen. Otherwise, a mutable
     * and not recycled old Bitmap is kept to decode the new Bitmap into.
     * 
     * @param r
     *            New resource to wrap
     */
    @SuppressLint("NewApi")
    public synchronized void reuse(final int r) {
        // Does not start decoding. A following load(), resume() or preload() does. The old mutable
        // bitmap becomes the decode target before its reference is dropped.
        if (r != this._res) {
            if (this._bitmap != null) {
                if (this._bitmap.isMutable() && !this._bitmap.isRecycled()) {
                    this._options.inBitmap = this._bitmap;
                } else {
                    this._options.inBitmap = null;
                }
                decRef(this);
                this._bitmap = null;
                this.notifyInvalid(new BitmapUnloadedException());
            }
            this.requestCancel();
            this._res = r;
            this._path = null;
            this._key = r + "@" + this._curMaxSize;
            // Must follow requestCancel(), which sets the cancel flag.
            this._options.mCancel = false;
        }
    }

    /**
     * Changes the target of the current BitmapWrapper. If the BitmapWrapper
     * already wraps a Bitmap, its reference count will be one less, and the
     * BitmapWrapper will be notified of its invalidity. If the old and new path
     * targets are the same, nothing will happen. Otherwise, a mutable and not
     * recycled old Bitmap is kept to decode the new Bitmap into.
     * 
     * @param path
     *            New path to wrap
     */
    @SuppressLint("NewApi")
    public synchronized void reuse(final String path) {
        if (path == null) {
            throw new IllegalArgumentException("Path was null");
        }
        if (!path.equals(this._path)) {
            if (this._bitmap != null) {
                if (this._bitmap.isMutable() && !this._bitmap.isRecycled()) {
                    this._options.inBitmap = this._bitmap;
                } else {
                    this._options.inBitmap = null;
                }
                decRef(this);
                this._bitmap = null;
                this.notifyInvalid(new BitmapUnloadedException());
            }
            this.requestCancel();
            this._res = 0;
            this._path = path;
            this._key = this._path + "@" + this._curMaxSize;
            this._options.mCancel = false;
        }
    }

    /**
     * Checks if BitmapWrapper has a valid Bitmap.
     */
    public boolean loaded() {
        // A recycled bitmap counts as not loaded.
        return this._bitmap != null && !this._bitmap.isRecycled();
    }

    /**
     * Returns the Bitmap wrapped by this BitmapWrapper.
     */
    public Bitmap get() {
        return this._bitmap;
    }

    /**
     * Computes an estimation of the memory in bytes taken by the wrapped
     * Bitmap.
     */
    public long memorySize() {
        return this.loaded() ? BitmapUtils.getAllocationByteCount(this._bitmap) : 0L;
    }

    /**
     * Listener on {@link BitmapCache} to inform this BitmapWrapper that one of
     * the cached Bitmap has been reclaimed.
     */
    @Override
    @Deprecated
    @SuppressLint("NewApi")
    public void onEntryRemoved(final boolean evicted, final String key, final Bitmap oldValue, final Bitmap newValue) {
        // On eviction, the bitmap is dropped and reloaded. Immutable bitmaps come back at half the
        // size, for example 2048 to 1024, but never below 256. A non-eviction replacement adopts
        // the new value.
        if (evicted) {
            final boolean held = this._bitmap != null;
            this.destroy();
            if (!held) {
                this.notifyInvalid(new BitmapUnloadedException());
            }
            if (!this._options.inMutable) {
                // Only takes effect because destroy() has just cleared _bitmap.
                this.setMaxSize(this._curMaxSize / 2);
            }
            this.check();
        } else {
            if (newValue != null) {
                this._bitmap = newValue;
                this.notifyValid();
            }
        }
    }

    /**
     * Unloads the Bitmap wrapped by this BitmapWrapper and releases the wrapped
     * resource from the cache if it was the last one alive. If no Bitmap is
     * wrapped, any pending decoding is cancelled.
     */
    public void destroy() {
        // Removes the cache entry only when this was the last counted holder of the key and the
        // bitmap is not recycled. Without a bitmap, this only cancels pending decoding.
        if (this._bitmap != null) {
            decRef(this);
            if (this.loaded() && sReferences.get(this._key) != null && sReferences.get(this._key).get() == 0) {
                this._cache.remove(this._key);
            }
            this._bitmap = null;
            this.notifyInvalid(new BitmapUnloadedException());
        } else {
            this.requestCancel();
        }
    }

    /**
     * Destroys the Bitmap wrapped by this BitmapWrapper and marks it inactive.
     */
    public void pause() {
        // Destroys before clearing _active so that the invalid notification still reaches the
        // listener.
        this.destroy();
        this._active = false;
    }

    /**
     * Asynchronously load the Bitmap wrapped by this BitmapWrapper if it has
     * not yet been loaded.
     */
    public void preload() {
        // Does not mark the wrapper active, so a completed preload notifies no one until load() or
        // resume() is called.
        this.check();
    }

    /**
     * Marks this BitmapWrapper active and notifies the listener if the Bitmap
     * is already loaded, else loads it asynchronously.
     */
    public void load() {
        // Set first so that the notification below is not suppressed.
        this._active = true;
        if (this.loaded()) {
            this.notifyValid();
        } else {
            this.check();
        }
    }

    /**
     * Marks this BitmapWrapper active and asynchronously loads the wrapped
     * Bitmap if it is not loaded.
     */
    public void resume() {
        // Unlike load(), an already loaded bitmap is not reported again.
        this._active = true;
        this.check();
    }

    /**
     * Marks this BitmapWrapper inactive and cancels any pending decoding. The
     * Bitmap is destroyed only if the cache is near its limit.
     */
    public void unload() {
        // Cleared first so that destroy() sends no notification.
        this._active = false;
        this.requestCancel();
        if (this._cache.isNearLimit()) {
            this.destroy();
        }
    }

    /*
     * Useful for debug
     */

    @Override
    public String toString() {
        return "BitmapWrapper@" + Integer.toHexString(this.hashCode()) + "{"

                + "id: " + (this._path == null ? this._key : this._key.substring(Math.max(0, this._key.lastIndexOf('/'))))

                + ", loaded: " + this.loaded()

                + ", refcount: " + (sReferences.get(this._key) == null ? 0 : sReferences.get(this._key).get())

                + "}";
    }
}
