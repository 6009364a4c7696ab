/*
 * Adds to AllIssuesListener an overload of onAllIssuesFinished that also takes integer flags, so
 * implementors must provide both forms.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface AllIssuesPaginatedListener extends AllIssuesListener {

    void onAllIssuesFinished(String titleId, List<IssueInfo> issuesInfo, int flags, ConnectionError error);
}
