/*
 * Stand-in for the MobileAppTracker (MAT) SDK, which is not served for this build: only the
 * members the app calls. Nothing is sent anywhere; measured events are kept in memory.
 */
package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracker of one advertiser: keeps the sessions and events measured, locally.
 */
public class MobileAppTracker {

    private static MobileAppTracker sInstance;

    private final String _advertiserId;
    private final List<MATEvent> _events = Collections.synchronizedList(new ArrayList<MATEvent>());
    private String _userId;
    private int _sessions;

    private MobileAppTracker(String advertiserId) {
        _advertiserId = advertiserId;
    }

    /**
     * @return the tracker of the advertiser (the same one for the same advertiser)
     */
    public static synchronized MobileAppTracker init(Context context, String advertiserId, String conversionKey) {
        if (sInstance == null || !String.valueOf(advertiserId).equals(String.valueOf(sInstance._advertiserId))) {
            sInstance = new MobileAppTracker(advertiserId);
        }
        return sInstance;
    }

    public void measureSession() {
        _sessions++;
    }

    public void setUserId(String userId) {
        _userId = userId;
    }

    public void measureEvent(MATEvent event) {
        _events.add(event);
    }

}
