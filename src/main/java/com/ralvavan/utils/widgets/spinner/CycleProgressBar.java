/*
 * Draws a white stroked arc inside the padding: a fraction of the circle set by setProgress, or,
 * while indeterminate, a fixed 90 degree arc that advances each frame by requesting another redraw
 * from onDraw.
 */
package com.ralvavan.utils.widgets.spinner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Circular progress bar: an arc of progress percent, or a turning arc while indeterminate.
 */
public class CycleProgressBar extends View {

    private static final int INDETERMINATE_SWEEP = 90;
    private static final int INDETERMINATE_STEP = 6;

    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF _bounds = new RectF();
    private int _progress;
    private boolean _indeterminate;
    private int _startAngle;

    public CycleProgressBar(Context context) {
        super(context);
        _paint.setStyle(Paint.Style.STROKE);
        _paint.setColor(Color.WHITE);
        // The stroke is 4 dp, scaled to pixels by the screen density.
        _paint.setStrokeWidth(4 * context.getResources().getDisplayMetrics().density);
    }

    public void setProgress(int progress) {
        // Clamped to 0..100, so 150 draws a full circle and -5 draws nothing.
        _progress = Math.max(0, Math.min(100, progress));
        invalidate();
    }

    public void setIndeterminateEnabled(boolean enabled) {
        _indeterminate = enabled;
        invalidate();
    }

    /**
     * Leaves the indeterminate state and shows the progress again.
     */
    public void removeIndeterminateState() {
        setIndeterminateEnabled(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Half the stroke width is inset on each side so the stroke is not clipped at the edges of
        // the view.
        float inset = _paint.getStrokeWidth() / 2;
        _bounds.set(getPaddingLeft() + inset, getPaddingTop() + inset,
                getWidth() - getPaddingRight() - inset, getHeight() - getPaddingBottom() - inset);
        if (_indeterminate) {
            canvas.drawArc(_bounds, _startAngle, INDETERMINATE_SWEEP, false, _paint);
            // Moves 6 degrees per frame and wraps at 360; the redraw request keeps the arc turning
            // as long as the flag is set.
            _startAngle = (_startAngle + INDETERMINATE_STEP) % 360;
            postInvalidateOnAnimation();
        } else {
            // Starts at -90, the top of the circle, and sweeps clockwise; 25 percent gives a 90
            // degree sweep.
            canvas.drawArc(_bounds, -90, 360f * _progress / 100, false, _paint);
        }
    }
}
