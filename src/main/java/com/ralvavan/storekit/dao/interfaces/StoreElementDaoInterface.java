package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElement;

import java.util.List;

/**
 * DAO of the store elements of a store model
 *
 * @param <T> the store element type
 */
public interface StoreElementDaoInterface<T extends StoreElement> extends DaoBaseInterface<T, String> {

    int deleteStoreElements(String storeModelKey);

    List<T> queryStoreElements(String storeElementId);
}
