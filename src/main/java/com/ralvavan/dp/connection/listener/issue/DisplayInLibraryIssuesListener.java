/*
 * Covers three library operations, each reported with flags and an error: adding issues by id,
 * getting the user library's IssueInfo list, and removing issues by id.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

public interface DisplayInLibraryIssuesListener {

    void onAddInUserLibraryIssuesFinished(List<String> issueIds, int flags, ConnectionError error);

    void onGetUserLibraryIssuesFinished(List<IssueInfo> userLibraryIssues, int flags, ConnectionError error);

    void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, int flags, ConnectionError error);
}
