package com.ralvavan.dp.reader.engine;

/**
 * Told when the reader has settled on a page.
 */
public interface OnPageChangeListener {
    void onPageSelected(ReaderViewAbs readerView, int articleIndex, int pageIndex, boolean hasPageCountRemaining, ReaderViewAbs.NavigationDirection currentMoveDirection);
}
