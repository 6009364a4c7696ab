package com.ralvavan.storekit.dao.interfaces;

import com.ralvavan.storekit.entity.StoreElementCard;

/**
 * DAO of the StoreElementCard rows
 */
public interface StoreElementCardDaoInterface extends StoreElementDaoInterface<StoreElementCard> {
}
