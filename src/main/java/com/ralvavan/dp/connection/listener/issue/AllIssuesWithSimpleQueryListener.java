/*
 * Receives issues grouped into a map of string keys to IssueInfo lists, with the query's
 * connection error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;
import java.util.Map;

public interface AllIssuesWithSimpleQueryListener {

    void onAllIssuesWithSimpleQueryFinished(Map<String, List<IssueInfo>> titleIssuesInfoMap, ConnectionError error);
}
