package com.ralvavan.storekit.entity.interfaces;

/**
 * A native view store element
 */
public interface StoreElementNativeInterface extends StoreElementInterface {
}
