package com.ralvavan.storekit.controller.implement.restore;

/**
 * Result of a restore of purchases
 */
public enum RestoreErrorType {
    NO_ERROR,
    NOTHING_TO_RESTORE,
    GENERIC_ERROR
}
