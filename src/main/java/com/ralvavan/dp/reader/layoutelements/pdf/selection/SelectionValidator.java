package com.ralvavan.dp.reader.layoutelements.pdf.selection;

/**
 * A rule a new selection must pass; getError tells why it failed.
 */
public interface SelectionValidator {

    boolean isValid(TextExcerpt lastSelection, TextExcerpt selectionFound, PDFTextSelector.SelectionDirection direction,
                    SelectionDetector.SelectingState currentState);

    String getError();
}
