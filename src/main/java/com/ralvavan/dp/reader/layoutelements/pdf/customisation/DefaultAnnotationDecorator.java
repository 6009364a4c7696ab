/*
 * Holds default paint settings for text annotations and wraps a PDF text annotation in a
 * highlight, underline or cross-out decorator on request. Each wrapping method returns the
 * annotation unchanged when has reports a decorator of that kind, so repeated calls do not stack
 * duplicate layers. The decorator always uses the options argument it is given; the stored option
 * fields are only reachable through their getters and setters. Highlight options start as the very
 * same object as the default options, so until one is replaced, changing either one's paint
 * changes both.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import android.graphics.Color;
import android.graphics.Paint;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextCrossOut;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextHighlight;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.ZalteroTextUnderline;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.PDFTextAnnotation;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;

public class DefaultAnnotationDecorator implements AnnotationEnhancer {


    /**
     * An alpha of 140 out of 255 leaves these fill colours about 45% see-through, so the page
     * beneath still shows.
     */
    public final static int BLUE = Color.argb(140, 115, 205, 255);
    public final static int GREEN = Color.argb(140, 195, 255, 75);
    public final static int PINK = Color.argb(140, 255, 160, 230);
    public final static int GREY = Color.argb(140, 119, 136, 153);
    public final static int TRANSPARENT = Color.argb(0, 0, 0, 0);
    public final static int YELLOW = Color.argb(128, 255, 255, 101);
    /**
     * DEFAULT is the same value as BLUE, and it is the colour createDefault fills with.
     */
    public final static int DEFAULT = BLUE;


    /**
     * Field initialisers run before the constructor body, so this is already set when the
     * constructor copies it into _highlightOptions.
     */
    private AnnotationDrawOptions _defaultOptions = createDefault();
    private AnnotationDrawOptions _underlineOptions;
    private AnnotationDrawOptions _crossOutOptions;
    private AnnotationDrawOptions _highlightOptions;

    public DefaultAnnotationDecorator() {
        // The underline uses an opaque red 2-pixel stroke. Its margin of 2 is what
        // ZalteroTextUnderline adds below each rect's bottom.
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 255, 0, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        _underlineOptions = new AnnotationDrawOptions(paint);
        _underlineOptions.setMargin(2);

        // A new Paint is created so that the cross-out and underline options don't share one
        // object; recolouring one leaves the other as it is.
        paint = new Paint();
        paint.setColor(Color.argb(255, 255, 0, 0));
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);

        _crossOutOptions = new AnnotationDrawOptions(paint);

        _highlightOptions = _defaultOptions;
    }

    private AnnotationDrawOptions createDefault() {
        Paint paint = new Paint();
        paint.setColor(DEFAULT);
        paint.setStyle(Paint.Style.FILL);
        return new AnnotationDrawOptions(paint);
    }

    @Override
    public PDFTextAnnotation crossOut(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions options) {
        // Returns the same instance when a cross-out is already present, otherwise a new wrapper
        // around it.
        return annotation.has(ZalteroTextCrossOut.class) ? annotation : new ZalteroTextCrossOut(annotation, helper, options);
    }


    public AnnotationDrawOptions getCrossOutOptions() {
        return _crossOutOptions;
    }


    @Override
    public AnnotationDrawOptions getDefaultOptions() {
        return createDefault();
    }

    public AnnotationDrawOptions getHighlightOptions() {
        return _highlightOptions;
    }

    public AnnotationDrawOptions getUnderlineOptions() {
        return _underlineOptions;
    }

    public AnnotationDrawOptions get_defaultOptions() {
        return _defaultOptions;
    }

    @Override
    public PDFTextAnnotation hilghlight(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions options) {
        // Same reuse rule as crossOut, applied to the highlight decorator.
        return annotation.has(ZalteroTextHighlight.class) ? annotation : new ZalteroTextHighlight(annotation, helper, options);
    }


    public void set_crossOutOptions(AnnotationDrawOptions _crossOutOptions) {
        this._crossOutOptions = _crossOutOptions;
    }

    /**
     * Replacing the defaults does not move _highlightOptions, which still refers to the previous
     * default object.
     */
    public void set_defaultOptions(AnnotationDrawOptions _defaultOptions) {
        this._defaultOptions = _defaultOptions;
    }

    public void set_highlightOptions(AnnotationDrawOptions _highlightOptions) {
        this._highlightOptions = _highlightOptions;
    }

    public void set_underlineOptions(AnnotationDrawOptions _underlineOptions) {
        this._underlineOptions = _underlineOptions;
    }

    @Override
    public PDFTextAnnotation underline(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions options) {
        // Same reuse rule, applied to the underline decorator.
        return annotation.has(ZalteroTextUnderline.class) ? annotation : new ZalteroTextUnderline(annotation, helper, options);
    }
}
