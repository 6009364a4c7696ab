/*
 * Receives a list of found issues with a result bundle of named values and the connection error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import java.util.HashMap;
import java.util.List;

public interface OnKioskKitIssuesListRetrievedListener {
    void onIssuesRetrieved(List<Issue> listOfFoundIssues, HashMap<String, Object> resultBundle, ConnectionError error);
}
