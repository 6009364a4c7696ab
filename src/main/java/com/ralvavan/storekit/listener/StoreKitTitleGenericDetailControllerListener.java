/*
 * Callbacks for a title detail screen: one for the Title and one for its IssueKiosk list; each
 * carries a ConnectionError, and the issue callback also passes the Title.
 */
package com.ralvavan.storekit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * Listener of the title detail controller
 */
public interface StoreKitTitleGenericDetailControllerListener {

    void titleLoaded(Title title, ConnectionError connectionError);

    void issuesLoaded(List<IssueKiosk> issues, Title title, ConnectionError connectionError);
}
