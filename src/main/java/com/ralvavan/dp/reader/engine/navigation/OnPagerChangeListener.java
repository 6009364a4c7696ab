package com.ralvavan.dp.reader.engine.navigation;

import com.ralvavan.dp.reader.engine.ITouchEventWell;

/**
 * Told by a {@link Pager} when it has settled on an index.
 */
public interface OnPagerChangeListener {
    void isAtIndex(Pager pager, int index, ITouchEventWell source);
}
