package com.ralvavan.framework.utils.fresco;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import c2.i_2;

import com.facebook.imagepipeline.image.CloseableStaticBitmap;
import com.facebook.imagepipeline.image.b_2;

import g2.a_2;

public class FrescoUtil {

    public static BitmapDrawable createDrawable(Resources resources, a_2<b_2> reference) {
        return new BitmapDrawable(resources, getBitmap(reference));
    }

    /**
     * The result is a mutable copy that does not share pixels with the referenced image, so the
     * caller owns it.
     */
    public static Bitmap getBitmap(a_2<? extends b_2> reference) {
        i_2.i(a_2.j(reference));
        b_2 image = reference.f();
        if (image instanceof CloseableStaticBitmap) {
            CloseableStaticBitmap bitmap = (CloseableStaticBitmap) image;
            Bitmap underlyingBitmap = bitmap.getUnderlyingBitmap();
            return underlyingBitmap.copy(underlyingBitmap.getConfig(), true);
        }
        // Only static bitmaps are handled. Any other image type throws.
        throw new UnsupportedOperationException(
                "Unrecognized image class: " + image);
    }
}
