/*
 * Keeps an in-memory list of IssueKiosk wrappers built from the Issue records a subclass supplies,
 * sets each source's download state from ZaveDownloadManager, and pushes every change to
 * registered listeners. Subclasses provide getIssues, getTaskInfoDownloader, updateIssues and
 * onReaderCalled. initialize loads the list, onStart registers receivers and the KioskKit, memory
 * and download listeners, and onStop removes them again. A download goes from download through
 * checkSourceAndDownload, which may fetch a missing source URL after deleting old files, to
 * performDownload. Download callbacks find the issue again through the issue and source ids stored
 * in the download metadata, then update its SourceKiosk. Reading compares a version number saved
 * in shared preferences to decide whether to offer an update before opening the reader, and a
 * completed purchase downloads the best matching content source.
 */
package com.ralvavan.dp.kioskwidgets.issues;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReaderListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.memory.MemoryController;
import com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.restore.RestoreManager;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.zave.ZaveDownloadManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * <p>
 * Base controller for all issue management</p>
 */
@Deprecated
public abstract class IssueController extends KioskController implements KioskKitControllerListener, ZaveDownloadManager.ZaveDownloadManagerListener, MemoryUpdateListener {

    /**
     * One-shot callback passed to updateIssuesKioskFromDB; it runs on the main thread after
     * _issuesList has been refilled and receives that same list instance.
     */
    public interface OnIssuesUpdated {
        void onIssuesUpdated(List<IssueKiosk> issues);
    }

    /**
     * Called by deleteZave once the files are gone and the source state has been reset, from
     * onPostExecute on the main thread; callers use it to chain a fresh download after a delete.
     */
    public interface OnDeletedListener {
        void onDeleted();
    }

    /**
     * Whether the legacy issue folder is also checked
     */
    protected static boolean CHECK_LEGACY_FOLDER = true;

    /**
     * Metadatas key for issue id
     */
    public static final String METADATAS_KEY_ISSUE_ID = "IssueId";

    /**
     * Metadatas key for source id
     */
    public static final String METADATAS_KEY_SOURCE_ID = "SourceId";

    /**
     * Metadatas key for zave id
     */
    public static final String METADATAS_KEY_UNIQUE_ID = "ZaveId";

    /**
     * Key of the reader extra holding the education data
     */
    public static final String READER_EXTRA_EDUCATION_DATA = "READER_EXTRA_EDUCATION_DATA";

    /**
     * Key of the reader extra holding the annotation data
     */
    public static final String READER_EXTRA_ANNOTATION_DATA = "READER_EXTRA_ANNOTATION_DATA";
    /**
     * Key of the reader extra holding the issue concerned
     */
    public static final String READER_EXTRA_ISSUE_DATA = "READER_EXTRA_ISSUE_DATA";
    /**
     * Key of the reader extra holding the user data
     */
    public static final String READER_EXTRA_USER_DATA = "READER_EXTRA_USER_DATA";

    /**
     * Log tag
     */
    protected static final String LOG_TAG = "IssueController";

    /**
     * Set back to false on every initialize call.
     */
    protected boolean _isInitialized = false;

    /**
     * Copy-on-write so the perform* loops can iterate while a listener adds or removes itself
     * during a callback; setIssuesControllerListener keeps out null and duplicate entries.
     */
    protected CopyOnWriteArrayList<IssueControllerListener> _issuesControllerListener = new CopyOnWriteArrayList<IssueControllerListener>();

    /**
     * Receiver registered for connectivity-change broadcasts; it is set to null by initialize and
     * after a successful unregister.
     */
    protected BroadcastReceiver _connectivityReceiver;

    /**
     * Created lazily by registerSDReceiver and set to null after a successful unregister, so the
     * next onStart builds a new instance.
     */
    protected BroadcastReceiver _sdCardReceiver;

    /**
     * True while the SD card receiver counts as registered; it guards against registering twice
     * and against unregistering a receiver that was never registered.
     */
    protected boolean _registerSDCard;

    /**
     * Same role as _registerSDCard, for the connectivity receiver.
     */
    protected boolean _registerConnectivity;

    /**
     * Notified by performOnReaderCalled just before the subclass's onReaderCalled, with the same
     * arguments.
     */
    private CopyOnWriteArrayList<KioskKitReaderListener> _kioskKitReaderListeners = new CopyOnWriteArrayList<KioskKitReaderListener>();

    /**
     * List of the {@link IssueKiosk} based on {@link Issue} from the data base
     */
    protected List<IssueKiosk> _issuesList = new ArrayList<IssueKiosk>();

    /**
     * Preferences file holding the flag that tells whether the issue list has been loaded before;
     * see onPostExecute in updateIssuesKioskFromDB.
     */
    protected static String APP_ISSUES_FIRST_LAUNCH_PREFS = "appIssuesFirstLaunchPrefs";

    /**
     * Reads 0 until the first list load completes, then holds 1 for every later load.
     */
    protected static String APP_ISSUES_FIRST_LAUNCH_KEY = "appIssuesFirstLaunchKey";

    /**
     * Device diagonal cached across all instances; -1 means not yet measured, and getBestSource
     * fills it on its first call.
     */
    static float _deviceDiagonalInches = -1;

    /**
     * Preferences file that maps each zave id to the source version last handed to the download
     * manager.
     */
    private static final String SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER = "issue_controller_last_issue_version_number";

    /**
     * Callbacks fired by performIssuesUpdated, performLockUserInterface and
     * performIssuesErrorOccurred, once per registered listener.
     */
    public interface IssueControllerListener {
        void onIssuesUpdated(List<IssueKiosk> issuesList);

        void onLockUserInterface(boolean isLocked);

        void onIssuesErrorOccurred(ConnectionError connectionError);
    }

    /**
     * The context given here goes to KioskController; initialize later replaces _context with the
     * application context.
     */
    public IssueController(Context context) {
        super(context);
    }

