/*
 * Binds the shared store-element DAO behaviour to StoreElementBanner rows without adding methods,
 * so deletes and lookups go by storeModelId through StoreElementDaoImpl.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementBannerDaoInterface;
import com.ralvavan.storekit.entity.StoreElementBanner;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementBannerDaoImpl extends StoreElementDaoImpl<StoreElementBanner> implements StoreElementBannerDaoInterface {

    public StoreElementBannerDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementBanner.class);
    }
}
