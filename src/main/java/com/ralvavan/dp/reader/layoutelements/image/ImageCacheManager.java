/*
 * Keeps bitmaps in one shared map keyed by string, each held through a SoftReference so the
 * garbage collector may reclaim it under memory pressure. Callers put bitmaps and later get them
 * back; a reclaimed bitmap looks the same as a missing key.
 */
package com.ralvavan.dp.reader.layoutelements.image;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Class which manage cache for images
 *
 */
public class ImageCacheManager {

	/**
	 * Created on the first getInstance call and returned on every later call.
	 */
	private static ImageCacheManager _instance;

// -------------------------------------------------
// Constructors
// -------------------------------------------------
	public ImageCacheManager() {
		
	}

// -------------------------------------------------
// Singleton
// -------------------------------------------------
	public static ImageCacheManager getInstance() {
		if (_instance == null) {
			_instance = new ImageCacheManager();
		}
		return _instance;
	}

// -------------------------------------------------
// Soft cache
// -------------------------------------------------
	private final HashMap<String, SoftReference<Bitmap>> mSoftCache = new HashMap<String, SoftReference<Bitmap>>();

	public void flush() {
		mSoftCache.clear();
	}

	/**
	 * Returns null both for an unknown key and for a reclaimed bitmap; in the second case the
	 * emptied entry is also removed from the map.
	 */
	public Bitmap get(String key) {
		SoftReference<Bitmap> bitmapRef = mSoftCache.get(key);
		if (bitmapRef == null) {
			return null;
		}

		Bitmap b = bitmapRef.get();
		if (b == null) {
			mSoftCache.remove(key);
		}
		return b;
	}

	public void put(String key, Bitmap bitmap) {
		// A second put with the same key replaces the earlier reference.
		mSoftCache.put(key, new SoftReference<Bitmap>(bitmap));
	}

}
