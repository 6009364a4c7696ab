package com.ralvavan.dp.reader.engine.navigation;

/**
 * Told by a {@link Pager} while it scrolls.
 */
public interface OnPagerScrollListener {
    void onPagerScroll(Pager pager, int scrollPosX, int scrollPosY, int currentX, int currentY, int offsetX, int offsetY, int margin);
}
