/*
 * Receives the featured items obtained through the connection helper as a list, with the request's
 * connection error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.FeaturedItem;

import java.util.List;

public interface OnConnectionHelperFeaturedItemsListener {

    void onGetFeaturedItems(List<FeaturedItem> featuredItems, ConnectionError error);
}
