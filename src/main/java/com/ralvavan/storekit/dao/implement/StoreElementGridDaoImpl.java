/*
 * Applies the inherited storeModelId-based delete and query operations to StoreElementGrid rows.
 * Only the entity class is supplied here.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementGridDaoInterface;
import com.ralvavan.storekit.entity.StoreElementGrid;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementGridDaoImpl extends StoreElementDaoImpl<StoreElementGrid> implements StoreElementGridDaoInterface {

    public StoreElementGridDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementGrid.class);
    }
}
