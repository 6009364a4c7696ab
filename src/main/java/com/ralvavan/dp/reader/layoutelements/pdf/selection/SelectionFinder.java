package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.graphics.PointF;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextSelector.SelectionDirection;

/**
 * Finds the character index a selection edge should move to for a point; negative when none.
 */
public interface SelectionFinder {

    int getIndex(TextExcerpt excerpt, PointF point, SelectionDirection direction, PDFTextHelper helper);
}
