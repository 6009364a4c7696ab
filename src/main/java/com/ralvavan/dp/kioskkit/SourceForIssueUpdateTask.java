/*
 * Background task that settles which Source an issue ends up with after a source lookup. On
 * success it builds the Source from the fetched info and stores it along with a UserSource for the
 * current account. On failure it reloads both rows by their internal ids. On both paths it then
 * refreshes the issue's foreign sources, and onPostExecute reports the result to the controller
 * and to the request's listener.
 */
package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.utils.BaseAsyncTask;

import java.sql.SQLException;

class SourceForIssueUpdateTask extends BaseAsyncTask<Void, Void, Void> {
    /**
     * Written in doInBackground and read in onPostExecute; it stays null when the stored lookup
     * finds no row or throws.
     */
    Source _source;
    final SourceForIssueListener listener;
    final ConnectionError error;
    final SourceInfo sourceInfo;

    SourceForIssueUpdateTask(SourceForIssueListener listener, ConnectionError connectionError, SourceInfo sourceInfo) {
        this.listener = listener;
        this.error = connectionError;
        this.sourceInfo = sourceInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        if (ConnectionError.isSuccess(this.error)) {
            SourceForIssueListener sourceCallback = this.listener;
            Source source = new Source(sourceCallback.request.issue, this.sourceInfo);
            this._source = source;
            sourceCallback.request.controller.saveSource(source);
            // The UserSource is keyed by the account's crypted mail, so the failure path can later
            // find the user's DRM and URL for this issue and source id.
            this.listener.request.controller._dataController.getUserSourceDAO().createOrUpdate(new UserSource(this.listener.request.controller.getUserData().getAccount().getCryptedMail(), this._source));
        } else {
            // Fall back to the stored source, restoring the user's DRM and URL when known
            try {
                this._source = this.listener.request.controller._dataController.getSourceDao().getDao().queryForId(Source.getInternalId(this.listener.request.issue.getId(), this.listener.request.sourceId));
                UserSource userSourceFound = this.listener.request.controller._dataController.getUserSourceDAO().getDao().queryForId(UserSource.getInternalId(this.listener.request.controller.getUserData().getAccount().getCryptedMail(), this.listener.request.issue.getId(), this.listener.request.sourceId));
                // Values are copied only when both rows are found.
                if (userSourceFound != null && this._source != null) {
                    if (userSourceFound.getDrm() != null) {
                        this._source.setDRM(userSourceFound.getDrm());
                    }
                    if (userSourceFound.getUrl() != null) {
                        this._source.setUrl(userSourceFound.getUrl());
                    }
                }
                this.listener.request.controller.saveSource(this._source);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        try {
            // This runs on both paths so the issue's cached source collection reflects what was
            // just saved; a SQLException is only printed and the task still returns normally.
            this.listener.request.issue.getForeignSources().refreshCollection();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // Only a successful lookup triggers the issue-list update, but the source listener is
        // called on every outcome and receives the error together with whatever _source holds.
        if (ConnectionError.isSuccess(this.error)) {
            this.listener.request.controller.performIssueListUpdated();
        }
        if (this.listener.request.sourceListener != null) {
            this.listener.request.sourceListener.onSourceRetrieved(this.listener.request.issue, this._source, this.error);
        }
    }
}
