package com.ralvavan.dp.reader.readingmotion;

/**
 * Receives the button presses of the reading-motion detector and navigation bars.
 */
public interface INavigationBarListener {
    void toNext(Object bar);

    void toPrevious(Object bar);

    void toFirst(Object bar);

    void quit(Object bar);

    void increaseZoom();

    void decreaseZoom();

    void goToInitialRM();

    void goToReflow();
}
