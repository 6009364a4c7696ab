/*
 * A debug layout element with no content: every lifecycle hook is empty, its memory size is 0 and
 * it has no gesture listener. Once a description is set, it paints a translucent green background
 * and a thin black outline around its full area.
 */
package com.ralvavan.dp.reader.layoutelements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEDebugRM extends LayoutElement<LayoutElementDescription> {

    private Paint _borderPaint;
    private Rect _borderBounds;

    public LEDebugRM(Context context) {
        super(context);

        // Left and top stay 0; onSizeChanged sets right and bottom so the rectangle covers the
        // whole view.
        _borderBounds = new Rect();
        _borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        _borderPaint.setStyle(Paint.Style.STROKE);
        _borderPaint.setColor(Color.BLACK);
    }

    @Override
    public void onLoad() {
    }

    @Override
    public void onUnload() {
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStart() {
    }

    @Override
    protected long onComputeMemorySize() {
        return 0;
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return null;
    }

    @Override
    public void setLayoutElementDescription(LayoutElementDescription description) {
        super.setLayoutElementDescription(description);
        // An alpha of 96 out of 255 keeps whatever lies behind the element visible.
        setBackgroundColor(Color.argb(96, 0, 192, 0));
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For example, a 200 by 100 view gives Rect(0, 0, 200, 100).
        _borderBounds.right = w;
        _borderBounds.bottom = h;
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The paint keeps the default stroke width of 0, which Android draws as a one-pixel
        // hairline.
        canvas.drawRect(_borderBounds, _borderPaint);
    }

}
