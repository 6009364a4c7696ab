/*
 * Analytics event kept as a map of string attributes under fixed keys, which Gson turns into one
 * flat JSON object. The setters write into that map and return the event for chaining, and
 * subclasses add their own keys to the same map.
 */
package com.ralvavan.dp.connection.analytics;

import android.content.Context;
import android.support.annotation.NonNull;

import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

public class AQAnalyticsBaseEvent implements AQAnalyticsManager.IAQEvents {

    protected Map<String, String> _attr = new HashMap<>();
    protected long _creationDate = 0;

    //region Constructors
    public AQAnalyticsBaseEvent(Context appContext) {
        setAppId(appContext.getPackageName());
        setTimestamp(DateTimeUtils.getUTCTime());
    }

    /**
     * Without a Context no app_id is set, so the JSON lacks that key unless setAppId is called.
     */
    public AQAnalyticsBaseEvent() {
        setTimestamp(System.currentTimeMillis());
    }

    //endregion

    //region Setters
    @NonNull
    @Override
    public AQAnalyticsManager.IAQEvents setAppId(String id) {
        _attr.put("app_id", id);
        return this;
    }


    //region getters
    @NonNull
    @Override
    public String getJsonEvent(Gson gson) {
        return gson.toJson(_attr);
    }

    //endregion

    @NonNull
    @Override
    public AQAnalyticsManager.IAQEvents setTimestamp(long timeStamp) {
        _creationDate = timeStamp;
        // Stored as decimal text, so 1234 becomes "1234"; _creationDate keeps the numeric copy.
        _attr.put("date_start", "" + timeStamp);
        return this;
    }

    @NonNull
    @Override
    public AQAnalyticsManager.IAQEvents setType(String type) {
        _attr.put("action_name", type);
        return this;
    }

}
