/*
 * Receives a reader call with the activity, the issue, source and zave ids, a local path and
 * extras.
 */
package com.ralvavan.dp.kioskkit.listener;

import android.app.Activity;

import java.util.Map;

public interface KioskKitReaderListener {
    void onReaderCalled(Activity activity, String issueId, String sourceId, String zaveId, String localPath, Map<String, Object> extras);
}
