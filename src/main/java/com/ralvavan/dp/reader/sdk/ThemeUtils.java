/*
 * Builds UserInterfaceService.Theme objects in three ways: from six color attributes of an Android
 * Resources.Theme, from one UI color plus one accent color, or through the nested Builder, which
 * fills each unset color from a fallback chain. Both static generators return a
 * ThemeImplWithApply, so their result can restyle a view tree, while the Builder can also return a
 * ThemeImplNoApply that only carries colors. Each theme is filled by assigning the package-private
 * fields of UserInterfaceServiceImpl.AbsThemeImpl directly.
 */
package com.ralvavan.dp.reader.sdk;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.NonNull;
import android.util.TypedValue;

import com.ralvavan.dp.reader.R;
import com.ralvavan.framework.utils.graphics.AQColorUtils;

public class ThemeUtils
{
    /**
     * Array indices follow the attribute array, so index 0 is colorPrimary and index 5 is
     * windowBackground, and each getColor returns its constant when the theme does not resolve
     * that attribute. colorPrimary becomes the UI background, colorPrimaryDark feeds both dark
     * primary and the navigation bar, and icon and divider are fixed whatever the theme holds.
     */
    @NonNull
    public static UserInterfaceService.Theme generateThemeFromAndroidTheme(Resources.Theme theme) {
        TypedArray typedArray = theme.obtainStyledAttributes(
                (new TypedValue()).data,
                new int[]{R.attr.colorPrimary, R.attr.colorPrimaryDark, android.R.attr.textColorPrimary, android.R.attr.textColorSecondary, R.attr.colorAccent, android.R.attr.windowBackground});

        // The instance initializer runs during construction, so every read from typedArray happens
        // before recycle() below. Reading after recycle would use a recycled array.
        UserInterfaceServiceImpl.ThemeImplWithApply result = new UserInterfaceServiceImpl.ThemeImplWithApply() {
            {
                _uiBackground = typedArray.getColor(0, 0xffe91e63);
                _navigationBar = _darkPrimary = typedArray.getColor(1, 0xffc2185b);
                _textPrimary = typedArray.getColor(2, 0xff212121);
                _textSecondary = typedArray.getColor(3, 0xff727272);
                _accent = typedArray.getColor(4, 0xff03a9f4);
                _windowBackground = typedArray.getColor(5, 0xff000000);
                _icon = Color.WHITE;
                _divider = 0xffb6b6b6;
            }
        };

        typedArray.recycle();
        return result;
    }

    /**
     * Dark primary and navigation bar come from uiColor with luminosity factor 0.8, plus alpha
     * factor 0.5 when uiColor is not opaque. Text primary is chosen by
     * getVibrantColorFromBackground, and text secondary scales it by 0.8. Icon and divider copy
     * the two text colors, and the window background is always opaque black.
     */
    @NonNull
    public static UserInterfaceService.Theme generateThemeFromColors(@ColorInt int uiColor, @ColorInt int accentColor)
    {
        // Scratch array passed to each AQColorUtils call in the initializer; the calls run one
        // after another, so one array serves them all.
        final float[] buffer = new float[3];

        return new UserInterfaceServiceImpl.ThemeImplWithApply() {
            {
                _uiBackground = uiColor;
                _darkPrimary = _navigationBar = AQColorUtils.isOpaque(uiColor) ?
                        AQColorUtils.scaleLuminosity(buffer, uiColor, 0.8f) :
                        AQColorUtils.scaleLuminosityAndAlpha(buffer, uiColor, 0.8f, 0.5f);

                _textPrimary = AQColorUtils.getVibrantColorFromBackground(buffer, uiColor);
                _textSecondary = AQColorUtils.scaleLuminosity(buffer, _textPrimary, 0.8f);

                _windowBackground = 0xff000000;
                _accent = accentColor;

                _icon = _textPrimary;
                _divider = _textSecondary;
            }
        };
    }

    /**
     * Each color is a boxed Integer, so null means not set and build() or buildNoApply()
     * substitutes a default. Values stay after building, so one builder can produce several
     * themes, each a new object.
     */
    public static class Builder
    {
        @ColorInt Integer mUIBackground, mWindowBackground;
        @ColorInt Integer mTextPrimary, mTextSecondary;
        @ColorInt Integer mDarkPrimary, mNavigationBar;
        @ColorInt Integer mAccent;
        @ColorInt Integer mIcon;
        @ColorInt Integer mDivider;

        UserInterfaceService.Theme _theme;

