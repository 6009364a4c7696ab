package com.ralvavan.dp.kioskwidgets.view.featureditem.listener;

import android.view.View;

/**
 * A page that moves its content while the featured item pager scrolls.
 */
public interface FeaturedItemParallaxedListener {

    void parallaxeFeaturedItemInPager(View pageView, float positionOffset);
}
