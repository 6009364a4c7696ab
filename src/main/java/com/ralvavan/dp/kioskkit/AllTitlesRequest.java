/*
 * Runnable that starts a paginated title fetch. run() first resets the controller's dated issue
 * request to ControllerIssueRequestLast with no date, then asks the connection helper for titles.
 * The reply goes to an AllTitlesRequestListener that keeps this request, so later stages can read
 * the flags and the caller's listener from it.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.listener.title.AllTitlesListener;

class AllTitlesRequest implements Runnable {

    final KioskKitController controller;
    final boolean titlesWithPurchasesOnly;
    final int limit;
    final int offset;
    final boolean clearDifferences;
    final AllTitlesListener allTitlesListener;

    AllTitlesRequest(KioskKitController controller,
                     boolean titlesWithPurchasesOnly, int limit, int offset, boolean clearDifferences,
                     AllTitlesListener allTitlesListener) {
        this.controller = controller;
        this.titlesWithPurchasesOnly = titlesWithPurchasesOnly;
        this.limit = limit;
        this.offset = offset;
        this.clearDifferences = clearDifferences;
        this.allTitlesListener = allTitlesListener;
    }

    @Override
    public void run() {
        //--- reset the dated issue request when sending this action ---//
        controller._issueRequest = KioskKitController.ControllerIssueRequestType.ControllerIssueRequestLast;
        controller._issueRequestDate = null;

        // The listener is given this request so the update task can later reach controller,
        // clearDifferences and allTitlesListener.
        controller._connectionHelper.getAllTitles(titlesWithPurchasesOnly, limit, offset, new AllTitlesRequestListener(this));
    }
}
