package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.List;

class KioskKitController$37$1 implements IssuesByIdListener {
    final KioskKitController$37 this$0;

    KioskKitController$37$1(KioskKitController$37 this$0) {
        this.this$0 = this$0;
    }

    @Override
    public void onIssuesByIdFinished(List<IssueInfo> issueList, ConnectionError error) {
        // Every result is passed on, so the listener is called after any finished request, failed
        // or not.
        new KioskKitController$37$1$1(this, error, issueList).submit(new Void[0]);
    }
}
