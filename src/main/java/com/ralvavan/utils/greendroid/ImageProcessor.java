package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;

/**
 * Transforms a loaded image before it is cached and shown.
 */
public interface ImageProcessor {

    Bitmap processImage(Bitmap bitmap);
}
