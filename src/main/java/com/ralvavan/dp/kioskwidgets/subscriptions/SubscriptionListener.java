/*
 * Callbacks of a subscription flow: the outcome of each purchase and of its registration,
 * refreshes of the available and of the user's subscription lists, cancellations, and a setter
 * that gives this listener the object to tell when the user picks a subscription.
 */
package com.ralvavan.dp.kioskwidgets.subscriptions;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Product;
import java.util.List;

/**
 * Told of the subscription list and of each subscription's outcome.
 */
public interface SubscriptionListener {

    void onSubscriptionSuccess(String productId, String receipt);

    void onSubscriptionFailedRegister(String productId, ConnectionError connectionError);

    void onSubscriptionSuccess();

    void onSubscriptionFailed(String productId, ConnectionError error);

    void onSubscriptionFailed(ConnectionError error);

    void onSubscriptionAlreadyBought(String productId);

    /**
     * Overloads set a bare refresh notice apart from one that carries the product list.
     */
    void onSubscriptionsUpdated();

    void onSubscriptionsUpdated(List<Product> products);

    void onUserSubscriptionsUpdated(List<Product> products);

    void onSubscriptionsCanceled(String subscriptionKey);

    /**
     * The listener given here is the one later told of each subscription the user picks to buy.
     */
    void setOnSubscriptionActionEventListener(SubscriptionActionEventListener onSubscriptionChangedListener);
}

