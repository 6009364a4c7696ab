/*
 * Gives every store element DAO a String id type and two operations keyed by the storeModelId
 * column. Both delegate to DaoBaseImpl with that fixed column name.
 */
package com.ralvavan.storekit.dao.implement;

import com.ralvavan.storekit.dao.interfaces.StoreElementDaoInterface;
import com.ralvavan.storekit.entity.StoreElement;
import com.j256.ormlite.support.ConnectionSource;

import java.util.List;

public abstract class StoreElementDaoImpl<T extends StoreElement> extends DaoBaseImpl<T, String>
        implements StoreElementDaoInterface<T> {

    protected StoreElementDaoImpl(ConnectionSource connectionSource, Class<T> clazz) {
        super(connectionSource, clazz);
    }

    @Override
    public int deleteStoreElements(String storeModelKey) {
        // Removes the elements whose storeModelId equals the key; returns -1 on failure.
        return super.delete("storeModelId", storeModelKey);
    }

    /**
     * Whatever the parameter is called, its value is matched against storeModelId. Returns an
     * empty list when nothing matches or the query fails.
     */
    @Override
    public List<T> queryStoreElements(String storeElementId) {
        return super.queryEqual("storeModelId", storeElementId);
    }

}
