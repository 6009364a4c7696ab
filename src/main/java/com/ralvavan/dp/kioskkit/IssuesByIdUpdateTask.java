/*
 * Stores the issues of a by-id reply and reports them. doInBackground saves the issue infos into
 * the database under the request's current title and keeps those that pass
 * IssuesByIdAvailabilityFilter. onPostExecute then gives that list, with the connection error, to
 * the request's issues listener if it has one.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;

class IssuesByIdUpdateTask extends BaseAsyncTask<Void, Void, List<Issue>> {
    private ConnectionError _connectionError;
    final IssuesByIdResultListener listener;
    final ConnectionError error;
    final List issueInfoList;

    IssuesByIdUpdateTask(IssuesByIdResultListener listener, ConnectionError connectionError, List issueInfoList) {
        this.listener = listener;
        this.error = connectionError;
        this.issueInfoList = issueInfoList;
    }

    @Override
    protected List<Issue> doInBackground(Void... params) {
        List<Issue> issueList = new ArrayList();
        this._connectionError = this.error;
        // On an error or an empty reply the database is left as it is, and an empty list, not
        // null, is reported.
        if (ConnectionError.isSuccess(this.error) && this.issueInfoList.size() != 0) {
            issueList = (List) CollectionsUtils.filter(this.listener.request.controller.updateIssuesInDatabase(this.listener.request.currentTitle, this.issueInfoList, true), new IssuesByIdAvailabilityFilter(this));
        }
        return issueList;
    }

    @Override
    protected void onPostExecute(List<Issue> issueList) {
        super.onPostExecute(issueList);
        // With no issues listener on the request, the stored issues are not reported anywhere from
        // here.
        if (this.listener.request.kioskKitIssuesListener != null) {
            this.listener.request.kioskKitIssuesListener.onIssuesUpdated(this.listener.request.currentTitle, issueList, this._connectionError);
        }
    }
}
