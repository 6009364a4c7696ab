/*
 * Contract for subscribing to a single Product; a tag and a developer payload string travel with
 * the request, and the outcome goes to a SubscriptionListener.
 */
package com.ralvavan.storekit.controller.interfaces.subscription;

import com.ralvavan.dp.kioskkit.listener.product.SubscriptionListener;
import com.ralvavan.dp.kioskkit.model.Product;

/**
 * Controller of the subscription to one product
 */
public interface ItemSubscriptionControllerInterface {

    void subscribe(Product product, String tag, String developerPayload, SubscriptionListener callback);
}
