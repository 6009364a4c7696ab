/*
 * Receives paginated all-issues results for a title request. A successful page goes, with its
 * title id, list and flags, to a submitted IssuesForTitleUpdateTask. A failure skips the task and
 * is reported straight to the request's optional paginated listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

class IssuesForTitleListener implements AllIssuesPaginatedListener {
    final IssuesForTitleRequest request;

    IssuesForTitleListener(IssuesForTitleRequest request) {
        this.request = request;
    }

    @Override
    public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssuesList, ConnectionError error) {
    }

    @Override
    public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssuesList, int flags, ConnectionError error) {
        if (ConnectionError.isSuccess(error)) {
            new IssuesForTitleUpdateTask(this, error, titleId, allIssuesList, flags).submit(new Void[0]);
        } else if (this.request.kioskKitIssuesPaginatedListener != null) {
            this.request.kioskKitIssuesPaginatedListener.onIssuesUpdated(null, null, flags, error);
        }
    }
}
