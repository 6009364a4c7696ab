package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;
import java.util.Map;

class KioskKitController$37 implements Runnable {
    final KioskKitController this$0;
    final Title val$currentTitle;
    final KioskKitIssuesListener val$kioskKitIssuesListener;
    final Map val$issueFields;
    final List val$issueIds;

    KioskKitController$37(KioskKitController this$0, List issueIds, Map issueFields, Title title, KioskKitIssuesListener kioskKitIssuesListener) {
        this.this$0 = this$0;
        this.val$issueIds = issueIds;
        this.val$issueFields = issueFields;
        this.val$currentTitle = title;
        this.val$kioskKitIssuesListener = kioskKitIssuesListener;
    }

    @Override
    public void run() {
        // issueIds must be non-null. An empty list sends no request, so the listener is never
        // called.
        if (!this.val$issueIds.isEmpty()) {
            this.this$0._connectionHelper.getIssuesById(this.val$issueIds, this.val$issueFields, new KioskKitController$37$1(this));
        }
    }
}
