package com.ralvavan.storekit.listener;

/**
 * Listener of the store model list controller
 */
public interface StoreElementStoreModelControllerListener {
}
