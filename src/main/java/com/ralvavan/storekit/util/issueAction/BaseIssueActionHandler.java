/*
 * Gives each ActionListener callback an empty body, so a subclass overrides only the cancel,
 * error, progress, restricted-access or completion events it cares about and the others are
 * ignored.
 */
package com.ralvavan.storekit.util.issueAction;

import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;

public class BaseIssueActionHandler implements IssueActionHandler.ActionListener {

    @Override
    public void onCancel() {

    }

    @Override
    public void onError(@Nullable ConnectionError connectionError) {

    }

    @Override
    public void onAcquiring(int flags) {

    }

    @Override
    public void onDownloading(int flags) {

    }

    @Override
    public void onReading(int flags) {

    }

    @Override
    public void onComplete(int flags) {

    }

    @Override
    public void onRestrictedAccess() {

    }
}
