/*
 * Looks up an image by identifier in a shared memory LruCache, then in a disk file named by the
 * MD5 of the identifier, and only then downloads it, applies the processor and writes it to disk.
 * Loads run on a static three-thread pool, and each loader posts its callbacks to the main thread.
 * Processed images are cached under the identifier alone, so each processor applied to a url needs
 * its own identifier.
 */
package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;

import com.ralvavan.framework.utils.io.IOUtils;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Loads images by url in the background, through a memory cache and a disk cache (the folder
 * CACHE_SDCARD_DIR_PATH, when set), and hands them back on the main thread.
 */
public class ImageLoader {

    public interface ImageLoaderCallback {
        void onImageLoadingStarted(ImageLoader loader);

        void onImageLoadingEnded(ImageLoader loader, Bitmap bitmap);

        void onImageLoadingFailed(ImageLoader loader, Throwable exception);
    }

    /**
     * Folder of the disk cache; null keeps the images in memory only.
     */
    public static String CACHE_SDCARD_DIR_PATH;

    /**
     * At most three loads run at once, and further submissions wait in the pool's queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * Sized in bytes via getByteCount, so the 8 MiB limit holds two 1024x1024 ARGB_8888 images of
     * 4 MiB each.
     */
    private static final LruCache<String, Bitmap> MEMORY_CACHE = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private final Handler _handler = new Handler(Looper.getMainLooper());

    /**
     * @return the image cached in memory under the identifier, or null
     */
    public static Bitmap getCachedBitmap(String identifier) {
        // Checks memory only, not disk, so it returns at once and can be called from any thread.
        return MEMORY_CACHE.get(identifier);
    }

    /**
     * Loads the image of the url, processed by processor (may be null), cached under identifier.
     *
     * @param saveToDisk whether the processed image is also written to the disk cache
     */
    public Future<?> loadImage(final String url, final String identifier, final ImageProcessor processor, final boolean saveToDisk, final ImageLoaderCallback callback) {
        return EXECUTOR.submit(new Runnable() {
            @Override
            public void run() {
                // Posted before the work, on the same main-thread queue as the result, so started
                // runs before ended or failed.
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onImageLoadingStarted(ImageLoader.this);
                    }
                });
                try {
                    final Bitmap bitmap = load(url, identifier, processor, saveToDisk);
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoadingEnded(ImageLoader.this, bitmap);
                        }
                    });
                } catch (final IOException e) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onImageLoadingFailed(ImageLoader.this, e);
                        }
                    });
                }
            }
        });
    }

    private Bitmap load(String url, String identifier, ImageProcessor processor, boolean saveToDisk) throws IOException {
        Bitmap bitmap = MEMORY_CACHE.get(identifier);
        if (bitmap != null) {
            return bitmap;
        }
        // Without a disk folder, cacheFile stays null and both the disk read and the disk write
        // are skipped.
        File cacheFile = CACHE_SDCARD_DIR_PATH == null ? null : new File(CACHE_SDCARD_DIR_PATH, MD5.getHashString(identifier));
        if (cacheFile != null && cacheFile.exists()) {
            bitmap = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
        }
        // A disk hit is already processed, so the processor runs only on freshly downloaded
        // images.
        if (bitmap == null) {
            bitmap = download(url);
            if (bitmap == null) {
                // decodeStream returns null for data it can't decode; this becomes an IOException,
                // so the callback gets onImageLoadingFailed.
                throw new IOException("Can't decode the image of " + url);
            }
            if (processor != null) {
                bitmap = processor.processImage(bitmap);
            }
            if (saveToDisk && cacheFile != null) {
                save(bitmap, cacheFile);
            }
        }
        // Every path that reaches here caches the image in memory, even when saveToDisk is false.
        MEMORY_CACHE.put(identifier, bitmap);
        return bitmap;
    }

    private static Bitmap download(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream inputStream = null;
        try {
            // Any status other than 200 fails the load, with the code in the message.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + url);
            }
            inputStream = connection.getInputStream();
            return BitmapFactory.decodeStream(inputStream);
        } finally {
            // Runs on success and on failure; the stream is still null if the status check threw.
            IOUtils.closeQuietly(inputStream);
            connection.disconnect();
        }
    }

    private static void save(Bitmap bitmap, File file) {
        file.getParentFile().mkdirs();
        FileOutputStream outputStream = null;
        try {
            outputStream = new FileOutputStream(file);
            // PNG is lossless, so the quality 100 has no effect; a write error is only logged, so
            // the bitmap is still returned and cached in memory.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(outputStream);
        }
    }

    private void post(Runnable runnable) {
        _handler.post(runnable);
    }
}
