/*
 * Runnable that requests one page of a title's issues through the controller's connection helper.
 * It passes the controller's issue availability, the wanted issue fields, and limit and offset for
 * the page. The reply goes to an IssuesForTitleListener built on this request, and the update task
 * later reads this request's fields through that listener.
 */
package com.ralvavan.dp.kioskkit;

import android.text.TextUtils;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;

import java.util.Date;
import java.util.Map;

class IssuesForTitleRequest implements Runnable {
    final KioskKitController controller;
    final boolean callGlobalListener;
    final Date date;
    final KioskKitIssuesPaginatedListener kioskKitIssuesPaginatedListener;
    final int limit;
    final int offset;
    final Map issueFields;
    final String titleId;

    IssuesForTitleRequest(KioskKitController controller, String titleId, Date date, Map issueFields, boolean callGlobalListener, KioskKitIssuesPaginatedListener kioskKitIssuesPaginatedListener, int limit, int offset) {
        this.controller = controller;
        this.titleId = titleId;
        this.date = date;
        this.issueFields = issueFields;
        this.callGlobalListener = callGlobalListener;
        this.kioskKitIssuesPaginatedListener = kioskKitIssuesPaginatedListener;
        this.limit = limit;
        this.offset = offset;
    }

    @Override
    public void run() {
        // An empty or null title id sends no request, so no listener is called for it.
        if (!TextUtils.isEmpty(this.titleId)) {
            ConnectionHelper connectionHelper = this.controller._connectionHelper;
            String titleId = this.titleId;
            Date date = this.date;
            // A null date is replaced with the epoch, new Date(0), so the helper always receives a
            // date.
            if (date == null) {
                date = new Date(0);
            }
            connectionHelper.getIssuesForTitle(titleId, date, this.controller._issueAvailability, this.issueFields, new IssuesForTitleListener(this), this.limit, this.offset);
        }
    }
}
