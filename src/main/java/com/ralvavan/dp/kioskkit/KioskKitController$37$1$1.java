package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.List;

class KioskKitController$37$1$1 extends BaseAsyncTask<Void, Void, List<Issue>> {
    private ConnectionError _connectionError;
    final KioskKitController$37$1 this$0;
    final ConnectionError val$error;
    final List val$issueInfoList;

    KioskKitController$37$1$1(KioskKitController$37$1 this$0, ConnectionError connectionError, List issueInfoList) {
        this.this$0 = this$0;
        this.val$error = connectionError;
        this.val$issueInfoList = issueInfoList;
    }

    @Override
    protected List<Issue> doInBackground(Void... params) {
        // Starts as an empty list, so on failure or no results the listener gets an empty list
        // rather than null.
        List<Issue> issueList = new ArrayList();
        this._connectionError = this.val$error;
        if (ConnectionError.isSuccess(this.val$error) && this.val$issueInfoList.size() != 0) {
            // Issues are stored under the title given at call time. All of them are saved, but
            // only the available ones are returned.
            issueList = (List) CollectionsUtils.filter(this.this$0.this$0.this$0.updateIssuesInDatabase(this.this$0.this$0.val$currentTitle, this.val$issueInfoList, true), new KioskKitController$37$1$1$1(this));
        }
        return issueList;
    }

    @Override
    protected void onPostExecute(List<Issue> issueList) {
        super.onPostExecute(issueList);
        if (this.this$0.this$0.val$kioskKitIssuesListener != null) {
            this.this$0.this$0.val$kioskKitIssuesListener.onIssuesUpdated(this.this$0.this$0.val$currentTitle, issueList, this._connectionError);
        }
    }
}
