/*
 * Wraps a drawable and, after the wrapped content draws, fills the canvas clip with _color. _color
 * is 0 (fully transparent) until setOverlayColor is called, so by default nothing visible is
 * added.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.facebook.drawee.drawable.ForwardingDrawable;

/**
 * Drawable wrapper drawing an overlay color over its content
 */
public final class ColoredThemeDrawable extends ForwardingDrawable {

    protected int _color;

    public ColoredThemeDrawable(Drawable drawable) {
        super(drawable);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        canvas.drawColor(_color);
    }

    public void setOverlayColor(int color) {
        _color = color;
    }
}
