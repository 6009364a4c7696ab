package com.ralvavan.storekit.controller.interfaces.parallax;

/**
 * An item of a recycler view that animates itself while the list scrolls
 */
public interface StoreKitItemParallaxed {

    void animateItemInRecyclerView(int recyclerViewHeight, int dx, int dy);
}
