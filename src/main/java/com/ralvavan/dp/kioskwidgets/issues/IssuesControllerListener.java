package com.ralvavan.dp.kioskwidgets.issues;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

import java.util.List;

/**
 * The view of an issue list: shows the issues and sends the user's actions back.
 */
public interface IssuesControllerListener {

    void onIssuesUpdated(List<IssueKiosk> issues);

    void onIssuesErrorOccurred(ConnectionError error);

    void addIssuesActionListener(IssuesActionListener listener);

    void removeIssuesActionListener(IssuesActionListener listener);
}
