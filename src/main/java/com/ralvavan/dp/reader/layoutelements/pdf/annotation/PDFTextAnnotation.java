package com.ralvavan.dp.reader.layoutelements.pdf.annotation;

import android.graphics.RectF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.DisplayContext;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.TextExcerpt;

/**
 * An annotation on a run of PDF text: its excerpt, and the rects enclosing it for a display
 * context, computed through the page's text helper.
 */
public interface PDFTextAnnotation extends Annotation {

    boolean compute(boolean force);

    PDFTextAnnotation deepCopy();

    TextExcerpt getExcerpt();

    RectF[] getEnclosingRects();

    DisplayContext getContext();

    void setContext(DisplayContext displayCtx);

    void setHelper(PDFTextHelper helper);

    void update(TextExcerpt excerpt, DisplayContext context);

    PDFTextAnnotation getDecorated();

    @Override
    PDFTextAnnotation getOriginal();

    @Override
    PDFTextAnnotation remove(Class<? extends AnnotationDecorator> decorator);
}
