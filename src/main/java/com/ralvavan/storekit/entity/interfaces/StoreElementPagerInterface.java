package com.ralvavan.storekit.entity.interfaces;

/**
 * A pager (featured items) store element
 */
public interface StoreElementPagerInterface extends StoreElementInterface {
}
