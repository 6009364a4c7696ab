/*
 * Measures and draws page images side by side into one spread bitmap, and turns a page's
 * semicolon-separated index or name strings into display captions. Each concat and size method
 * first reads only image bounds through InputStreamFactory to total the widths and keep the
 * tallest height, then opens each source again to decode and draw it left to right on an RGB_565
 * canvas. PreviewConstraint picks the axis to scale against, and getSizeOfConcatBitmaps repeats
 * the power-of-two and exact-size arithmetic without decoding pixels. The caption helpers all go
 * through splitString and read the mode from the page's ReaderSettings.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Log;

import com.ralvavan.utils.Debug;
import com.ralvavan.utils.crypto.InputStreamFactory;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.commons.io.IOUtils;

public class SpreadHelper {

    private final static String LOG_TAG = "SpreadHelper";
    
    /**
     * Returns the spread at full resolution with no scaling; sources that throw are logged and
     * skipped in both passes.
     */
    public static Bitmap concatBitmaps(final List<String> bitmapUris) {
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // Only bounds are decoded here, so each stream yields outWidth and outHeight without pixel
        // memory being allocated.
        opts.inJustDecodeBounds = true;

        int boundedWidth = 0, boundedHeight = 0;
        InputStream is = null;
        for (String bitmapUri : bitmapUris) {
            try {
                is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                BitmapFactory.decodeStream(is, null, opts);
                // Widths add up because pages sit side by side, while height keeps the maximum, so
                // 600x800 and 600x900 pages give 1200x900.
                boundedWidth += opts.outWidth;
                int outHeight = opts.outHeight;
                if (boundedHeight < outHeight) {
                    boundedHeight = outHeight;
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                e.printStackTrace();
            } finally {
                // The stream is closed after every source, so each pass opens its own stream per
                // URI.
                IOUtils.closeQuietly(is);
            }
        }

        Bitmap source = Bitmap.createBitmap(boundedWidth, boundedHeight, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas();

        canvas.setBitmap(source);
        // Running x offset; each drawn page advances it by its decoded width so the next page
        // starts at its right edge.
        int xToDraw = 0;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        for (String bitmapUri : bitmapUris) {

            try {
                is = InputStreamFactory.getInstance().createFileInputStream(bitmapUri);
                Bitmap page = BitmapFactory.decodeStream(is);

                if (page != null) {
                    canvas.drawBitmap(page, xToDraw, 0, paint);
                    xToDraw+= page.getWidth();
                    // Each page is drawn and recycled right away, so at most one decoded page is
                    // held next to the spread.
                    page.recycle();
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        return source;
    }
    
    /**
     * Decodes bitmaps and concatenates them horizontally, with size constraint
     * 
     * @param bitmapUris Uris of bitmaps to decode
     * @param constraint when exact, the result is scaled so that the constrained axis has the constraint size
     * @return Bitmap, or null if the bitmaps have no size
     */
    public static Bitmap concatBitmaps(final List<String> bitmapUris, PreviewConstraint constraint) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        int boundedWidth = 0, boundedHeight = 0;
        InputStream is = null;
        for (String bitmapUri : bitmapUris) {
            try {
                is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                BitmapFactory.decodeStream(is, null, opts);
                boundedWidth += opts.outWidth;
                int outHeight = opts.outHeight;
                if (boundedHeight < outHeight) {
                    boundedHeight = outHeight;
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        
        if (Debug.LOGENABLED) {
            Log.v("concatBitmaps", boundedWidth + "/" +  boundedHeight );
        }
        
        int targetDimension;
        
        // targetDimension only records which axis the exact scaling measures; with
        // WIDTH_AND_HEIGHT it is the longer side of the spread, and an unknown orientation falls
        // back to width.
        if (constraint != null) {
            switch (constraint.orientation) {
            case PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT:
                targetDimension = boundedHeight;
                break;
            case PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH:
            default:
                targetDimension = boundedWidth;
                break;
            case PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT:
                targetDimension = Math.max(boundedWidth, boundedHeight);
                break;
            }
        } else {
            Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
            // With no constraint the width is chosen, but scaling is skipped anyway, because the
            // exact step below needs a non-null constraint.
            targetDimension = boundedWidth;
        }
        
        Bitmap source = null;
        
        // A zero total width or height means no source gave a size, and the method returns null
        // without allocating.
        if (boundedWidth != 0 && boundedHeight != 0) {
        
            // divider stays 1, so the spread is built and pages are decoded at full size before
            // any exact scaling.
            int divider = 1;
                
            source = Bitmap.createBitmap(boundedWidth / divider, boundedHeight / divider, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas();

            canvas.setBitmap(source);
            int xToDraw = 0;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    
            for (String bitmapUri : bitmapUris) {
    
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = divider;
                opt.inJustDecodeBounds = false;
                opt.inPreferredConfig = Bitmap.Config.RGB_565;
                
                try {
                    is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                    Bitmap page = BitmapFactory.decodeStream(is, null, opt);
    
                    if (page != null) {
                        canvas.drawBitmap(page, xToDraw, 0, paint);
                        xToDraw+= page.getWidth();
                        page.recycle();
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
            
            if (constraint != null && constraint.exactly) {
                int currentDimension;
                
                // The axis is picked by comparing the value, so when width and height are equal
                // the height is used, which gives the same scale.
                if (targetDimension == boundedHeight) {
                    currentDimension = source.getHeight();
                } else {
                    currentDimension = source.getWidth();
                }
                
                // Example: a 1200x900 spread with a width constraint of size 300 gives 300/1200 =
                // 0.25, so the scaled result is 300x225 after rounding.
                float exactlyScale = constraint.size / (float)currentDimension;
                
                Bitmap don = Bitmap.createScaledBitmap(source, 
                        (int) ((source.getWidth() * exactlyScale) + 0.5f), 
                        (int) ((source.getHeight() * exactlyScale) + 0.5f), true);
                // createScaledBitmap can return the same bitmap when the size does not change, so
                // the source is recycled only when a new bitmap was made.
                if (don != source) {
                    source.recycle();
                }
                source = don;
            }
        }
        
        return source;
    }
    
    /**
     * Decodes each page with its own sample size so that it fits previewSize, then draws the
     * sampled pages side by side.
     */
    public static Bitmap concatBitmaps(final List<String> bitmapUris, PreviewConstraint constraint, 
            Point previewSize) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        
        BitmapFactory.Options effectiveOpts = new BitmapFactory.Options();
        effectiveOpts.inJustDecodeBounds = true;

        // One sample size per URI, at the same index as in bitmapUris, so the drawing pass can
        // decode each page exactly as it was measured.
        int[] scales = new int[bitmapUris.size()];
        
        int boundedWidth = 0, boundedHeight = 0;
        int idx = 0;
        InputStream is = null;
        for (String bitmapUri : bitmapUris) {
            try {
                is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                
                // Real size
                BitmapFactory.decodeStream(is, null, opts);
                
                scales[idx] = getScale(opts, previewSize);
                
                // Effective size (sampled to fit the preview size)
                effectiveOpts.inSampleSize = scales[idx];
                // A bounds decode uses up the stream, so it is closed and a fresh stream opened
                // before the bounds are read again with the sample size.
                IOUtils.closeQuietly(is);
                is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                BitmapFactory.decodeStream(is, null, effectiveOpts);
                    
                // The totals add up the sampled sizes, so boundedWidth and boundedHeight describe
                // the spread after per-page sampling.
                boundedWidth += effectiveOpts.outWidth;
                int outHeight = effectiveOpts.outHeight;
                if (boundedHeight < outHeight) {
                    boundedHeight = outHeight;
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
                
            // idx moves forward even when a source throws, so scales stays aligned with bitmapUris
            // and the failed entry keeps 0.
            idx++;
        }
        
        if (Debug.LOGENABLED) {
            Log.v("concatBitmaps", boundedWidth + "/" +  boundedHeight );
        }
        
        float targetDimension;
        
        if (constraint != null) {
            switch (constraint.orientation) {
            case PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT:
                targetDimension = boundedHeight;
                break;
            case PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH:
            default:
                targetDimension = boundedWidth;
                break;
            case PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT:
                targetDimension = Math.max(boundedWidth, boundedHeight);
                break;
            }
            
            // targetDimension becomes the ratio of the chosen sampled axis to the constraint size,
            // for example 1600/400 = 4.
            targetDimension = targetDimension * (1 / (float)constraint.size);
            
            // Ratios below 1 are clamped, so a spread smaller than the constraint is never
            // enlarged here.
            if (targetDimension < 1f) {
                targetDimension = 1f;
            }
            
        } else {
            Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
            targetDimension = 1f;
        }
        
        Bitmap source = null;
        
        if (boundedWidth != 0 && boundedHeight != 0) {
        
            int divider = 1;
            
            float previewConstraintScale = targetDimension;
    
            // divider becomes the largest power of two strictly below the ratio: 5 gives 2 then 4
            // and stops at 8, so 4; a ratio of exactly 2 or 4 stops one step lower, at 1 or 2.
            if (previewConstraintScale > 1) {
                int mult = 2;
    
                // Largest power of two below the scale
                while (true) {
                    if (previewConstraintScale > mult) {
                        divider = mult;
                        mult *= 2;
                    } else {
                        break;
                    }
                }
            }
                
            // The canvas is boundedWidth and boundedHeight divided by divider, while the pages
            // below are decoded only with their per-page scales.
            source = Bitmap.createBitmap(boundedWidth / divider, boundedHeight / divider, Bitmap.Config.RGB_565);
            Canvas canvas = new Canvas();

            canvas.setBitmap(source);
            int xToDraw = 0;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            // Reset so that the drawing pass reads scales in the same order as the measuring pass.
            idx = 0;
    
            for (String bitmapUri : bitmapUris) {
    
                BitmapFactory.Options opt = new BitmapFactory.Options();
                opt.inSampleSize = scales[idx];
                opt.inJustDecodeBounds = false;
                
                // Incremented before the try so that a failed decode does not shift the scales of
                // the pages after it.
                idx++;
                
                try {
                    is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                    Bitmap page = BitmapFactory.decodeStream(is, null, opt);
    
                    if (page != null) {
                        canvas.drawBitmap(page, xToDraw, 0, paint);
                        xToDraw+= page.getWidth();
                        page.recycle();
                    }
                } catch (Exception e) {
                    Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(is);
                }
            }
        }
        
        return source;
    }
    
    /**
     * Returns a sample size from the ratio of the image bounds in options to previewSize, so
     * options must hold a finished bounds decode.
     */
    public static int getScale(BitmapFactory.Options options, Point previewSize) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;
        
        // Images within previewSize on both axes keep 1 and are not sampled.
        if (height > previewSize.y || width > previewSize.x) {
    
            // Calculate ratios of height and width to requested height and width
            final int heightRatio = Math.round((float) height / (float) previewSize.y);
            // Example: a 2000x3000 image against an 800x600 preview gives heightRatio round(5.0) =
            // 5 and widthRatio round(2.5) = 3.
            final int widthRatio = Math.round((float) width / (float) previewSize.x);
            
            // Choose the smallest ratio as inSampleSize value
            inSampleSize = heightRatio < widthRatio ? heightRatio : widthRatio;
        }
    
        return inSampleSize;
    }
    
    /**
     * Predicts the size of a scaled spread from bounds alone, with the same axis choice, ratio
     * clamp and power-of-two divider as the sampled concatBitmaps, and returns null when no source
     * gave a size.
     */
    public static Constants.Size getSizeOfConcatBitmaps(final List<String> bitmapUris, PreviewConstraint constraint) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        int boundedWidth = 0, boundedHeight = 0;
        InputStream is = null;
        for (String bitmapUri : bitmapUris) {
            try {
                is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                BitmapFactory.decodeStream(is, null, opts);
                boundedWidth += opts.outWidth;
                int outHeight = opts.outHeight;
                if (boundedHeight < outHeight) {
                    boundedHeight = outHeight;
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
        }
        
        int targetDimension;
        float previewConstraintScale;
        
        if (constraint != null) {
            switch (constraint.orientation) {
            case PreviewConstraint.PREVIEW_CONSTRAINT_HEIGHT:
                targetDimension = boundedHeight;
                break;
            case PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH:
            default:
                targetDimension = boundedWidth;
                break;
            case PreviewConstraint.PREVIEW_CONSTRAINT_WIDTH_AND_HEIGHT:
                targetDimension = Math.max(boundedWidth, boundedHeight);
                break;
            }
            
            // Example: a 1200x900 spread with a width constraint of size 300 gives a ratio of 4.
            previewConstraintScale = targetDimension * (1 / (float)constraint.size);
            
            if (previewConstraintScale < 1f) {
                previewConstraintScale = 1f;
            }
            
        } else {
            Log.w(LOG_TAG, "Preview constraint is null => can't scale preview!");
            targetDimension = boundedWidth;
            previewConstraintScale = 1f;
        }
        
        Constants.Size source = null;
        
        if (boundedWidth != 0 && boundedHeight != 0) {
        
            int divider = 1;
    
            // Same loop as in the sampled concatBitmaps: a ratio of 4 leaves divider at 2, because
            // 4 is not greater than 4.
            if (previewConstraintScale > 1) {
                int mult = 2;
    
                // Largest power of two below the scale
                while (true) {
                    if (previewConstraintScale > mult) {
                        divider = mult;
                        mult *= 2;
                    } else {
                        break;
                    }
                }
            }
            
            // Dividing in float and then casting truncates, so 1200x900 with divider 2 becomes
            // 600x450.
            int width = (int)((boundedWidth / (float)divider));
            int height = (int)((boundedHeight / (float)divider));
            
            if (constraint != null && constraint.exactly) {
                // targetDimension / divider is integer division; in the example, 300 / 600 = 0.5,
                // so the exact size becomes 300x225.
                float exactlyScale = constraint.size * 1.0f / (targetDimension / divider);
                
                width = (int) ((width * exactlyScale) + 0.5f);
                height = (int) ((height * exactlyScale) + 0.5f);
            }
            
            source = new Constants.Size(width, height);
        }
        
        return source;
    }
    
    /**
     * Reads the bounds of one image and returns {width, height}; both stay 0 when opening or
     * decoding throws.
     */
    public static int[] decodeSizeBitmaps(final String bitmapUri) {
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        int boundedWidth = 0, boundedHeight = 0;
        InputStream is = null;
        try {
            is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
            BitmapFactory.decodeStream(is, null, opts);
            boundedWidth += opts.outWidth;
            boundedHeight += opts.outHeight;
        } catch (Exception e) {
            Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(is);
        }

        return new int[] {boundedWidth, boundedHeight};
    }
    
    /**
     * Same measuring pass as the concat methods: returns the summed width and the tallest height
     * of all sources, or zeros for an empty list.
     */
    public static int[] decodeSizeBitmaps(final List<String> bitmapUris) {
        
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;

        int boundedWidth = 0, boundedHeight = 0;
        InputStream is = null;
        for (String bitmapUri : bitmapUris) {
            try {
                is = InputStreamFactory.getInstance().createInputStream(bitmapUri);
                BitmapFactory.decodeStream(is, null, opts);
                boundedWidth += opts.outWidth;
                int outHeight = opts.outHeight;
                if (boundedHeight < outHeight) {
                    boundedHeight = outHeight;
                }
            } catch (Exception e) {
                Log.d(LOG_TAG, "Can't get size of bitmap: " + bitmapUri);
                e.printStackTrace();
            } finally {
                IOUtils.closeQuietly(is);
            }
        }

        return new int[] {boundedWidth, boundedHeight};
    }

    /**
     * Splits on ';' in stored order and returns an empty list for null; String.split drops
     * trailing empty parts, so "3;4;" gives ["3", "4"].
     */
    public static List<String> splitString(String str) {
        List<String> splittedString = new ArrayList<String>();
        if (str != null) {
            String[] array = str.split(";");
            for (int i = 0; i < array.length; i++) {
                splittedString.add(array[i]);
            }
        }
        return splittedString;
    }

    /**
     * Builds a caption that joins all entries of the page with '-'.
     */
    public static String getPageCaptionForDisplay(Page page) {
        List<String> splittedString;

        // In PageIndex mode the caption uses the stored zero-based indices; otherwise it uses the
        // page name parts. This overload does not check page or its settings for null.
        if ( page.getReaderSettings().getPageCaptionSummary() != null && page.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex) ) {
            splittedString = SpreadHelper.splitString(page.getPageIndex());
            
            SortedSet<Integer> indexSortedSet = new TreeSet<Integer>();
            Iterator<Integer> iter = null;
            for (String pageIndex : splittedString) {
                // Indices are made one-based and put in a TreeSet, so they come out sorted and
                // deduplicated: "5;4" gives "5-6". A part that is not a number throws
                // NumberFormatException out of this method.
                indexSortedSet.add(Integer.parseInt(pageIndex) + 1);
            }
            
            iter = indexSortedSet.iterator();
            
            String caption = "";
            while (iter.hasNext()) {
                caption += iter.next() + "-";
            }
            
            // An empty caption means nothing was appended, so there is no trailing '-' to cut off.
            if (caption.length() == 0) {
                return caption;
            }
            
            // Removes the '-' left after the last entry.
            return caption.substring(0, caption.length() - 1);
        }

        // Name parts keep their stored order and are not deduplicated, so "A;B" shows as "A-B".
        splittedString = SpreadHelper.splitString(page.getName());
        String caption = "";
        for (String tmp : splittedString) {
            caption += tmp + "-";
        }
        if (caption.length() == 0) {
            return caption;
        }
        return caption.substring(0, caption.length() - 1);
    }

    /**
     * Returns the raw zero-based index for one side of the spread, without adding 1.
     */
    public static int getPageIndex(Page page, int pageSide) {

        List<String> splittedString = SpreadHelper.splitString(page.getPageIndex());

        int pageIndex = 0;

        // A pageSide past the end falls back to the first index, and an empty index string gives
        // 0.
        if (pageSide < splittedString.size()) {
            pageIndex = Integer.parseInt(splittedString.get(pageSide));
        } else {
            if (splittedString.size() > 0) {
                pageIndex = Integer.parseInt(splittedString.get(0));
            }
        }

        return pageIndex;
    }

    /**
     * Returns the caption for one side only, and an empty string when page or its settings are
     * null or pageSide is out of range.
     */
    public static String getPageCaptionForDisplay(Page page, int pageSide) {
        String caption = "";
        
        if (page == null) {
            return "";
        }
        
        ReaderSettings readerSettings = page.getReaderSettings();
        if (readerSettings == null) {
            return "";
        }

        try {
            List<String> splittedString;

            if (readerSettings.getPageCaptionSummary() != null && readerSettings.getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
                splittedString = SpreadHelper.splitString(page.getPageIndex());
                if (pageSide < splittedString.size()) {
                    // The stored index is zero-based, so "4" is shown as "5".
                    caption = Integer.toString(Integer.parseInt(splittedString.get(pageSide)) + 1);
                }
            } else {
                splittedString = SpreadHelper.splitString(page.getName());
                if (pageSide < splittedString.size()) {
                    caption = splittedString.get(pageSide);
                }
            }
        } catch (NullPointerException exception) {
            exception.printStackTrace();
        }

        return caption;
    }

    /**
     * Returns one display string per side, in the same mode choice as the captions, but in stored
     * order and without deduplication, unlike the joined caption.
     */
    public static List<String> getPagesDisplay(Page page) {
        List<String> displaySplittedString = new ArrayList<String>();

        if (page.getReaderSettings().getPageCaptionSummary() != null && page.getReaderSettings().getPageCaptionSummary().equals(Constants.PageCaptionSummary.PageIndex)) {
            List<String> splittedString = SpreadHelper.splitString(page.getPageIndex());
            
            SortedSet<Integer> indexSortedSet = new TreeSet<Integer>();
            
            for (String pageIndex : splittedString) {
                // Each zero-based index is turned into one-based text, so "0;1" gives ["1", "2"].
                displaySplittedString.add(Integer.valueOf(Integer.parseInt(pageIndex) + 1).toString());
            }
            
        } else {
            List<String> splittedString = SpreadHelper.splitString(page.getName());
            
            for (String tmp : splittedString) {
                displaySplittedString.add(tmp);
            }
        }

        return displaySplittedString;
    }

    /**
     * Always uses the page index whatever the caption setting, making each entry one-based and
     * joining them in stored order with '-', so "4;5" gives "5-6".
     */
    public static String getPageIndexForDisplay(Page page) {
        List<String> splittedString = SpreadHelper.splitString(page.getPageIndex());
        String caption = "";
        for (String tmp : splittedString) {
            int pageIndex = Integer.parseInt(tmp);
            pageIndex++;

            caption += pageIndex + "-";
        }
        // With no entries the empty string is returned before the trailing '-' is cut, so
        // substring never sees a negative end.
        if (caption.length() == 0) {
            return caption;
        }
        caption = caption.substring(0, caption.length() - 1);

        return caption;
    }
}