    /**
     * Initialize controller.
     *
     * @param context        context
     * @param issueListener  provide listener
     * @param dialogListener to show dialogs
     */
    public void initialize(Context context, IssueControllerListener issueListener, KioskDialogListener dialogListener) {
        // The application context ties receivers, preferences and singletons to the process
        // instead of to whichever caller, possibly an Activity, invoked initialize.
        _context = context.getApplicationContext();
        _isInitialized = false;
        setIssuesControllerListener(issueListener);
        setKioskDialogListener(dialogListener);
        // The subclass's updateIssues runs on a background thread only after the DB load has
        // refilled _issuesList, so it sees the loaded list rather than an empty one.
        updateIssuesKioskFromDB(new OnIssuesUpdated() {
            @Override
            public void onIssuesUpdated(List<IssueKiosk> issues) {
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... voids) {
                        updateIssues();
                        return null;
                    }
                }.execute();
            }
        });
        // These resets run right after the load is scheduled, without waiting for it; the
        // receivers are registered later by onStart.
        _registerSDCard = false;
        _registerConnectivity = false;
        _connectivityReceiver = null;
        _sdCardReceiver = null;
    }

    /**
     * Get selected issues list
     */
    protected abstract List<Issue> getIssues();

    /**
     * Get the TaskInfo for download an issue
     *
     * @param kioskIssue concerned issue of type {@link IssueKiosk}
     * @param isPreview  if is preview
     */
    protected abstract TaskInfo getTaskInfoDownloader(IssueKiosk kioskIssue, boolean isPreview);

    /**
     * Updates the issues, implemented by subclasses.
     */
    protected abstract void updateIssues();

    /**
     * Return the {@link IssueKiosk} in {@link #_issuesList} which correspond to issueId
     * @param issueId Issue id
     * @return the IssueKiosk which correspond to issueId, otherwise null
     */

    @Nullable
    public IssueKiosk getIssueKiosk(@NonNull final String issueId){
        // Linear scan with contentEquals, so the match must have exactly the same characters; the
        // first match wins if ids repeat, and null comes back when nothing matches or the list is
        // still empty before the first load.
        for (IssueKiosk kIssue : _issuesList) {
            if (kIssue.getId().contentEquals(issueId)){
                return kIssue;
            }
        }
        return null;
    }

    /**
     * Remove Connectivity and SD Card reading broadcast receivers
     */
    protected void unregisterBroadcastReceivers() {
        // Each unregister call does nothing unless its receiver is both non-null and flagged as
        // registered.
        unregisterSDCardReceiver();
        unregisterConnectivityReceiver();
    }

    /**
     * Registers the broadcast receivers and the controller listeners.
     */
    public void onStart() {
        // Receivers come first, then the KioskKit controller listener, then the memory listener;
        // bindResources adds the download manager listener last.
        registerBroadcastReceivers();

        _kkController.addKioskKitControllerListener(this);

        MemoryController.getInstance(_context).addMemoryUpdateListener(this);
        // Adds this controller as a ZaveDownloadManager listener; onStop removes it.
        bindResources();
    }

    public void onResume() {

    }

    public void onPause() {
    }

    /**
     * Don't need this controller anymore
     */
    public void onStop() {
        // Removes what onStart added: the memory, controller and download listeners and both
        // broadcast receivers.
        removeListeners();
        // Stops list-update, error and login callbacks from the KioskKit controller after stop.
        _kkController.removeKioskKitControllerListener(this);
        ZaveDownloadManager.getInstance(_context).removeListener(this);
        unregisterBroadcastReceivers();
    }

    /**
     * Register broadcast receivers
     */

    private void registerBroadcastReceivers() {
        // The flags keep each receiver from being registered twice across repeated onStart calls.
        if (!_registerSDCard) {
            registerSDReceiver();
        }
        if (!_registerConnectivity) {
            registerConnectivityReceiver();
        }
    }

    /**
     * Register broadcast receiver for check connection state
     */

    private void registerConnectivityReceiver() {
        if (!_registerConnectivity) {
            // The flag is set before registering, so it stays true even when registerReceiver
            // throws and the exception is only logged.
            _registerConnectivity = true;
            IntentFilter connectivityFilter = new IntentFilter();
            // Same action string as ConnectivityManager.CONNECTIVITY_ACTION.
            connectivityFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            try {
                _context.registerReceiver(_connectivityReceiver, connectivityFilter);
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Register broadcast receiver for check SD Card state
     */
    private void registerSDReceiver() {
        if (_sdCardReceiver == null) {
            // Built only when no receiver exists yet, so a receiver that is still registered is
            // reused rather than replaced.
            _sdCardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                }
            };
        }
        if (!_registerSDCard) {
            _registerSDCard = true;
            IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            mediaFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            // Media mount and eject broadcasts carry a file: URI, and an IntentFilter with no data
            // scheme would not match them.
            mediaFilter.addDataScheme("file");
            try {
                _context.registerReceiver(_sdCardReceiver, mediaFilter);
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Unregister the connection state broadcast receiver
     */
    private void unregisterConnectivityReceiver() {
        // The fields are cleared only when unregisterReceiver succeeds; if it throws, the flag
        // stays true and the next onStart will not register again.
        BroadcastReceiver receiver = _connectivityReceiver;
        if (receiver != null && _registerConnectivity) {
            try {
                _context.unregisterReceiver(receiver);
                _registerConnectivity = false;
                _connectivityReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Unregister the SD Card state broadcast receiver
     */
    private void unregisterSDCardReceiver() {
        // Same rule as the connectivity case: the state is cleared only after a successful
        // unregister.
        BroadcastReceiver receiver = _sdCardReceiver;
        if (receiver != null && _registerSDCard) {
            try {
                _context.unregisterReceiver(receiver);
                _registerSDCard = false;
                _sdCardReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgumentException", e.toString());
            }
        }
    }

    /**
     * Add listeners
     *
     * @param listener listener on issue process. Cannot be null.
     */
    public void setIssuesControllerListener(IssueControllerListener listener) {
        // Null and already-present listeners are ignored, so each listener receives each event
        // once.
        if (listener != null && !_issuesControllerListener.contains(listener)) {
            _issuesControllerListener.add(listener);
        }
    }

    /**
     * Performs onIssuesErrorOccurred
     *
     * @param error error
     */
    protected void performIssuesErrorOccurred(ConnectionError error) {
        // Every registered listener receives the same error object, in registration order.
        for (IssueControllerListener issuesControllerListener : _issuesControllerListener) {
            issuesControllerListener.onIssuesErrorOccurred(error);
        }
    }

    /**
     * Performs onIssuesUpdated
     */
    protected void performIssuesUpdated() {
        for (IssueControllerListener issuesControllerListener : _issuesControllerListener) {
            // Listeners get the live _issuesList, not a copy, so later refills in
            // updateIssuesKioskFromDB change what they hold.
            issuesControllerListener.onIssuesUpdated(_issuesList);
        }
    }

    /**
     * Performs onLockUserInterface
     *
     * @param isLocked true if locked
     */
    protected void performLockUserInterface(boolean isLocked) {
        for (IssueControllerListener issuesControllerListener : _issuesControllerListener) {
            issuesControllerListener.onLockUserInterface(isLocked);
        }
    }

    /**
     * Remove listeners
     *
     * @param listener listener on issue process
     */
    public void removeListeners(IssueControllerListener listener) {
        // Passing a listener that was never added changes nothing.
        if (_issuesControllerListener.contains(listener)) {
            _issuesControllerListener.remove(listener);
        }
    }

    /**
     * Remove Memory Update Listener
     *
     * @see com.ralvavan.dp.kioskwidgets.memory.MemoryUpdateListener
     */
    public void removeListeners() {
        // Removes only the memory listener; onStop removes the controller and download listeners
        // itself.
        MemoryController.getInstance(_context).removeMemoryUpdateListener(this);
    }

    /**
     * Add a {@link KioskKitReaderListener} to add functionnalities on your own calls to reader
     *
     * @param kioskKitReaderListener instance of {@link KioskKitReaderListener}
     * @see {@link KioskKitReaderListener} for more informations
     */
    public void addReaderListener(KioskKitReaderListener kioskKitReaderListener) {
        // Duplicates are skipped, so a listener hears each reader launch once.
        if (!_kioskKitReaderListeners.contains(kioskKitReaderListener)) {
            _kioskKitReaderListeners.add(kioskKitReaderListener);
        }
    }

    /**
     * Remove a {@link KioskKitReaderListener}
     *
     * @param kioskKitReaderListener instance of {@link KioskKitReaderListener}
     * @see {@link KioskKitReaderListener} for more informations
     */
    public void removeReaderListener(KioskKitReaderListener kioskKitReaderListener) {
        if (_kioskKitReaderListeners.contains(kioskKitReaderListener)) {
            _kioskKitReaderListeners.remove(kioskKitReaderListener);
        }
    }

    /**
     * @see KioskKitControllerListener#onIssueListUpdated(KioskKitController).
     */
    public void onIssueListUpdated(KioskKitController controller) {
        // The reload itself runs in the AsyncTask that updateIssuesKioskFromDB starts; this outer
        // task only schedules it.
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                updateIssuesKioskFromDB();
                return null;
            }
        }.execute();
    }

    /**
     * @see KioskKitControllerListener#onError(KioskKitController, ConnectionError).
     */
    public void onError(KioskKitController controller, ConnectionError error) {
        // The UI is unlocked first so a failed request never leaves it locked; DemoEnable errors
        // skip the list refresh but are still passed to the error callback, and a null error does
        // nothing beyond the unlock.
        performLockUserInterface(false);
        if (error != null) {
            if (!error.getType().equals(ConnectionError.ConnectionErrorType.DemoEnable)) {
                performIssuesUpdated();
            }
            performIssuesErrorOccurred(error);
        }
    }

    /**
     * @see KioskKitControllerListener#onIssueContentUpdated(KioskKitController, Issue).
     */
    public void onIssueContentUpdated(KioskKitController controller, Issue issue) {

    }

    /**
     * @see KioskKitControllerListener#onLoginFailed(KioskKitController, ConnectionError).
     */
    public void onLoginFailed(KioskKitController controller, ConnectionError error) {
        // Listeners get the current list again after a failed login, so views built from it redraw
        // with it.
        performIssuesUpdated();
    }

    /**
     * @see KioskKitControllerListener#onLoginCompleted(KioskKitController).
     */
    public void onLoginCompleted(KioskKitController controller) {

    }

    @Override
    public void onMemoryUpdateIssue() {
        // Any memory update reloads and rebinds the whole list from the database.
        updateIssuesKioskFromDB();
    }

    /**
     * Shows an error dialog if the SD card is not mounted
     *
     * @param isSDCardMounted true if the SD card is mounted
     */
    protected void onSDCardAvailable(boolean isSDCardMounted) {
        if (!isSDCardMounted) {
            // Uses the alert icon and the error title, and passes no listener, so dismissing the
            // dialog does nothing more.
            performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getString(R.string.error), _context.getString(android.R.string.no), null);
        }
    }

    /**
     * Shows an error dialog if the connectivity is not available
     *
     * @param isConnected true if the connectivity is available
     */
    protected void onConnectivityAvailable(boolean isConnected) {
        if (!isConnected) {
            // Same dialog pattern as the SD card case, with the no-connection title and message.
            performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getResources().getString(R.string.no_connection), _context.getResources().getString(R.string.no_network__please_try_again), null);
        }

    }

    protected void saveIssue(@NonNull final Issue issue, final boolean keepOldReadValues) {
        // The save runs in the background through the KioskKit controller; keepOldReadValues is
        // passed unchanged, and the three null params given to execute are not read by
        // doInBackground.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                _kkController.saveIssue(issue, keepOldReadValues);
                return null;
            }
        }.execute(new Void[]{null, null, null});
    }

    /**
     * Bind resources
     */
    public void bindResources() {
        // performDownload adds this listener again before each download, and onStop removes it.
        ZaveDownloadManager.getInstance(_context).addListener(this);
    }

    /**
     * Binds each issue of <cite>issuesKioskList</cite>
     */
    public void bindIssues(@NonNull List<IssueKiosk> issuesKioskList) {
        for (IssueKiosk issueKiosk : issuesKioskList) {
            // Rebinds each issue in turn; an empty list does nothing.
            bindIssue(issueKiosk);
        }
    }

    /**
     * Binds the <cite>issueKiosk</cite> download states of its sources, checking in legacy folder if necessary
     *
     * @param issueKiosk IssueKiosk to bind
     */
    public void bindIssue(@Nullable IssueKiosk issueKiosk) {
        if (issueKiosk != null) {
            for (String sourceId : issueKiosk.getSourcesKiosk().keySet()) {
                // Zave ids come from getZaveId, for example issue "42" with source "7" gives
                // "_42_7".
                String zaveId = getZaveId(issueKiosk, sourceId);

                // --- New source management
                SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
                // Every flag and progress value is cleared first so state from an earlier bind
                // can't survive, and the manager's answers below are the only source of truth.
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloading(false);
                sourceKiosk.setDownloaded(false);
                sourceKiosk.setDownloadCancelling(false);
                sourceKiosk.setGlobalDownloadProgress(0);
                sourceKiosk.setFirstPartDownloadProgress(0);
                sourceKiosk.setReadable(false);
                // A finished first part makes the source readable even while the rest of a
                // multi-part download is still running.
                if (ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(zaveId)) {
                    sourceKiosk.setFirstPartDownloadProgress(100);
                    sourceKiosk.setReadable(true);
                }
                // A complete download overrides the first-part checks and sets both progress
                // values to 100.
                if (ZaveDownloadManager.getInstance(_context).isDownloaded(zaveId)) {
                    sourceKiosk.setDownloaded(true);
                    sourceKiosk.setReadable(true);
                    sourceKiosk.setFirstPartDownloadProgress(100);
                    sourceKiosk.setGlobalDownloadProgress(100);
                }

                // An active task means the download is running; a progress of -1 from the manager
                // becomes 0, so -1 shows as 0 and 35 stays 35.
                if (ZaveDownloadManager.getInstance(_context).getTaskFromZaveId(zaveId) != null) {
                    sourceKiosk.setDownloadStarted(true);
                    sourceKiosk.setDownloading(true);
                    sourceKiosk.setDownloadCancelling(false);
                    int progress = ZaveDownloadManager.getInstance(_context).getGlobalProgress(zaveId);
                    sourceKiosk.setGlobalDownloadProgress(progress == -1 ? 0 : progress);
                    progress = ZaveDownloadManager.getInstance(_context).getFirstPartProgress(zaveId);
                    sourceKiosk.setFirstPartDownloadProgress(progress == -1 ? 0 : progress);
                }

            }

            // --- To Manage OLD Source
            if (CHECK_LEGACY_FOLDER) {
                // Looks up a source of each type so files downloaded under the legacy layout can
                // still be found.
                SourceKiosk sourceKioskContent = issueKiosk.getSourceKiosk(SourceInfo.SourceType.CONTENT);
                SourceKiosk sourceKioskPreview = issueKiosk.getSourceKiosk(SourceInfo.SourceType.PREVIEW);
                // The legacy folder is checked only when the new layout left the content at 0
                // global progress; it uses the bare issue id, for example "42".
                if (sourceKioskContent != null && sourceKioskContent.getGlobalDownloadProgress() == 0) {
                    String zaveLegacyId = issueKiosk.getId();

                    if (ZaveDownloadManager.getInstance(_context).isDownloaded(issueKiosk.getId(), KioskConstants.buildLegacyIssueFilePath(_context, zaveLegacyId))) {
                        sourceKioskContent.setDownloaded(true);
                        sourceKioskContent.setReadable(true);
                        sourceKioskContent.setFirstPartDownloadProgress(100);
                        sourceKioskContent.setGlobalDownloadProgress(100);
                    }
                }
                if (sourceKioskPreview != null && sourceKioskPreview.getGlobalDownloadProgress() == 0) {
                    // Preview sources use the issue id plus "-preview" as their legacy id, for
                    // example "42-preview".
                    String zaveLegacyId = issueKiosk.getId() + "-preview";

                    if (ZaveDownloadManager.getInstance(_context).isDownloaded(issueKiosk.getId() + "-preview", KioskConstants.buildLegacyIssueFilePath(_context, zaveLegacyId))) {
                        sourceKioskPreview.setDownloaded(true);
                        sourceKioskPreview.setReadable(true);
                        sourceKioskPreview.setFirstPartDownloadProgress(100);
                        sourceKioskPreview.setGlobalDownloadProgress(100);
                    }
                }
            }
        }
    }

    /**
     * Updates {@link #_issuesList} from DB
     * <p/>
     * This call is done asynchronous. Warning.
     */
    public void updateIssuesKioskFromDB() {
        // Same reload with no follow-up callback; the method returns before the list is updated.
        updateIssuesKioskFromDB(null);
    }

    /**
     * Updates {@link #_issuesList} from DB
     */
    protected void updateIssuesKioskFromDB(@Nullable final OnIssuesUpdated onIssuesUpdated) {
        // doInBackground builds into the task's own issuesList field, and only onPostExecute, on
        // the main thread, touches _issuesList, so main-thread readers never see a half-built
        // list.
        new AsyncTask<Void, Void, Boolean>() {
            List<IssueKiosk> issuesList = new ArrayList<IssueKiosk>();

            @Override
            protected Boolean doInBackground(Void... params) {

                // Uptime timestamps taken around each phase feed the timing log below.
                long start = SystemClock.uptimeMillis();
                // Retreive the issue model
                List<Issue> issues = getIssues();
                long endDb = SystemClock.uptimeMillis();

                // --- Create A List of IssueKiosk

                List<IssueKiosk> tempIssuesList = new ArrayList<IssueKiosk>();

                // Create the new issueKiosk model
                for (Issue issue : issues) {
                    // Each database Issue gets a fresh IssueKiosk wrapper, so download state is
                    // always rebuilt by bindIssues rather than carried over from the old list.
                    IssueKiosk issueKiosk = new IssueKiosk(issue);
                    tempIssuesList.add(issueKiosk);
                }

                if (tempIssuesList.size() != 0) {
                    issuesList.addAll(tempIssuesList);
                }

                long endCreate = SystemClock.uptimeMillis();
                // Bind resources
                bindIssues(issuesList);

                long endBinding = SystemClock.uptimeMillis();

                // Logs total and per-phase times; for example start 1000, endDb 1120, endCreate
                // 1130 and endBinding 1180 print 180ms overall, 120ms retrieving, 10ms creating
                // and 50ms binding.
                Log.e(LOG_TAG, "updateIssuesKioskFromDB " + ((endBinding - start)) + "ms (retreiving took " + (endDb - start) + "ms, creation took " + (endCreate - endDb) + "ms,  binding took " + (endBinding - endCreate) + "ms)");
                return null;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                // Clearing and refilling keeps the same list object that listeners were given by
                // reference.
                _issuesList.clear();
                _issuesList.addAll(issuesList);

                // Check whether it is the first time the app has started
                SharedPreferences appPrefs = _context.getSharedPreferences(APP_ISSUES_FIRST_LAUNCH_PREFS, Context.MODE_PRIVATE);
                // On the very first load the listeners are not notified and the flag is set to 1;
                // every later load notifies them, and the optional callback below runs in both
                // cases.
                int appCurrentOpen = appPrefs.getInt(APP_ISSUES_FIRST_LAUNCH_KEY, 0);
                if (appCurrentOpen > 0) {
                    performIssuesUpdated();
                } else {
                    SharedPreferences.Editor edit = appPrefs.edit();
                    edit.putInt(APP_ISSUES_FIRST_LAUNCH_KEY, 1);
                    // commit writes synchronously on the main thread, so the flag is stored before
                    // the next load can read it.
                    edit.commit();
                }
                if (onIssuesUpdated != null) {
                    // The callback gets _issuesList itself, already refilled.
                    onIssuesUpdated.onIssuesUpdated(_issuesList);
                }
            }
        }.execute();
    }

    /**
     * Computes the matching score of a source against the wanted type, format and device screen.
     *
     * @param currentIssue source to evaluate
     * @return matching score, the higher the better
     */
    private static int evaluateSourceMatchingScore(@NonNull Source currentIssue, //
                                                   @NonNull SourceInfo.SourceType typeSource,//
                                                   @NonNull SourceInfo.SourceFormatType formatSource,//
                                                   float deviceDiagonal,//
                                                   @NonNull SourceInfo.SourceScreenSize screenSize,//
                                                   @NonNull SourceInfo.SourceScreenDensity screenDensity,//
                                                   @Nullable SourceInfo.SourceKind kind) {

        // Weights set the priority: a type match adds 9,000,000, format up to 900,000, diagonal
        // and screen size about 9,000 each, density up to 900, resolution 40 to 60 and kind 0 to
        // 2.
        int score = 0;

        if (currentIssue.getType() == typeSource) {
            score += 9000000;
        }

        // Setup the format score
        if (formatSource == SourceInfo.SourceFormatType.UNKNOW) {
            // With an unknown wanted format, lower format ordinals score higher: ordinal 0 adds
            // 800,000, ordinal 1 adds 700,000 and ordinal 2 adds 600,000.
            score += (800000 - currentIssue.getFormatType().ordinal() * 100000);
        } else if (currentIssue.getFormatType() == formatSource) {
            score += 900000;
        }

        // Setup the diagonal score
        if (currentIssue.getScreenDiagonal() == deviceDiagonal) {
            score += 9000;
        } else if (deviceDiagonal < currentIssue.getScreenDiagonal()) {
            score += 8000 - ((currentIssue.getScreenDiagonal() - deviceDiagonal) * 500);
        } else {
            score += 8000 - ((deviceDiagonal - currentIssue.getScreenDiagonal()) * 1000);
        }

        // Setup the screen size score
        if (currentIssue.getScreenSize() == screenSize) {
            // SMALL and NORMAL count as near neighbours of each other and get 8,000 instead of the
            // distance penalty below.
            score += 9000;
        } else if (screenSize == SourceInfo.SourceScreenSize.NORMAL && currentIssue.getScreenSize() == SourceInfo.SourceScreenSize.SMALL //
                || screenSize == SourceInfo.SourceScreenSize.SMALL && currentIssue.getScreenSize() == SourceInfo.SourceScreenSize.NORMAL) {
            score += 8000;
        } else {
            int distscoreSize;
            // A source at or above the device's size ordinal loses 1,000 per step; a smaller one
            // gets distance 5 minus its own ordinal, so with device ordinal 2, ordinal 3 adds
            // 7,000 while ordinal 0 adds 3,000.
            if (screenSize.ordinal() <= currentIssue.getScreenSize().ordinal()) {
                // We rent down ordinal
                distscoreSize = currentIssue.getScreenSize().ordinal() - screenSize.ordinal();
            } else {
                // We rent up ordinal
                distscoreSize = 5 - screenSize.ordinal() + (screenSize.ordinal() - currentIssue.getScreenSize().ordinal());
            }
            score += 8000 - (distscoreSize * 1000);
        }

        // Setup the density score
        int distscoreDensity;
        // Same rule for density with base 4: with device ordinal 2, a source ordinal of 3 adds
        // 800, while a source ordinal of 1 gives distance 3 and adds 600.
        if (screenDensity.ordinal() <= currentIssue.getScreenDensity().ordinal()) {
            // We rent down ordinal
            distscoreDensity = currentIssue.getScreenDensity().ordinal() - screenDensity.ordinal();
        } else {
            // We rent up ordinal
            distscoreDensity = 4 - screenDensity.ordinal() + (screenDensity.ordinal() - currentIssue.getScreenDensity().ordinal());
        }
        score += 900 - (distscoreDensity * 100);

        // Setup the resolution score
        if (TextUtils.isEmpty(currentIssue.getResolution()) || currentIssue.getResolution().contentEquals("0x0")) {
            score += 50;
        } else if (currentIssue.getResolution().contentEquals("1136x640")) {
            score += 40;
        } else {
            score += 60;
        }

        // An exact kind match adds 2 and any other multi-part source adds 1; with no wanted kind,
        // as getBestSource passes, only multi-part sources gain the 1.
        if (kind != null) {
            if (kind == currentIssue.getKind()) {
                score += 2;
            } else if (currentIssue.getKind() == SourceInfo.SourceKind.MULTI_PART) {
                score += 1;
            }
        } else {
            if (currentIssue.getKind() == SourceInfo.SourceKind.MULTI_PART) {
                score += 1;
            }
        }

        return score;
    }

    /**
     * Get the best source.
     *
     * @param context    context
     * @param issueModel {@link IssueKiosk}
     * @param type       {@link SourceInfo.SourceType}
     * @return {@link SourceKiosk}
     */
    @Nullable
    public static SourceKiosk getBestSource(@NonNull Context context, @NonNull IssueKiosk issueModel, @NonNull SourceInfo.SourceType type) {
        // UNKNOW makes the format score rank sources by format ordinal instead of requiring a
        // match.
        return getBestSource(context, issueModel, type, SourceInfo.SourceFormatType.UNKNOW);
    }

    /**
     * Return the best source matching screen density, screen size, resolution and
     * screen diagonal.
     *
     * @param context    to use
     * @param issueModel source to be read
     * @return best match source for application.
     */
    @Nullable
    public static SourceKiosk getBestSource(@NonNull Context context, @NonNull IssueKiosk issueModel,
                                            @NonNull SourceInfo.SourceType type, @NonNull SourceInfo.SourceFormatType format) {
        SourceKiosk bestSource = null;

        // --- Get device information
        String deviceDensity = ConnectionHelper.getDeviceDensity(context);
        String deviceSizeType = ConnectionHelper.getDeviceSizeType(context);

        // Transform the strings into enum values
        SourceInfo.SourceScreenDensity deviceSourceScreenDensity = deviceDensity.contentEquals("ldpi") ? //
                SourceInfo.SourceScreenDensity.LDPI : //
                deviceDensity.contentEquals("mdpi") ? SourceInfo.SourceScreenDensity.MDPI : //
                        deviceDensity.contentEquals("hdpi") ? SourceInfo.SourceScreenDensity.HDPI : //
                                SourceInfo.SourceScreenDensity.XHDPI;

        SourceInfo.SourceScreenSize deviceSourceScreenSize = deviceSizeType.contentEquals("small") ? //
                SourceInfo.SourceScreenSize.SMALL : //
                deviceSizeType.contentEquals("normal") ? SourceInfo.SourceScreenSize.NORMAL : //
                        deviceSizeType.contentEquals("large") ? SourceInfo.SourceScreenSize.LARGE : //
                                deviceSizeType.contentEquals("xlarge") ? SourceInfo.SourceScreenSize.XLARGE : //
                                        SourceInfo.SourceScreenSize.XXLARGE;

        // The diagonal is measured once per process and reused by every later call.
        if (_deviceDiagonalInches == -1) {
            _deviceDiagonalInches = DeviceUtils.getDeviceDiagonalInches(context);
        }

        // Looking for the best match.
        int finalValue = 0;
        // Strict greater-than with a start of 0 means a source scoring 0 or less is never picked,
        // and on a tie the first source in the map's iteration order wins.
        for (SourceKiosk source : issueModel.getSourcesKiosk().values()) {
            int currentValue = evaluateSourceMatchingScore(source, type, format, _deviceDiagonalInches, deviceSourceScreenSize, deviceSourceScreenDensity, null);
            if (currentValue > finalValue) {
                finalValue = currentValue;
                bestSource = source;
            }
        }

        // The winner is returned only if its type is the requested one; otherwise, or when nothing
        // scored above 0, the result is null.
        return bestSource == null ? null : bestSource.getType() == type ? bestSource : null;
    }

    /**
     * Cancel the download of the selected zave.
     *
     * @param context       to use for getting some information
     * @param issueModel IssueKiosk model to cancel
     * @param sourceId      sourceId after checking in {@link IssueKiosk} or get the best one source for content
     */
    public void cancelDownload(@NonNull final Context context, @NonNull final IssueKiosk issueModel, @Nullable final String sourceId) {

        // An existing source for the given id wins; a null or unknown id falls back to the best
        // content source, and the method returns if neither exists.
        final SourceKiosk source = issueModel.getSourceKiosk(sourceId) != null ? issueModel.getSourceKiosk(sourceId) : getBestSource(context, issueModel, SourceInfo.SourceType.CONTENT);

        if (source == null) {
            return;
        }

        String zaveId = getZaveId(issueModel, source.getId());
        // The task id comes from the zave id, and the lookup result arrives later through the
        // listener.
        long taskId = ZaveDownloadManager.getInstance(context).getDownloadTaskIdForZaveId(zaveId);

        TasksManagerProxy.getInstance(context).find(taskId, new TasksManagerProxy.SearchTaskRequestListener() {

            @Override
            public void onTaskRequestReturned(Task<?, ?, ?> task) {
                if (task != null) {
                    // Cancellation is asked of the task's head with false; the cancelling flag
                    // shows in the UI until resetDownloadState clears it from onCanceled or
                    // onExceptionOccurred.
                    task.head().cancel(false);
                    source.setDownloadCancelling(true);
                    performIssueUpdated(issueModel);
                    performIssuesUpdated();

                }
            }
        });

    }

    /**
     * Download sourced {@link IssueKiosk} if sourcesKiosk.url exists otherwise request it from the server
     *
     * @param kIssueIMKiosk IssueKiosk containing the url or not
     * @param sourceId      id of the source to download
     */
    protected void checkSourceAndDownload(@NonNull final IssueKiosk kIssueIMKiosk, @NonNull final String sourceId) {
        // An unknown source id is ignored.
        if (kIssueIMKiosk.getSourceKiosk(sourceId) == null){
            return;
        }
        // Without a URL the source must be requested from the server: the UI is locked, any
        // existing files for the source are deleted, and only then is the request sent.
        if (TextUtils.isEmpty(kIssueIMKiosk.getSourceKiosk(sourceId).getUrl())) {
            performLockUserInterface(true);
            // --- Delete Zave if exits
            deleteZave(kIssueIMKiosk, sourceId, new OnDeletedListener() {
                @Override
                public void onDeleted() {
                    _kkController.requestSourceForIssue(kIssueIMKiosk, sourceId, new KioskKitSourceListener() {
                        @Override
                        public void onSourceRetrieved(Issue issue, Source source, ConnectionError error) {

                            // The lock is released whatever the result; on success the sources are
                            // rebuilt and rebound, then the source id returned by the server is
                            // downloaded.
                            performLockUserInterface(false);
                            if (ConnectionError.isSuccess(error)) {
                                kIssueIMKiosk.updateSourcesKiosk();
                                bindIssue(kIssueIMKiosk);
                                performDownload(kIssueIMKiosk, source.getId());
                            }

                        }

                    });
                }
            });
        } else {
            // With a URL already present the download starts at once, with no delete or server
            // request.
            performDownload(kIssueIMKiosk, sourceId);
        }
    }


    /**
     * Marks the source as deleting and notifies, deletes its final folder in the background, then
     * resets progress and flags on the main thread before calling the listener; for an unknown
     * source id no background work runs and the listener is never called.
     */
    public void deleteZave(@NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId, @Nullable final OnDeletedListener onDeletedListener) {
        if (issueKiosk.getSourceKiosk(sourceId) != null) {
            issueKiosk.getSourceKiosk(sourceId).setDeleting(true);
            performIssueUpdated(issueKiosk);
            performIssuesUpdated();

            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    // The folder comes from the download manager's final destination for the zave
                    // id, the same folder launchReader opens.
                    FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(getZaveId(issueKiosk, sourceId)));

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    // State is reset after the files are gone so listeners never see "not
                    // downloaded" while the folder still exists.
                    issueKiosk.getSourceKiosk(sourceId).setDownloaded(false);
                    issueKiosk.getSourceKiosk(sourceId).setReadable(false);
                    issueKiosk.getSourceKiosk(sourceId).setGlobalDownloadProgress(0);
                    issueKiosk.getSourceKiosk(sourceId).setFirstPartDownloadProgress(0);
                    issueKiosk.getSourceKiosk(sourceId).setDeleting(false);
                    performIssueUpdated(issueKiosk);
                    performIssuesUpdated();
                    if (onDeletedListener != null) {
                        onDeletedListener.onDeleted();
                    }
                }

            }.execute(new Void[]{null, null, null});
        }


        // Legacy folders of both content and preview are deleted at once on the caller's thread,
        // whatever source id was given and before the background delete ends.
        if (CHECK_LEGACY_FOLDER) {

            FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, issueKiosk.getId()));
            FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, issueKiosk.getId() + "-preview"));
        }
    }

    /**
     * Batch form: every source is marked and its issue notified, the files are deleted in one
     * background task, and the listener fires once after all sources are reset; an empty list
     * gives no callback.
     */
    public void deleteZave(@NonNull final List<SourceKiosk> sources, @Nullable final OnDeletedListener onDeletedListener) {

        if (sources != null && !sources.isEmpty()) {


            for (SourceKiosk sourceKiosk : sources) {
                sourceKiosk.setDeleting(true);
                // The string overload looks the issue up in _issuesList by the source's issue id.
                performIssueUpdated(sourceKiosk.getIssue().getId());
            }
            performIssuesUpdated();

            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... params) {
                    for (SourceKiosk sourceKiosk : sources) {
                        FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(getZaveId(sourceKiosk.getIssue(), sourceKiosk.getId())));
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    for (SourceKiosk sourceKiosk : sources) {
                        sourceKiosk.setDownloaded(false);
                        sourceKiosk.setReadable(false);
                        sourceKiosk.setGlobalDownloadProgress(0);
                        sourceKiosk.setFirstPartDownloadProgress(0);
                        sourceKiosk.setDeleting(false);
                        performIssueUpdated(sourceKiosk.getIssue().getId());
                    }
                    performIssuesUpdated();
                    if (onDeletedListener != null) {
                        onDeletedListener.onDeleted();
                    }
                }

            }.execute(new Void[]{null, null, null});
        }

        if (CHECK_LEGACY_FOLDER) {

            // Legacy folders are removed for each source's issue, content and preview alike, on
            // the caller's thread.
            for (SourceKiosk sourceKiosk : sources) {
                FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, sourceKiosk.getIssue().getId()));
                FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context, sourceKiosk.getIssue().getId() + "-preview"));
            }
        }
    }

    /**
     * Deletes each source returned by getForeignSources through the single-source deleteZave, with
     * no completion callback.
     */
    public void deleteZaves(@NonNull IssueKiosk issueKiosk) {
        for (Source source : issueKiosk.getForeignSources()) {
            deleteZave(issueKiosk, source.getId(), null);
        }
    }

    /**
     * Get the selected zaveId
     *
     * @param issue    issue to use
     * @param sourceId source id to use
     * @return zave ID
     */
    @NonNull
    public static String getZaveId(Issue issue, String sourceId) {
        // For example issue "42" and source "7" give "_42_7"; this id keys both the download
        // manager and the saved version numbers.
        return "_" + issue.getId() + "_" + sourceId;
    }


    /**
     * Get the zave path
     *
     * @param context    context
     * @param issueModel {@link IssueKiosk} model
     * @param sourceId   souceId
     * @return {@link String}
     */
    @NonNull
    public static String getZavePath(@NonNull Context context, @NonNull IssueKiosk issueModel, @NonNull String sourceId) {

        // The legacy id gets "-preview" only for preview sources, matching the ids bindIssue and
        // launchReader use.
        String zaveLegacyId = issueModel.getId() + (issueModel.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW ? "-preview" : "");
        String zavePathLegacy = KioskConstants.buildLegacyIssueFilePath(context, zaveLegacyId);

        String zavePath = KioskConstants.buildIssueFilePath(context, getZaveId(issueModel, sourceId));
        boolean alreadyDownloadedOldFolder = CHECK_LEGACY_FOLDER ? ZaveDownloadManager.getInstance(context).isDownloaded(zaveLegacyId, zavePathLegacy) : false;

        // The legacy path is returned only when a download is found there; otherwise the path is
        // built from the zave id.
        return alreadyDownloadedOldFolder ? zavePathLegacy : zavePath;

    }

    /**
     * Download a zave if internet is available and the external storage is mounted, otherwise show an error dialog
     */
    public void download(@NonNull Context context, @NonNull IssueKiosk issueModel, @Nullable String sourceId) {
        // Source choice follows cancelDownload: the given id if it exists, else the best content
        // source, else the method returns.
        final SourceKiosk source = issueModel.getSourceKiosk(sourceId) != null ? issueModel.getSourceKiosk(sourceId) : getBestSource(context, issueModel, SourceInfo.SourceType.CONTENT);

        if (source == null) {
            return;
        }

        boolean connection = Internet.checkInternetConnection(context);

        String externalStorage = Environment.getExternalStorageState();

        // Storage is checked before connectivity, so with both missing only the SD card dialog
        // appears.
        if (externalStorage.equals(Environment.MEDIA_MOUNTED)) {
            if (connection) {
                checkSourceAndDownload(issueModel, source.getId());
            } else {
                onConnectivityAvailable(false);
            }
        } else {
            onSDCardAvailable(false);
        }
    }

    public void read(@NonNull final Activity activity, @NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId, @Nullable final Map<String, Object> additionalDatas) {
        final SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
        if (sourceKiosk == null){
            return;
        }

        // -1 means no version was ever saved for this zave id, which never counts as a new
        // version; for example a saved 3 and a source version of 4 make an update available.
        final int lastIssueVersionNumber = loadLastVersionNumber(activity, issueKiosk, sourceKiosk);
        final boolean newVersionAvailable = lastIssueVersionNumber != -1 && sourceKiosk.getVersion() > lastIssueVersionNumber;

        //chek if we need to delete
        if (newVersionAvailable) {
            // An incomplete multi-part source is deleted and downloaded again without asking,
            // since what is on disk belongs to the older version.
            if (sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART && !sourceKiosk.isDownloaded()) {
                deleteZave(issueKiosk, sourceId, new OnDeletedListener() {
                    @Override
                    public void onDeleted() {
                        download(activity, issueKiosk, sourceId);
                    }
                });
            } else if (Internet.checkInternetConnection(activity)) {
                // Online, the user chooses between updating and opening the current files; offline
                // the current version opens directly.
                showUpdateVersionDialog(activity, issueKiosk, sourceId, additionalDatas);
            } else {
                //No way to update, open the current version
                launchReader(activity, issueKiosk, sourceId, additionalDatas);
            }
        } else {
            launchReader(activity, issueKiosk, sourceId, additionalDatas);
        }
    }

    /**
     * Called when the reader must be opened for the given issue source
     *
     * @param activity      activity
     * @param issueModel    issue
     * @param sourceModel   source
     * @param zaveId        zave id
     * @param filePath      file path
     * @param additionalsData additionalsData
     */
    protected abstract void onReaderCalled(final Activity activity, final IssueKiosk issueModel, String sourceModel, String zaveId, String filePath, Map<String, Object> additionalsData);

    private void launchReader(@NonNull final Activity activity, @NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId, @Nullable final Map<String, Object> additionalDatas) {
        // An unknown source id does nothing and opens no reader.
        final Source source = issueKiosk.getSourceKiosk(sourceId);
        if (source == null) {
            return;
        }

        // A null map is replaced by a new one; a caller's map is filled in place with the extras
        // added below.
        final Map<String, Object> additionalsData = additionalDatas == null ? new HashMap<String, Object>() : additionalDatas;

        // Only content sources mark the issue as read, with the current date, and save it keeping
        // none of the old read values; previews leave the read state alone.
        if (source.getType() == SourceInfo.SourceType.CONTENT) {
            issueKiosk.setReadDate(new Date());
            issueKiosk.setRead(true);
            saveIssue(issueKiosk, false);
        }

        boolean alreadyDownloadedOldFolder = false;
        String zaveLegacyId = null;
        String zaveLegacyPath = null;
        if (CHECK_LEGACY_FOLDER) {
            // The legacy id gets "-preview" for preview sources, so legacy files are looked up
            // under the matching folder.
            zaveLegacyId = issueKiosk.getId() + (issueKiosk.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW ? "-preview" : "");
            zaveLegacyPath = KioskConstants.buildLegacyIssueFilePath(activity, zaveLegacyId);
            alreadyDownloadedOldFolder = ZaveDownloadManager.getInstance(activity).isDownloaded(zaveLegacyId, zaveLegacyPath);
        }

        String zaveId = getZaveId(issueKiosk, sourceId);

        String zavePath = ZaveDownloadManager.getInstance(activity).getFinalDestPath(zaveId);
        boolean alreadyDownloadedNewFolder = ZaveDownloadManager.getInstance(activity).isDownloaded(zaveId);
        boolean isDownloading = ZaveDownloadManager.getInstance(activity).getTaskFromZaveId(zaveId) != null;

        boolean isMultiPart = source.getKind() == SourceInfo.SourceKind.MULTI_PART;

        // Only when nothing exists in the legacy folder: a multi-part source that is not fully
        // downloaded and has no running task gets its download started, and the reader still opens
        // below.
        if (!(alreadyDownloadedOldFolder)) {
            if (isMultiPart && !alreadyDownloadedNewFolder) {
                if (!isDownloading) {
                    download(activity, issueKiosk, sourceId);
                }
            }
        }

        // Education, annotation and user data from the KioskKit controller are added only when
        // present.
        if (_kkController.getEducationData() != null) {
            additionalsData.put(READER_EXTRA_EDUCATION_DATA, _kkController.getEducationData());
        }

        if (_kkController.getAnnotationData() != null) {
            additionalsData.put(READER_EXTRA_ANNOTATION_DATA, _kkController.getAnnotationData());
        }

        if (_kkController.getUserData() != null) {
            additionalsData.put(READER_EXTRA_USER_DATA, _kkController.getUserData());
        }

        // The zave id and the IssueKiosk itself are always added, so the reader gets both whatever
        // else is present.
        additionalsData.put(METADATAS_KEY_UNIQUE_ID, zaveId);
        additionalsData.put(READER_EXTRA_ISSUE_DATA, issueKiosk);

        //Final call to Reader module.
        if (!activity.isFinishing()) {
            // Nothing launches if the activity is finishing; otherwise reader listeners run first,
            // then the subclass, both with the legacy path when files were found there.
            performOnReaderCalled(activity, issueKiosk.getId(), sourceId, zaveId, (alreadyDownloadedOldFolder) ? zaveLegacyPath : zavePath, additionalsData);
            onReaderCalled(activity, issueKiosk, sourceId, zaveId, (alreadyDownloadedOldFolder) ? zaveLegacyPath : zavePath, additionalsData);
        }
    }

    private void performOnReaderCalled(Activity activity, String issueId, String sourceId, String zaveId, String localPath, Map<String, Object> extras) {
        // Each listener receives the same extras map, so additions made by one are visible to the
        // next and to onReaderCalled.
        for (KioskKitReaderListener listener : _kioskKitReaderListeners) {
            listener.onReaderCalled(activity, issueId, sourceId, zaveId, localPath, extras);
        }
    }

    protected void showUpdateVersionDialog(@NonNull final Activity activity, @NonNull final IssueKiosk issueKiosk, @NonNull final String sourceId, @Nullable final Map<String, Object> additionalDatas) {

        // Yes deletes the current files and downloads again once deletion ends; no opens the
        // current version; cancelling the dialog does nothing.
        performShowInfoDialog(android.R.drawable.ic_dialog_alert, _context.getString(R.string.afdpkw_dialog_title_information), _context.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__), new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean isYesBtnClicked, Object context) {
                        if (isYesBtnClicked) {
                            //we delete current version
                            deleteZave(issueKiosk, sourceId, new OnDeletedListener() {
                                @Override
                                public void onDeleted() {
                                    download(activity, issueKiosk, sourceId);
                                }
                            });
                        } else {
                            launchReader(activity, issueKiosk, sourceId, additionalDatas);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object context) {
                    }
                }

        );
    }

    /**
     * start process to buy an issue
     *
     * @param activity      activity
     * @param issueKioskModel issue to buy
     */
    public void buy(@NonNull final Activity activity, @NonNull final IssueKiosk issueKioskModel) {
        // Buys with the content type and the AVEMAG format as defaults.
        buy(activity, issueKioskModel, SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.AVEMAG);
    }


    public void buy(@NonNull final Activity activity, @NonNull final IssueKiosk issueKiosk, @NonNull final SourceInfo.SourceType type, @NonNull final SourceInfo.SourceFormatType formatType) {
        // The UI stays locked until onPurchaseFailed or onPurchaseSuccess unlocks it.
        performLockUserInterface(true);
        _kkController.buyIssue(activity, issueKiosk, new KioskKitPurchaseListener() {

            @Override
            public void onPurchaseFailed(String issueId, ConnectionError error, boolean userCanceled) {
                IssueController.this.onPurchaseFailed(activity, issueId, error, userCanceled, issueKiosk);
            }

            @Override
            public void onPurchaseCompleted(String issueId, String purchaseData) {
                // Delete the downloaded preview sources
                for (Source source : issueKiosk.getForeignSources()) {
                    if (source.getType() == SourceInfo.SourceType.PREVIEW) {
                        deleteZave(issueKiosk, source.getId(), null);
                    }
                }

                onPurchaseSuccess(issueId, purchaseData, issueKiosk, type, formatType);
            }
        });
    }

    protected void onPurchaseFailed(@NonNull final Activity activity, String issueId, ConnectionError error, boolean userCanceled, IssueKiosk issueKioskModel) {
        // The issue is looked up again in _issuesList instead of trusting the passed model, and
        // its buying flag is cleared and saved keeping the old read values.
        performLockUserInterface(false);
        IssueKiosk issueKiosk = issueKioskModel != null ? getIssueKiosk(issueKioskModel.getId()) : null;
        if (issueKiosk != null) {
            issueKiosk.setBuying(false);
            saveIssue(issueKiosk, true);
        }
        // A consumable already bought, with a model, no user cancel and a live activity, offers a
        // retry; error is read without a null check, so a null error would throw here.
        if (error.getType() == ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError && issueKioskModel != null && !userCanceled && !activity.isFinishing()) {
            DialogUtils.showSimpleQuestionDial(activity, 0, activity.getString(R.string.error),
                    activity.getString(R.string.an_error_occurred_during_google_play_startup__do_you_want_to_retry_), activity.getString(android.R.string.yes), activity.getString(android.R.string.no),
                    new DialogUtils.SimpleQuestionListener() {

                    @Override
                    public void dialogResponse(boolean isYesBtnClicked, Object params) {

                        if (isYesBtnClicked) {
                            // The retry goes through the default buy, so it uses content type and
                            // AVEMAG whatever the first call asked for.
                            buy(activity, issueKioskModel);
                        }

                    }

                    @Override
                    public void dialogCancelled(Object params) {

                    }
                }

            );
        } else if (error.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {
            // Lock user interface
            performLockUserInterface(true);

            // An issue already bought starts a restore with the UI relocked; when it ends the UI
            // unlocks, the user library is requested and the list reloads to show restored issues.
            RestoreManager.getInstance(activity)
                    .startRestore(activity, activity.getString(R.string.afdpkw_restore_issue_already_bought, RestoreManager.getInstance(activity).getMarketName()), new RestoreManager.RestoreListener() {
                        @Override
                        public void onRestoreFinished() {
                            performLockUserInterface(false);
                            // Notify KioskKit controller to request latest informations about user library.
                            _kkController.requestUserLibrary();

                            //Update issues states. Some ISSUE can have been restored
                            updateIssuesKioskFromDB();
                        }
                    });
        }
    }

    @Override
    public void canRemoveDataForIssue(List<Issue> issuesToRemove) {
        // Each non-null issue gets a new IssueKiosk wrapper whose source files are deleted; null
        // entries are skipped.
        for (Issue issue : issuesToRemove) {
            if (issue != null) {
                IssueKiosk issueKiosk = new IssueKiosk(issue);

                deleteZaves(issueKiosk);
            }
        }

    }

    protected void resetDownloadState(@NonNull IssueKiosk issueModel, @NonNull String sourceId) {
        // The zave id is built even when the source is absent, but it is used only when the source
        // exists.
        SourceKiosk sourceKiosk = issueModel.getSourceKiosk(sourceId);
        String zaveId = getZaveId(issueModel, sourceId);

        if (sourceKiosk != null) {

            sourceKiosk.setDownloadStarted(false);
            sourceKiosk.setDownloading(false);
            sourceKiosk.setDownloadCancelling(false);

            // Multi-part sources keep the manager's partial progress and readable state, with -1
            // mapped to 0, so a later run can resume; single-part sources go back to zero and
            // unreadable.
            if (sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART) {
                int progress = ZaveDownloadManager.getInstance(_context).getGlobalProgress(zaveId);
                sourceKiosk.setGlobalDownloadProgress(progress == -1 ? 0 : progress);
                progress = ZaveDownloadManager.getInstance(_context).getFirstPartProgress(zaveId);
                sourceKiosk.setFirstPartDownloadProgress(progress == -1 ? 0 : progress);
                sourceKiosk.setDownloaded(ZaveDownloadManager.getInstance(_context).isDownloaded(zaveId));
                sourceKiosk.setReadable(ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(zaveId));
            } else {
                sourceKiosk.setGlobalDownloadProgress(0);
                sourceKiosk.setFirstPartDownloadProgress(0);
                sourceKiosk.setDownloaded(false);
                sourceKiosk.setReadable(false);
            }
        }


        // Listeners are notified even when the source id is unknown.
        performIssueUpdated(issueModel);
        performIssuesUpdated();
    }

    protected void performDownload(@NonNull IssueKiosk issueKiosk, @NonNull String sourceId) {

        SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);

        if (sourceKiosk == null) {
            return;
        }

        // Store hash in settings
        if (!TextUtils.isEmpty(sourceKiosk.getHash())) {
            // A hash is stored in settings only when the source has one.
            SettingsManager.addIssueHash(_context, issueKiosk.getId(), sourceId, sourceKiosk.getHash());
        }
        ZaveDownloadManager downloadManager = ZaveDownloadManager.getInstance(_context);
        String zaveId = getZaveId(issueKiosk, sourceId);

        // The version is saved before downloading, so a later read compares the source version
        // against this value.
        saveLastVersionNumber(_context, issueKiosk, sourceKiosk);

        boolean isDownloaded = downloadManager.isDownloaded(zaveId);
        // Files that are already complete only get their state set to finished and no new download
        // starts.
        if (!isDownloaded) {
            // Update DownloadProgress
            sourceKiosk.setDownloadStarted(false);
            sourceKiosk.setDownloading(true);
            sourceKiosk.setGlobalDownloadProgress(downloadManager.getGlobalProgress(zaveId));
            sourceKiosk.setFirstPartDownloadProgress(downloadManager.getFirstPartProgress(zaveId));
            performIssueUpdated(issueKiosk);
            performIssuesUpdated();

            // Retrieve TaskInfo
            TaskInfo info = getTaskInfoDownloader(issueKiosk, issueKiosk.getSourceKiosk(sourceId).getType() == SourceInfo.SourceType.PREVIEW ? true : false);

            // The issue and source ids travel with the download so every callback can find the
            // matching IssueKiosk again through getIssueKiosk.
            HashMap<String, Object> metaDatas = new HashMap<String, Object>();
            metaDatas.put(METADATAS_KEY_ISSUE_ID, issueKiosk.getId());
            metaDatas.put(METADATAS_KEY_SOURCE_ID, sourceId);

            // Multi-part sources are fetched as multipart zaves and every other kind as single
            // part.
            ZaveDownloadManager.ZaveType type = sourceKiosk.getKind() == SourceInfo.SourceKind.MULTI_PART ? ZaveDownloadManager.ZaveType.MULTIPART : ZaveDownloadManager.ZaveType.SINGLEPART;

            // Insure our listener will be called.
            downloadManager.addListener(this);

            // Launch download action
            downloadManager.getZave(_context, zaveId, sourceKiosk.getUrl(), info, type, null, null, sourceKiosk.getParts(), metaDatas);

        } else {
            sourceKiosk.setGlobalDownloadProgress(100);
            sourceKiosk.setFirstPartDownloadProgress(100);
            sourceKiosk.setReadable(true);
            sourceKiosk.setDownloadStarted(false);
            sourceKiosk.setDownloaded(true);
            performIssueUpdated(issueKiosk);
            performIssuesUpdated();
        }
    }

    protected void performIssueUpdated(@NonNull IssueKiosk issueKiosk) {
        // Guard for callbacks that pass the result of a failed getIssueKiosk lookup.
        if (issueKiosk != null) {
            issueKiosk.notifyObservers();
        }
    }

    protected void performIssueUpdated(@NonNull String issueId) {
        // Finds the issue by id in _issuesList and notifies its observers.
        IssueKiosk issueKiosk = getIssueKiosk(issueId);
        issueKiosk.notifyObservers();
    }

    protected void onPurchaseSuccess(String issueId, @NonNull String purchaseData, @NonNull IssueKiosk issueKiosk, @NonNull SourceInfo.SourceType type, @NonNull SourceInfo.SourceFormatType formatType) {

        // Looks the purchased issue up in the current list, so the flags saved are those of the
        // instance the UI shows.
        IssueKiosk issueFromDB = getIssueKiosk(issueKiosk.getId());

        performLockUserInterface(false);

        // In list
        if (issueFromDB != null) {
            // The issue is marked acquired and no longer buying, saved keeping old read values,
            // then its best source for the given type and format is downloaded when it has a
            // content source.
            issueFromDB.setBuying(false);
            issueFromDB.setAcquired(true);
            saveIssue(issueFromDB, true);

            if (issueFromDB.getSourceKiosk(SourceInfo.SourceType.CONTENT) != null) {
                checkSourceAndDownload(issueFromDB, getBestSource(_context, issueFromDB, type, formatType).getId());
            }
        } else {
            // An issue not yet in the list is copied, the list is reloaded, and the copy's best
            // source is downloaded once the reload has finished.
            final IssueKiosk issueModelWrapper = new IssueKiosk(issueKiosk);
            updateIssuesKioskFromDB(new OnIssuesUpdated() {
                @Override
                public void onIssuesUpdated(List<IssueKiosk> issues) {
                    if (issueModelWrapper.getSourceKiosk(SourceInfo.SourceType.CONTENT) != null) {
                        checkSourceAndDownload(issueModelWrapper, getBestSource(_context, issueModelWrapper, type, formatType).getId());
                    }
                }
            });

        }


    }


    /**
     * Cancel the issue download
     * @param task the current asynchronous task
     * @param additionalDatas The current issue additionalDatas
     */
    @Override
    public void onCanceled(String task, HashMap<String, Object> additionalDatas) {
        // find the Issue in the _issues list
        String issueId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_ISSUE_ID, "");
        // Missing metadata gives empty ids, which normally match no issue, so the callback does
        // nothing.
        String sourceId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKiosk(issueId);

        if (issueKiosk != null) {
            // Cancelling a multi-part download stores an empty hash for the source, while
            // onExceptionOccurred stores null instead.
            if (issueKiosk.getSourceKiosk(sourceId) != null && issueKiosk.getSourceKiosk(sourceId).getKind() == SourceInfo.SourceKind.MULTI_PART){
                SettingsManager.addIssueHash(_context, issueId, sourceId, "");
            }

            // Flags are cleared and a multi-part source keeps its partial progress; see
            // resetDownloadState.
            resetDownloadState(issueKiosk, sourceId);
        }

    }

    /**
     * Handles the download content of the errors exceptions
     * @param task the current asynchronous task
     * @param exception The current download exception
     * @param additionalDatas Current issue additional data
     */
    @Override
    public void onExceptionOccurred(final String task, final HashMap<String, Object> additionalDatas, final Exception exception) {

        String issueId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_ISSUE_ID, "");
        // Both ids are read from the metadata performDownload attached.
        String sourceId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKiosk(issueId);

        if (issueKiosk != null) {
            // The stored hash is replaced with null and the state reset before any error is
            // reported.
            SettingsManager.addIssueHash(_context, issueId, sourceId, null);
            resetDownloadState(issueKiosk, sourceId);
        }

        // A null exception or a CancellationException ends quietly; every other exception is
        // reported to listeners as IssueNotFoundError.
        if (exception == null){
            return;
        }

        if (!(exception instanceof CancellationException)) {
            performIssuesErrorOccurred(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueNotFoundError));
        }

    }

    /**
     * First Part Downloaded
     * @param task the current asynchronous task
     * @param additionalDatas Current issue additional data
     * @param isPartDownload true if is part download
     */
    @Override
    public void onFirstPartCompleted(String task, HashMap<String, Object> additionalDatas, boolean isPartDownload) {
        String issueId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_ISSUE_ID, "");
        // The source becomes readable at 100 percent first-part progress, while the global
        // progress is left unchanged.
        String sourceId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKiosk(issueId);

        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
            if (sourceKiosk != null) {
                sourceKiosk.setReadable(true);
                sourceKiosk.setFirstPartDownloadProgress(100);
            }
        }

        // Listeners are notified even when no issue matched.
        performIssueUpdated(issueKiosk);
        performIssuesUpdated();
    }

    public void onProgressChanged(String task, HashMap<String, Object> additionalDatas, int currentProgress, int countProgress) {
        String issueId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_ISSUE_ID, "");
        // countProgress becomes the first-part progress and currentProgress the global progress,
        // so readers of SourceKiosk see the manager's two counters separately.
        String sourceId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKiosk(issueId);

        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);
            if (sourceKiosk != null) {
                sourceKiosk.setDownloadStarted(true);
                sourceKiosk.setDownloading(true);
                sourceKiosk.setDownloadStarted(true);
                sourceKiosk.setDownloading(true);
                sourceKiosk.setFirstPartDownloadProgress(countProgress);
                sourceKiosk.setGlobalDownloadProgress(currentProgress);
            }
        }
        performIssueUpdated(issueKiosk);
        performIssuesUpdated();
    }

    public void onCompleted(String task, HashMap<String, Object> additionalDatas) {
        String issueId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_ISSUE_ID, "");
        // On completion every running flag is cleared and both progress values are set to 100,
        // which marks the source downloaded and readable.
        String sourceId = CollectionsUtils.optStringFromMap(additionalDatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issueKiosk = getIssueKiosk(issueId);

        if (issueKiosk != null) {
            SourceKiosk sourceKiosk = issueKiosk.getSourceKiosk(sourceId);

            if (sourceKiosk != null) {
                sourceKiosk.setDownloadStarted(false);
                sourceKiosk.setDownloading(false);
                sourceKiosk.setDownloadCancelling(false);

                sourceKiosk.setFirstPartDownloadProgress(100);
                sourceKiosk.setGlobalDownloadProgress(100);

                sourceKiosk.setDownloaded(true);
                sourceKiosk.setReadable(true);
            }
        }

        // Notification happens even when no issue or source matched.
        performIssueUpdated(issueKiosk);
        performIssuesUpdated();
    }

    /****************************/
    /********** CACHE ***********/
    /****************************/

    /**
     * Save the last version number of the given issue
     *
     * @param context
     * @param issue
     * @param source
     */
    public static void saveLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull SourceInfo source) {
        // The zave id is the key and the source version the value; apply writes in the background,
        // and the Source overload below does the same.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getZaveId(issue, source.getId()), source.getVersion());
        editor.apply();
    }

    /**
     * Save the last version number of the given issue
     *
     * @param context
     * @param issue
     * @param source
     */
    public static void saveLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull Source source) {
        // Same storage as the SourceInfo overload, under the same zave-id key.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(getZaveId(issue, source.getId()), source.getVersion());
        editor.apply();
    }

    /**
     * Load the last version number of the given issue
     *
     * @param context
     * @param issue
     * @param source
     */
    private static int loadLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull SourceInfo source) {
        // Returns -1 when nothing was ever saved for this issue and source, which read treats as
        // no newer version.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        return prefs.getInt(getZaveId(issue, source.getId()), -1);
    }

    /**
     * Load the last version number of the given issue
     *
     * @param context
     * @param issue
     * @param source
     */
    private static int loadLastVersionNumber(@NonNull Context context, @NonNull Issue issue, @NonNull Source source) {
        // Same lookup as the SourceInfo overload, with the same -1 default.
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);
        return prefs.getInt(getZaveId(issue, source.getId()), -1);
    }


}
