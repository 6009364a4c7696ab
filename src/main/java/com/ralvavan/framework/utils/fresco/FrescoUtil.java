/*
 * Turns a Fresco image reference into an Android Bitmap, or a BitmapDrawable around it, by copying
 * the pixels of a static bitmap image into a new mutable bitmap that the caller keeps.
 */
package com.ralvavan.framework.utils.fresco;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.references.CloseableReference;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;

public class FrescoUtil {

    public static BitmapDrawable createDrawable(Resources resources, CloseableReference<CloseableImage> reference) {
        return new BitmapDrawable(resources, getBitmap(reference));
    }

    public static Bitmap getBitmap(CloseableReference<? extends CloseableImage> reference) {
        // An invalid or closed reference fails here with an exception. The reference is not closed
        // by this method, so the caller still owns it.
        Preconditions.checkArgument(CloseableReference.isValid(reference));
        CloseableImage image = reference.get();
        if (image instanceof CloseableStaticBitmap) {
            CloseableStaticBitmap bitmap = (CloseableStaticBitmap) image;
            Bitmap underlyingBitmap = bitmap.getUnderlyingBitmap();
            // The copy keeps the original config and is mutable, so it stays usable after the
            // reference is released.
            return underlyingBitmap.copy(underlyingBitmap.getConfig(), true);
        }
        // Only static bitmaps are handled; any other image type, such as an animated one, ends
        // here.
        throw new UnsupportedOperationException(
                "Unrecognized image class: " + image);
    }
}
