/*
 * Applies the inherited storeModelId-based delete and query operations to StoreElementCard rows.
 * Only the entity class is supplied here.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementCardDaoInterface;
import com.ralvavan.storekit.entity.StoreElementCard;
import com.j256.ormlite.support.ConnectionSource;

public class StoreElementCardDaoImpl extends StoreElementDaoImpl<StoreElementCard> implements StoreElementCardDaoInterface {

    public StoreElementCardDaoImpl(ConnectionSource connectionSource) {
        super(connectionSource, StoreElementCard.class);
    }
}
