/*
 * Receives a title's issues after an update. LatestIssueForTitleUpdateTask passes an empty list,
 * never null, when the request failed.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface KioskKitIssuesListener {
    void onIssuesUpdated(Title title, List<Issue> list, ConnectionError connectionError);
}
