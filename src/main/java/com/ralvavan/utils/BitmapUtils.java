/*
 * Decodes, resizes, shadows and blurs Android bitmaps. The decoding paths share a two-pass
 * pattern: read only the bounds with inJustDecodeBounds, compute a power-of-two inSampleSize with
 * getSampleSize, then decode for real. The stream variant first buffers the whole stream with
 * readAll so both passes can read it. The shadow helpers draw a blurred rectangle inside the
 * padding and then the bitmap on top, and fastblur runs boxBlur over the rows and then over the
 * columns.
 */
package com.ralvavan.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;

import com.ralvavan.framework.utils.io.IOUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Bitmap helpers: sampled decoding, shadows and blur.
 */
public class BitmapUtils {

    public static long getAllocationByteCount(Bitmap bitmap) {
        return bitmap == null ? 0 : bitmap.getAllocationByteCount();
    }

    /**
     * @return the power of two sample size that keeps the decoded image at least as large as
     * the requested resolution
     */
    public static int getScale(BitmapFactory.Options bounds, Point resolution) {
        // A resolution side of zero or less leaves that axis unconstrained.
        return getSampleSize(bounds.outWidth, bounds.outHeight, resolution.x, resolution.y);
    }

    /**
     * Doubles the sample size while halving once more still keeps each constrained side at or
     * above its request. For example, width 4000 and reqWidth 900 give 2 (2000), then 4 (1000),
     * and stop before 8 (500), returning 4.
     */
    private static int getSampleSize(int width, int height, int reqWidth, int reqHeight) {
        int sampleSize = 1;
        // Without this early return, the loop condition would always hold and sampleSize would
        // never stop doubling.
        if (reqWidth <= 0 && reqHeight <= 0) {
            return sampleSize;
        }
        // A failed bounds decode leaves the out sizes at -1, which ends the loop at once and keeps
        // the sample size at 1.
        while ((reqWidth <= 0 || width / (sampleSize * 2) >= reqWidth)
                && (reqHeight <= 0 || height / (sampleSize * 2) >= reqHeight)) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    public static Bitmap getOptimizedBitmap(String path, int desiredWidth) {
        return getOptimizedBitmap(path, desiredWidth, new BitmapFactory.Options());
    }

    public static Bitmap getOptimizedBitmap(String path, int desiredWidth, BitmapFactory.Options options) {
        FileInputStream inputStream = null;
        try {
            // A missing file raises FileNotFoundException, which the catch below turns into a
            // logged null.
            inputStream = new FileInputStream(path);
            return getOptimizedBitmap(path, inputStream, desiredWidth, options);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            // Runs on success as well, so the stream is closed once decoding has finished.
            IOUtils.closeQuietly(inputStream);
        }
    }

    public static Bitmap getOptimizedBitmap(String path, InputStream inputStream, int desiredWidth) {
        return getOptimizedBitmap(path, inputStream, desiredWidth, new BitmapFactory.Options());
    }

    /**
     * Decodes the image read from inputStream (the content of path), sub-sampled by a power of
     * two while its width stays at least desiredWidth.
     */
    public static Bitmap getOptimizedBitmap(String path, InputStream inputStream, int desiredWidth, BitmapFactory.Options options) {
        byte[] data;
        try {
            // The first decode consumes the data, so the whole stream is buffered to allow a
            // second pass over the same bytes.
            data = readAll(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        // The caller's options object is modified: its flags, sample size and out fields are
        // overwritten.
        options.inJustDecodeBounds = true;
        // The returned bitmap is discarded; this pass only fills outWidth and outHeight.
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The height request is 0, so only desiredWidth drives the sampling.
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, desiredWidth, 0);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * Decodes the file at path sub-sampled to about width x height.
     */
    public static Bitmap getSampledBitmap(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // Fills only the bounds; if the file cannot be decoded, the sample size stays 1 and the
        // second decode returns null.
        BitmapFactory.decodeFile(path, options);
        options.inSampleSize = getSampleSize(options.outWidth, options.outHeight, width, height);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Decodes a file of the package (decrypted when the package is), or else an asset of that
     * path.
     */
    public static Bitmap decodeDecryptBitmapFromFileOrAsset(Context context, String path) {
        InputStream inputStream = null;
        try {
            if (new File(path).exists()) {
                inputStream = InputStreamFactory.getInstance().createInputStream(new File(path));
            } else {
                inputStream = context.getAssets().open(path);
            }
            // Decoding failures give null rather than an exception.
            return inputStream == null ? null : BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    public static Bitmap createScaledBitmapNRecycle(Bitmap bitmap, int width, int height, boolean filter) {
        // Android returns the same bitmap when the size is unchanged, and recycling it then would
        // break the returned value.
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, width, height, filter);
        if (scaled != bitmap) {
            // The input bitmap must not be used after this call.
            bitmap.recycle();
        }
        return scaled;
    }

    /**
     * @return true when every pixel of the bitmap has the same color
     */
    public static boolean isBitmapSingleColored(Bitmap bitmap) {
        if (bitmap == null) {
            return false;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Reads one row at a time rather than width times height ints, and compares every pixel
        // with the top-left one.
        int[] row = new int[width];
        int color = bitmap.getPixel(0, 0);
        for (int y = 0; y < height; y++) {
            bitmap.getPixels(row, 0, width, 0, y, width, 1);
            for (int pixel : row) {
                if (pixel != color) {
                    return false;
                }
            }
        }
        return true;
    }

    public static Bitmap addShadow(Bitmap bitmap, int padding, int shadowColor) {
        // Applies the same padding to all four sides.
        return addAllAroundShadow(bitmap, new Rect(padding, padding, padding, padding), shadowColor);
    }

    /**
     * @return a new bitmap, larger by the padding on each side, holding the bitmap over a blurred
     * shadow of its bounds
     */
    public static Bitmap addAllAroundShadow(Bitmap bitmap, Rect padding, int shadowColor) {
        if (bitmap == null) {
            return null;
        }
        // Grows the canvas by the padding; for example, a 100x80 bitmap with padding 10 on each
        // side gives 120x100.
        Bitmap result = createBitmapWithShadowInside(bitmap.getWidth() + padding.left + padding.right,
                bitmap.getHeight() + padding.top + padding.bottom, padding, shadowColor);
        // Drawn after the shadow so the bitmap covers the rectangle, leaving the blur visible only
        // in the padding.
        new Canvas(result).drawBitmap(bitmap, padding.left, padding.top, null);
        return result;
    }

    /**
     * @return a transparent bitmap with a blurred shadow drawn inside the padding
     */
    public static Bitmap createBitmapWithShadowInside(int width, int height, Rect padding, int shadowColor) {
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(shadowColor);
        // The blur radius is the smallest padding side, floored at 1 because BlurMaskFilter needs
        // a positive radius; padding (10, 4, 10, 8) gives 4.
        int radius = Math.max(1, Math.min(Math.min(padding.left, padding.right), Math.min(padding.top, padding.bottom)));
        paint.setMaskFilter(new BlurMaskFilter(radius, BlurMaskFilter.Blur.NORMAL));
        // The rectangle is inset by the padding and the blur spreads outward into it.
        new Canvas(result).drawRect(padding.left, padding.top, width - padding.right, height - padding.bottom, paint);
        return result;
    }

    public static Bitmap fastblur(Context context, Bitmap source, int radius) {
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        fastblur(context, source, result, radius);
        return result;
    }

    /**
     * Box-blurs source into destination (same size), horizontally then vertically.
     */
    public static void fastblur(Context context, Bitmap source, Bitmap destination, int radius) {
        int width = source.getWidth();
        int height = source.getHeight();
        // Holds one ARGB int per pixel, row by row.
        int[] pixels = new int[width * height];
        source.getPixels(pixels, 0, width, 0, 0, width, height);
        // A radius of zero or less copies the source unchanged.
        if (radius > 0) {
            int[] buffer = new int[pixels.length];
            // Horizontal pass: lines are the rows, step 1 moves along a row, lineStep width moves
            // to the next row.
            boxBlur(pixels, buffer, width, height, radius, 1, width);
            // Vertical pass back into pixels: lines are the columns, step width moves down a
            // column, lineStep 1 moves to the next column.
            boxBlur(buffer, pixels, height, width, radius, width, 1);
        }
        destination.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    /**
     * Blurs each line of in into out; step goes along a line, lineStep from one line to the next.
     */
    private static void boxBlur(int[] in, int[] out, int length, int lines, int radius, int step, int lineStep) {
        for (int line = 0; line < lines; line++) {
            int base = line * lineStep;
            for (int i = 0; i < length; i++) {
                int a = 0, r = 0, g = 0, b = 0, count = 0;
                // The window is clipped at the line ends, so count varies; at i=0 with radius 1
                // only pixels 0 and 1 are averaged.
                for (int k = Math.max(0, i - radius); k <= Math.min(length - 1, i + radius); k++) {
                    int pixel = in[base + k * step];
                    // The unsigned shift keeps alpha in 0 to 255 despite the sign bit.
                    a += pixel >>> 24;
                    r += (pixel >> 16) & 0xFF;
                    g += (pixel >> 8) & 0xFF;
                    b += pixel & 0xFF;
                    count++;
                }
                // Each average stays within 0 to 255, so the shifted channels never overlap.
                out[base + i * step] = ((a / count) << 24) | ((r / count) << 16) | ((g / count) << 8) | (b / count);
            }
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int read;
        // Reads 16 KB chunks until end of stream, keeping the whole content in memory.
        while ((read = inputStream.read(buffer)) != -1) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }
}
