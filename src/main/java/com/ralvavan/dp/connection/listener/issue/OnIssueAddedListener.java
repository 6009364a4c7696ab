/*
 * Reports an added issue's id, the error, then a placement id string.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface OnIssueAddedListener {

    void onIssueAdded(String issueId, ConnectionError error, String placementId);
}
