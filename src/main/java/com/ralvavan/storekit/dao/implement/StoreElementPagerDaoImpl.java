/*
 * Applies the inherited storeModelId-based delete and query operations to StoreElementPager rows.
 * Only the entity class is supplied here.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementPagerDaoInterface;
import com.ralvavan.storekit.entity.StoreElementPager;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementPagerDaoImpl extends StoreElementDaoImpl<StoreElementPager> implements StoreElementPagerDaoInterface {

    public StoreElementPagerDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementPager.class);
    }
}
