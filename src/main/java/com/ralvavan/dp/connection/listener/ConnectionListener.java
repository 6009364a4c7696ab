/*
 * Combines eleven listener interfaces into one type, so a single object receives the outcomes of
 * connection setup, account creation, linking, unlinking and lookup, issue lists and sources,
 * notification subscription changes, restored transactions and user subscriptions.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;

import java.util.HashMap;

/**
 * An implementor must supply every method of all eleven parents as well as the one below, since
 * none of them has a default.
 */
public interface ConnectionListener extends OnConnectionEstablishedListener, OnAccountCreationListener, OnAccountLinkedListener, OnAccountUnlinkedListener, LookUpAccountListener, AllIssuesListener, SourceIssueListener, OnNotificationSubscribedListener, OnNotificationUnsubscribedListener, OnTransactionRestoredListener, UserSubscriptionsListener {

    /**
     * Receives issue metadata as a string-keyed map of untyped values, with the connection error
     * of the request.
     */
    void onIssuesMetadataFinished(HashMap<String, Object> param, ConnectionError error);
}
