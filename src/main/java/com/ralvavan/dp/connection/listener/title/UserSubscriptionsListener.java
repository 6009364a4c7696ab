/*
 * Receives the user's subscriptions to the given title id as ProductInfo entries, plus the
 * connection error.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface UserSubscriptionsListener {

    void onUserSubscriptionsFinished(String titleId, List<ProductInfo> userSubscriptions, ConnectionError error);
}
