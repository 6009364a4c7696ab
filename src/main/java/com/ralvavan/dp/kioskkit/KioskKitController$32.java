package com.ralvavan.dp.kioskkit;

import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;

import java.util.Date;

class KioskKitController$32 implements Runnable {
    final KioskKitController this$0;
    final boolean val$callGlobalListener;
    final KioskKitIssuesListener val$kioskKitIssuesListener;
    final Date val$nextDay;
    final String val$titleId;

    KioskKitController$32(KioskKitController this$0, String titleId, Date nextDay, boolean callGlobalListener, KioskKitIssuesListener kioskKitIssuesListener) {
        this.this$0 = this$0;
        this.val$titleId = titleId;
        this.val$nextDay = nextDay;
        this.val$callGlobalListener = callGlobalListener;
        this.val$kioskKitIssuesListener = kioskKitIssuesListener;
    }

    @Override
    public void run() {
        // With a null or empty title id no request is sent, so neither the global notice nor the
        // listener is ever called.
        if (!TextUtils.isEmpty(this.val$titleId)) {
            this.this$0._connectionHelper.getLatestIssueForTitle(this.val$titleId, this.val$nextDay, this.this$0._issueAvailability, new KioskKitController$32$1(this));
        }
    }
}
