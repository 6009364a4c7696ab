package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import com.ralvavan.dp.reader.layoutelements.pdf.annotation.Annotation;

/**
 * Told when a made selection is to be customised and when the selection ends.
 */
public interface SelectionStageListener {

    void onCustomiseSelection(Annotation container);

    void onEndSelection();
}
