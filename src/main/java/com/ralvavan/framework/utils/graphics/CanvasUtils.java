/*
 * Debug and text drawing helpers that draw with the caller's Paint. Where they change its color,
 * style or stroke width, they put the old values back before returning.
 */
package com.ralvavan.framework.utils.graphics;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.text.TextPaint;

public class CanvasUtils {

    /**
     * Draws the box with the paint as given, then both diagonals and all four edges in
     * semi-transparent black. The color is put back at the end, so the caller's paint keeps its
     * own color.
     */
    public static void debugRect(Canvas canvas, float left, float top, float right, float bottom, Paint paint) {
        int color = paint.getColor();
        canvas.drawRect(left, top, right, bottom, paint);
        {
            paint.setColor(0x60000000);
            canvas.drawLine(left, top, right, bottom, paint);
            canvas.drawLine(left, bottom, right, top, paint);
            canvas.drawLine(left, top, left, bottom, paint);
            canvas.drawLine(left, top, right, top, paint);
            canvas.drawLine(right, top, right, bottom, paint);
            canvas.drawLine(left, bottom, right, bottom, paint);
        }
        paint.setColor(color);
    }

    public static void debugRect(Canvas canvas, RectF rect, Paint paint) {
        debugRect(canvas, rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    public static void debugRect(Canvas canvas, Rect rect, Paint paint) {
        debugRect(canvas, rect.left, rect.top, rect.right, rect.bottom, paint);
    }

    /**
     * Draws the text twice: first as a thick translucent stroke, then in the paint's own color,
     * style and stroke width on top, which gives the text a halo.
     */
    public static void debugText(Canvas canvas, String text, float x, float y, Paint paint) {
        int color = paint.getColor();
        Paint.Style style = paint.getStyle();
        float strokeWidth = paint.getStrokeWidth();
        paint.setColor(0x60000000);
        paint.setStyle(Paint.Style.STROKE);
        // The halo is a sixth of the text size, but at least 2px: 36px text gives 6, and 9px text
        // gives 1.5, which is raised to 2.
        paint.setStrokeWidth(Math.max(paint.getTextSize() / 6, 2.f));
        canvas.drawText(text, x, y, paint);
        paint.setColor(color);
        paint.setStyle(style);
        paint.setStrokeWidth(strokeWidth);
        canvas.drawText(text, x, y, paint);
    }

    public static void drawUnwrapableTextInRect(@NonNull Canvas canvas, @NonNull String text,
            @NonNull RectF zone, @NonNull TextPaint paint) {
        // Ascent is negative, so ascent -30 and descent 10 give height 40 and offset 20 - 10 = 10.
        // A baseline at centerY + 10 spans centerY - 20 to centerY + 20. The text is neither
        // wrapped nor clipped. It is centered horizontally only when the paint's alignment is
        // CENTER.
        float textHeight = paint.descent() - paint.ascent();
        float textOffset = (textHeight / 2) - paint.descent();

        canvas.drawText(text, zone.centerX(), zone.centerY() + textOffset, paint);
    }
}
