package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;

class KioskKitController$35$1$1 extends BaseAsyncTask<Void, Void, Void> {
    private ConnectionError _connectionError;
    private Title _currentTitle;
    private List<Issue> _issuesFromTitle;
    final KioskKitController$35$1 this$0;
    final List val$allIssues;
    final ConnectionError val$error;
    final int val$flags;
    final String val$titleId;

    KioskKitController$35$1$1(KioskKitController$35$1 this$0, ConnectionError error, String titleId, List allIssues, int flags) {
        this.this$0 = this$0;
        this.val$error = error;
        this.val$titleId = titleId;
        this.val$allIssues = allIssues;
        this.val$flags = flags;
    }

    @Override
    protected Void doInBackground(Void... params) {
        this._connectionError = this.val$error;
        this._issuesFromTitle = new ArrayList();
        this._currentTitle = this.this$0.this$0.this$0.getTitleWithId(this.val$titleId);
        if (ConnectionError.isSuccess(this.val$error) && !this.val$allIssues.isEmpty()) {
            // Every returned issue is written to the database first. The filter below narrows only
            // what the listener sees, so the stored and reported lists can differ.
            this._issuesFromTitle.addAll(this.this$0.this$0.this$0.updateIssuesInDatabase(this._currentTitle, this.val$allIssues, true));
            this._issuesFromTitle = (List) CollectionsUtils.filter(this._issuesFromTitle, new KioskKitController$35$1$1$1(this));
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The global issue list notice depends only on the flag. The flags value from the request
        // is passed back unchanged.
        if (this.this$0.this$0.val$callGlobalListener) {
            this.this$0.this$0.this$0.performIssueListUpdated();
        }

        if (this.this$0.this$0.val$kioskKitIssuesPaginatedListener != null) {
            this.this$0.this$0.val$kioskKitIssuesPaginatedListener.onIssuesUpdated(this._currentTitle, this._issuesFromTitle, this.val$flags, this._connectionError);
        }
    }
}
