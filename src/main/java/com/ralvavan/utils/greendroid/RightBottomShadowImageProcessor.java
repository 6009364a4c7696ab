package com.ralvavan.utils.greendroid;

import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/**
 * Adds a blurred shadow on the right and bottom sides of the image; the result is larger by the
 * shadow size.
 */
public class RightBottomShadowImageProcessor implements ImageProcessor {

    private int _shadowSize = 4;
    private int _shadowColor = Color.argb(120, 0, 0, 0);

    public void setShadowSize(int shadowSize) {
        _shadowSize = shadowSize;
    }

    public void setShadowColor(int shadowColor) {
        _shadowColor = shadowColor;
    }

    @Override
    public Bitmap processImage(Bitmap bitmap) {
        Bitmap result = Bitmap.createBitmap(bitmap.getWidth() + _shadowSize, bitmap.getHeight() + _shadowSize, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        if (_shadowSize > 0) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(_shadowColor);
            paint.setMaskFilter(new BlurMaskFilter(_shadowSize / 2f, BlurMaskFilter.Blur.NORMAL));
            canvas.drawRect(_shadowSize, _shadowSize, bitmap.getWidth() + _shadowSize / 2f, bitmap.getHeight() + _shadowSize / 2f, paint);
        }
        canvas.drawBitmap(bitmap, 0, 0, null);
        return result;
    }

    /**
     * Part of the cache key of the processed images.
     */
    @Override
    public String toString() {
        return "RightBottomShadow(" + _shadowSize + "," + Integer.toHexString(_shadowColor) + ")";
    }
}
