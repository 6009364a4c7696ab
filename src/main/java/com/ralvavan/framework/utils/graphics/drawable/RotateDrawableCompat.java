/*
 * Wraps a drawable and draws it rotated around the center of its bounds, saving and restoring the
 * canvas so the rotation stays inside this draw call.
 */
package com.ralvavan.framework.utils.graphics.drawable;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;

import android.graphics.drawable.DrawableWrapper;

/**
 * Compat version of rotate drawable: draws the wrapped drawable rotated around the center of its bounds.
 * The angle is stored through the drawable level.
 */

public class RotateDrawableCompat extends DrawableWrapper {
    float _angle;

    public RotateDrawableCompat(Drawable actualDrawable, float angle) {
        super(actualDrawable);
        setAngle(angle);
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        final Drawable d = getDrawable();
        if (d == null) {
            return;
        }

        final Rect bounds = getBounds();

        final float px = bounds.width() / 2f;
        final float py = bounds.height() / 2f;

        final int saveCount = canvas.save();
        canvas.rotate(_angle, px + bounds.left, py + bounds.top);
        d.draw(canvas);
        canvas.restoreToCount(saveCount);
    }

    public float getAngle() {
        return _angle;
    }

    @Override
    protected boolean onLevelChange(int level) {
        super.onLevelChange(level);

        // Level 0..10000 maps linearly to -360..360 degrees, with 5000 meaning 0. Level 6250 gives
        // 1250 / 5000 * 360 = 90.
        _angle = (level - 5000) / 5000f * 360;

        return true;
    }

    public void setAngle(float angle) {
        if (angle <= 360 && angle >= -360) {
            // Inverse of the level mapping: 90 gives 10000 + (int)(-270 / 360 * 5000) = 6250. The
            // int cast makes angles move in steps of 0.072 degrees. Angles outside -360..360 are
            // ignored, so the old angle stays.
            setLevel(10000 + (int) ((angle - 360f) / 360 * 5000));
        }
    }
}
