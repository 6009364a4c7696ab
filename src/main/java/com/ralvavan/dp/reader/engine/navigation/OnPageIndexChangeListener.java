/*
 * Single callback giving the LayoutContainer whose page index changed and its new index.
 */
package com.ralvavan.dp.reader.engine.navigation;

public interface OnPageIndexChangeListener {
    void onPageIndexChange(LayoutContainer layoutContainer, int newIndex);
}
