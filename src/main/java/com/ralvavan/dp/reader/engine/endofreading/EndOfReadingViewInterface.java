package com.ralvavan.dp.reader.engine.endofreading;

/**
 * The view shown past the last page of the reader; the implementation is a View.
 */
public interface EndOfReadingViewInterface {
    int getBackgroundColor();

    int getPopupWidth();

    void toggleQuitAction(boolean enabled);

    void animationEnded();

    void addListener(EndOfReadingViewListener listener);

    void removeAllListeners();
}
