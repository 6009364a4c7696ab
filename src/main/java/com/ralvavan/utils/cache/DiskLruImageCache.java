/*
 * Stores bitmaps as compressed files in a DiskLruCache under the app's cache dir, one entry per
 * key, named by an MD5 hash of prefix plus key. A write goes through an editor that is committed
 * only after a successful compress. A read decodes the entry's file, optionally into a reused
 * bitmap.
 */
package com.ralvavan.utils.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bumptech.glide.disklrucache.DiskLruCache;
import com.ralvavan.framework.utils.io.IOUtils;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Disk cache of bitmaps, in a folder of the app's cache, holding at most limit bytes (the least
 * recently used images go first).
 */
public class DiskLruImageCache {

    private static final int APP_VERSION = 1;

    private final DiskLruCache _cache;
    private final String _prefix;
    private final Bitmap.CompressFormat _format;
    private final int _quality;

    public DiskLruImageCache(Context context, String uniqueName, String prefix, int limit, Bitmap.CompressFormat format, int quality) throws IOException {
        // Opened with one value per entry, so each entry's image is always file index 0.
        _cache = DiskLruCache.open(new File(context.getCacheDir(), uniqueName), APP_VERSION, 1, limit);
        // A null prefix becomes empty, so keys are not hashed with the text "null" in front; with
        // prefix "thumb_" and key "a", "thumb_a" is hashed.
        _prefix = prefix == null ? "" : prefix;
        _format = format;
        _quality = quality;
    }

    private String keyOf(String key) {
        return MD5.getHashString(_prefix + key);
    }

    public void put(String key, Bitmap bitmap) {
        DiskLruCache.Editor editor = null;
        try {
            editor = _cache.edit(keyOf(key));
            // A null editor means the entry cannot be edited now, and the image is simply not
            // stored.
            if (editor == null) {
                return;
            }
            FileOutputStream outputStream = new FileOutputStream(editor.getFile(0));
            boolean written;
            try {
                written = bitmap.compress(_format, _quality, outputStream);
            } finally {
                IOUtils.closeQuietly(outputStream);
            }
            // A failed compress leaves the edit uncommitted, and the finally block then aborts it.
            if (written) {
                editor.commit();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (editor != null) {
                // Ends the edit on every path that did not commit, including an IOException while
                // opening or writing the file.
                editor.abortUnlessCommitted();
            }
        }
    }

    public boolean containsKey(String key) {
        try {
            return _cache.get(keyOf(key)) != null;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public Bitmap getBitmap(String key) {
        return getBitmap(key, null);
    }

    /**
     * @param reUsableBitmap a mutable bitmap the image may be decoded into, or null
     */
    public Bitmap getBitmap(String key, Bitmap reUsableBitmap) {
        try {
            DiskLruCache.Value value = _cache.get(keyOf(key));
            if (value == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only a mutable bitmap can be decoded into; an immutable one is ignored, and a new
            // bitmap is decoded.
            if (reUsableBitmap != null && reUsableBitmap.isMutable()) {
                options.inMutable = true;
                options.inBitmap = reUsableBitmap;
            }
            return BitmapFactory.decodeFile(value.getFile(0).getAbsolutePath(), options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } catch (IllegalArgumentException e) {
            // the bitmap could not be reused for this image
            return reUsableBitmap == null ? null : getBitmap(key, null);
        }
    }

    public void closeCache() {
        try {
            _cache.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
