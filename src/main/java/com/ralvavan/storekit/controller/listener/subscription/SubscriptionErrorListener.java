package com.ralvavan.storekit.controller.listener.subscription;

/**
 * Receives the error message of a subscription request
 */
public interface SubscriptionErrorListener {

    void error(String errorMessage);
}
