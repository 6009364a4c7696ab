package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementPager;

/**
 * DAO of the StoreElementPager rows
 */
public interface StoreElementPagerDaoInterface extends StoreElementDaoInterface<StoreElementPager> {
}
