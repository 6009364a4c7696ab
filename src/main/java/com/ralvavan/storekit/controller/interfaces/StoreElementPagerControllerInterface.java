/*
 * Loads the items of a featured items pager element; the result is handed to the listener, not
 * returned.
 */
package com.ralvavan.storekit.controller.interfaces;

import com.ralvavan.storekit.entity.interfaces.StoreElementPagerInterface;
import com.ralvavan.storekit.listener.StoreKitFeaturedItemControllerListener;

/**
 * Controller of the featured items pager
 */
public interface StoreElementPagerControllerInterface {

    void loadFeaturedItems(StoreElementPagerInterface storeElementPager, StoreKitFeaturedItemControllerListener storeKitFeaturedItemControllerListener);
}
