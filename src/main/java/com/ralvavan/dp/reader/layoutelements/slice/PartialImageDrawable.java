/*
 * Wraps another drawable and draws only a band of it along one axis, from startOffset to
 * startOffset + finalSize as fractions of the bounds, shifted so the band starts at the drawable's
 * edge. Invalidation and scheduling from the wrapped drawable are forwarded through this one, and
 * bounds, alpha and colour filter are passed down to it.
 */
package com.ralvavan.dp.reader.layoutelements.slice;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class PartialImageDrawable extends Drawable implements  Drawable.Callback {

    private final Drawable _fullImage;

    private boolean _verticalOrientation;

    private float _startOffset;

    private float _finalSize;

    PartialImageDrawable(Drawable fullImage, float startOffset, float finalSize, boolean verticalOrientation) {
        // Registering as callback lets the wrapped drawable's invalidations reach whatever hosts
        // this one.
        if (fullImage != null) {
            fullImage.setCallback(this);
        }
        _fullImage = fullImage;
        _startOffset = startOffset;
        _finalSize = finalSize;
        _verticalOrientation = verticalOrientation;
    }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        int width = bounds.width();
        int height = bounds.height();

        int clipped_x = 0;
        int clipped_y = 0;

        // Vertical orientation clips along x, horizontal along y, and width or height becomes the
        // band's end; e.g. width 400, offset 0.25, size 0.5: clipped_x 100, end 300, and after
        // translating by -100 the clip maps to 0..200 on screen, showing image columns 100..300.
        if (_verticalOrientation) {
            clipped_x = (int)Math.floor(_startOffset * width);
            width = (int)Math.ceil((_startOffset + _finalSize) * width);
        } else {
            clipped_y = (int)Math.floor(_startOffset * height);
            height = (int)Math.ceil((_startOffset + _finalSize) * height);
        }

        // The save and restore pair keeps the translation and clip from affecting later drawing on
        // the same canvas.
        int saveCount = canvas.save();
        canvas.translate(clipped_x * -1, clipped_y * -1);
        canvas.clipRect(clipped_x, clipped_y, width, height);

        if (_fullImage != null) {
            _fullImage.draw(canvas);
        } else {
            Log.e("PID" , "Full image is null");
        }
        canvas.restoreToCount(saveCount);
    }

    @Override public int getIntrinsicHeight() {
        if (_fullImage != null) {
            return _fullImage.getIntrinsicHeight();
        } else {
            return super.getIntrinsicHeight();
        }
    }

    @Override public int getIntrinsicWidth() {
        if (_fullImage != null) {
            return _fullImage.getIntrinsicWidth();
        } else {
            return super.getIntrinsicWidth();
        }
    }

    @Override public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    @Override public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override protected void onBoundsChange(Rect bounds) {
        // Keeps the wrapped image laid over the same bounds that draw uses for its clip
        // arithmetic.
        if (_fullImage != null)
            _fullImage.setBounds(bounds);
        super.onBoundsChange(bounds);
    }

    @Override public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override public void setAlpha(int alpha) {
        if (_fullImage != null)
            _fullImage.setAlpha(alpha);
    }

    @Override public void setBounds(Rect bounds) {
        if (_fullImage != null) {
            _fullImage.setBounds(bounds);
        } else {
            super.setBounds(bounds);
        }
    }

    @Override public void setColorFilter(ColorFilter cf) {
        if (_fullImage != null)
            _fullImage.setColorFilter(cf);
    }

    @Override public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }

    /**
     * Each setter invalidates so the next draw uses the new band.
     */
    public void setFinalSize(float ratio) {
        _finalSize = ratio;
        invalidateSelf();
    }

    public void setOffset(float offset) {
        _startOffset = offset;
        invalidateSelf();
    }

    public void setOrientation(boolean isVertical) {
        _verticalOrientation = isVertical;
        invalidateSelf();
    }
}
