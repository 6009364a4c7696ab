/*
 * Runnable that requests a page of purchased issues with a filter, an order and a field selection.
 * run() first marks the controller's issue request as ControllerIssueRequestAll and clears its
 * date. It then sends the request with a PurchasedIssuesListener that holds this object.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;

import java.util.Map;

class PurchasedIssuesRequest implements Runnable {

    final KioskKitController controller;
    final int limit;
    final int offset;
    final Map issueFields;
    final PurchasedIssueFilter filter;
    final PurchasedIssueOrder order;
    /**
     * When true, the update task marks stored purchased issues that are missing from the reply as
     * not acquired.
     */
    final boolean clearDifferences;
    final OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener;

    PurchasedIssuesRequest(KioskKitController controller,
                           int limit, int offset, Map issueFields, PurchasedIssueFilter filter,
                           PurchasedIssueOrder order, boolean clearDifferences,
                           OnKioskKitIssuesListRetrievedListener onIssuesRetrievedListener) {
        this.controller = controller;
        this.limit = limit;
        this.offset = offset;
        this.issueFields = issueFields;
        this.filter = filter;
        this.order = order;
        this.clearDifferences = clearDifferences;
        this.onIssuesRetrievedListener = onIssuesRetrievedListener;
    }

    @Override
    public void run() {
        //--- reset the dated issue request when sending this action ---//
        controller._issueRequest = KioskKitController.ControllerIssueRequestType.ControllerIssueRequestAll;
        // Resetting the type and date matters because PurchasedIssuesUpdateTask switches on
        // _issueRequest. A leftover Month or Year value would send the result to updateIssueInDate
        // instead of to the listener.
        controller._issueRequestDate = null;

        controller._connectionHelper.getPurchasedIssuesFiltered(limit, offset, issueFields, filter, order, new PurchasedIssuesListener(this));
    }
}
