/*
 * Turns incoming push maps into user notifications and, for content-available pushes, into
 * background issue downloads. onPushNotificationReceived parses the map with PushData.from, may
 * post a stacked notification through startNotification, and sends content pushes either straight
 * to downloadIssueData or through startDownloadInBackground, which first connects the
 * KioskKitController. Both routes ask the controller for an Issue and SourceInfo and end in
 * downloadZave, which picks a source, records its hash and version, and hands the files to
 * ZaveDownloadManager. The static configuration fields (launcher class, icons, app name, factory,
 * download params, controllers) are read at push time, so they must be set before pushes arrive.
 * _pendingDownloads holds pushes waiting for a login and is drained by onLoginCompleted and
 * removePendingDownload.
 */
package com.ralvavan.dp.kioskwidgets.push;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.issues.IssueController;
import com.ralvavan.dp.kioskwidgets.issues.IssuesController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.utils.CoverManager;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.tracking.ISKTracking;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.utils.StringUtils;
import com.ralvavan.utils.greendroid.ImageLoader;
import com.ralvavan.utils.greendroid.RightBottomShadowImageProcessor;
import com.ralvavan.utils.notifications.NotificationStackWrapper;
import com.ralvavan.utils.widgets.AsyncImageView;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * Handler for incoming push notifications.
 */
public class PushReceiver implements PushNotificationListener, KioskKitControllerListener {

    /** Key present in extra to know if the intent was called by a push <br>. */
    public final static String EXTRA_PUSH_RECEIVED = "extra_push_received";

    /** Key present in extra to know which push was clicked <br>. */
    public final static String EXTRA_PUSH_ID = "extra_push_id";

    /** Key present in extra to get which issue was clicked <br>. */
    public final static String EXTRA_PUSH_ISSUE = "extra_push_issue";

    /** Key present in extra to get which title was clicked <br>. */
    public final static String EXTRA_PUSH_TITLE = "extra_push_title";

    private static final String LOG_TAG = "PushReceiver";

    /**
     * Preference file and key shared by allowDownloadInBackground and
     * isDownloadInBackgroundAllowed; when the key has never been written, background downloads
     * count as allowed.
     */
    private static final String PUSH_PREF = "PushNotificationPreferences";
    private static final String KEY_ALLOW_DOWNLOAD_IN_BACKGROUND = "AllowDownloadInBackground";

    /**
     * Chooses which getZave id scheme downloadZave uses: IssueController's when true,
     * IssuesController's with an IssueKiosk wrapper when false.
     */
    public static boolean USE_LEGACY_ZAVE_ID = true;

    /**
     * Target activity of both the stacked notification and the default TaskInfo intents;
     * startNotification only adds the push extras when it is non-null.
     */
    public static Class<?> NOTIFICATION_ACTIVITY_LAUNCHER_CLASS;
    /**
     * Resource ids used for the large and small icons in startNotification and in the default
     * TaskInfo built by getTaskInfoDownloader.
     */
    public static int NOTIFICATION_ICON;
    public static int NOTIFICATION_ICON_SMALL;
    public static String NOTIFICATION_APP_NAME;

    /**
     * Set this to true when using kiosk with the multi titles subscription
     **/
    public static boolean MULTITLESUBSCRIPTION = false;

    /**
     * The object that creates the taskInfo of new downloads
     */
    public static TaskInfoPushFactory sTaskInfoFactory;

    /**
     * The class used to encapsulate download parameters
     **/
    public static PushReceiverDownloadParams sDownloadParams = null;

    /**
     * The object used to listen to Zave Downloads
     **/
    public static IssueController sIssueController = null;

    /**
     * The object used to listen to Zave Downloads when {@link #sIssueController} is not set
     **/
    public static IssuesController sIssuesController = null;

    private Context _context;
    /**
     * Assigned by downloadIssueData and startDownloadInBackground; removePendingDownload reads it
     * to unregister this listener, so it must be set before any download finishes.
     */
    private KioskKitController _kioskKitController;
    /**
     * Pushes waiting for the controller to log in; filled by startDownloadInBackground, replayed
     * by onLoginCompleted and trimmed by removePendingDownload.
     */
    private List<PushData> _pendingDownloads;

    public PushReceiver(Context context) {
        _context = context;

        _pendingDownloads = new ArrayList<PushData>();
    }

