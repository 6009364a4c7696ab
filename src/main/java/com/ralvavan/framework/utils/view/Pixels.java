/*
 * Converts between dips, scaled pixels, pixels and points using display metrics cached in static
 * fields by initCache, which must run first; until then the density caches hold -1 and the dpi
 * cache 0.
 */
package com.ralvavan.framework.utils.view;

import android.util.DisplayMetrics;

public class Pixels {
    private static final boolean DEBUG_CRASH_INIT = false;

    static float sDensityCache = -1;
    static float sScaledDensityCache = -1;
    static float sInverseDensityCache = -1;
    static int sDensityDpiCache;

    public static int convertDipsToPixels(int dips) {
        // Adding 0.5 before the int cast rounds non-negative results: density 1.5 and 7 dips give
        // 11.0, cast to 11.
        return (int) (dips * sDensityCache + 0.5f);
    }

    public static float convertDipsToPixelsF(float dips) {
        return dips * sDensityCache + 0.5f;
    }

    public static int convertPixelsToDips(int pixels) {
        return (int) (pixels * sInverseDensityCache + 0.5f);
    }

    public static int convertPixelsToDips(int pixels, float density) {
        return (int) ((pixels * 1f / density) + 0.5f);
    }

    public static float convertPixelsToDipsF(float pixels) {
        return pixels * sInverseDensityCache + 0.5f;
    }

    public static int convertSpToPx(int sp) {
        return (int) (sp * sScaledDensityCache + 0.5f);
    }

    public static int convertPixelsToPt(int px) {
        // Integer division truncates: 100 px at 320 dpi gives 7200 / 320 = 22.
        return (px * 72) / (sDensityDpiCache);
    }

    public static void initCache(DisplayMetrics displayMetrics) {
        sDensityCache = displayMetrics.density;
        sDensityDpiCache = displayMetrics.densityDpi;
        sScaledDensityCache = displayMetrics.scaledDensity;
        sInverseDensityCache = 1f / sDensityCache;
    }
}
