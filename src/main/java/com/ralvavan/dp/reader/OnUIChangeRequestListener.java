/*
 * Callback asking the reader to show or hide its interface.
 */
package com.ralvavan.dp.reader;

public interface OnUIChangeRequestListener {
    void toggleReaderUI();
}
