/*
 * List contract adding a label, a limit with a hasLimit flag, and a see-all flag.
 */
package com.ralvavan.storekit.entity.interfaces;

/**
 * A list store element
 */
public interface StoreElementListInterface extends StoreElementInterface {

    String getLabel();

    int getLimit();

    boolean hasLimit();

    boolean hasSeeAllButton();
}
