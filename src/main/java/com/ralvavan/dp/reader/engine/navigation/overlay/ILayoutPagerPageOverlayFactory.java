package com.ralvavan.dp.reader.engine.navigation.overlay;

import android.content.Context;

import com.ralvavan.dp.reader.model.Page;

/**
 * Makes the view laid over each pager page.
 */
public interface ILayoutPagerPageOverlayFactory {
    AbsLayoutPagerPageOverlay createLayoutPagerPageOverlay(Context context, Page model);
}
