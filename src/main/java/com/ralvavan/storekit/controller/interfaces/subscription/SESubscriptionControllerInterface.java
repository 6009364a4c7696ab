/*
 * Contract for the subscription checks a store element makes; every method returns void, so each
 * answer comes back asynchronously through a listener.
 */
package com.ralvavan.storekit.controller.interfaces.subscription;

import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.storekit.controller.listener.subscription.CheckSubscriptionListener;
import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;

import java.util.List;

/**
 * Controller of the subscription store element
 */
public interface SESubscriptionControllerInterface {

    void isAlreadySubscribed(List<Product> specificSubscriptions, CheckSubscriptionListener listener);

    /**
     * oneAtLeast is a flag passed along with the title ids; the answer arrives through
     * CheckSubscriptionListener.callback or through its inherited error method.
     */
    void isSubscribedToTitles(List<String> titleIDs, boolean oneAtLeast, CheckSubscriptionListener listener);

    /**
     * Products found for the given SKU strings come back through SubscriptionsListener.callback
     * together with a request source string.
     */
    void retrieveSubscriptionsBySku(List<String> listOfSku, SubscriptionsListener listener);
}
