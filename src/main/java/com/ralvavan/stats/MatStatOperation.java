/*
 * Reports stat events to MobileAppTracker. The tracker is initialised in the event constructor,
 * which also measures a session. process turns the current event into one MATEvent, named after
 * the page or the event type, with optional date, attributes, revenue and one item. It fires the
 * event and returns true.
 */
package com.ralvavan.stats;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.stats.MatStatSettings;
import com.ralvavan.dp.reader.model.stats.StatEvent;
import com.ralvavan.dp.reader.model.stats.StatEventType;
import com.ralvavan.dp.reader.model.stats.StatOperation;
import com.ralvavan.dp.reader.model.stats.StatSettings;
import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MATEventItem;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MatStatOperation extends StatOperation {

    public MobileAppTracker _tracker;
    public MatStatSettings _settings;

    public MatStatOperation(Context context, int repetitionCount, HashMap<String, Object> restoredData) {
        super(context, repetitionCount, restoredData);
        // This constructor always throws, so operations of this type cannot be rebuilt from
        // restored data.
        throw new UnsupportedOperationException("Not compatible, we need settings");
    }

    public MatStatOperation(Context context, StatEvent event, int repetitionCount, StatSettings settings) {
        super(context, event, repetitionCount, settings);
        // The cast requires MAT settings. The tracker is built with the application context from
        // the advertiser id and conversion key.
        _settings = (MatStatSettings) settings;

        _tracker = MobileAppTracker.init(context.getApplicationContext(), _settings.getAdvertizerID(), _settings.getConversionKey());
        // Service the install and update measurement.
        _tracker.measureSession();
    }

    @Override
    protected Boolean process(String operationToken) {

        // An empty user id is passed to the tracker as null.
        String userId = null;
        if (!TextUtils.isEmpty(currentEvent.getUserId())) {
            userId = currentEvent.getUserId();
        }
        _tracker.setUserId(userId);

        String pageName = null;
        if (!TextUtils.isEmpty(currentEvent.getPageId())) {
            pageName = currentEvent.getPageName(currentSettings.getPagePattern());
        }

        // Reading and sub-layout events are always named after the event type, even when a page
        // name was found. Any other event falls back to the type name only when it has no page id
        // or the pattern gives null.
        if (pageName == null || (currentEvent.getType() == StatEventType.READ || currentEvent.getType() == StatEventType.SUBLAYOUT)) {
            pageName = currentEvent.getType().toString();
        }

        MATEvent event = new MATEvent(pageName);

        if (currentEvent.getDate() != null) {
            event.withDate1(currentEvent.getDate());
        }
        String sku = currentEvent.getSku();

        String parutionId = currentEvent.getIssueId();
        // A non-empty SKU takes attribute1. Otherwise a non-empty issue id takes attribute1 and
        // the issue name takes attribute2.
        if (!TextUtils.isEmpty(sku)) {
            event.withAttribute1(sku);

        } else if (!TextUtils.isEmpty(parutionId)) {
            event.withAttribute2(currentEvent.getIssueName());
            event.withAttribute1(parutionId);
        }


        String price = currentEvent.getPrice();

        // Revenue and currency are set together only when the price parses; a bad price leaves
        // both unset.
        if (!TextUtils.isEmpty(price)) {
            try {
                double dPrice = Double.parseDouble(price);
                event.withRevenue(dPrice);
                event.withCurrencyCode(currentEvent.getCurrency());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String itemName = currentEvent.getItemName();

        if (!TextUtils.isEmpty(itemName)) {
            List<MATEventItem> items = new ArrayList<MATEventItem>();
            MATEventItem item = new MATEventItem(itemName);
            items.add(item);
            event.withEventItems(items);

            // The item name fills attribute2 only when the issue branch did not already set it.
            if (event.getAttribute2() == null) {
                event.withAttribute2(itemName);
            }
        }

        // Fire the event.
        _tracker.measureEvent(event);

        return Boolean.TRUE;
    }
}
