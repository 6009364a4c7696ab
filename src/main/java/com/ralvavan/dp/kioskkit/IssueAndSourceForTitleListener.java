/*
 * Handles the issue-and-source reply for an IssueAndSourceForTitleRequest. A success goes to
 * IssueAndSourceForTitleUpdateTask for saving, and a failure is reported to the caller's listener
 * at once.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

class IssueAndSourceForTitleListener implements IssueAndSourceListener {

    final IssueAndSourceForTitleRequest request;

    IssueAndSourceForTitleListener(IssueAndSourceForTitleRequest request) {
        this.request = request;
    }

    @Override
    public void onIssueAndSourceFinished(IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError connectionError) {
        if (ConnectionError.isSuccess(connectionError)) {
            new IssueAndSourceForTitleUpdateTask(this, issueInfo, sourceInfo, connectionError).submit();
        } else {
            // On failure nothing is saved, and the caller gets a null issue and a null source
            // along with the error. If there is no caller listener, the result is dropped.
            if (request.kioskKitIssueAndSourceListener != null) {
                request.kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, connectionError);
            }
        }
    }
}
