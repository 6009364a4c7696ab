package com.ralvavan.storekit.controller.listener.subscription;

import com.ralvavan.dp.kioskkit.model.Product;

import java.util.List;

/**
 * Receives the subscription products of a request
 */
public interface SubscriptionsListener extends SubscriptionErrorListener {

    void callback(String requestSource, List<Product> products);
}
