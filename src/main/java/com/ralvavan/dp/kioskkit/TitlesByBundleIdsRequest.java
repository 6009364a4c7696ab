/*
 * Runnable that asks the connection helper for the titles matching a list of ids, with a
 * purchases-only flag and paging. The reply is routed through a TitlesByBundleIdsListener that
 * holds this request. Unlike AllTitlesRequest, it leaves the controller's issue request state
 * untouched.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;

import java.util.List;

class TitlesByBundleIdsRequest implements Runnable {

    final KioskKitController controller;
    final List titleIDs;
    final boolean titlesWithPurchasesOnly;
    final int limit;
    final int offset;
    /**
     * The update task reads this to choose between clearing differences and a plain title update.
     */
    final boolean clearDifferences;
    final CallbackTitlesPaginated listener;

    TitlesByBundleIdsRequest(KioskKitController controller,
                             List titleIDs, boolean titlesWithPurchasesOnly, int limit, int offset,
                             boolean clearDifferences, CallbackTitlesPaginated listener) {
        this.controller = controller;
        this.titleIDs = titleIDs;
        this.titlesWithPurchasesOnly = titlesWithPurchasesOnly;
        this.limit = limit;
        this.offset = offset;
        this.clearDifferences = clearDifferences;
        this.listener = listener;
    }

    @Override
    public void run() {
        controller._connectionHelper.getTitlesByBundleIDs(titleIDs, titlesWithPurchasesOnly,
                limit, offset, new TitlesByBundleIdsListener(this));
    }
}
