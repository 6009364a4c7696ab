/*
 * Shows a bitmap in a Fresco drawee view and stores or reads it as a file under the app cache
 * directory, with the file named by MD5.getHashString of a caller's name. Every read and write is
 * submitted to one single-thread executor shared by all instances. Each Future is tracked in a
 * static synchronized set, so stopLoadAndCacheBitmaps can cancel all pending work at once. Before
 * submitting, each view cancels its previous load or cache Future and then replaces it. Results
 * are posted through a main-looper Handler, and a load result is dropped when another name has
 * been requested since.
 */
package com.ralvavan.framework.utils.view.fresco;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.facebook.drawee.view.SimpleDraweeView;
import com.ralvavan.framework.utils.io.IOUtils;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Drawee view showing a rendered bitmap and keeping it in a disk cache under a name, so it can
 * be shown again later without rendering. Writing and reading the cache run on a background
 * thread; the listener is told of each result on the main thread.
 */
public class CacheBitmapDraweeView extends SimpleDraweeView {

    public interface CacheBitmapDraweeViewListener {
        void bitmapCached();

        void bitmapCacheFailed();

        void bitmapFound(Bitmap bitmap);

        void bitmapNotFound();

        void bitmapFromCacheFailed();

        void bitmapLoaded();
    }

    private static final String CACHE_FOLDER = "cache_bitmap_drawee";
    /**
     * A single thread means the tasks of all views run one at a time, in the order they were
     * submitted.
     */
    private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Holds the futures that have not finished. submit adds each one, the task wrapper removes it
     * when it ends, and cancel removes it.
     */
    private static final Set<Future<?>> RUNNING = Collections.synchronizedSet(new HashSet<Future<?>>());

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final CacheBitmapDraweeViewListener _listener;
    private Future<?> _loadFuture;
    private Future<?> _cacheFuture;
    private String _lastRequestedName;

    public CacheBitmapDraweeView(Context context, CacheBitmapDraweeViewListener listener) {
        super(context);
        _listener = listener;
    }

    /**
     * Cancels the cache reads and writes not done yet, of every view.
     */
    public static void stopLoadAndCacheBitmaps() {
        // Iterating a synchronized set needs its lock held. Tasks that finish meanwhile block on
        // the same lock in their remove call until the clear is done.
        synchronized (RUNNING) {
            for (Future<?> future : RUNNING) {
                future.cancel(true);
            }
            RUNNING.clear();
        }
    }

    public void displayBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
        _listener.bitmapLoaded();
    }

    /**
     * Shows the bitmap and stores it in the cache under name.
     */
    public void setBitmap(final Bitmap bitmap, final String name, final Bitmap.CompressFormat format) {
        displayBitmap(bitmap);
        // An earlier write that has not finished is cancelled even when it was for another name,
        // so this view's latest bitmap is the one that gets written.
        stopCacheBitmap();
        _cacheFuture = submit(new Runnable() {
            @Override
            public void run() {
                final boolean cached = writeCache(bitmap, name, format);
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        if (cached) {
                            _listener.bitmapCached();
                        } else {
                            _listener.bitmapCacheFailed();
                        }
                    }
                });
            }
        });
    }

    public boolean isBitmapCached(String name) {
        return getCacheFile(name).exists();
    }

    /**
     * Reads the bitmap cached under name; the listener gets bitmapFound, bitmapNotFound or
     * bitmapFromCacheFailed.
     */
    public void getBitmap(final String name) {
        // Set before submitting so the posted result can check whether it is still the latest
        // request.
        _lastRequestedName = name;
        stopLoadBitmap();
        _loadFuture = submit(new Runnable() {
            @Override
            public void run() {
                final File file = getCacheFile(name);
                // decodeFile gives null when the file cannot be decoded. This null, together with
                // the exists check, separates a missing file from a failed read.
                final Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
                postResult(new Runnable() {
                    @Override
                    public void run() {
                        // A result for a name requested earlier than the latest one is dropped, so
                        // the listener only hears about the current request.
                        if (!name.equals(_lastRequestedName)) {
                            return;
                        }
                        if (!file.exists()) {
                            _listener.bitmapNotFound();
                        } else if (bitmap == null) {
                            _listener.bitmapFromCacheFailed();
                        } else {
                            _listener.bitmapFound(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Reads again the last requested bitmap when its read was stopped before its end.
     */
    public void restartLoadBitmap() {
        // A read is restarted only when it was cancelled, through stopLoadBitmap or
        // stopLoadAndCacheBitmaps. A read that finished is never repeated.
        if (_lastRequestedName != null && _loadFuture != null && _loadFuture.isCancelled()) {
            getBitmap(_lastRequestedName);
        }
    }

    public void stopLoadBitmap() {
        cancel(_loadFuture);
    }

    public void stopCacheBitmap() {
        cancel(_cacheFuture);
    }

    private File getCacheFile(String name) {
        // Any name string maps to one fixed file name inside the cache_bitmap_drawee folder.
        return new File(new File(getContext().getCacheDir(), CACHE_FOLDER), MD5.getHashString(name));
    }

    private boolean writeCache(Bitmap bitmap, String name, Bitmap.CompressFormat format) {
        File file = getCacheFile(name);
        file.getParentFile().mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // The quality of 90 applies to lossy formats only. Android ignores it for PNG.
            if (bitmap.compress(format, 90, outputStream)) {
                return true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
        // Reached when compress returns false or an IOException is thrown. Deleting the partial
        // file keeps isBitmapCached and getBitmap from seeing a failed write.
        file.delete();
        return false;
    }

    private void postResult(final Runnable runnable) {
        // A task cancelled with cancel(true) runs on an interrupted thread, so its result is not
        // delivered.
        if (!Thread.currentThread().isInterrupted()) {
            _handler.post(runnable);
        }
    }

    private static Future<?> submit(final Runnable runnable) {
        // The wrapper must remove its own Future, which is only known once submit returns, hence
        // the one-slot array. The RUNNING lock is held until the add, so a fast task cannot remove
        // its Future before the Future has been added.
        final Future<?>[] holder = new Future<?>[1];
        synchronized (RUNNING) {
            holder[0] = EXECUTOR.submit(new Runnable() {
                @Override
                public void run() {
                    try {
                        runnable.run();
                    } finally {
                        synchronized (RUNNING) {
                            RUNNING.remove(holder[0]);
                        }
                    }
                }
            });
            RUNNING.add(holder[0]);
        }
        return holder[0];
    }

    private static void cancel(Future<?> future) {
        if (future != null && !future.isDone()) {
            future.cancel(true);
            // Removed here so the set keeps only live work, and stopLoadAndCacheBitmaps does not
            // cancel it again.
            RUNNING.remove(future);
        }
    }
}
