package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementGrid;

/**
 * DAO of the StoreElementGrid rows
 */
public interface StoreElementGridDaoInterface extends StoreElementDaoInterface<StoreElementGrid> {
}
