/*
 * Declares title lookup, a subscription check, and issue download, cancel, delete, read and buy
 * operations. Each asynchronous result comes back through one of the nested listener interfaces,
 * and download, cancel, read and buy also take a TrackListener for tracking events.
 */
package com.ralvavan.storekit.controller.interfaces.detailview;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;

import java.util.Map;

public interface SKHighlightButtonsControllerInterface {

    interface TitleListener {
        /**
         * Receives the looked-up title together with an int type and the ConnectionError from the
         * lookup.
         */
        void onTitleGot(Title title, int type, ConnectionError error);
    }

    interface SubscriptionListener {
        /**
         * Delivers the subscription answer and the login state together in a single call.
         */
        void onSubscriptionStatusGot(boolean hasSubscriptionOnTitle, boolean isUserLogged);
    }

    interface DownloadListener {
        /**
         * Every download callback is keyed by issue id, so one listener can follow several issues
         * at once.
         */
        void onIssueDownloadFailed(String issueId, Exception e);

        void onIssueDownloadSuccess(String issueId);

        void onIssueFirstPartCompleted(String issueId);

        void onIssueDownloadCanceled(String issueId);
    }

    interface PurchaseListener {
        /**
         * The error may be null on failure, so implementations must check it before using it.
         */
        void onIssueBoughtFailed(@Nullable ConnectionError connectionError);

        /**
         * On success, a non-null new source string is supplied.
         */
        void onIssueBoughtSucceed(@NonNull String newSource);
    }

    interface TrackListener {
        void onTrackEvent(Title title, Issue issue, Source source, Exception exception, int eventType);
    }

    void getTitle(String titleId, TitleListener listener);

    void isSubscribed(String titleId, SubscriptionListener listener);

    /**
     * Tracking goes through a separate TrackListener, so download outcomes and tracking events can
     * go to different receivers.
     */
    void download(IssueKiosk issueKiosk, SourceKiosk sourceKiosk, DownloadListener listener,
                  TrackListener trackListener);

    void cancelDownload(IssueKiosk issueKiosk, SourceKiosk sourceKiosk, TrackListener trackListener);

    boolean isAccountLinked();

    void delete(IssueKiosk issueKiosk);

    /**
     * trackBypass is a loose String-to-Object map passed alongside the dialog and track listeners.
     */
    void read(IssueKiosk issueKiosk,
              Activity activity,
              SourceKiosk sourceKiosk,
              Map<String, Object> trackBypass,
              KioskDialogListener dialogListener,
              TrackListener trackListener);

    /**
     * The sender activity is marked non-null, unlike the activity parameter of read, which has no
     * annotation.
     */
    void buy(@NonNull Activity sender, IssueKiosk issueKiosk,
             SourceKiosk sourceKiosk,
             PurchaseListener listener, TrackListener trackListener);

}
