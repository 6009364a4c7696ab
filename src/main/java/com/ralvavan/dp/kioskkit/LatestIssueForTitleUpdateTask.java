/*
 * Step that runs after the latest-issue fetch. It looks up the title by id and, when the fetch
 * succeeded with a non-empty list, stores those issues for that title through the controller. It
 * then notifies the controller's global listeners if the request asked for that, and the request's
 * own listener with the title, the stored issues and the error.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

class LatestIssueForTitleUpdateTask extends BaseAsyncTask<Void, Void, Void> {
    private ConnectionError _connectionError;
    private Title _currentTitle;
    private List<Issue> _issuesFromTitle;
    final LatestIssueForTitleListener listener;
    final List allIssues;
    final ConnectionError error;
    final String titleId;

    LatestIssueForTitleUpdateTask(LatestIssueForTitleListener listener, ConnectionError connectionError, String titleId, List allIssues) {
        this.listener = listener;
        this.error = connectionError;
        this.titleId = titleId;
        this.allIssues = allIssues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this._connectionError = this.error;
        // The list starts empty, so on an error or an empty fetch the request's listener gets an
        // empty list, not null.
        this._issuesFromTitle = new ArrayList();
        this._currentTitle = this.listener.request.controller.getTitleWithId(this.titleId);
        if (ConnectionError.isSuccess(this.error) && !this.allIssues.isEmpty()) {
            this._issuesFromTitle.addAll(this.listener.request.controller.updateIssuesInDatabase(this._currentTitle, this.allIssues, true));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Global listeners are notified before the request's own listener.
        if (this.listener.request.callGlobalListener) {
            this.listener.request.controller.performIssueListUpdated();
        }

        if (this.listener.request.kioskKitIssuesListener != null) {
            this.listener.request.kioskKitIssuesListener.onIssuesUpdated(this._currentTitle, this._issuesFromTitle, this._connectionError);
        }
    }
}
