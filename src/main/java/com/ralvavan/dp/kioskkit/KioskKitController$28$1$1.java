package com.ralvavan.dp.kioskkit;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.UserSource;
import com.ralvavan.utils.BaseAsyncTask;

import java.sql.SQLException;

/**
 * Saves or restores the source for one issue, then reports it. _source carries the result from
 * doInBackground to onPostExecute.
 */
class KioskKitController$28$1$1 extends BaseAsyncTask<Void, Void, Void> {
    Source _source;
    final KioskKitController$28$1 this$0;
    final ConnectionError val$error;
    final SourceInfo val$sourceInfo;

    KioskKitController$28$1$1(KioskKitController$28$1 this$0, ConnectionError connectionError, SourceInfo sourceInfo) {
        this.this$0 = this$0;
        this.val$error = connectionError;
        this.val$sourceInfo = sourceInfo;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // On success the fetched info replaces the stored source, and the per-user record keyed by
        // the account's crypted mail is created or updated.
        if (ConnectionError.isSuccess(this.val$error)) {
            KioskKitController$28$1 sourceCallback = this.this$0;
            Source source = new Source(sourceCallback.this$0.val$issue, this.val$sourceInfo);
            this._source = source;
            sourceCallback.this$0.this$0.saveSource(source);
            this.this$0.this$0.this$0._dataController.getUserSourceDAO().createOrUpdate(new UserSource(this.this$0.this$0.this$0.getUserData().getAccount().getCryptedMail(), this._source));
        } else {
            // Fall back to the stored source, restoring the user's DRM and URL when known
            try {
                this._source = (Source) this.this$0.this$0.this$0._dataController.getSourceDao().getDao().queryForId(Source.getInternalId(this.this$0.this$0.val$issue.getId(), this.this$0.this$0.val$sourceId));
                UserSource userSourceFound = (UserSource) this.this$0.this$0.this$0._dataController.getUserSourceDAO().getDao().queryForId(UserSource.getInternalId(this.this$0.this$0.this$0.getUserData().getAccount().getCryptedMail(), this.this$0.this$0.val$issue.getId(), this.this$0.this$0.val$sourceId));
                if (userSourceFound != null && this._source != null) {
                    if (userSourceFound.getDrm() != null) {
                        this._source.setDRM(userSourceFound.getDrm());
                    }
                    if (userSourceFound.getUrl() != null) {
                        this._source.setUrl(userSourceFound.getUrl());
                    }
                }
                this.this$0.this$0.this$0.saveSource(this._source);
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        // Runs on both paths so the issue's foreign source collection reflects what was just
        // saved. SQL failures here and above are only printed, never rethrown.
        try {
            this.this$0.this$0.val$issue.getForeignSources().refreshCollection();
        } catch (SQLException e2) {
            e2.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        // The issue list is refreshed only on success, but the listener is told in either case,
        // with the original error.
        if (ConnectionError.isSuccess(this.val$error)) {
            this.this$0.this$0.this$0.performIssueListUpdated();
        }
        if (this.this$0.this$0.val$sourceListener != null) {
            this.this$0.this$0.val$sourceListener.onSourceRetrieved(this.this$0.this$0.val$issue, this._source, this.val$error);
        }
    }
}
