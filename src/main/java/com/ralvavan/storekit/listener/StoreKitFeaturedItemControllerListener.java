/*
 * Single callback that delivers the loaded FeaturedItem list together with a ConnectionError
 * argument.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;

import java.util.List;

/**
 * Listener of the featured items controller
 */
public interface StoreKitFeaturedItemControllerListener {

    void featuredItemsLoaded(List<FeaturedItem> featuredItems, ConnectionError error);
}
