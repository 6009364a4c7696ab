package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextSelector.SelectStrategy;
import com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextSelector.SelectionDirection;

/**
 * Corrects the bounds of a selection after it moved.
 */
public interface SelectionPolisher {

    void polish(SelectStrategy strategy, TextExcerpt excerpt, SelectionDirection direction, PDFTextHelper helper);
}
