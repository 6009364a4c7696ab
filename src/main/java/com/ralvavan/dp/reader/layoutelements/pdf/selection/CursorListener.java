package com.ralvavan.dp.reader.layoutelements.pdf.selection;

/**
 * Told when a selection caret is grabbed and when it is let go.
 */
public interface CursorListener {

    void onCursorSelected(CursorManager manager);

    void onCursorLostFocus(CursorManager manager);
}
