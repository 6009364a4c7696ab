package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import java.util.List;

/**
 * Told of the selection while it is made, once it is done, and of each state change of the
 * SelectionDetector (with the states it went through).
 */
public interface OnPDFTextSelectionListener {

    void onSelection(TextExcerpt selection);

    void onSelected(TextExcerpt selection);

    void onStateChanged(List<SelectionDetector.SelectingState> history, SelectionDetector.SelectingState state);
}
