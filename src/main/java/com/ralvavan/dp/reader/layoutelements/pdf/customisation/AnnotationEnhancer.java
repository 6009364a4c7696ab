/*
 * Strategy that decorates a text annotation, using the page's text helper and the given draw
 * options, and returns the decorated annotation. getDefaultOptions supplies a ready-made set of
 * options.
 */
package com.ralvavan.dp.reader.layoutelements.pdf.customisation;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.PDFTextAnnotation;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.AnnotationDrawOptions;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextHelper;

/**
 * Adds a highlight, an underline or a cross-out decoration to a text annotation.
 */
public interface AnnotationEnhancer {

    PDFTextAnnotation crossOut(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions options);

    AnnotationDrawOptions getDefaultOptions();

    PDFTextAnnotation hilghlight(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions options);

    PDFTextAnnotation underline(PDFTextAnnotation annotation, PDFTextHelper helper, AnnotationDrawOptions options);
}
