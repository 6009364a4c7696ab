package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.graphics.PointF;

/**
 * Turns a touch point into a text selection, or grows an existing one in a direction.
 */
public interface PDFTextSelector {

    /** Which edge of the selection moves: the end (forward) or the start (backward). */
    enum SelectionDirection {
        FORWARD, BACKWARD
    }

    /** WORD snaps to whole words; STRICT takes the character under the point. */
    enum SelectStrategy {
        WORD, STRICT
    }

    TextExcerpt select(SelectStrategy type, PointF point, TextExcerpt selection, SelectionDirection direction);
}
