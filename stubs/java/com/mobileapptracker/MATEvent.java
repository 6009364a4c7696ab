/*
 * Stand-in for the MobileAppTracker (MAT) SDK, which is not served for this build: only the
 * members the app calls. Nothing is sent anywhere; measured events are kept in memory.
 */
package com.mobileapptracker;

import java.util.Date;
import java.util.List;

/**
 * An event to measure, with its attributes.
 */
public class MATEvent {

    private final String _name;
    private Date _date1;
    private String _attribute1;
    private String _attribute2;
    private double _revenue;
    private String _currencyCode;
    private List<MATEventItem> _eventItems;

    public MATEvent(String name) {
        _name = name;
    }

    public MATEvent withDate1(Date date) {
        _date1 = date;
        return this;
    }

    public MATEvent withAttribute1(String attribute) {
        _attribute1 = attribute;
        return this;
    }

    public MATEvent withAttribute2(String attribute) {
        _attribute2 = attribute;
        return this;
    }

    public String getAttribute2() {
        return _attribute2;
    }

    public MATEvent withRevenue(double revenue) {
        _revenue = revenue;
        return this;
    }

    public MATEvent withCurrencyCode(String currencyCode) {
        _currencyCode = currencyCode;
        return this;
    }

    public MATEvent withEventItems(List<MATEventItem> items) {
        _eventItems = items;
        return this;
    }
}
