package com.ralvavan.storekit.entity.interfaces;

/**
 * A card store element
 */
public interface StoreElementCardInterface extends StoreElementInterface {

    String getLabel();
}
