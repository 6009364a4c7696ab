/*
 * Animates a view from one rectangle to another by scaling it from its top-left corner and
 * translating it, both by the interpolated fraction.
 */
package com.ralvavan.utils.animation;

import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Moves and scales a view laid out at the from bounds until it covers the to bounds.
 */
public class ViewBoundsAnimation extends Animation {

    private final Rect _from;
    private final Rect _to;

    public ViewBoundsAnimation(Rect from, Rect to) {
        _from = new Rect(from);
        _to = new Rect(to);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Example: from width 100 and to width 200, at time 0.5 this gives 1 + 0.5 * (2 - 1) =
        // 1.5; max(1, ...) keeps an empty from rect from dividing by zero.
        float scaleX = 1f + interpolatedTime * ((float) _to.width() / Math.max(1, _from.width()) - 1f);
        float scaleY = 1f + interpolatedTime * ((float) _to.height() / Math.max(1, _from.height()) - 1f);
        t.getMatrix().setScale(scaleX, scaleY);
        t.getMatrix().postTranslate(interpolatedTime * (_to.left - _from.left), interpolatedTime * (_to.top - _from.top));
    }
}
