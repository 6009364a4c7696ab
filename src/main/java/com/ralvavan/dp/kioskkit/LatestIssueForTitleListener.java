/*
 * Callback for a latest-issue request that receives the full issue list for a title and passes the
 * title id, the list and the error to a newly submitted LatestIssueForTitleUpdateTask, whether the
 * call succeeded or failed.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

class LatestIssueForTitleListener implements AllIssuesListener {
    final LatestIssueForTitleRequest request;

    LatestIssueForTitleListener(LatestIssueForTitleRequest request) {
        this.request = request;
    }

    @Override
    public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssuesList, ConnectionError error) {
        new LatestIssueForTitleUpdateTask(this, error, titleId, allIssuesList).submit(new Void[0]);
    }
}
