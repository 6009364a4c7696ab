/*
 * Carries the arguments of one issues-by-id fetch until it runs. Running it asks the controller's
 * connection helper for those ids and fields, and the result listener made there reads the title,
 * listener and controller back from this object.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;
import java.util.Map;

class IssuesByIdRequest implements Runnable {
    final KioskKitController controller;
    final Title currentTitle;
    final KioskKitIssuesListener kioskKitIssuesListener;
    final Map issueFields;
    final List issueIds;

    IssuesByIdRequest(KioskKitController controller, List issueIds, Map issueFields, Title title, KioskKitIssuesListener kioskKitIssuesListener) {
        this.controller = controller;
        this.issueIds = issueIds;
        this.issueFields = issueFields;
        // The title comes from the caller, not from the ids; the update task stores every fetched
        // issue under it.
        this.currentTitle = title;
        this.kioskKitIssuesListener = kioskKitIssuesListener;
    }

    @Override
    public void run() {
        // issueIds must be non-null. An empty list sends no request, so the listener is never
        // called.
        if (!this.issueIds.isEmpty()) {
            this.controller._connectionHelper.getIssuesById(this.issueIds, this.issueFields, new IssuesByIdResultListener(this));
        }
    }
}
