package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

class KioskKitController$32$1 implements AllIssuesListener {
    final KioskKitController$32 this$0;

    KioskKitController$32$1(KioskKitController$32 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssuesList, ConnectionError error) {
        // Every result, failed or not, goes to the task, which decides whether to touch the
        // database.
        new KioskKitController$32$1$1(this, error, titleId, allIssuesList).submit(new Void[0]);
    }
}
