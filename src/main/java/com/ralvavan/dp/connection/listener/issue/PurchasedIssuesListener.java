/*
 * Receives the list of purchased issues as IssueInfo entries, with the connection error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface PurchasedIssuesListener {

    void onPurchasedIssuesFinished(List<IssueInfo> issuesInfo, ConnectionError error);
}
