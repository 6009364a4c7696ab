/*
 * Handles the reply to an IssueAndSourceRequest. A success starts an IssueAndSourceUpdateTask that
 * stores the data, and a failure is reported right away.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;

class IssueAndSourceResultListener implements IssueAndSourceListener {

    final IssueAndSourceRequest request;

    IssueAndSourceResultListener(IssueAndSourceRequest request) {
        this.request = request;
    }

    @Override
    public void onIssueAndSourceFinished(IssueInfo issueInfo, SourceInfo sourceInfo, ConnectionError connectionError) {
        if (ConnectionError.isSuccess(connectionError)) {
            new IssueAndSourceUpdateTask(this, issueInfo, sourceInfo, connectionError).submit();
        } else {
            // The failure path skips all saving and passes a null issue and a null source with the
            // error. If there is no caller listener, nothing is reported.
            if (request.kioskKitIssueAndSourceListener != null) {
                request.kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(null, null, connectionError);
            }
        }
    }
}
