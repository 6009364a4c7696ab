/*
 * Runnable that starts a fetch of one title's latest issue through the controller's connection
 * helper. It passes the date, the controller's issue availability and a
 * LatestIssueForTitleListener built around this request, which keeps the request's fields for the
 * later steps.
 */
package com.ralvavan.dp.kioskkit;

import android.text.TextUtils;

import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;

import java.util.Date;

class LatestIssueForTitleRequest implements Runnable {
    final KioskKitController controller;
    final boolean callGlobalListener;
    final KioskKitIssuesListener kioskKitIssuesListener;
    final Date nextDay;
    final String titleId;

    LatestIssueForTitleRequest(KioskKitController controller, String titleId, Date nextDay, boolean callGlobalListener, KioskKitIssuesListener kioskKitIssuesListener) {
        this.controller = controller;
        this.titleId = titleId;
        this.nextDay = nextDay;
        this.callGlobalListener = callGlobalListener;
        this.kioskKitIssuesListener = kioskKitIssuesListener;
    }

    @Override
    public void run() {
        // A null or empty title id skips the fetch, so no listener is created for this request.
        if (!TextUtils.isEmpty(this.titleId)) {
            this.controller._connectionHelper.getLatestIssueForTitle(this.titleId, this.nextDay, this.controller._issueAvailability, new LatestIssueForTitleListener(this));
        }
    }
}
