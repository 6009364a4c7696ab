/*
 * Callbacks for an issue detail screen: one for the IssueKiosk itself and one for a list of
 * similar issues, each paired with a ConnectionError.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Listener of the issue detail controller
 */
public interface StoreKitIssueGenericDetailControllerListener {

    void issueLoaded(IssueKiosk issueKiosk, ConnectionError error);

    void similarIssuesLoaded(List<IssueKiosk> issues, ConnectionError error);
}
