package com.ralvavan.dp.kioskwidgets.subscriptions;

import com.ralvavan.dp.kioskkit.model.Product;

/**
 * The user picked a subscription to buy.
 */
public interface SubscriptionActionEventListener {

    void onSubscriptionSelected(Product subscription);
}
