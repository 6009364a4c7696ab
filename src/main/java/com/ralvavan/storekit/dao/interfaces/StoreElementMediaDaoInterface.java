package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementMediaBanner;

/**
 * DAO of the StoreElementMediaBanner rows
 */
public interface StoreElementMediaDaoInterface extends StoreElementDaoInterface<StoreElementMediaBanner> {
}
