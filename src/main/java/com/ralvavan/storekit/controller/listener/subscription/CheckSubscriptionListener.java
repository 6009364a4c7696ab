package com.ralvavan.storekit.controller.listener.subscription;

import java.util.List;

/**
 * Receives whether the user is subscribed
 */
public interface CheckSubscriptionListener extends SubscriptionErrorListener {

    void callback(List<String> alreadySubscribedProducts, boolean isSubscribed);
}
