/*
 * Receives the SourceInfo for the given issue id, with the request's connection error.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;

public interface SourceListener {

    void onSourceInfoRetrieved(String issueId, SourceInfo sourceInfo, ConnectionError error);
}
