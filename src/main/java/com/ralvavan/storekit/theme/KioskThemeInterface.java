/*
 * Contract giving the kiosk theme colours as packed @ColorInt ints; getStatusBarColor is the only
 * method that takes a colour argument and maps it to the returned colour.
 */
package com.ralvavan.storekit.theme;

import android.support.annotation.ColorInt;

/**
 * Colors of the kiosk theme
 */
public interface KioskThemeInterface {

    @ColorInt
    int getPrimaryColor();

    @ColorInt
    int getPrimaryDarkColor();

    @ColorInt
    int getPrimaryDarkColorWithAlpha();

    @ColorInt
    int getPrimaryOppositeColor();

    @ColorInt
    int getPrimarySubtitleColor();

    @ColorInt
    int getPrimaryTitleColor();

    @ColorInt
    int getStatusBarColor(@ColorInt int color);
}
