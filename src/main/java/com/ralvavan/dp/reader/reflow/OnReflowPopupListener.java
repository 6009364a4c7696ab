package com.ralvavan.dp.reader.reflow;

/**
 * Told when the reflow popup asks to open the reflow view.
 */
public interface OnReflowPopupListener {

    void onGoToReflow();
}
