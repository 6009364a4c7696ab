package com.ralvavan.storekit.theme;

import android.support.annotation.ColorInt;
import android.support.v4.graphics.ColorUtils;

import com.ralvavan.framework.utils.graphics.AQColorUtils;

/**
 * Default implementation of {@link com.ralvavan.storekit.theme.KioskThemeInterface} that will simply generate all
 * the colors needed for the view according to the primary color given in parameter
 */
public class KioskThemeImpl implements KioskThemeInterface {

    /**
     * The constructor always replaces these -1 values (opaque white as an ARGB int), so the
     * getters never return them.
     */
    @ColorInt
    protected int _primaryOppositeColor = -1;
    @ColorInt
    protected int _primaryDarkColor = -1;
    @ColorInt
    protected int _primaryDarkColorWithAlpha = -1;

    @ColorInt
    protected int _primaryColor;
    @ColorInt
    protected int _primaryTitleColor;
    @ColorInt
    protected int _primarySubtitleColor;

    /**
     * Default constructor
     *
     * @param primaryColor    color, does not have any default value
     * @param primaryTitle    titleColor, does not have any default value
     * @param primarySubtitle subtitleColor, does not have any default value
     */
    public KioskThemeImpl(@ColorInt int primaryColor,
                          @ColorInt int primaryTitle,
                          @ColorInt int primarySubtitle) {
        _primaryColor = primaryColor;
        _primaryTitleColor = primaryTitle;
        _primarySubtitleColor = primarySubtitle;
        // Order matters: the opposite color is derived from the primary, the dark color from both,
        // and the alpha variant from the dark color.
        _primaryOppositeColor = AQColorUtils.getVibrantColorFromBackground(_primaryColor);
        _primaryDarkColor = AQColorUtils.getDarkestColor(_primaryColor, _primaryOppositeColor);
        // An alpha of 96 out of 255 gives about 38% opacity.
        _primaryDarkColorWithAlpha = ColorUtils.setAlphaComponent(_primaryDarkColor, 96);
    }

    @ColorInt
    @Override
    public int getPrimaryColor() {
        return _primaryColor;
    }

    @Override
    public int getPrimaryDarkColor() {
        return _primaryDarkColor;
    }

    @Override
    public int getPrimaryDarkColorWithAlpha() {
        return _primaryDarkColorWithAlpha;
    }

    @ColorInt
    @Override
    public int getPrimaryOppositeColor() {
        return _primaryOppositeColor;
    }

    @ColorInt
    @Override
    public int getPrimarySubtitleColor() {
        return _primarySubtitleColor;
    }

    @ColorInt
    @Override
    public int getPrimaryTitleColor() {
        return _primaryTitleColor;
    }

    @Override
    public int getStatusBarColor(@ColorInt int color) {
        if (color == 0) {
            color = getPrimaryColor();
        }

        return AQColorUtils.shiftLuminosity(color, -0.1f);
    }
}
