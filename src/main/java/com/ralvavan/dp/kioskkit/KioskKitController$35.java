package com.ralvavan.dp.kioskkit;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;

import java.util.Date;
import java.util.Map;

class KioskKitController$35 implements Runnable {
    final KioskKitController this$0;
    final boolean val$callGlobalListener;
    final Date val$date;
    final KioskKitIssuesPaginatedListener val$kioskKitIssuesPaginatedListener;
    final int val$limit;
    final int val$offset;
    final Map val$issueFields;
    final String val$titleId;

    KioskKitController$35(KioskKitController this$0, String titleId, Date date, Map issueFields, boolean callGlobalListener, KioskKitIssuesPaginatedListener kioskKitIssuesPaginatedListener, int limit, int offset) {
        this.this$0 = this$0;
        this.val$titleId = titleId;
        this.val$date = date;
        this.val$issueFields = issueFields;
        this.val$callGlobalListener = callGlobalListener;
        this.val$kioskKitIssuesPaginatedListener = kioskKitIssuesPaginatedListener;
        this.val$limit = limit;
        this.val$offset = offset;
    }

    @Override
    public void run() {
        // With a null or empty title id no request is sent, so the paginated listener is never
        // called.
        if (!TextUtils.isEmpty(this.val$titleId)) {
            ConnectionHelper connectionHelper = this.this$0._connectionHelper;
            String titleId = this.val$titleId;
            Date date = this.val$date;
            // A null date becomes the epoch, time value 0 ms, so the request always carries a
            // date.
            if (date == null) {
                date = new Date(0);
            }
            // Limit and offset are forwarded unchanged. No range check is done here, so zero or
            // negative values reach the connection helper as given.
            connectionHelper.getIssuesForTitle(titleId, date, this.this$0._issueAvailability, this.val$issueFields, new KioskKitController$35$1(this), this.val$limit, this.val$offset);
        }
    }
}
