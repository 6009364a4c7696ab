/*
 * Receives featured items in the connection layer's model rather than the kioskkit model, with
 * their key and language.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import java.util.List;

public interface KioskKitFeaturedItemsListener {
    void onFeaturedItemsRetrieved(List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItems, String key, String lang, ConnectionError error);
}
