/*
 * Stores the result of a successful by-title lookup and reports it. doInBackground saves the title
 * and the issue through the controller and sets _issue, which onPostExecute then passes to the
 * caller's listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;

class IssueAndSourceForTitleUpdateTask extends BaseAsyncTask<Void, Void, Void> {

    final IssueAndSourceForTitleListener listener;
    final IssueInfo issueInfo;
    final SourceInfo sourceInfo;
    final ConnectionError error;

    Issue _issue;

    IssueAndSourceForTitleUpdateTask(IssueAndSourceForTitleListener listener, IssueInfo issueInfo,
                                     SourceInfo sourceInfo, ConnectionError error) {
        this.listener = listener;
        this.issueInfo = issueInfo;
        this.sourceInfo = sourceInfo;
        this.error = error;
    }

    @Override
    protected Void doInBackground(Void[] params) {
        Title title = null;
        // Precondition: issueInfo is non-null, since getTitleInfo() is called on it directly.
        TitleInfo titleInfo = issueInfo.getTitleInfo();
        // When the reply carries title data, it is converted and saved. Otherwise the title
        // already stored under the request's titleId is used.
        if (titleInfo != null) {
            title = Title.getTitleFromTitleInfo(titleInfo);
            listener.request.controller.saveTitle(title);
        } else {
            title = listener.request.controller.getTitleWithId(listener.request.titleId);
        }

        _issue = listener.request.controller.updateIssueInDatabase(title, issueInfo);
        // An issue the controller does not consider available is reported as null, while
        // sourceInfo and the error are still passed on.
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
