/*
 * Stores a successful issue-and-source reply and reports it. doInBackground resolves the title,
 * saves the SKUs and the issue, and keeps the resulting issue in _issue for onPostExecute to hand
 * to the caller's listener. Unlike the by-title variant, it also saves SKUs for the issue.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;

class IssueAndSourceUpdateTask extends BaseAsyncTask<Void, Void, Void> {

    final IssueAndSourceResultListener listener;
    final IssueInfo issueInfo;
    final SourceInfo sourceInfo;
    final ConnectionError error;
    Issue _issue;

    IssueAndSourceUpdateTask(IssueAndSourceResultListener listener, IssueInfo issueInfo,
                             SourceInfo sourceInfo, ConnectionError error) {
        this.listener = listener;
        this.issueInfo = issueInfo;
        this.sourceInfo = sourceInfo;
        this.error = error;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        Title title = null;
        // issueInfo must be non-null here, since getTitleInfo() is called on it directly.
        TitleInfo titleInfo = issueInfo.getTitleInfo();
        // Title data in the reply takes priority and is saved. Otherwise the title is looked up by
        // the titleId given to the request.
        if (titleInfo != null) {
            title = Title.getTitleFromTitleInfo(titleInfo);
            listener.request.controller.saveTitle(title);
        } else {
            title = listener.request.controller.getTitleWithId(listener.request.titleId);
        }
        listener.request.controller.saveSkusForIssueInfo(issueInfo);
        _issue = listener.request.controller.updateIssueInDatabase(title, issueInfo);
        // Issues the controller reports as unavailable reach the listener as null, alongside the
        // unchanged sourceInfo and error.
        if (!listener.request.controller.isIssueAvailable(_issue)) {
            _issue = null;
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if (listener.request.kioskKitIssueAndSourceListener != null) {
            listener.request.kioskKitIssueAndSourceListener.onIssueAndSourceRetrieved(_issue, sourceInfo, error);
        }
    }
}
