package com.ralvavan.utils.cache;

import android.graphics.Bitmap;

/**
 * Told when the bitmap cached for it leaves the cache.
 */
public interface OnEntryRemovedListener {

    void onEntryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue);
}
