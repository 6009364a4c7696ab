/*
 * Runnable that asks the connection helper for a source, by the issue's id and a source id, with a
 * SourceForIssueListener that keeps this request.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;

class SourceForIssueRequest implements Runnable {
    final KioskKitController controller;
    final Issue issue;
    final KioskKitSourceListener sourceListener;
    final String sourceId;

    SourceForIssueRequest(KioskKitController controller, Issue issue, String sourceId, KioskKitSourceListener kioskKitSourceListener) {
        this.controller = controller;
        this.issue = issue;
        this.sourceId = sourceId;
        this.sourceListener = kioskKitSourceListener;
    }

    @Override
    public void run() {
        // The issue must be non-null, since its id is read here without a check.
        this.controller._connectionHelper.getSourceFromZaveId(this.issue.getId(), this.sourceId, new SourceForIssueListener(this));
    }
}
