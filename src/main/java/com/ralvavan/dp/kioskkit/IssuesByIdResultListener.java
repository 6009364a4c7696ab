/*
 * Connection callback for an issues-by-id request that passes the issue list and the error to a
 * new IssuesByIdUpdateTask and submits it, whether the call succeeded or failed.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

class IssuesByIdResultListener implements IssuesByIdListener {
    final IssuesByIdRequest request;

    IssuesByIdResultListener(IssuesByIdRequest request) {
        this.request = request;
    }

    @Override
    public void onIssuesByIdFinished(List<IssueInfo> issueList, ConnectionError error) {
        new IssuesByIdUpdateTask(this, error, issueList).submit(new Void[0]);
    }
}
