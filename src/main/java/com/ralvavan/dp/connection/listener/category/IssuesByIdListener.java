/*
 * Receives IssueInfo entries for requested ids as one list, with the connection error.
 */
package com.ralvavan.dp.connection.listener.category;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface IssuesByIdListener {

    void onIssuesByIdFinished(List<IssueInfo> issuesInfo, ConnectionError error);
}
