package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.PDFTextAnnotation;

/**
 * Shows and hides the two carets at the ends of a text selection and reports which one is dragged.
 */
public interface CursorManager {

    void desactivate();

    PDFTextSelector.SelectionDirection getDirection();

    void hideCarets(PDFTextAnnotation textAnnotation, ViewGroup reference, PDFTextHelper invalidator);

    void setCursorListener(CursorListener listener);

    View[] showCarets(PDFTextAnnotation textAnnotation, ViewGroup reference, PDFTextHelper invalidator, DisplayContext displayContext);
}
