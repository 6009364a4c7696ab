/*
 * Receives the application user's subscriptions as a list of ProductInfo, together with the
 * connection error of the request.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.ProductInfo;

import java.util.List;

public interface OnApplicationUserSubscriptionsFinishedListener {

    void onApplicationUserSubscriptionsFinished(List<ProductInfo> userSubscriptions, ConnectionError error);
}
