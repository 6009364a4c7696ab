/*
 * Listener registered through EndOfReadingViewInterface.addListener, with separate quitView and
 * quitReader paths.
 */
package com.ralvavan.dp.reader.engine.endofreading;

public interface EndOfReadingViewListener {
    void quitView();

    void quitReader();
}
