package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementSubscription;

/**
 * DAO of the StoreElementSubscription rows
 */
public interface StoreElementSubscriptionDaoInterface extends StoreElementDaoInterface<StoreElementSubscription> {
}
