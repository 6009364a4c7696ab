/*
 * Contract for loading subscription products and titles for the offers screen; each method returns
 * void and reports through a listener that extends SubscriptionErrorListener, so any failure
 * arrives as an error message string.
 */
package com.ralvavan.storekit.controller.interfaces.subscription;

import com.ralvavan.storekit.controller.listener.subscription.SubscriptionsListener;
import com.ralvavan.storekit.controller.listener.subscription.TitlesSubscriptionListener;

import java.util.List;

/**
 * Controller of the subscription offers screen
 */
public interface SubscriptionControllerInterface {

    void retrieveAllUserSubscriptions(SubscriptionsListener listener);

    /**
     * The user variant below takes the same arguments, so the two differ only in which products
     * the implementation selects.
     */
    void retrieveProductsFromTitleID(String titleID, SubscriptionsListener listener);

    void retrieveSubscriptionsBySku(List<String> titleIds, SubscriptionsListener listener);

    void retrieveTitlesByIDs(List<String> titleIDs, TitlesSubscriptionListener listener);

    void retrieveUserProductsFromTitleID(String titleID, SubscriptionsListener listener);
}
