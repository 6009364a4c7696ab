/*
 * Paints a horizontal linear gradient over the whole view after the image and borders are drawn.
 * The gradient is defined over a fixed 50-unit span, and a local matrix stretches it to the
 * measured or new width so that it runs from the left edge to the right edge. The paint's alpha
 * scales its overall opacity.
 */
package com.ralvavan.dp.kioskwidgets.view.fresco.draweeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;

import com.facebook.drawee.generic.GenericDraweeHierarchy;

public class GradientOverlayDraweeView extends BorderRoundedDraweeView {

    /**
     * By default the gradient runs from fully transparent black on the left to opaque white on the
     * right.
     */
    private static final int[] DEFAULT_GRADIENT_COLORS = new int[]{0x00000000, 0xFFFFFFFF};

    /**
     * Base width of the gradient. The matrix scales x by width / 50, so a 200-pixel view gets a
     * factor of 4 and the gradient ends at x=200.
     */
    private static final int SHADER_BASE_WIDTH = 50;
    protected LinearGradient _shader;
    protected Matrix _localMatrix;

    private Paint _overlayPaint;

    public GradientOverlayDraweeView(Context context) {
        super(context);
    }

    public GradientOverlayDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
    }

    public GradientOverlayDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GradientOverlayDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void updateShader(int[] colors, float[] positions){
        // CLAMP keeps the end colors beyond the span, and null positions spread the colors evenly.
        _shader = new LinearGradient(0, 0, SHADER_BASE_WIDTH, 0, colors, positions, Shader.TileMode.CLAMP);
        _overlayPaint.setShader(_shader);
    }

    public int getOverlayAlpha(){
        return _overlayPaint.getAlpha();
    }

    @Override
    public void init() {
        super.init();
        // init is called from the superclass constructors, so these fields are created there
        // rather than in this class's constructors, even in edit mode.
        _localMatrix = new Matrix();
        _overlayPaint = new Paint();
        setGradientColors(DEFAULT_GRADIENT_COLORS);
        _overlayPaint.setShader(_shader);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (_overlayPaint != null){
            // drawPaint fills the entire clip with the gradient paint, on top of everything drawn
            // before.
            canvas.drawPaint(_overlayPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        _localMatrix.setScale((float) getMeasuredWidth() / SHADER_BASE_WIDTH, 1f);
        _shader.setLocalMatrix(_localMatrix);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        _localMatrix.setScale((float) w / SHADER_BASE_WIDTH, 1f);
        _shader.setLocalMatrix(_localMatrix);
    }

    public void setGradientColors(int[] colors) {
        updateShader(colors, null);
        postInvalidate();
    }

    public void setGradientColors(int[] colors, float[] positions) {
        updateShader(colors, positions);
        postInvalidate();
    }

    /**
     * Set the transparency of the gradient
     * @param alpha value from 0 to 255
     */
    public void setOverlayAlpha(int alpha) {
        _overlayPaint.setAlpha(alpha);
    }
}
