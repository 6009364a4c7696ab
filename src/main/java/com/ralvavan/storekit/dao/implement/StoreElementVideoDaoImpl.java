/*
 * Applies the inherited storeModelId-based delete and query operations to StoreElementVideo rows.
 * Only the entity class is supplied here.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementVideoDaoInterface;
import com.ralvavan.storekit.entity.StoreElementVideo;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementVideoDaoImpl extends StoreElementDaoImpl<StoreElementVideo> implements StoreElementVideoDaoInterface {

    public StoreElementVideoDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementVideo.class);
    }

}
