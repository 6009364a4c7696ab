package com.ralvavan.storekit.util.issueAction;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;

import java.util.Map;

/**
 * Takes an issue through the buy, download and read steps the flags allow
 * (1: buy, 2: download, 4: read)
 */
public interface IssueActionHandler {

    void start(@NonNull Activity activity, @NonNull String issueKey, Map<String, Object> readerExtras, int flags, KioskDialogListener listener);

    void cancel();

    /**
     * Follows the steps of an issue action
     */
    interface ActionListener {
        void onCancel();

        void onError(@Nullable ConnectionError connectionError);

        void onAcquiring(int flags);

        void onDownloading(int flags);

        void onReading(int flags);

        void onComplete(int flags);

        void onRestrictedAccess();
    }
}
