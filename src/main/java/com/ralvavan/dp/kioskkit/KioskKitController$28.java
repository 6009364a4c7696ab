package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;

/**
 * Asks the connection helper for one source of an issue. The nested listener and task persist it
 * and notify the caller's listener, which may be null.
 */
class KioskKitController$28 implements Runnable {
    final KioskKitController this$0;
    final Issue val$issue;
    final KioskKitSourceListener val$sourceListener;
    final String val$sourceId;

    KioskKitController$28(KioskKitController this$0, Issue issue, String sourceId, KioskKitSourceListener kioskKitSourceListener) {
        this.this$0 = this$0;
        this.val$issue = issue;
        this.val$sourceId = sourceId;
        this.val$sourceListener = kioskKitSourceListener;
    }

    @Override
    public void run() {
        this.this$0._connectionHelper.getSourceFromZaveId(this.val$issue.getId(), this.val$sourceId, new KioskKitController$28$1(this));
    }
}
