package com.ralvavan.dp.connection.analytics;

import android.support.annotation.NonNull;

//Can be extended to create specific Event : ie Issue, Product...
public class AQIssueEvent extends AQAnalyticsBaseEvent {

    @NonNull
    public AQIssueEvent setIssueId(String id) {
        _attr.put("issue_id", id);
        return this;
    }

    @NonNull
    public AQIssueEvent setIssueFree(boolean isFree) {
        _attr.put("is_free", "" + isFree);
        return this;
    }

}
