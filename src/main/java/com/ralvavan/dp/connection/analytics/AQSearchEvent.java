/*
 * Search event that adds the query under search, and whether it matched anything under has_result,
 * stored as "true" or "false".
 */
package com.ralvavan.dp.connection.analytics;

import android.support.annotation.NonNull;

public class AQSearchEvent extends AQAnalyticsBaseEvent {

    @NonNull
    public AQSearchEvent setSearchTerms(String terms){
        _attr.put("search",terms);
        return this;
    }

    @NonNull
    public AQSearchEvent setSearchHasResult(boolean hasResult){
        _attr.put("has_result", "" + hasResult);
        return this;
    }

}
