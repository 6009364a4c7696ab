package com.ralvavan.storekit.view.detailview.subscription.utils;

/**
 * How a {@link SubscriptionComparator} orders the subscription products
 */
public enum SubscriptionComparatorType {
    /** By subscription interval, the shortest first */
    INTERVAL
}
