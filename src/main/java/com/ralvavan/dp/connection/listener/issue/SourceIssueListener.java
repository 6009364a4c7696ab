/*
 * Receives an issue's source url, source id and kind strings, the error, and its ZavePart list.
 */
package com.ralvavan.dp.connection.listener.issue;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.zave.ZavePart;

import java.util.List;

public interface SourceIssueListener {

    void onIssueSourceFinished(String issueId, String sourceUrl, String sourceId, String kind, ConnectionError error, List<ZavePart> parts);
}
