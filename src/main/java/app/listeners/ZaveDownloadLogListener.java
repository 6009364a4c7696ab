/*
 * Writes each event of an issue download to the log along with the issue id; failures go out at
 * error level with their stack trace, and every other event at debug level.
 */
package app.listeners;

import android.content.Context;
import android.util.Log;

import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.HashMap;

/**
 * Logs the end of every issue download.
 */
public class ZaveDownloadLogListener implements ZaveDownloadManager.ZaveDownloadManagerListener {

    private static final String TAG = "ZaveDownload";

    private final Context context;

    public ZaveDownloadLogListener(Context context) {
        this.context = context;
    }

    @Override
    public void onCompleted(String issueId, HashMap<String, Object> metadatas) {
        Log.d(TAG, "download completed: " + issueId);
    }

    @Override
    public void onCanceled(String issueId, HashMap<String, Object> metadatas) {
        Log.d(TAG, "download canceled: " + issueId);
    }

    @Override
    public void onExceptionOccurred(String issueId, HashMap<String, Object> metadatas, Exception e) {
        Log.e(TAG, "download failed: " + issueId, e);
    }
    @Override
    public void onProgressChanged(String issueId, HashMap<String, Object> metadatas, int percentGlobalProgress, int percentFirstPartProgress) {
        // Only the global percentage is logged; the first-part progress is dropped.
        Log.d(TAG, "download progress: " + issueId + " " + percentGlobalProgress + "%");
    }

    @Override
    public void onFirstPartCompleted(String issueId, HashMap<String, Object> metadatas, boolean linkedTaskOngoing) {
        // linkedTaskOngoing is not logged.
        Log.d(TAG, "first part downloaded: " + issueId);
    }
}
