/*
 * Callbacks for a purchase restore: a start with a transaction count, progress steps given as
 * current and total, and an end carrying a RestoreErrorType.
 */
package com.ralvavan.storekit.controller.listener.restore;

import com.ralvavan.storekit.controller.implement.restore.RestoreErrorType;

/**
 * Follows a restore of purchases
 */
public interface RestoreListener {

    void onRestoreStarted(int transactionCount);

    void onProgress(boolean isRestoring, int current, int total);

    void onRestoreFinished(RestoreErrorType error);
}
