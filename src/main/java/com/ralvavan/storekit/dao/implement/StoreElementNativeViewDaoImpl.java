/*
 * Serves StoreElementNative rows, as the generic argument shows, with the inherited
 * storeModelId-based delete and query operations and no added methods.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementNativeViewDaoInterface;
import com.ralvavan.storekit.entity.StoreElementNative;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementNativeViewDaoImpl extends StoreElementDaoImpl<StoreElementNative> implements StoreElementNativeViewDaoInterface {

    public StoreElementNativeViewDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementNative.class);
    }
}
