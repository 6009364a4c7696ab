/*
 * Receives the purchased-issues reply for a PurchasedIssuesRequest and hands a success to
 * PurchasedIssuesUpdateTask for saving.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.model.IssueInfo;

import java.util.HashMap;
import java.util.List;

class PurchasedIssuesListener implements OnIssuesInfoRetrievedListener {

    final PurchasedIssuesRequest request;

    PurchasedIssuesListener(PurchasedIssuesRequest request) {
        this.request = request;
    }

    @Override
    public void onIssuesInfoRetrieved(List<IssueInfo> issuesInfo, HashMap<String, Object> dataInfo, ConnectionError connectionError) {
        if (ConnectionError.isSuccess(connectionError)) {
            new PurchasedIssuesUpdateTask(this, issuesInfo, dataInfo, connectionError).submit();
        } else {
            // On failure nothing is saved. A caller listener gets null issues, the request infos
            // parsed from dataInfo, and the error. Without a caller listener, the error goes to
            // the controller's performError instead.
            if (request.onIssuesRetrievedListener != null) {
                request.onIssuesRetrievedListener.onIssuesRetrieved(null, KioskKitController.parseRequestInfos(dataInfo), connectionError);
            } else {
                request.controller.performError(connectionError);
            }
        }
    }
}
