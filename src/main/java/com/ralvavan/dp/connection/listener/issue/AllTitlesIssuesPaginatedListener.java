/*
 * Receives IssueInfo entries for several title ids at once, with a moreToLoad flag and the
 * connection error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface AllTitlesIssuesPaginatedListener {

    void onAllIssuesFinished(List<String> titleIds, List<IssueInfo> issuesInfo, boolean moreToLoad, ConnectionError error);
}
