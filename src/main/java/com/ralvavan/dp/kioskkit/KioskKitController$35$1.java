package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

class KioskKitController$35$1 implements AllIssuesPaginatedListener {
    final KioskKitController$35 this$0;

    KioskKitController$35$1(KioskKitController$35 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssuesList, ConnectionError error) {
    }

    @Override
    public void onAllIssuesFinished(String titleId, List<IssueInfo> allIssuesList, int flags, ConnectionError error) {
        // Failures skip the task: the listener gets a null title and null issues with the flags.
        // Success delivers a list, possibly empty.
        if (ConnectionError.isSuccess(error)) {
            new KioskKitController$35$1$1(this, error, titleId, allIssuesList, flags).submit(new Void[0]);
        } else if (this.this$0.val$kioskKitIssuesPaginatedListener != null) {
            this.this$0.val$kioskKitIssuesPaginatedListener.onIssuesUpdated(null, null, flags, error);
        }
    }
}
