package com.ralvavan.framework.utils.graphics;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;

import java.util.Random;

/**
 * Color helpers: alpha and luminosity scaling, readable text colors.
 */
public class AQColorUtils {

    /** Contrast ratio text needs against its background to be read. */
    private static final double MIN_CONTRAST = 4.5;
    /** Contrast ratio large text (from 24px) needs. */
    private static final double MIN_CONTRAST_LARGE = 3.0;
    private static final float LARGE_TEXT_PX = 24f;

    private static final Random RANDOM = new Random();

    public static boolean isOpaque(int color) {
        return Color.alpha(color) == 0xFF;
    }

    public static int setColorAlpha(int color, byte alpha) {
        return (color & 0x00FFFFFF) | ((alpha & 0xFF) << 24);
    }

    public static int scaleAlpha(int color, float factor) {
        int alpha = Math.max(0, Math.min(255, Math.round(Color.alpha(color) * factor)));
        return (color & 0x00FFFFFF) | (alpha << 24);
    }

    public static int scaleLuminosity(int color, float factor) {
        return scaleLuminosity(new float[3], color, factor);
    }

    /**
     * Multiplies the value (HSV) of the color by factor, keeping its alpha; buffer is a float[3]
     * reused for the HSV components.
     */
    public static int scaleLuminosity(float[] buffer, int color, float factor) {
        Color.colorToHSV(color, buffer);
        buffer[2] = Math.max(0f, Math.min(1f, buffer[2] * factor));
        return Color.HSVToColor(Color.alpha(color), buffer);
    }

    public static int scaleLuminosityAndAlpha(float[] buffer, int color, float luminosityFactor, float alphaFactor) {
        return scaleAlpha(scaleLuminosity(buffer, color, luminosityFactor), alphaFactor);
    }

    /**
     * Adds delta (-1..1) to the value (HSV) of the color.
     */
    public static int shiftLuminosity(int color, float delta) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = Math.max(0f, Math.min(1f, hsv[2] + delta));
        return Color.HSVToColor(Color.alpha(color), hsv);
    }

    public static int getVibrantColorFromBackground(int background) {
        return getVibrantColorFromBackground(new float[3], background);
    }

    /**
     * @return white on a dark background, black on a light one
     */
    public static int getVibrantColorFromBackground(float[] buffer, int background) {
        return luminance(background) > 0.5 ? Color.BLACK : Color.WHITE;
    }

    /**
     * @return the color of the two with the lower luminance
     */
    public static int getDarkestColor(int color1, int color2) {
        return luminance(color1) <= luminance(color2) ? color1 : color2;
    }

    /**
     * @return the preferred color when it can be read on the background at this text size, else
     * the fallback
     */
    public static int getForegroundTextColor(int preferred, int fallback, int background, float textSizePx) {
        double needed = textSizePx >= LARGE_TEXT_PX ? MIN_CONTRAST_LARGE : MIN_CONTRAST;
        return contrast(preferred, background) >= needed ? preferred : fallback;
    }

    public static int getRandomColor() {
        return Color.rgb(RANDOM.nextInt(256), RANDOM.nextInt(256), RANDOM.nextInt(256));
    }

    /**
     * @return a filter painting everything in the color
     */
    public static ColorFilter outlineColor(int color) {
        return new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN);
    }

    public static int ARGToRGBA(int argb) {
        return (argb << 8) | (argb >>> 24);
    }

    public static int RGBAToARGB(int rgba) {
        return (rgba >>> 8) | (rgba << 24);
    }

    private static double luminance(int color) {
        return 0.2126 * channel(Color.red(color)) + 0.7152 * channel(Color.green(color))
                + 0.0722 * channel(Color.blue(color));
    }

    private static double channel(int value) {
        double c = value / 255.0;
        return c <= 0.03928 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    private static double contrast(int foreground, int background) {
        double l1 = luminance(foreground);
        double l2 = luminance(background);
        return (Math.max(l1, l2) + 0.05) / (Math.min(l1, l2) + 0.05);
    }
}
