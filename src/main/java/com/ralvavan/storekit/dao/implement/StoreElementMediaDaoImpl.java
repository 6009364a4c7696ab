/*
 * Serves StoreElementMediaBanner rows, as the generic argument shows, with the inherited
 * storeModelId-based delete and query operations and no added methods.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementMediaDaoInterface;
import com.ralvavan.storekit.entity.StoreElementMediaBanner;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementMediaDaoImpl extends StoreElementDaoImpl<StoreElementMediaBanner> implements StoreElementMediaDaoInterface {


    public StoreElementMediaDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementMediaBanner.class);
    }
}
