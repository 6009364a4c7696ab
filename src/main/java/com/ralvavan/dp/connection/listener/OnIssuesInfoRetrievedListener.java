/*
 * Receives a list of IssueInfo, a separate string-keyed map of extra data, and the request's
 * connection error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

public interface OnIssuesInfoRetrievedListener {

    void onIssuesInfoRetrieved(List<IssueInfo> issuesInfo, HashMap<String, Object> dataInfo, ConnectionError error);
}
