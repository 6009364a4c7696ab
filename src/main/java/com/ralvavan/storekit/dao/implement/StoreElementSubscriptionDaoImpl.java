/*
 * Binds the shared store-element DAO behaviour to StoreElementSubscription rows without adding
 * methods, so deletes and lookups go by storeModelId through StoreElementDaoImpl.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementSubscriptionDaoInterface;
import com.ralvavan.storekit.entity.StoreElementSubscription;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementSubscriptionDaoImpl extends StoreElementDaoImpl<StoreElementSubscription> implements StoreElementSubscriptionDaoInterface {

    public StoreElementSubscriptionDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementSubscription.class);
    }
}
