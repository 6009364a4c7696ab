/*
 * Grid contract adding a label, a minimum element count, a see-all flag and an auto-fill flag.
 */
package com.ralvavan.storekit.entity.interfaces;

/**
 * A grid store element
 */
public interface StoreElementGridInterface extends StoreElementInterface {

    String getLabel();

    int getMinNumberOfElements();

    boolean hasSeeAllButton();

    boolean isAutoFill();
}