    /**
     * Writes the flag read by isDownloadInBackgroundAllowed; apply() saves asynchronously, but the
     * in-memory preferences see the new value at once.
     */
    public static void allowDownloadInBackground(Context context, boolean allow) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE)
                .edit();
        editor.putBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, allow);
        editor.apply();
    }

    /**
     * Download thumbnail cover of the given {@link Issue}.
     * This process will fill the memory and disk cache, which will issue a faster thumbnail loading for Kiosk.
     *
     * @param issue The {@link Issue} to download the thumbnail cover.
     */
    private void downloadIssueCoverThumbnail(Issue issue) {
        // The view is never attached to a layout; setting the url and calling reload only makes it
        // fetch the image so the caches get filled.
        AsyncImageView aif = new AsyncImageView(_context);
        aif.setUrl(getCoverThumbnailUrl(_context, issue));
        aif.reload();
    }

    /**
     * Request the {@link com.ralvavan.dp.kioskkit.model.Issue} and the {@link com.ralvavan.dp.connection.model.SourceInfo} then launch the content downloading
     */
    private void downloadIssueData(@NonNull final PushData pushData) {
        // Kept in the field so that removePendingDownload can later unregister this receiver from
        // the same controller.
        _kioskKitController = KioskKitController.getInstance(_context);
        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean isInitialized) {
                // In multi-title mode only the push's title id is sent and the controller chooses
                // the issue; otherwise the push's issue id and title id are both sent.
                if (MULTITLESUBSCRIPTION) {
                    _kioskKitController.requestIssueAndSourceForTitle(pushData.getTitleId(), new KioskKitIssueAndSourceListener() {
                        @Override
                        public void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                Log.i(LOG_TAG, "issueAndSource done");
                                // Only a successful reply carrying both an issue and a source
                                // reaches downloadZave; on any other outcome nothing is removed
                                // from _pendingDownloads.
                                if (issue != null && source != null) {
                                    downloadZave(pushData, issue, source);
                                }
                            } else {
                                Log.e(LOG_TAG, "requestIssueAndSource error : " + error.getMessage());
                            }
                        }
                    });
                } else {
                    _kioskKitController.requestIssueAndSource(pushData.getIssueId(), pushData.getTitleId(), new KioskKitIssueAndSourceListener() {
                        @Override
                        public void onIssueAndSourceRetrieved(Issue issue, SourceInfo source, ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                Log.i(LOG_TAG, "issueAndSource done");
                                if (issue != null && source != null) {
                                    downloadZave(pushData, issue, source);
                                }
                            } else {
                                Log.e(LOG_TAG, "requestIssueAndSource error : " + error.getMessage());
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Runs once the issue and source are known: skips issues already downloaded, otherwise chooses
     * the source, stores its hash and version, builds the TaskInfo and starts the Zave download,
     * and always ends by clearing the matching pending entries.
     */
    private void downloadZave(@NonNull PushData pushData, @NonNull Issue issue, @NonNull SourceInfo sourceInfo) {
        ZaveDownloadManager _zaveDownloadManager = ZaveDownloadManager.getInstance(_context);

        // First check is keyed on the bare issue id; a second check on the composed zave id
        // follows before the download starts.
        if (!_zaveDownloadManager.isDownloaded(issue.getId())) {
            Source zaveSource = null;
            // With download params set, the best source matching their type and format is looked
            // up; with no params, or when no source matches, the SourceInfo from the controller is
            // wrapped instead.
            if (sDownloadParams != null) {
                zaveSource = IssueController.getBestSource(_context, new IssueKiosk(issue), sDownloadParams._sourceType, sDownloadParams._sourceFormat);
            }

            // Fallback to the provided source
            if (zaveSource == null) {
                zaveSource = new Source(issue, sourceInfo);
            }

            // Save HASH for later download check
            if (!TextUtils.isEmpty(zaveSource.getHash())) {
                // Stored per issue id and source id for a later download check; sources without a
                // hash store nothing.
                SettingsManager.addIssueHash(_context, issue.getId(), zaveSource.getId(), zaveSource.getHash());
            }

            // Setting the zaveFilesDownloadListener
            ZaveDownloadManager.ZaveDownloadManagerListener zaveFilesDownloadListener;
            // Only one listener is registered: sIssueController wins over sIssuesController, and
            // when both are null the download runs without one.
            if (sIssueController != null) {
                zaveFilesDownloadListener = sIssueController;
            } else {
                zaveFilesDownloadListener = sIssuesController;
            }
            if (zaveFilesDownloadListener != null) {
                _zaveDownloadManager.addListener(zaveFilesDownloadListener);
            }

            // Files are downloaded here
            String zaveId = USE_LEGACY_ZAVE_ID ? IssueController.getZaveId(issue, zaveSource.getId()) : IssuesController.getZaveId(new IssueKiosk(issue), zaveSource.getId());

            // The last version number is saved even when the zave turns out to be already
            // downloaded in the next check.
            IssueController.saveLastVersionNumber(_context, issue, zaveSource);

            if (!_zaveDownloadManager.isDownloaded(zaveId)) {
                // A PREVIEW source makes the default TaskInfo use the preview success text instead
                // of the normal one.
                boolean isPreview = zaveSource.getType() == SourceInfo.SourceType.PREVIEW;
                TaskInfo taskInfoDownloader = getTaskInfoDownloader(_context, issue, isPreview);
                // Non-silent pushes already got a notification from startNotification, so their
                // success texts are replaced with empty strings; silent pushes keep the TaskInfo's
                // own texts.
                if (!isSilentPush(pushData)) {
                    taskInfoDownloader.setSuccess("", "", null, "", "", "");
                }

                // Issue id and source id travel with the download under the keys "IssueId" and
                // "SourceId".
                final HashMap<String, Object> additionalData = new HashMap<String, Object>();
                additionalData.put("IssueId", issue.getId());
                additionalData.put("SourceId", zaveSource.getId());

                // A MULTI_PART source kind maps to MULTIPART; every other kind is downloaded as
                // SINGLEPART.
                ZaveDownloadManager.ZaveType zaveType = (zaveSource.getKind() == SourceInfo.SourceKind.MULTI_PART) ? ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART;

                // The tracking event is sent before getZave starts the download.
                trackEvent(issue, zaveSource);

                _zaveDownloadManager.getZave(_context, zaveId, zaveSource.getUrl(), sourceInfo.getDRM(), taskInfoDownloader, zaveType, null /* Mapping */, null /* url extractor */, zaveSource.getParts(), additionalData);
            }
        } else {
            Log.w(LOG_TAG, "Issue already downloaded");
        }

        // Runs on both branches, so a push for an already downloaded issue also leaves the pending
        // list and may unregister the listener.
        removePendingDownload(issue.getId());
    }

    /**
     * Return the url for the cover thumbnail (width 50dp).
     * Can be used to download it or for load in AsynImangeFactory.
     *
     * @param context Usual callback model {@link Context}
     * @param issue   {@link Issue} to retrieve cover url.
     * @return Url of the cover.
     */
    private static String getCoverThumbnailUrl(Context context, Issue issue) {
        // Width and height are both 50dp converted to pixels, so the requested cover is square and
        // sized for this screen's density.
        final int coverWidth = Pixels.convertDipsToPixels(50);
        return CoverManager.getInstance(context)
                .getUrlProvider()
                .setIds(issue.getCoverIdList())
                .setSize(new Point(coverWidth, coverWidth))
                .setVersion(issue.getVersion())
                .getImageURL();
    }

    /**
     * Determine the TaskInfo for the issue passed in parameter.
     */
    @NonNull
    protected static TaskInfo getTaskInfoDownloader(final Context context, @NonNull final Issue issue, boolean isPreview) {
        TaskInfo taskInfo = null;
        // A configured factory takes over completely; the default TaskInfo below is only built
        // when sTaskInfoFactory is null.
        if (sTaskInfoFactory != null) {
            taskInfo = sTaskInfoFactory.getTaskInfo(new IssueKiosk(issue), context);
        } else {

            int smallIcon = NOTIFICATION_ICON_SMALL;

            String coverThumbnailUrl = getCoverThumbnailUrl(context, issue);
            RightBottomShadowImageProcessor shadowProcessor = new RightBottomShadowImageProcessor();
            // Shadow is 6dp wide and black at alpha 120 out of 255.
            shadowProcessor.setShadowSize(Pixels.convertDipsToPixels(6));
            shadowProcessor.setShadowColor(Color.argb(120, 0, 0, 0));
            AsyncImageView.getBitmapIdentifier(coverThumbnailUrl, null, shadowProcessor);

            Intent issueActivityIntent = new Intent(context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);

            issueActivityIntent.putExtra(EXTRA_PUSH_RECEIVED, true);
            // A fresh random UUID gives every intent a distinct push id extra.
            issueActivityIntent.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
            issueActivityIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            issueActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Title id and issue id let the launched activity open the issue that was downloaded.
            issueActivityIntent.putExtra(EXTRA_PUSH_TITLE, issue.getTitle().getId());
            issueActivityIntent.putExtra(EXTRA_PUSH_ISSUE, issue.getId());

            String notifTitle = context.getString(R.string.afdpkw_notif_persistent_title);
            String notifText = issue.getName();
            String notifSubText = issue.getName();
            String successText = context.getString(isPreview ? R.string.afdpkw_notif_preview_success_txt : R.string.afdpkw_notif_success_txt);
            String successTitle = issue.getName();
            String failureText = context.getString(R.string.afdpkw_notif_failed_txt);
            String failureTitle = issue.getName();
            String failureSubText = context.getString(R.string.afdpkw_notif_failed_txt);
            // The same intent is passed for both intent slots of the TaskInfo, and the issue id
            // doubles as the task id.
            taskInfo = new TaskInfo(issue.getId(),
                    NOTIFICATION_ICON, smallIcon, null, null,
                    issueActivityIntent, issueActivityIntent,
                    null,
                    notifTitle, notifText, notifSubText,
                    successText, successTitle,
                    failureText, failureTitle, failureSubText);
        }
        return taskInfo;
    }

    /**
     * Must run before connect() in startDownloadInBackground: it prepares the controller handler,
     * enables multi-part access, and points the image loader's disk cache at the cover folder.
     */
    private void initControllers() {
        KioskKitController.initHandler();
        KioskKitController.MULTI_PART_ACCESS = true;
        // An empty file name makes buildCoverFilePath return the cover folder itself rather than a
        // single file path.
        ImageLoader.CACHE_SDCARD_DIR_PATH = KioskConstants.buildCoverFilePath(_context, "");
    }

    public static boolean isDownloadInBackgroundAllowed(Context context) {
        // Defaults to true when the preference was never written.
        return context.getSharedPreferences(PUSH_PREF, Context.MODE_PRIVATE).getBoolean(KEY_ALLOW_DOWNLOAD_IN_BACKGROUND, true);
    }

    private boolean isSilentPush(@NonNull PushData pushData) {
        // A push counts as silent only when both message and issue name are empty, e.g. an "aps"
        // push with no alert and no issue_name; silent content pushes download without posting a
        // notification.
        return (TextUtils.isEmpty(pushData.getMessage()) && TextUtils.isEmpty(pushData.getIssueName()));
    }

    private void removePendingDownload(String issueId) {
        // Removes every entry whose issue id equals the given one, duplicates included; entries
        // with a null issue id are never removed here.
        Iterator<PushData> iterator = _pendingDownloads.iterator();
        while (iterator.hasNext()) {
            PushData pushData = iterator.next();
            if (pushData != null && pushData.getIssueId() != null) {
                // The comparison uses the Issue's id from the controller, so in multi-title mode
                // an entry only goes away when the push carried that same issue id.
                if (issueId.contentEquals(pushData.getIssueId())) {
                    iterator.remove();
                }
            }
        }
        // Also reached when the list was already empty, as on the direct download path, in which
        // case the listener is removed even though it was never added.
        if (_pendingDownloads.isEmpty()) {
            Log.i(LOG_TAG, "Pending downloads done !");

            _kioskKitController.removeKioskKitControllerListener(this);
        }
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issues) {

    }

    public Context getContext() {
        return _context;
    }

    /**
     * Notify a Kiosk controller error
     *
     * @param controller pointer to the controller
     * @param connnError error code
     */
    @Override
    public void onError(KioskKitController controller, ConnectionError connnError) {
    }

    @Override
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {

    }

    @Override
    public void onIssueListUpdated(KioskKitController controller) {

    }

    /**
     * Notify a Kiosk controller login is completed
     *
     * @param controller pointer to the controller
     */
    @Override
    public void onLoginCompleted(KioskKitController controller) {
        // Each queued push is re-requested now that the controller is logged in; entries leave the
        // list only later, when downloadZave calls removePendingDownload.
        for (PushData pushData : _pendingDownloads) {
            downloadIssueData(pushData);
        }
    }

    /**
     * Notify a Kiosk controller login failed
     *
     * @param controller pointer to the controller
     * @param connnError error code
     */
    @Override
    public void onLoginFailed(KioskKitController controller, ConnectionError connnError) {
    }

    /**
     * Called when receiving a push notification.
     */
    @Override
    public boolean onPushNotificationReceived(Map<String, String> extras) {
        PushData pushData = PushData.from(extras);
        if (pushData == null) {
            return false;
        }

        // Example: content-available true with background downloads allowed takes the download
        // path; content-available true with the preference off, or content-available false, only
        // posts a notification.
        if (pushData.isContentAvailable() && isDownloadInBackgroundAllowed(_context)) {
            Log.i(LOG_TAG, "PushController is Content available (is subscribed : " + pushData.isSubscriber() + ", isTester : " + ConnectionHelper.getInstance(_context).isTester() + ")");

            // Silent content pushes skip the notification and only download.
            if (!isSilentPush(pushData)) {
                startNotification(pushData);
            }

            // Testers and non-subscribers go straight to downloadIssueData without connecting;
            // subscribers go through startDownloadInBackground, which connects and logs in first
            // when needed.
            if (ConnectionHelper.getInstance(_context).isTester() || !pushData.isSubscriber()) {
                downloadIssueData(pushData);
            } else {
                startDownloadInBackground(pushData);
            }
        } else {
            // Content-available pushes that reach this branch are logged as "Adaptative" because
            // background downloading is turned off; all others are plain notifications.
            Log.i(LOG_TAG, (pushData.isContentAvailable() ? "PushController is Adaptative" : "PushController is Notification"));

            startNotification(pushData);
        }
        return true;
    }

    /**
     * If not already done, perform Kiosk Initialization and download the new content in background
     *
     * @param pushData the pushData
     */
    public void startDownloadInBackground(final PushData pushData) {
        _kioskKitController = KioskKitController.getInstance(_context);
        _kioskKitController.isInitialized(new OnKioskKitInitializedListener() {
            @Override
            public void onKioskKitInitialized(boolean isInitialized) {
                // On a failed initialisation the push is only logged and is neither queued nor
                // downloaded.
                if (isInitialized) {
                    if (_kioskKitController.isConnected()) {
                        downloadIssueData(pushData);
                    } else {

                        // Queued before connect() so that onLoginCompleted finds it when the login
                        // finishes.
                        _pendingDownloads.add(pushData);

                        initControllers();

                        // This receiver listens for the login result, and removePendingDownload
                        // unregisters it once the queue is empty.
                        _kioskKitController.addKioskKitControllerListener(com.ralvavan.dp.kioskwidgets.push.PushReceiver.this);
                        _kioskKitController.connect();

                    }
                } else {
                    Log.e(LOG_TAG, "KioskKit initialization error : ");
                }
            }
        });
    }

    public void startNotification(@NonNull PushData pushData) {
        // create notification
        NotificationCompat.Builder builder = new NotificationCompat.Builder(_context);
        // decodeResource returns null when the resource cannot be decoded as a bitmap, in which
        // case the large icon is left unset.
        Bitmap icon = BitmapFactory.decodeResource(_context.getResources(), NOTIFICATION_ICON);
        if (icon != null)
            builder.setLargeIcon(icon);
        builder.setSmallIcon(NOTIFICATION_ICON_SMALL);
        NotificationCompat.BigTextStyle notifTextStyle = new NotificationCompat.BigTextStyle().bigText(pushData.getMessage());
        builder.setStyle(notifTextStyle);
        builder.setAutoCancel(true);
        builder.setContentTitle(NOTIFICATION_APP_NAME);
        builder.setContentText(pushData.getMessage());
        builder.setTicker(pushData.getMessage());

        // Vibration is only requested when the app holds the VIBRATE permission; the pattern is no
        // delay, 500 ms on, 250 ms off, 500 ms on.
        if (_context.checkCallingOrSelfPermission(Manifest.permission.VIBRATE) == PackageManager.PERMISSION_GRANTED) {
            long[] pattern = {0, 500, 250, 500};
            builder.setVibrate(pattern);
        }

        Intent startupIntent = new Intent(_context, NOTIFICATION_ACTIVITY_LAUNCHER_CLASS);
        if (NOTIFICATION_ACTIVITY_LAUNCHER_CLASS != null) {
            // Get PushController's activity intent

            startupIntent.putExtra(EXTRA_PUSH_RECEIVED, true);
            startupIntent.putExtra(EXTRA_PUSH_ID, UUID.randomUUID().toString());
            startupIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startupIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // PushController should have a title id and an  id
            String titleId = pushData.getTitleId();
            String issueId = pushData.getIssueId();
            // Title and issue extras are only added together, when both ids are non-empty; an
            // alert push lacking either opens the launcher without them.
            if (!TextUtils.isEmpty(titleId) && !TextUtils.isEmpty(issueId)) {
                startupIntent.putExtra(EXTRA_PUSH_TITLE, titleId);
                startupIntent.putExtra(EXTRA_PUSH_ISSUE, issueId);
            }
        } else {
            Log.w(LOG_TAG, "Launcher Class not set properly");
        }

        DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
        String dateStr = dateFormat.format(new Date()) + " - "; // NON-NLS
        // The issue name is preferred for the stacked line, and the message is used when the name
        // is null or empty.
        String notificationText = StringUtils.firstNonNullOrEmpty(pushData.getIssueName(), pushData.getMessage());

        // Content pushes and alert pushes stack under two different notification ids, so each kind
        // keeps its own count and summary.
        if (pushData.isContentAvailable()) {

            // Notification id of the new content channel
            int notificationCount = NotificationStackWrapper.loadDisplayedNotifications(_context, 11721612).size() + 1;
            String title = String.format(Locale.getDefault(), _context.getResources().getString(R.string.push_new_issues), notificationCount);

            // A single notification keeps the app name as its title; from the second one on, the
            // counted summary title replaces it.
            if (notificationCount > 1) {
                builder.setContentTitle(title);
            }
            Log.i(LOG_TAG, "send notifications on new content channel");
            NotificationStackWrapper.postStackedNotification(_context, 11721612, builder, NOTIFICATION_ICON, NOTIFICATION_ICON_SMALL, -1, title, dateStr, notificationText, NOTIFICATION_APP_NAME, startupIntent, null);
        } else {
            // Notification id of the alert channel
            int notificationCount = NotificationStackWrapper.loadDisplayedNotifications(_context, 11721611).size() + 1;
            // Same counting as the content channel, applied to the alert notification id and the
            // new-alerts string.
            String title = String.format(Locale.getDefault(), _context.getResources().getString(R.string.push_new_alerts), notificationCount);

            if (notificationCount > 1) {
                builder.setContentTitle(title);
            }
            Log.i(LOG_TAG, "send notifications on alert channel");
            NotificationStackWrapper.postStackedNotification(_context, 11721611, builder, NOTIFICATION_ICON, NOTIFICATION_ICON_SMALL, -1, title, dateStr, notificationText, NOTIFICATION_APP_NAME, startupIntent, null);
        }
    }

    public void trackEvent(Issue issue, Source zaveSource) {
        ISKTracking tracking = StoreKitApplication.getInstance().getStoreKitControllerFactory().getSKTrackingController();
        // The event is flagged as coming from a push and refers to both the issue and the source
        // chosen in downloadZave.
        tracking.onTrackEvent(tracking.createKioskElementEvent().setIssueRef(issue).setSourceRef(zaveSource).setIsPush(true).setType(13));
    }

    /**
     * Source preferences for downloadZave's call to IssueController.getBestSource; only read when
     * sDownloadParams is set.
     */
    public static class PushReceiverDownloadParams {

        SourceInfo.SourceFormatType _sourceFormat;

        /**
         * The CONTENT default only applies until the constructor runs, which overwrites it with
         * its argument.
         */
        SourceInfo.SourceType _sourceType = SourceInfo.SourceType.CONTENT;

        public PushReceiverDownloadParams(SourceInfo.SourceType sourceType, SourceInfo.SourceFormatType sourceFormat) {
            _sourceType = sourceType;
            _sourceFormat = sourceFormat;
        }

        public SourceInfo.SourceFormatType getSourceFormat() {
            return _sourceFormat;
        }

        public SourceInfo.SourceType getSourceType() {
            return _sourceType;
        }

        public void setSourceFormat(SourceInfo.SourceFormatType sourceFormat) {
            _sourceFormat = sourceFormat;
        }

        public void setSourceType(SourceInfo.SourceType sourceType) {
            _sourceType = sourceType;
        }
    }

}
