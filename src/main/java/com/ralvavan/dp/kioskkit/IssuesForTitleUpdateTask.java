/*
 * Stores the issues of a title page reply and reports them. doInBackground looks up the title by
 * id, saves the reply's issues into the database under it, and keeps those that pass
 * IssuesForTitleAvailabilityFilter. onPostExecute then fires the controller's global issue-list
 * notice when the request asked for it. It also gives the title, issues, flags and error to the
 * request's paginated listener, if there is one.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;

class IssuesForTitleUpdateTask extends BaseAsyncTask<Void, Void, Void> {
    private ConnectionError _connectionError;
    private Title _currentTitle;
    private List<Issue> _issuesFromTitle;
    final IssuesForTitleListener listener;
    final List allIssues;
    final ConnectionError error;
    final int flags;
    final String titleId;

    IssuesForTitleUpdateTask(IssuesForTitleListener listener, ConnectionError error, String titleId, List allIssues, int flags) {
        this.listener = listener;
        this.error = error;
        this.titleId = titleId;
        this.allIssues = allIssues;
        this.flags = flags;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this._connectionError = this.error;
        // Starts empty so that on an error or an empty reply the listener gets an empty list
        // rather than null; the title is looked up in those cases too.
        this._issuesFromTitle = new ArrayList();
        this._currentTitle = this.listener.request.controller.getTitleWithId(this.titleId);
        if (ConnectionError.isSuccess(this.error) && !this.allIssues.isEmpty()) {
            this._issuesFromTitle.addAll(this.listener.request.controller.updateIssuesInDatabase(this._currentTitle, this.allIssues, true));
            this._issuesFromTitle = (List) CollectionsUtils.filter(this._issuesFromTitle, new IssuesForTitleAvailabilityFilter(this));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The global notice and the paginated listener are independent of each other, so both can
        // fire for the same reply.
        if (this.listener.request.callGlobalListener) {
            this.listener.request.controller.performIssueListUpdated();
        }

        if (this.listener.request.kioskKitIssuesPaginatedListener != null) {
            this.listener.request.kioskKitIssuesPaginatedListener.onIssuesUpdated(this._currentTitle, this._issuesFromTitle, this.flags, this._connectionError);
        }
    }
}
