/*
 * Receives found issues grouped by title id in a map, with a result bundle of named values and the
 * error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public interface OnKioskKitIssuesMapRetrievedListener {
    void onIssuesRetrieved(Map<String, List<Issue>> issuesByTitleId, HashMap<String, Object> resultBundle, ConnectionError error);
}
