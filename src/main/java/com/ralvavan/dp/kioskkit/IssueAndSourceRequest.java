/*
 * Runnable that asks the connection helper for one issue and its source by issue id. It passes the
 * current account's mail, password and connection type, plus the requested issue fields. The reply
 * is handled by an IssueAndSourceResultListener tied to this request.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;

import java.util.Map;

class IssueAndSourceRequest implements Runnable {

    final KioskKitController controller;
    final String issueId;
    final Map issueFields;
    /**
     * Not sent with the request; the update task uses it to look up a stored title when the reply
     * has no title data.
     */
    final String titleId;
    final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener;

    IssueAndSourceRequest(KioskKitController controller,
                          String issueId, Map issueFields, String titleId,
                          KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        this.controller = controller;
        this.issueId = issueId;
        this.issueFields = issueFields;
        this.titleId = titleId;
        this.kioskKitIssueAndSourceListener = kioskKitIssueAndSourceListener;
    }

    @Override
    public void run() {
        // Credentials are taken from the account when run() executes.
        String password = controller._connectionHelper.getUserData().getAccount().getPassword();
        String mail = controller._connectionHelper.getUserData().getAccount().getMail();
        Account.ConnectionType connectionType = controller._connectionHelper.getUserData().getAccount().getConnectionType();
        controller._connectionHelper.getIssueAndSource(issueId, mail, password, connectionType,
                issueFields, new IssueAndSourceResultListener(this));
    }
}
