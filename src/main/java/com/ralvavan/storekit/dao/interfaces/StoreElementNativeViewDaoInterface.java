package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementNative;

/**
 * DAO of the StoreElementNative rows
 */
public interface StoreElementNativeViewDaoInterface extends StoreElementDaoInterface<StoreElementNative> {
}
