package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementVideo;

/**
 * DAO of the StoreElementVideo rows
 */
public interface StoreElementVideoDaoInterface extends StoreElementDaoInterface<StoreElementVideo> {
}
