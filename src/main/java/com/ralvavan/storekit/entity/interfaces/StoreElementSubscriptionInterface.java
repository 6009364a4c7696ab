package com.ralvavan.storekit.entity.interfaces;

import com.ralvavan.storekit.entity.StoreElement;

/**
 * A subscription container: shows one element to subscribers and another to the others
 */
public interface StoreElementSubscriptionInterface extends StoreElementContainerInterface {

    StoreElement getNoSubscribedStoreElement();

    StoreElement getSubscribedStoreElement();

    boolean hideSubscription();

    boolean isAutomatic();
}
