/*
 * Runnable that asks the connection helper for an issue and its source by title id. It passes the
 * mail, password and connection type of the current user account. The reply goes to an
 * IssueAndSourceForTitleListener that holds this request, so the update task can read titleId and
 * the caller's listener from it.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;

import java.util.Map;

class IssueAndSourceForTitleRequest implements Runnable {

    final KioskKitController controller;
    final String titleId;
    final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener;
    final Map issueFields;

    IssueAndSourceForTitleRequest(KioskKitController controller,
                                  String titleId,
                                  KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener,
                                  Map issueFields) {
        this.controller = controller;
        this.titleId = titleId;
        this.kioskKitIssueAndSourceListener = kioskKitIssueAndSourceListener;
        this.issueFields = issueFields;
    }

    @Override
    public void run() {
        // The account is read when run() executes, not when the request is built, so the
        // credentials used are the ones current at that moment.
        String password = controller._connectionHelper.getUserData().getAccount().getPassword();
        String mail = controller._connectionHelper.getUserData().getAccount().getMail();
        Account.ConnectionType connectionType = controller._connectionHelper.getUserData().getAccount().getConnectionType();
        IssueAndSourceListener resultListener = new IssueAndSourceForTitleListener(this);

        // Unlike getIssueAndSource, this call takes connectionType before password.
        controller._connectionHelper.getIssueAndSourceForTitle(titleId, mail, connectionType, password, issueFields, resultListener);
    }
}
