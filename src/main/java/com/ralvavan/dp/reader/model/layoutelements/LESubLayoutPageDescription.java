/*
 * A page of a sub-layout that adds a fade size, 5 by default, and its own scroll direction in
 * LESubLayoutDescription's SCROLL_DIRECTION codes. LESubLayoutDescription.addPage copies this
 * direction from the first page added. isFlipped and isVertical apply the same code tests as that
 * class: 3 or 5 is flipped, 1 or 5 is vertical.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Page;

public class LESubLayoutPageDescription extends Page {

    public static final float FADE_SIZE_DEFAULT = 5;

    public static final int MODE_ZOOM_FILL = 3;
    public static final int MODE_ZOOM_FIT = 4;

    private float _fadeSize = FADE_SIZE_DEFAULT;

    /**
     * One of LESubLayoutDescription.SCROLL_DIRECTION_xxx
     */
    private int _scrollDirection = LESubLayoutDescription.SCROLL_DIRECTION_DEFAULT;

    public float getFadeSize() {
        return _fadeSize;
    }

    public int getScrollDirection() {
        return _scrollDirection;
    }

    public boolean isFlipped() {
        return _scrollDirection == LESubLayoutDescription.SCROLL_DIRECTION_HORIZONTAL_FLIPPED
                || _scrollDirection == LESubLayoutDescription.SCROLL_DIRECTION_VERTICAL_FLIPPED;
    }

    public boolean isVertical() {
        return _scrollDirection == LESubLayoutDescription.SCROLL_DIRECTION_VERTICAL
                || _scrollDirection == LESubLayoutDescription.SCROLL_DIRECTION_VERTICAL_FLIPPED;
    }

    public void setFadeSize(float fadeSize) {
        _fadeSize = fadeSize;
    }

    public void setScrollDirection(int scrollDirection) {
        _scrollDirection = scrollDirection;
    }

}
