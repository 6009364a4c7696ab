/*
 * Stand-in for the MobileAppTracker (MAT) SDK, which is not served for this build: only the
 * members the app calls. Nothing is sent anywhere; measured events are kept in memory.
 */
package com.mobileapptracker;

/**
 * An item of a measured event.
 */
public class MATEventItem {

    private final String _itemName;

    public MATEventItem(String itemName) {
        _itemName = itemName;
    }

}
