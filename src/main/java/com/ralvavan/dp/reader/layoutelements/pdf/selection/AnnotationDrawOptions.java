package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.graphics.Color;
import android.graphics.Paint;

/**
 * Class AnnotationDrawOptions
 *          This class defines Options to draw Annotation: a Paint and a margin.
 */

public class AnnotationDrawOptions {


    private int _margin;

    private Paint _paint;

    /**
     * Margin stays 0. The given Paint is stored as is, so later changes to it show up here.
     */
    public AnnotationDrawOptions(Paint paint) {
        _paint = paint;

    }

    public AnnotationDrawOptions(int margin) {
        // The default is a filled black paint at alpha 128 of 255, about half transparent. It is
        // set before the margin is assigned.
        init();
        _margin = margin;

    }

    private void init() {
        _paint = new Paint();
        _paint.setColor(Color.argb(128, 0, 0, 0));
        _paint.setStyle(Paint.Style.FILL);
    }

    /**
     * Only colour and style are copied into the new Paint; any other setting on the current paint
     * is lost. The default paint from the margin constructor is replaced straight away.
     */
    public AnnotationDrawOptions deepCopy() {
        Paint paint = new Paint();
        paint.setColor(_paint.getColor());
        paint.setStyle(_paint.getStyle());
        AnnotationDrawOptions options = new AnnotationDrawOptions(_margin);
        options.setPaint(paint);
        return options;
    }

    /**
     * Get Margin
     * @return margin around drawing for annotation
     */
    public int getMargin() {
        return _margin;
    }

    /**
     * Get Paint
     * @return Paint for annotation
     */
    public Paint getPaint() {
        return _paint;
    }

    /**
     * Set Margin
     * @param margin Margin around drawing for annotation
     */
    public void setMargin(int margin) {
        _margin = margin;
    }

    /**
     * Set Paint
     * @param paint Set Paint for annotation
     */
    public void setPaint(Paint paint) {
        _paint = paint;
    }
}
