package com.ralvavan.storekit.factory.interfaces;

/**
 * Factory of the StoreKit DTO builders
 */
public interface StoreKitDTOBuilderFactoryInterface {
}
