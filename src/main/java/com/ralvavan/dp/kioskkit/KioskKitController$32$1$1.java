package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;

import java.util.ArrayList;
import java.util.List;

class KioskKitController$32$1$1 extends BaseAsyncTask<Void, Void, Void> {
    private ConnectionError _connectionError;
    private Title _currentTitle;
    private List<Issue> _issuesFromTitle;
    final KioskKitController$32$1 this$0;
    final List val$allIssues;
    final ConnectionError val$error;
    final String val$titleId;

    KioskKitController$32$1$1(KioskKitController$32$1 this$0, ConnectionError connectionError, String titleId, List allIssues) {
        this.this$0 = this$0;
        this.val$error = connectionError;
        this.val$titleId = titleId;
        this.val$allIssues = allIssues;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this._connectionError = this.val$error;
        this._issuesFromTitle = new ArrayList();
        // The title is looked up even when the request failed, so the listener receives it
        // alongside the error.
        this._currentTitle = this.this$0.this$0.this$0.getTitleWithId(this.val$titleId);
        // On failure or an empty result the database is left untouched and the listener gets an
        // empty list, never null.
        if (ConnectionError.isSuccess(this.val$error) && !this.val$allIssues.isEmpty()) {
            this._issuesFromTitle.addAll(this.this$0.this$0.this$0.updateIssuesInDatabase(this._currentTitle, this.val$allIssues, true));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The global issue list notice depends only on the flag, not on whether the request
        // succeeded.
        if (this.this$0.this$0.val$callGlobalListener) {
            this.this$0.this$0.this$0.performIssueListUpdated();
        }

        if (this.this$0.this$0.val$kioskKitIssuesListener != null) {
            this.this$0.this$0.val$kioskKitIssuesListener.onIssuesUpdated(this._currentTitle, this._issuesFromTitle, this._connectionError);
        }
    }
}