        /**
         * Fallbacks chain through earlier results, so the order of assignments matters. Text
         * primary falls back to the accent, text secondary to text primary scaled by 0.8, icon to
         * text primary and divider to text secondary. For example, setting only the UI and accent
         * colors gives an icon equal to the accent and a divider derived from it.
         */
        public UserInterfaceService.Theme build() {
            final float[] buffer = new float[3];
            UserInterfaceServiceImpl.AbsThemeImpl result = new UserInterfaceServiceImpl.ThemeImplWithApply();
            result._uiBackground = mUIBackground != null ? mUIBackground : 0xff000000;

            result._darkPrimary = mDarkPrimary != null ? mDarkPrimary :
                    (AQColorUtils.isOpaque(result._uiBackground) ?
                            AQColorUtils.scaleLuminosity(buffer, result._uiBackground, 0.8f) :
                            AQColorUtils.scaleLuminosityAndAlpha(buffer, result._uiBackground, 0.8f, 0.5f));

            // There is no setter for the navigation bar color, so it always matches dark primary,
            // whether set or derived.
            result._navigationBar = result._darkPrimary;
            result._windowBackground = mWindowBackground != null ? mWindowBackground : 0xff000000;

            result._accent = mAccent != null ? mAccent : 0xff000000;

            result._textPrimary = mTextPrimary != null ? mTextPrimary : result._accent;
            result._textSecondary = mTextSecondary != null ? mTextSecondary : AQColorUtils.scaleLuminosity(buffer, result._textPrimary, 0.8f);

            result._icon = mIcon != null ? mIcon : result._textPrimary;
            result._divider = mDivider != null ? mDivider : result._textSecondary;

            return result;
        }

        /**
         * Delegates to the static generator and ignores every color set on this builder;
         * buildFromTheme does the same.
         */
        public UserInterfaceService.Theme buildFromColors(@ColorInt int uiColor, @ColorInt int accentColor) {
            return generateThemeFromColors(uiColor, accentColor);
        }

        public UserInterfaceService.Theme buildFromTheme(Resources.Theme theme) {
            return generateThemeFromAndroidTheme(theme);
        }

        /**
         * Same defaults in the same order as build(), but the result's apply(View) leaves views
         * unchanged. A change to the fallback rules has to be made in both methods.
         */
        public UserInterfaceService.Theme buildNoApply() {
            final float[] buffer = new float[3];
            return new UserInterfaceServiceImpl.ThemeImplNoApply() {
                {
                    _uiBackground = mUIBackground != null ? mUIBackground : 0xff000000;

                    _darkPrimary = mDarkPrimary != null ? mDarkPrimary :
                            (AQColorUtils.isOpaque(_uiBackground) ?
                                    AQColorUtils.scaleLuminosity(buffer, _uiBackground, 0.8f) :
                                    AQColorUtils.scaleLuminosityAndAlpha(buffer, _uiBackground, 0.8f, 0.5f));

                    _navigationBar = _darkPrimary;
                    _windowBackground = mWindowBackground != null ? mWindowBackground : 0xff000000;

                    _accent = mAccent != null ? mAccent : 0xff000000;

                    _textPrimary = mTextPrimary != null ? mTextPrimary : _accent;
                    _textSecondary = mTextSecondary != null ? mTextSecondary : AQColorUtils.scaleLuminosity(buffer, _textPrimary, 0.8f);

                    _icon = mIcon != null ? mIcon : _textPrimary;
                    _divider = mDivider != null ? mDivider : _textSecondary;
                }
            };
        }

        /**
         * Each setter returns this for chaining; calling it again replaces the value, and a set
         * value cannot be cleared back to null.
         */
        public Builder setAccentColor(@ColorInt int color) {
            mAccent = color;
            return this;
        }

        public Builder setDarkPrimaryColor(@ColorInt int color) {
            mDarkPrimary = color;
            return this;
        }

        public Builder setDividerColor(@ColorInt int color) {
            mDivider = color;
            return this;
        }

        public Builder setIconColor(@ColorInt int color) {
            mIcon = color;
            return this;
        }

        public Builder setTextPrimaryColor(@ColorInt int color) {
            mTextPrimary = color;
            return this;
        }

        public Builder setTextSecondaryColor(@ColorInt int color) {
            mTextSecondary = color;
            return this;
        }

        public Builder setUIBackgroundColor(@ColorInt int color) {
            mUIBackground = color;
            return this;
        }

        public Builder setWindowBackgroundColor(@ColorInt int color) {
            mWindowBackground = color;
            return this;
        }
    }
}
