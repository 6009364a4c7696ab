/*
 * Callback for a source lookup on an issue that always builds a SourceForIssueUpdateTask from the
 * error and the source info, and starts it with execute rather than the submit used by the sibling
 * listeners.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.model.SourceInfo;

class SourceForIssueListener implements SourceListener {
    final SourceForIssueRequest request;

    SourceForIssueListener(SourceForIssueRequest request) {
        this.request = request;
    }

    @Override
    public void onSourceInfoRetrieved(String sourceId, SourceInfo sourceInfo, ConnectionError error) {
        new SourceForIssueUpdateTask(this, error, sourceInfo).execute(new Void[]{null, null, null});
    }
}
