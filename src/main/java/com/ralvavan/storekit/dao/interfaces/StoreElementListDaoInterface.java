package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementList;

/**
 * DAO of the StoreElementList rows
 */
public interface StoreElementListDaoInterface extends StoreElementDaoInterface<StoreElementList> {
}
