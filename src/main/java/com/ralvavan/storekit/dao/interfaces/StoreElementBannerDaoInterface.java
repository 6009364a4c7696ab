package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementBanner;

/**
 * DAO of the StoreElementBanner rows
 */
public interface StoreElementBannerDaoInterface extends StoreElementDaoInterface<StoreElementBanner> {
}
