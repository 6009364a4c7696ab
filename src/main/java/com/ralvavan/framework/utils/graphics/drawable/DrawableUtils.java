/*
 * Tints a drawable through the support library's DrawableCompat so that the tint works across
 * platform versions.
 */
package com.ralvavan.framework.utils.graphics.drawable;

import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorInt;
import android.support.v4.graphics.drawable.DrawableCompat;

/**
 * Utils to help dealing with drawables
 */

public class DrawableUtils {

    public static Drawable changeTint(Drawable drawable, @ColorInt int tint) {
        Drawable wrappedDrawable = null;
        // Null input gives null. Callers must use the returned wrapper, since the tint and the
        // SRC_ATOP mode are set on it, not on the drawable passed in.
        if (drawable != null) {
            wrappedDrawable = DrawableCompat.wrap(drawable);
            DrawableCompat.setTintMode(wrappedDrawable, PorterDuff.Mode.SRC_ATOP);
            DrawableCompat.setTint(wrappedDrawable, tint);
        }
        return wrappedDrawable;
    }

}
