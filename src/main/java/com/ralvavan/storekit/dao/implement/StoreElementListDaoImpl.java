/*
 * Applies the inherited storeModelId-based delete and query operations to StoreElementList rows.
 * Only the entity class is supplied here.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementListDaoInterface;
import com.ralvavan.storekit.entity.StoreElementList;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementListDaoImpl extends StoreElementDaoImpl<StoreElementList> implements StoreElementListDaoInterface {

    public StoreElementListDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementList.class);
    }
}
