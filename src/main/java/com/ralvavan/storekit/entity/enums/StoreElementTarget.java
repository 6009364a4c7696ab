package com.ralvavan.storekit.entity.enums;

/**
 * Where the link of a store element opens
 */
public enum StoreElementTarget {

    /** The link is opened in the same window. **/
    _self,
    /** The link is opened in a new window. **/
    _blank
}
