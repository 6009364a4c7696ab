/*
 * Receives an issue's source after SourceForIssueUpdateTask saves the fetched source. When the
 * request failed, it gets the stored source instead.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;

public interface KioskKitSourceListener {
    void onSourceRetrieved(Issue retrievedIssue, Source retrievedSource, ConnectionError connectionError);
}
