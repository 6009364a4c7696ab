/*
 * Receives issues from a simple query, grouped in a map keyed by title id, with the connection
 * error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.List;
import java.util.Map;

public interface KioskKitIssuesWithSimpleQueryListener {
    void onIssuesWithSimpleQueryRetrieved(Map<String, List<Issue>> issuesByTitleId, ConnectionError error);
}
