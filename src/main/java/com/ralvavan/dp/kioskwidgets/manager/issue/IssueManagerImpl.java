/*
 * Keeps one in-memory IssueKiosk per issue id, built from the issue service's results, and drives
 * purchase, download, deletion and reading of those issues. Every retrieval result passes through
 * transformAndBind into _issueKiosksCache, so fetching an issue again updates the same kiosk
 * object in place, and views learn of changes through notifyObservers. Download callbacks carry
 * the issue and source ids that performDownload put into the metadata, and they change the cached
 * source state. Reading compares the version last handed to the downloader with the source's
 * current version before the reader opens through the OnReaderCalledListener. The service must be
 * set through setIssueService before any call that reaches it, and onStart and onStop add and
 * remove the listener and receiver registrations.
 */
package com.ralvavan.dp.kioskwidgets.manager.issue;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.SourceInfo.SourceFormatType;
import com.ralvavan.dp.connection.model.SourceInfo.SourceKind;
import com.ralvavan.dp.connection.model.SourceInfo.SourceType;
import com.ralvavan.dp.connection.model.query.IssueCategoryQuery;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.service.issue.interfaces.IssueServiceInterface;
import com.ralvavan.dp.kioskwidgets.dal.SettingsManager;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskConstants;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskController;
import com.ralvavan.dp.kioskwidgets.kiosk.KioskDialogListener;
import com.ralvavan.dp.kioskwidgets.manager.issue.interfaces.IssueManagerInterface;
import com.ralvavan.dp.kioskwidgets.memory.MemoryController;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;
import com.ralvavan.dp.kioskwidgets.model.SourceKiosk;
import com.ralvavan.dp.kioskwidgets.model.utils.IssueKioskUtils;
import com.ralvavan.dp.kioskwidgets.push.TaskInfoPushFactory;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.framework.interfaces.OnReaderFinish;
import com.ralvavan.framework.interfaces.OnReaderPause;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;
import com.ralvavan.tasks.TasksManagerProxy;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.cache.CacheService;
import com.ralvavan.utils.zave.ZaveDownloadManager;
import com.ralvavan.utils.zave.ZaveDownloadManager.ZaveType;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Controller for Issue. Handle all the business logic.
 */
@SuppressWarnings({"ConstantConditions", "WeakerAccess"})
public class IssueManagerImpl extends KioskController implements IssueManagerInterface {

    // Tag for the warning logged when an already-bought issue error reaches onPurchaseFailed.
    protected static final String LOG_TAG = "IssuePresenter";

    // Name of the private preferences file that maps each zave id to the source version last
    // passed to the downloader. loadLastVersionNumber reads it and saveLastVersionNumber writes
    // it.
    private static final String SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER = "issue_controller_last_issue_version_number";

    // Runs after deleteZave's onPostExecute has removed the files and reset the source state.
    // internalRead and showUpdateVersionDialog use it so that a new download starts only after the
    // old content is gone.
    public interface OnDeletedListener {
        void onDeleted();
    }

    // Receives everything needed to open a reader: the zave id, the resolved file path (a legacy
    // file or the download manager's final path) and the extras map that launchReader builds.
    public interface OnReaderCalledListener {
        void onReaderCalled(Activity session,
                            IssueKiosk issue,
                            String sourceId,
                            String zaveId,
                            String finalPath,
                            Map<String, Object> extraOptions);
    }

    // Observers of controller-wide events. performIssuesErrorOccurred and performLockUserInterface
    // send each event to every entry of _issueManagerListeners.
    public interface IssueManagerListener {

        public void onIssuesErrorOccurred(final ConnectionError connectionError);

        /**
         * Called with true when a network step such as a purchase or a source lookup starts, and
         * with false when it ends, so views can block input in between.
         */
        public void onLockUserInterface(final boolean locked);
    }

    /**
     * {@link OnReaderCalledListener} listener called in the onReaderCalled method.
     */
    protected OnReaderCalledListener _readerCalledListener;

    // Backend for every retrieval, purchase, save and cache invalidation. Only the first
    // assignment through setIssueService takes effect.
    protected IssueServiceInterface _issueService;

    // Optional. When it is null, getTaskInfoDownloader returns null and getZave receives no
    // TaskInfo.
    protected TaskInfoPushFactory _taskInfoFactory;

    // Extras key under which launchReader stores the IssueKiosk being opened.
    public static final String READER_EXTRA_ISSUE_DATA = "READER_EXTRA_ISSUE_DATA";

    /**
     * Extra key for {@link ReadingHistoryData}
     */
    public static final String READER_EXTRA_READING_HISTORY = "ExtraOptionReadingHistoryData";

    /**
     * Extra key for the annotation data
     */
    public static final String READER_EXTRA_ANNOTATION_DATA = "READER_EXTRA_ANNOTATION_DATA";

    /**
     * Extra key for the user data
     */
    public static final String READER_EXTRA_USER_DATA = "READER_EXTRA_USER_DATA";

    /**
     * Extra key for the education data
     */
    public static final String READER_EXTRA_EDUCATION_DATA = "READER_EXTRA_EDUCATION_DATA";

    // A copy-on-write list lets the perform* loops iterate while listeners are added or removed,
    // without a ConcurrentModificationException.
    protected CopyOnWriteArrayList<IssueManagerListener> _issueManagerListeners = new CopyOnWriteArrayList<>();

    // performDownload puts the issue id and source id under these keys in the map it gives to
    // getZave. Every download callback reads them back to find the cached issue, and a missing key
    // reads as the empty string. launchReader also uses the unique-id key for the zave id extra.
    public static final String METADATAS_KEY_ISSUE_ID = "IssueId";
    public static final String METADATAS_KEY_SOURCE_ID = "SourceId";
    public static final String METADATAS_KEY_UNIQUE_ID = "ZaveId";

    // Static and mutable, so it affects every instance. When true, deletions also remove the
    // legacy per-issue folders, and launchReader opens a downloaded legacy file instead of the
    // zave path.
    public static boolean CHECK_LEGACY_FOLDER = true;

    // initialize later replaces the context given here with the application context.
    public IssueManagerImpl(Context context) {
        super(context);
    }

    // Holds one IssueKiosk per issue id. Every retrieval path writes into it, so repeated fetches
    // of an issue return and update the same object instead of creating a new one.
    protected CacheService<String, IssueKiosk> _issueKiosksCache = new CacheService<>(3000, -1L);

    /* Receiver for detecting sd card unmounted */
    protected boolean _registerSDCard = false;

    /* Receiver for detecting connection has changed */
    protected boolean _registerConnectivity = false;

    // Created lazily by registerConnectivityReceiver and set back to null only after a successful
    // unregister.
    protected BroadcastReceiver _connectivityReceiver = null;

    // Its onReceive does nothing. Registering it only sets _registerSDCard.
    protected BroadcastReceiver _sdCardReceiver = null;


    /* *****************************************************************************************************************
     * SHARED PREFS
     * ****************************************************************************************************************/

    public static int loadLastVersionNumber(@NonNull Context context,
                                            @NonNull Issue issue,
                                            @NonNull SourceInfo source) {
        // Same lookup as the Source overload below. The key is the zave id built from the issue
        // and the source id.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);

        int defaultValue = -1;

        // Example: a source saved at version 3 returns 3, and one never saved returns -1, which
        // internalRead treats as no update needed.
        return sharedPreferences.getInt(IssueKioskUtils.getZaveId(issue, source.getId()), defaultValue);
    }

    /**
     * Load the last downloaded version of the issue.
     *
     * @param context The context.
     * @param issue   The issue to check.
     * @param source  The {@link Source} to download.
     * @return the version of the last downloaded issue.
     */
    public static int loadLastVersionNumber(@NonNull Context context,
                                            @NonNull Issue issue,
                                            @NonNull Source source) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);

        int defaultValue = -1;

        return sharedPreferences.getInt(IssueKioskUtils.getZaveId(issue, source.getId()), defaultValue);
    }

    // Each receiver is registered at most once while its flag is set. onStart calls this, and
    // unregisterBroadcastReceivers clears the flags again.
    private void registerBroadcastReceivers() {
        // Register SDCard receiver
        if (!_registerSDCard) {
            this.registerSDReceiver();
        }

        if (!_registerConnectivity) {
            registerConnectivityReceiver();
        }
    }

    /**
     * Register a BroadcastReceiver to for connectivity changed.
     * This function checks the variable registerConnectivity to be false.
     */
    private void registerConnectivityReceiver() {
        if (_connectivityReceiver == null) {
            _connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The extra is true when the system reports no connectivity, so the value is
                    // negated. A missing extra counts as connected, and only a disconnected state
                    // shows a dialog.
                    onConnectivityAvailable(!intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false));
                }
            };
        }

        // The flag is set before the call. An IllegalArgumentException from registerReceiver is
        // only logged and leaves the flag set.
        if (!_registerConnectivity) {
            _registerConnectivity = true;
            IntentFilter connectivityFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            try {
                // register the receiver
                _context.registerReceiver(_connectivityReceiver, connectivityFilter);
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    /**
     * Register a BroadcastReceiver to for SDCard change.
     * This function checks the variable _registerSDCard to be false.
     */
    private void registerSDReceiver() {
        if (_sdCardReceiver == null) {
            _sdCardReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Nothing to do
                }
            };
        }

        if (!_registerSDCard) {
            _registerSDCard = true;
            // Listens for mount, unmount and eject. The "file" data scheme is needed because media
            // broadcasts carry a file URI, and a filter without a scheme does not match them.
            IntentFilter sdFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
            sdFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            sdFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            sdFilter.addDataScheme("file");
            try {
                // register the receiver
                _context.registerReceiver(_sdCardReceiver, sdFilter);
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    /**
     * Save the last downloaded version of the issue.
     *
     * @param context The context.
     * @param issue   The issue to check.
     * @param source  The {@link SourceInfo} to download.
     */
    public static void saveLastVersionNumber(@NonNull Context context,
                                             @NonNull Issue issue,
                                             @NonNull SourceInfo source) {
        // Stores the source's current version under its zave id. apply writes to disk
        // asynchronously, but the in-memory preferences are updated at once, so a load straight
        // afterwards in the same process sees the new value.
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(IssueKioskUtils.getZaveId(issue, source.getId()), source.getVersion());

        editor.apply();
    }

    /**
     * Save the last downloaded version of the issue.
     *
     * @param context The context.
     * @param issue   The issue to check.
     * @param source  The {@link Source} to download.
     */
    public static void saveLastVersionNumber(@NonNull Context context,
                                             @NonNull Issue issue,
                                             @NonNull Source source) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(SHARED_PREFS_LAST_ISSUE_VERSION_NUMBER, Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = sharedPreferences.edit();

        editor.putInt(IssueKioskUtils.getZaveId(issue, source.getId()), source.getVersion());

        editor.apply();
    }

    /* *****************************************************************************************************************
     * UTILS
     * ****************************************************************************************************************/

    @Nullable
    private IssueKiosk transformAndBind(Issue issue,
                                        int flag) {
        IssueKiosk issueKiosk = null;
        if (issue != null) {
            // OR-ing in the bit makes the flag positive for any non-negative input, so bindNow is
            // true unless the caller passes a negative flag. Example: flag 0 becomes 0x200 and
            // binds, while flag -1 stays negative.
            flag |= 0x200;
            boolean bindNow = flag > 0;

            // A null issue skips the cache, and the callback receives null.
            issueKiosk = updateAndGetIssueKioskFromCache(issue, bindNow);
        }

        return issueKiosk;
    }

    @Nullable
    private List<IssueKiosk> transformAndBind(List<Issue> issues,
                                              int flag) {
        // A null list stays null here, even though updateAndGetIssueKiosksFromCache would return
        // an empty list for it.
        List<IssueKiosk> issueKiosks = null;
        if (issues != null) {
            // Same flag handling as the single-issue overload above.
            flag |= 0x200;
            boolean bindNow = flag > 0;

            issueKiosks = updateAndGetIssueKiosksFromCache(issues, bindNow);
        }

        return issueKiosks;
    }

    private void unregisterConnectivityReceiver() {
        // unregister connectivity receiver
        if (_connectivityReceiver != null && _registerConnectivity) {
            try {
                _context.unregisterReceiver(_connectivityReceiver);
                _registerConnectivity = false;
                _connectivityReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    private void unregisterSDCardReceiver() {
        // unregister sdCard receiver
        if (_sdCardReceiver != null && _registerSDCard) {
            try {
                _context.unregisterReceiver(_sdCardReceiver);
                _registerSDCard = false;
                _sdCardReceiver = null;
            } catch (IllegalArgumentException e) {
                Log.e("IllegalArgException", e.toString());
            }
        }
    }

    @Override
    public void acquiredFromSubscription(@NonNull final IssueKiosk issueKiosk) {
        // Fetches the issue again to learn its current acquired state. A failed call or a null
        // issue leaves the kiosk unchanged and notifies no one.
        _issueService.retrieveIssue(issueKiosk.getId(), 2, new Callback<Issue>() {
            @Override
            public void callback(@Nullable Issue issueRetrieved, int states, @NonNull ConnectionError error) {
                if (issueRetrieved == null || !ConnectionError.isSuccess(error)) {
                    return;
                }
                // Only the acquired flag is copied onto the existing kiosk. The kiosk is then
                // saved with updateFromIssue true and observers are notified.
                issueKiosk.setAcquired(issueRetrieved.isAcquired());

                saveIssue(issueKiosk, true);

                performIssueUpdated(issueKiosk);
            }
        });
    }

    // Starts asynchronous binding of the given kiosks directly, without going through the cache.
    public void bindIssues(@NonNull List<IssueKiosk> issueKiosks) {
        IssueKioskUtils.asyncBindIssue(_context, issueKiosks);
    }

    public void bindListeners() {
        // Registers this controller with the download and memory singletons so their callbacks
        // reach it. removeListeners undoes both registrations.
        ZaveDownloadManager.getInstance(_context).addListener(this);
        MemoryController.getInstance(_context).addMemoryUpdateListener(this);
    }

    public void bindResources() {
        //Do nothing
    }

    /**
     * Call {@link #buy(Activity, IssueKiosk, SourceType, SourceFormatType)} with {@link SourceType#CONTENT} and {@link SourceFormatType#AVEMAG}
     */
    @Override
    public void buy(@NonNull final Activity context, @NonNull final IssueKiosk issue) {
        buy(context, issue, SourceType.CONTENT, SourceFormatType.AVEMAG);
    }

    /**
     * Start the purchase of the {@link IssueKiosk}
     *
     * @param context        The current {@link Activity}.
     * @param issue          The {@link IssueKiosk} to purchase.
     * @param downloadSource The desired {@link SourceType}.
     * @param format         The desired {@link SourceFormatType}.
     */
    public void buy(@NonNull final Activity context,
                    @NonNull final IssueKiosk issue,
                    @NonNull final SourceType downloadSource,
                    @NonNull final SourceFormatType format) {
        // The null listener reaches the five-argument buy, whose callbacks check for it before
        // use.
        buy(context, issue, downloadSource, format, null);
    }

    @Override
    public void buy(@NonNull final Activity context,
                    @NonNull final IssueKiosk issue,
                    @NonNull final SourceType sourceType,
                    @NonNull final SourceFormatType formatType,
                    @NonNull final KioskKitPurchaseListener listener) {
        // The interface stays locked until onPurchaseSuccess or onPurchaseFailed unlocks it.
        performLockUserInterface(true);
        // The service receives the issue and this wrapping listener. sourceType and formatType
        // only travel on to onPurchaseSuccess.
        _issueService.buyIssue(context, issue, null, new KioskKitPurchaseListener() {
            @Override
            public void onPurchaseCompleted(String productCode, String transactionId) {
                // Cached requests and queries may still show the issue as not acquired, so both
                // caches are cleared before anything reloads it.
                invalidateCaches();

                // Once the full issue is owned, the files of every PREVIEW source are deleted in
                // the background.
                for (Source source : issue.getSources()) {
                    if (source.getType() == SourceType.PREVIEW) {
                        deleteZave(issue, source.getId(), null);
                    }
                }

                // Internal handling (unlock, mark acquired, save, notify) runs before the caller's
                // listener, so that listener already sees the updated kiosk. productCode and
                // transactionId are passed on in that order.
                onPurchaseSuccess(productCode, transactionId, issue, sourceType, formatType);

                if (listener != null) {
                    listener.onPurchaseCompleted(productCode, transactionId);
                }
            }

            @Override
            public void onPurchaseFailed(String productCode, ConnectionError connectionError, boolean isCanceled) {
                // The call is qualified because this anonymous listener has its own
                // onPurchaseFailed with a different signature.
                IssueManagerImpl.this.onPurchaseFailed(context, productCode, connectionError, isCanceled, issue);

                if (listener != null) {
                    listener.onPurchaseFailed(productCode, connectionError, isCanceled);
                }
            }
        });
    }

    /**
     * Cancel the download of the sourceId
     *
     * @param context        The {@link Context}.
     * @param issue          The {@link IssueKiosk}.
     * @param downloadSource The desired {@link SourceType}.
     */
    @Override
    public void cancelDownload(@NonNull final Context context,
                               @NonNull final IssueKiosk issue,
                               @Nullable final String downloadSource) {
        // A null or unknown id falls back to the best CONTENT source. If neither exists, nothing
        // is cancelled.
        Source source = issue.getSourceKiosk(downloadSource);
        if (source == null) {
            source = IssueKioskUtils.getBestSource(context, issue, SourceType.CONTENT);
        }

        if (source == null) {
            return;
        }

        String zaveId = IssueKioskUtils.getZaveId(issue, source.getId());
        // The download manager maps the zave id to its task id. The task itself is then looked up
        // asynchronously.
        long taskId = ZaveDownloadManager.getInstance(context).getDownloadTaskIdForZaveId(zaveId);

        // source is reassigned above, so the anonymous listener cannot capture it. A final copy of
        // its id is captured instead.
        final String sourceIdCopy = source.getId();

        TasksManagerProxy.getInstance(context).find(taskId, new TasksManagerProxy.SearchTaskRequestListener() {
            @Override
            public void onTaskRequestReturned(Task<?, ?, ?> task) {
                if (task != null) {
                    // If no task is found, nothing changes. Otherwise the head of the task is
                    // cancelled and the source shows as cancelling until onCanceled or
                    // onExceptionOccurred clears it through resetDownloadState.
                    task.head().cancel(false);
                    issue.getSourceKiosk(sourceIdCopy).setDownloadCancelling(true);

                    performIssueUpdated(issue);
                }
            }
        });
    }

    // A download starts only once the source has a URL. An empty URL means the sources must be
    // fetched first, and then the refreshed kiosk from the cache is downloaded. An unknown source
    // id returns without calling the listener.
    protected void checkSourceAndDownload(@NonNull final IssueKiosk issue,
                                          @NonNull final String downloadSource,
                                          @Nullable final KioskKitSourceListener listener) {
        Source source = issue.getSourceKiosk(downloadSource);
        if (source == null) {
            return;
        }

        if (TextUtils.isEmpty(source.getUrl())) {
            performLockUserInterface(true);
            retrievedSourcesForIssueGot(issue, downloadSource, new KioskKitSourceListener() {
                @Override
                public void onSourceRetrieved(Issue retrievedIssue, Source retrievedSource, ConnectionError connectionError) {
                    performLockUserInterface(false);
                    // On failure nothing is downloaded, but the listener still receives the error
                    // below.
                    if (ConnectionError.isSuccess(connectionError)) {
                        // Refreshes the cached kiosk from the retrieved issue, so performDownload
                        // reads the newly filled URL, DRM and parts.
                        IssueKiosk preparedIssue = updateAndGetIssueKioskFromCache(retrievedIssue, true);
                        if (preparedIssue != null) {
                            performDownload(preparedIssue, downloadSource);
                        }
                    }

                    if (listener != null) {
                        listener.onSourceRetrieved(retrievedIssue, retrievedSource, connectionError);
                    }
                }
            });
        } else {
            performDownload(issue, downloadSource);
        }
    }

    @Override
    public void deleteReadingHistoryEntries(@NonNull List<String> ids) {
        _issueService.deleteReadingHistoryEntries(ids);
    }

    /**
     * Deletes a zave for a {@link IssueKiosk} from a specific {@link SourceType}
     *
     * @param issue              The {@link IssueKiosk} to delete.
     * @param sourceId           The {@link SourceType} of the {@link SourceInfo} to delete.
     * @param onDeletedListener  {@link OnDeletedListener} triggered when deleted.
     */
    public void deleteZave(@NonNull final IssueKiosk issue, @NonNull final String sourceId, @Nullable final OnDeletedListener onDeletedListener) {
        // The deleting state is shown at once, before the background work begins.
        if(issue.getSourceKiosk(sourceId) != null) {
            issue.getSourceKiosk(sourceId).setDeleting(true);
            performIssueUpdated(issue);
        }

        // Files are deleted off the main thread. onPostExecute runs back on the main thread, where
        // the source state is reset and the observers and the listener are called.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void[] objects) {
                // Removes the zave's final destination directory, the same path launchReader
                // passes to the reader.
                FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(IssueKioskUtils.getZaveId(issue, sourceId)));

                if (CHECK_LEGACY_FOLDER) {
                    // Both legacy folders of the issue, the plain id and the id with -preview, are
                    // removed whichever source is being deleted.
                    FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context,
                            issue.getId()));
                    FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context,
                            issue.getId() + "-preview"));
                }

                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                // The source is looked up again after the background work. If it is missing, its
                // state is not touched, but observers and the listener are still notified.
                if(issue.getSourceKiosk(sourceId) != null) {
                    issue.getSourceKiosk(sourceId).setDownloaded(false);
                    issue.getSourceKiosk(sourceId).setReadable(false);
                    issue.getSourceKiosk(sourceId).setGlobalDownloadProgress(0);
                    issue.getSourceKiosk(sourceId).setFirstPartDownloadProgress(0);
                    issue.getSourceKiosk(sourceId).setDeleting(false);
                }
                performIssueUpdated(issue);
                if(onDeletedListener != null) {
                    onDeletedListener.onDeleted();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Deletes a zave for a {@link IssueKiosk} from a specific {@link SourceType}
     *
     * @param sources              The {@link SourceKiosk} to delete.
     * @param onDeletedListener  {@link OnDeletedListener} triggered when deleted.
     */
    public void deleteZave(@NonNull final List<SourceKiosk> sources, @Nullable final OnDeletedListener onDeletedListener) {
        // A null or empty list does nothing, and the listener is never called in that case.
        if(sources != null && !sources.isEmpty()) {
            for(SourceKiosk sourceKiosk : sources) {
                sourceKiosk.setDeleting(true);
                // Notifies by issue id through the cache, so each source's issue must already be
                // cached.
                performIssueUpdated(sourceKiosk.getIssue().getId());
            }
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void[] objects) {
                    // All sources are deleted in one background task, and the listener fires once,
                    // after every source has been reset.
                    for(Source source : sources) {
                        FileUtils.deleteDirectory(ZaveDownloadManager.getInstance(_context).getFinalDestPath(IssueKioskUtils.getZaveId(source.getIssue(), source.getId())));

                        if (CHECK_LEGACY_FOLDER) {
                            FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context,
                                    source.getIssue().getId()));
                            FileUtils.deleteDirectory(KioskConstants.buildLegacyIssueFilePath(_context,
                                    source.getIssue().getId() + "-preview"));
                        }
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    for(SourceKiosk sourceKiosk : sources) {
                        sourceKiosk.setDownloaded(false);
                        sourceKiosk.setReadable(false);
                        sourceKiosk.setGlobalDownloadProgress(0);
                        sourceKiosk.setFirstPartDownloadProgress(0);
                        sourceKiosk.setDeleting(false);
                        performIssueUpdated(sourceKiosk.getIssue().getId());
                    }
                    if(onDeletedListener != null) {
                        onDeletedListener.onDeleted();
                    }
                }
            }.execute(null, null, null);
        }
    }

    /**
     * Deletes the zave on all {@link SourceType} available on this {@link IssueKiosk}
     *
     * @param issue The {@link IssueKiosk} to delete all zaves.
     */
    @Override
    public void deleteZaves(@NonNull final IssueKiosk issue) {
        // Starts one separate background deletion per source, with no completion callback.
        for (Source source : issue.getSources()) {
            deleteZave(issue, source.getId(), null);
        }
    }

    @Override
    public void download(@NonNull final Context context,
                         @NonNull final IssueKiosk issue,
                         @Nullable final String downloadSource,
                         @Nullable final KioskKitSourceListener listener) {
        // Same fallback as cancelDownload: a null or unknown id picks the best CONTENT source, and
        // if none exists the method returns.
        Source source = issue.getSourceKiosk(downloadSource);
        if (source == null) {
            source = IssueKioskUtils.getBestSource(context, issue, SourceType.CONTENT);
        }

        if (source == null) {
            return;
        }

        // External storage must be mounted. If it is not, onSDCardAvailable shows an alert and no
        // download starts.
        boolean available = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);

        onSDCardAvailable(available);
        if (available) {
            // The resolved source's id is passed on, so a fallback source is the one that gets
            // downloaded.
            checkSourceAndDownload(issue, source.getId(), listener);
        }
    }

    /* *****************************************************************************************************************
     * CACHE LAYER
     * ****************************************************************************************************************/

    @Nullable
    public IssueKiosk getIssueKioskFromCache(@NonNull Issue issue) {
        // Accepts null despite the annotation: a null issue returns null, and
        // updateAndGetIssueKioskFromCache relies on this.
        return issue != null ? _issueKiosksCache.get(issue.getId()) : null;
    }

    public IssueKiosk getIssueKioskFromCache(@NonNull String issueId) {
        return _issueKiosksCache.get(issueId);
    }

    public IssueServiceInterface getIssueService() {
        return _issueService;
    }

    @Override
    public void setIssueService(@Nullable IssueServiceInterface issueService) {

        // The first non-null assignment wins. Later calls print a stack trace and keep the
        // existing service without throwing. Passing null while no service is set leaves it unset.
        if(_issueService == null) {
            _issueService = issueService;
        } else {
            new RuntimeException("KioskKit Issue Service " + issueService.getClass() + " has already been set. " +
                    "Set this service only once when application is starting.").printStackTrace();
        }
    }

    protected TaskInfo getTaskInfoDownloader(@NonNull IssueKiosk issue, boolean isPreview) {
        // Returns the factory's TaskInfo for this issue, or null when setTaskInfoFactory was never
        // called.
        return _taskInfoFactory != null ? _taskInfoFactory.getTaskInfo(issue, _context): null;
    }

    @Override
    public void initialize(Context context,
                           OnReaderCalledListener readerCalledListener,
                           KioskDialogListener readDialogListener) {
        // Stores the application context so this long-lived controller does not keep a reference
        // to an Activity.
        _context = context.getApplicationContext();
        _readerCalledListener = readerCalledListener;
        // onStart does this again each time.
        bindListeners();
        setKioskDialogListener(readDialogListener);
    }

    /**
     * @param activity     The current {@link Activity}
     * @param issue        The {@link IssueKiosk} to read
     * @param sourceId     The {@link SourceType} of the {@link SourceInfo} to be read
     * @param readerExtras List of extra options set to the reader
     */
    protected void internalRead(@NonNull final Activity activity,
                                @NonNull final IssueKiosk issue,
                                @NonNull final String sourceId,
                                @Nullable final Map<String, Object> readerExtras,
                                final IssueManagerInterface.ReadStateListener readStateListener) {
        // Chooses between replacing the content, asking the user, or reading the copy already on
        // disk. An unknown source id returns silently.
        SourceKiosk source = issue.getSourceKiosk(sourceId);
        if (source == null) {
            return;
        }

        // -1 means no version was recorded for this zave id.
        int lastVersionNumberDownloaded = loadLastVersionNumber(activity, issue, source);

        boolean mustUpdate = false;
        // An update is needed only when a version was recorded and the source is now newer.
        // Example: stored 3 with source version 4 needs an update, while stored -1 or stored 4
        // does not.
        if (lastVersionNumberDownloaded != -1) {
            if (source.getVersion() > lastVersionNumberDownloaded) {
                mustUpdate = true;
            }
        }

        // An outdated multi-part source that is not fully downloaded is replaced without asking.
        // The old files are deleted, and the new download starts from the deletion listener.
        if (mustUpdate && source.getKind() == SourceKind.MULTI_PART && !source.isDownloaded()) {
            deleteZave(issue, sourceId, new OnDeletedListener() {
                @Override
                public void onDeleted() {
                    download(activity, issue, sourceId, null);
                }
            });
        } else if (mustUpdate && Internet.checkInternetConnection(activity)) {
            showUpdateVersionDialog(activity,
                    issue,
                    sourceId,
                    readerExtras,
                    readStateListener);
        } else {
            launchReader(activity,
                    issue,
                    sourceId,
                    readerExtras,
                    readStateListener);
        }
    }

    @Override
    public void invalidateCaches() {
        // Clears the request cache first, then the queries cache.
        invalidateRequestCache();
        invalidateQueriesCache();
    }

    @Override
    public void invalidateQueriesCache() {
        _issueService.invalidateQueriesCache();
    }

    @Override
    public void invalidateRequestCache() {
        _issueService.invalidateRequestCache();
    }

    /**
     * Call the {@link #onReaderCalled(Activity, IssueKiosk, String, String, String, Map)} on the issue is ready to be read.
     *
     * @param activity    The current {@link Activity}.
     * @param issue       The {@link IssueKiosk} to read.
     * @param sourceId    The {@link SourceType} of the {@link SourceInfo} to read.
     * @param readerExtras A list of extra options to pass to the reader.
     */
    protected void launchReader(@NonNull final Activity activity,
                                @NonNull final IssueKiosk issue,
                                @NonNull final String sourceId,
                                @Nullable final Map<String, Object> readerExtras,
                                final IssueManagerInterface.ReadStateListener readStateListener) {
        SourceKiosk source = issue.getSourceKiosk(sourceId);
        if (source == null) {
            return;
        }

        // If the caller passes a map, it is filled in place, so the caller's map gains all the
        // keys added below.
        Map<String, Object> extras = readerExtras;

        if (extras == null) {
            extras = new HashMap<>();
        }

        // Only content sources count as reading: the read date and flag are set and saved with
        // updateFromIssue false. Previews leave them unchanged.
        if (source.getType() == SourceType.CONTENT) {
            issue.setReadDate(new Date());
            issue.setRead(true);
            saveIssue(issue, false);
        }

        boolean legacyFileDownloaded = false;
        boolean saveLegacyIssue = false;
        String fileUrl = null;

        if (CHECK_LEGACY_FOLDER) {
            // A preview source uses the issue id plus -preview as its legacy id, matching the
            // folders deleteZave removes.
            String legacySourceTypePostFix = issue.getSourceKiosk(sourceId).getType() == SourceType.PREVIEW ? "-preview" : "";
            String legacyId = issue.getId() + legacySourceTypePostFix;

            fileUrl = KioskConstants.buildLegacyIssueFilePath(activity, legacyId);
            // When a legacy file exists at that path, it is opened instead of the zave path, and
            // the download check below is skipped.
            legacyFileDownloaded = ZaveDownloadManager.getInstance(activity).isDownloaded(legacyId, fileUrl);
            saveLegacyIssue = legacyFileDownloaded;
        }

        String zaveId = IssueKioskUtils.getZaveId(issue, sourceId);

        String finalDestPath = ZaveDownloadManager.getInstance(activity).getFinalDestPath(zaveId);

        boolean isZaveDownloaded = ZaveDownloadManager.getInstance(activity).isDownloaded(zaveId);
        // A non-null task means a download for this zave is already running.
        boolean isTaskRunning = ZaveDownloadManager.getInstance(activity).getTaskFromZaveId(zaveId) != null;

        boolean isMultiPart = source.getKind() == SourceKind.MULTI_PART;

        // A multi-part source with nothing downloaded and no running task needs a download.
        // Without a listener this method starts one itself, otherwise the listener is told. The
        // reader is still launched below in both cases.
        if (!legacyFileDownloaded && isMultiPart && !isZaveDownloaded && !isTaskRunning) {
            if (readStateListener == null) {
                download(activity, issue, sourceId, null);
            } else {
                readStateListener.downloadRequired();
            }
        }

        // Each optional payload from the shared controller is added only when present, so the
        // reader finds a missing key rather than a null value.
        if (_kkController.getEducationData() != null) {
            extras.put(READER_EXTRA_EDUCATION_DATA, _kkController.getEducationData());
        }

        if (_kkController.getAnnotationData() != null) {
            extras.put(READER_EXTRA_ANNOTATION_DATA, _kkController.getAnnotationData());
        }

        if (_kkController.getUserData() != null) {
            extras.put(READER_EXTRA_USER_DATA, _kkController.getUserData());
        }

        extras.put(METADATAS_KEY_UNIQUE_ID, zaveId);
        extras.put(READER_EXTRA_ISSUE_DATA, issue);

        // The reading history is seeded with the last stored location for this source, the last
        // cross location for the issue, and the controller's time reference and server offset, so
        // the reader can resume and timestamp progress.
        ReadingHistoryData rhd = new ReadingHistoryData();
        String issueId = issue.getId();
        ReadingHistoryData.LocationInfos lastLocation = _kkController.getLastSourceLocationFromDatabase(issueId, sourceId);
        String lastCrossId = _kkController.getLastCrossLocationFromDatabase(issueId);
        rhd.prepareForReaderLaunch(issueId, sourceId, _kkController.getRelativeUTC(), _kkController.getServerTimeOffset(), lastLocation, lastCrossId);
        extras.put(READER_EXTRA_READING_HISTORY, rhd);

        // On each pause, if the intent carries updated history, it is logged remotely and the
        // service's reading-history cache is cleared so later fetches reload it.
        final OnReaderPause readerListener = new OnReaderPause() {
            @Override
            public void onReaderPause(Intent intent) {
                if (intent.hasExtra(READER_EXTRA_READING_HISTORY)) {
                    final ReadingHistoryData readingHistoryData = (ReadingHistoryData) intent.getExtras().getSerializable(READER_EXTRA_READING_HISTORY);
                    if (readingHistoryData != null) {
                        _kkController.logRemoteReadingHistoryForSource(readingHistoryData);
                        _issueService.invalidateReadingHistoryCache();
                    }
                }
            }
        };
        DispatchListenersManager.getInstance().addListener(OnReaderPause.class, readerListener);

        // When the reader finishes, both listeners are removed before the final history is handled
        // the same way as on pause. The listeners registered for one launch therefore stay active
        // until that reader finishes.
        DispatchListenersManager.getInstance().addListener(OnReaderFinish.class, new OnReaderFinish() {
            @Override
            public void onReaderFinish(Intent intent) {
                DispatchListenersManager.getInstance().removeListener(OnReaderPause.class, readerListener);
                DispatchListenersManager.getInstance().removeListener(OnReaderFinish.class, this);

                if (intent.hasExtra(READER_EXTRA_READING_HISTORY)) {
                    final ReadingHistoryData readingHistoryData = (ReadingHistoryData) intent.getExtras().getSerializable(READER_EXTRA_READING_HISTORY);
                    if (readingHistoryData != null) {
                        _kkController.logRemoteReadingHistoryForSource(readingHistoryData);
                        _issueService.invalidateReadingHistoryCache();
                    }
                }
            }
        });

        // The reader opens only if the activity is not finishing. The path is the legacy file when
        // one was found, and the zave's final path otherwise.
        if (!activity.isFinishing()) {
            // Callback to be implemented in application for configure reader
            onReaderCalled(activity,
                    issue,
                    sourceId,
                    zaveId,
                    (saveLegacyIssue) ? fileUrl : finalDestPath,
                    extras);
        }
    }

    /* *****************************************************************************************************************
     * EVENTS - ZAVE DOWNLOADER LISTENER
     * ****************************************************************************************************************/

    @Override
    public void onCanceled(final String id, HashMap<String, Object> metadatas) {
        // The metadata comes from performDownload. A missing key becomes "", and then no cached
        // issue is found and nothing changes.
        final String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        final String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issue = getIssueKioskFromCache(issueId);

        // Reset the stored hash of a cancelled multi-part download
        if(issue != null && issue.getSourceKiosk(sourceId) != null && issue.getSourceKiosk(sourceId).getKind() == SourceKind.MULTI_PART) {
            SettingsManager.addIssueHash(_context, issueId, sourceId, "");
        }

        if (issue != null) {
            // Clears the in-progress flags and restores progress from what is on disk.
            resetDownloadState(issue, sourceId);
        }
    }

    @Override
    public void onCompleted(final String id, HashMap<String, Object> metadatas) {
        // Marks the source fully downloaded and readable at 100 percent and clears every
        // in-progress flag.
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issue = getIssueKioskFromCache(issueId);
        if (issue != null) {
            SourceKiosk source = issue.getSourceKiosk(sourceId);
            if(source != null) {
                source.setDownloadStarted(false);
                source.setDownloading(false);
                source.setDownloadCancelling(false);
                source.setFirstPartDownloadProgress(100);
                source.setGlobalDownloadProgress(100);
                source.setDownloaded(true);
                source.setReadable(true);
            }
        }

        // Called even when the issue is not cached, because the IssueKiosk overload ignores null.
        performIssueUpdated(issue);
    }

    protected void onConnectivityAvailable(boolean isConnectivityAvailable) {
        // Only a lost connection shows a dialog. Regaining the connection does nothing here.
        if (!isConnectivityAvailable) {
            performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                    _context.getResources().getString(R.string.no_connection),
                    _context.getResources()
                            .getString(R.string.no_network__please_try_again),null);
        }
    }

    @Override
    public void onExceptionOccurred(final String id, HashMap<String, Object> metadatas, Exception e) {
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issue = getIssueKioskFromCache(issueId);
        if (issue != null) {
            // Here the stored hash is cleared with null for every source kind, whereas onCanceled
            // stores "" and only for multi-part sources.
            SettingsManager.addIssueHash(_context, issueId, sourceId, null);
            resetDownloadState(issue, sourceId);
        }

        // Any exception other than a CancellationException is reported to the listeners as an
        // IssueNotFoundError, whatever its cause. A null exception or a cancellation reports
        // nothing.
        if (e != null && !(e instanceof CancellationException)) {
            performIssuesErrorOccurred(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueNotFoundError));
        }
    }

    @Override
    public void onFirstPartCompleted(String id, HashMap<String, Object> metadatas, boolean locked) {
        // Once the first part has arrived, the source can be opened while the rest still
        // downloads. Global progress and the downloading flags are left as they are.
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issue = getIssueKioskFromCache(issueId);

        if (issue != null) {
            SourceKiosk source = issue.getSourceKiosk(sourceId);
            if(source != null) {
                source.setReadable(true);
                source.setFirstPartDownloadProgress(100);
            }
        }

        performIssueUpdated(issue);
    }

    @Override
    public void onMemoryUpdateIssue() {

    }

    @Override
    public void onPause() {
        //Do nothing
    }

    @Override
    public void onProgressChanged(String id, HashMap<String, Object> metadatas, int globalProgress, int firstPartProgress) {
        // Each update sets both progress values and marks the download as started and running.
        // performDownload had set downloadStarted to false, so true here means progress has
        // arrived.
        String issueId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_ISSUE_ID, "");
        String sourceId = CollectionsUtils.optStringFromMap(metadatas, METADATAS_KEY_SOURCE_ID, "");

        IssueKiosk issue = getIssueKioskFromCache(issueId);
        if (issue != null) {
            SourceKiosk source = issue.getSourceKiosk(sourceId);
            if (source != null) {
                source.setDownloadStarted(true);
                source.setDownloading(true);
                source.setFirstPartDownloadProgress(firstPartProgress);
                source.setGlobalDownloadProgress(globalProgress);
            }
        }

        performIssueUpdated(issue);
    }

    /**
     * Must be called when the purchase failed
     *
     * @param context         The current {@link Activity}.
     * @param productCode     The product purchased.
     * @param connectionError The {@link ConnectionError} that cause purchase failed.
     * @param isCanceled      If the {@param isCanceled} is true.
     * @param issue           The {@link IssueKiosk} that failed purchase.
     */
    protected void onPurchaseFailed(@NonNull final Activity context,
                                    String productCode,
                                    ConnectionError connectionError,
                                    boolean isCanceled,
                                    IssueKiosk issue) {
        // Unlocks first, matching the lock taken in buy.
        performLockUserInterface(false);
        IssueKiosk issueKiosk = null;
        if (issue != null) {
            // The cached kiosk for the id is updated and saved. A null issue or an id that is not
            // cached skips this step.
            issueKiosk = getIssueKioskFromCache(issue.getId());
        }

        if (issueKiosk != null) {
            issueKiosk.setBuying(false);
            saveIssue(issueKiosk, true);
        }

        // If a consumable is already bought we ask the user whether to retry the purchase.
        if (connectionError.getType() == ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError) {
            // The retry dialog appears only when the issue is known, the failure was not a
            // cancellation, and the activity is still alive.
            if ((issue != null) && !isCanceled && !context.isFinishing()) {
                String showTitle = context.getString(R.string.error);
                String showMessage =  context.getString(R.string.an_error_occurred_during_google_play_startup__do_you_want_to_retry_);
                String showPositiveBtn = context.getString(android.R.string.yes);
                String showNegativeBtn = context.getString(android.R.string.no);

                DialogUtils.showSimpleQuestionDial(context,
                        R.style.ThemeLightAlertDialog,
                        0,
                        showTitle,
                        showMessage,
                        showPositiveBtn,
                        showNegativeBtn,
                        new DialogUtils.SimpleQuestionListener() {
                            @Override
                            public void dialogResponse(boolean userChoice, Object data) {
                                if (userChoice) {
                                    // The retry uses the two-argument buy, so it always asks for
                                    // CONTENT in AVEMAG format and passes no purchase listener.
                                    buy(context, issue);
                                }
                            }

                            @Override
                            public void dialogCancelled(Object data) {
                                // Nothing to do
                            }
                        }, null);
            }

        } else if (connectionError.getType() == ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError) {
            // For any other error type, only the unlock and the buying-flag reset above take
            // place.
            Log.w(LOG_TAG, "You must manage the 'IssueAlreadyBoughtError' inside your view");
        }
    }

    /**
     * Must be called on purchase is successfully completed
     * @param issue          The {@link IssueKiosk} that was purchased.
     * @param sourceType     The {@link SourceType} of the {@link SourceInfo} that was purchased.
     * @param sourceFormatType The {@link SourceFormatType} of the {@link SourceInfo} that was purchased.
     */
    protected void onPurchaseSuccess(String productId,
                                     @NonNull String productIdsForPurchase,
                                     @NonNull IssueKiosk issue,
                                     @NonNull SourceType sourceType,
                                     @NonNull SourceFormatType sourceFormatType) {
        // Looks the kiosk up by id. If it is no longer cached, only the interface is unlocked.
        IssueKiosk issueKiosk = getIssueKioskFromCache(issue.getId());

        performLockUserInterface(false);

        if (issueKiosk != null) {
            issueKiosk.setBuying(false);
            issueKiosk.setAcquired(true);
            saveIssue(issueKiosk, true);
            performIssueUpdated(issueKiosk);
        }
    }

    protected void onReaderCalled(Activity activity,
                                  IssueKiosk issue,
                                  String sourceId,
                                  String zaveId,
                                  String filePath,
                                  Map<String, Object> extraOptions) {
        // Without a listener from initialize, the reader is never opened, though launchReader has
        // already registered its pause and finish listeners.
        if (_readerCalledListener != null) {
            _readerCalledListener.onReaderCalled(activity, issue, sourceId, zaveId, filePath, extraOptions);
        }
    }


    /**
     * This method is triggered when an the SDCard is mounted.
     *
     * @param isMounted True when SDCard is mounted and available
     */
    protected void onSDCardAvailable(boolean isMounted) {
        // Only the unmounted case shows an alert, which uses the generic error title.
        if (!isMounted) {
            performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                    _context.getString(R.string.error),
                    _context.getString(android.R.string.no),
                    null);
        }
    }

    @Override
    public void onStart() {
       // Pairs with onStop. Each receiver is guarded by its flag, so repeated starts do not
       // register a receiver twice.
       bindListeners();
       registerBroadcastReceivers();
    }

    @Override
    public void onStop() {
        // Removes the download and memory listeners and unregisters both receivers, so download
        // events after this no longer update the cache.
        releaseInstance();
    }


    /**
     * Starts the download of the source, or marks it as downloaded when it is already present.
     *
     * @param issue  The {@link IssueKiosk} contain the source
     * @param sourceId The {@link SourceType} to be downloaded.
     */
    protected void performDownload(@NonNull IssueKiosk issue, @NonNull String sourceId) {
        // An unknown source id returns without starting anything.
        SourceKiosk source = issue.getSourceKiosk(sourceId);
        if (source == null) {
            return;
        }

        // A non-empty hash is stored per issue and source before the download starts. onCanceled
        // and onExceptionOccurred overwrite it later.
        if (!TextUtils.isEmpty(source.getHash())) {
            SettingsManager.addIssueHash(_context, issue.getId(), sourceId, source.getHash());
        }

        ZaveDownloadManager zaveDownloadManager = ZaveDownloadManager.getInstance(_context);
        String zaveId = IssueKioskUtils.getZaveId(issue, sourceId);

        // The version is recorded before the download starts or finishes, so internalRead compares
        // later source versions against it even if this download is cancelled.
        saveLastVersionNumber(_context, issue, source);

        // When the zave is not downloaded yet, the progress the manager already holds is shown, so
        // a resumed download starts at its saved percentage instead of zero.
        if (!zaveDownloadManager.isDownloaded(zaveId)) {
            source.setDownloadStarted(false);
            source.setDownloading(true);
            source.setGlobalDownloadProgress(zaveDownloadManager.getGlobalProgress(zaveId));
            source.setFirstPartDownloadProgress(zaveDownloadManager.getFirstPartProgress(zaveId));
            performIssueUpdated(issue);

            boolean isPreview = issue.getSourceKiosk(sourceId).getType() == SourceType.PREVIEW;
            TaskInfo taskInfo = getTaskInfoDownloader(issue, isPreview);

            // These ids come back in every callback's metadata. That is how onProgressChanged and
            // the other callbacks find the cached issue and source.
            HashMap<String, Object> dataToPassForCallbacks = new HashMap<>();
            dataToPassForCallbacks.put(IssueManagerImpl.METADATAS_KEY_ISSUE_ID, issue.getId());
            dataToPassForCallbacks.put(IssueManagerImpl.METADATAS_KEY_SOURCE_ID, sourceId);

            // Multi-part sources are fetched as MULTIPART with their part list. Every other kind
            // is SINGLEPART.
            ZaveType type = source.getKind() == SourceKind.MULTI_PART ? ZaveType.MULTIPART : ZaveType.SINGLEPART;

            zaveDownloadManager.getZave(_context,
                    zaveId,
                    source.getUrl(),
                    source.getDRM(),
                    taskInfo,
                    type,
                    null,
                    null,
                    source.getParts(),
                    dataToPassForCallbacks);
        } else {
            // When the zave is already on disk, it is marked complete and no task is started.
            source.setGlobalDownloadProgress(100);
            source.setFirstPartDownloadProgress(100);
            source.setReadable(true);
            source.setDownloadStarted(false);
            source.setDownloaded(true);
            performIssueUpdated(issue);
        }
    }

    protected void performIssueUpdated(@NonNull IssueKiosk issue) {
        if (issue != null) {
            issue.notifyObservers();
        }
    }

    protected void performIssueUpdated(@NonNull String issueId) {
        // The id must be cached, because the lookup result is used without a null check.
        getIssueKioskFromCache(issueId).notifyObservers();
    }

    protected void performIssuesErrorOccurred(final ConnectionError connectionError) {
        for (IssueManagerListener listener : _issueManagerListeners) {
            listener.onIssuesErrorOccurred(connectionError);
        }
    }

    protected void performLockUserInterface(final boolean lock) {
        // Every registered listener receives the same lock state in list order.
        for (IssueManagerListener listener : _issueManagerListeners) {
            listener.onLockUserInterface(lock);
        }
    }

    @Override
    public void read(@NonNull final Activity activity,
                     @NonNull final IssueKiosk issue,
                     @NonNull final String sourceId,
                     @Nullable final Map<String, Object> readerExtras) {
        read(activity, issue, sourceId, readerExtras, null);
    }

    /**
     * Read the {@link IssueKiosk} with the {@link SourceType} is available.
     *
     * @param activity     The current {@link Activity}
     * @param issue        The {@link IssueKiosk} to read
     * @param sourceId     The {@link SourceType} of the {@link SourceInfo} to read
     * @param readerExtras a map to add Extra option to the reader
     */
    @Override
    public void read(@NonNull final Activity activity,
                     @NonNull final IssueKiosk issue,
                     @NonNull final String sourceId,
                     @Nullable final Map<String, Object> readerExtras,
                     final IssueManagerInterface.ReadStateListener readStateListener) {
        SourceKiosk source = issue.getSourceKiosk(sourceId);
        if (source == null) {
            return;
        }

        // Same URL check as checkSourceAndDownload. internalRead runs only when the retrieved
        // issue maps to an IssueKiosk; the interface is unlocked in every case.
        if (TextUtils.isEmpty(source.getUrl())) {
            performLockUserInterface(true);
            retrievedSourcesForIssueGot(issue, sourceId, new KioskKitSourceListener() {
                @Override
                public void onSourceRetrieved(Issue retrievedIssue, Source retrievedSource, ConnectionError connectionError) {
                    performLockUserInterface(false);
                    // A null retrievedIssue gives null here, because both the cache lookup and the
                    // update block skip null. Only then is a failed request reported.
                    IssueKiosk preparedIssue = updateAndGetIssueKioskFromCache(retrievedIssue, true);
                    if (preparedIssue != null) {
                        internalRead(activity, preparedIssue, sourceId, readerExtras, readStateListener);
                    } else if (!ConnectionError.isSuccess(connectionError)) {
                        performIssuesErrorOccurred(connectionError);
                    }
                }
            });
        } else {
            // A source that already has a URL is read without any network call.
            internalRead(activity, issue, sourceId, readerExtras, readStateListener);
        }
    }

    /**
     * Release all listeners or other callback linked to this controller.
     * This method should be call on fragment or activity when {@link Fragment#onDestroy()} or {@link Activity#onDestroy()}
     */
    public void releaseInstance() {
        removeListeners();
        unregisterBroadcastReceivers();
    }

    public void removeListeners() {
        ZaveDownloadManager.getInstance(_context).removeListener(this);
        MemoryController.getInstance(_context).removeMemoryUpdateListener(this);
    }

    // Clears the in-progress flags after a cancel or an error. A multi-part source keeps what the
    // manager already has on disk, so a half-finished download whose first part arrived stays
    // readable. A single-part source goes back to zero and unreadable.
    protected void resetDownloadState(@NonNull IssueKiosk issue, @NonNull String sourceId) {
        SourceKiosk source = issue.getSourceKiosk(sourceId);
        String zaveId = IssueKioskUtils.getZaveId(issue, sourceId);
        if (source != null) {
            source.setDownloadStarted(false);
            source.setDownloading(false);
            source.setDownloadCancelling(false);

            if (source.getKind() == SourceKind.MULTI_PART) {
                source.setGlobalDownloadProgress(ZaveDownloadManager.getInstance(_context).getGlobalProgress(zaveId));
                source.setFirstPartDownloadProgress(ZaveDownloadManager.getInstance(_context).getFirstPartProgress(zaveId));
                source.setDownloaded(ZaveDownloadManager.getInstance(_context).isDownloaded(zaveId));
                source.setReadable(ZaveDownloadManager.getInstance(_context).isFirstPartDownloaded(zaveId));
            } else {
                source.setGlobalDownloadProgress(0);
                source.setFirstPartDownloadProgress(0);
                source.setDownloaded(false);
                source.setReadable(false);
            }
        }

        performIssueUpdated(issue);
    }

    @Override
    public void retrieveIssueKiosk(@NonNull final String issueId,
                                   final int flag,
                                   @NonNull final Callback<IssueKiosk> callback) {
        // Every retrieve method here has the same shape. The service result goes through
        // transformAndBind with the same flag, and states and error pass through unchanged, so a
        // failed call still reaches the callback and a null result stays null.
        _issueService.retrieveIssue(issueId, flag, new Callback<Issue>() {
            @Override
            public void callback(@Nullable Issue issue, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issue, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskList(@NonNull final List<String> issueIds,
                                       final int flag,
                                       @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveIssues(issueIds, flag, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                // Converts the whole list at once; duplicate ids map to the same cached kiosk.
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListBySearchTerm(final String searchTerm,
                                                   final int flag,
                                                   @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveIssuesWithSearchTerm(searchTerm, flag, null, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForCategory(final int flag,
                                                  @NonNull final IssueCategoryQuery issueCategoryQuery,
                                                  @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveIssuesForCategory(flag, issueCategoryQuery, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForCategory(@NonNull final String categoryId,
                                                  final int flag,
                                                  final int limit,
                                                  final int offset,
                                                  @Nullable final Map<String, Object> customFields,
                                                  @NonNull final Callback<List<IssueKiosk>> callback) {
        // Builds a query from the category id, paging and field map, then delegates to the query
        // overload.
        final IssueCategoryQuery issueCategoryQuery = new IssueCategoryQuery.Builder(categoryId)
                .setLimit(limit)
                .setOffset(offset)
                .setIssueFieldsMap(customFields)
                .build();

        retrieveIssueKioskListForCategory(flag, issueCategoryQuery, callback);
    }

    /**
     * @param categoryId Search all issues available inside a category
     * @param flag       combination of input flags
     * @param callback   Return the result of this network request
     */
    @Override
    public void retrieveIssueKioskListForCategory(@NonNull final String categoryId,
                                                  final int flag,
                                                  @NonNull final Callback<List<IssueKiosk>> callback) {
        // Passes -1 for limit and offset and no field map to the query builder as they are, and
        // forwards the result unchanged.
        retrieveIssueKioskListForCategory(categoryId, flag, -1, -1, null, new Callback<List<IssueKiosk>>() {
            @Override
            public void callback(@Nullable List<IssueKiosk> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(issueList, states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForTitle(@NonNull final String titleId,
                                               final int flag,
                                               final int limit,
                                               final int offset,
                                               @NonNull final Callback<List<IssueKiosk>> callback) {
        // Same conversion as retrieveIssueKiosk, with limit and offset passed to the service.
        _issueService.retrieveIssuesForTitle(titleId, flag, limit, offset, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListForTitle(@NonNull final String titleId,
                                               final int flag,
                                               @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveIssuesForTitle(titleId, flag, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListFromUserLibrary(final int flag,
                                                      final int limit,
                                                      final int offset,
                                                      @Nullable final Map<String, Object> issueFields,
                                                      @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveIssuesFromUserLibrary(flag, limit, offset, issueFields, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                // Library results are cached and bound like every other retrieval.
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListPurchased(final int flag,
                                                final int limit,
                                                final int offset,
                                                @Nullable final Map<String, Object> customFields,
                                                @Nullable final PurchasedIssueFilter filter,
                                                @Nullable final PurchasedIssueOrder order,
                                                @NonNull final Callback<List<IssueKiosk>> callback) {
        // The filter and order are passed to the service, and only the conversion happens here.
        _issueService.retrieveIssuesPurchased(flag, limit, offset, customFields, filter, order, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListPurchased(final int flag,
                                                @Nullable final Map<String, Object> customFields,
                                                @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveIssuesPurchased(flag, customFields, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveIssueKioskListWithSearchTerm(final String searchTerm,
                                                     final int flag,
                                                     @Nullable final Map<String, Object> issueFields,
                                                     @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveIssuesWithSearchTerm(searchTerm, flag, issueFields, new Callback<List<Issue>>() {
            @Override
            public void callback(@Nullable List<Issue> issueList, int states, @NonNull ConnectionError error) {
                callback.callback(transformAndBind(issueList, flag), states, error);
            }
        });
    }

    @Override
    public void retrieveLatestIssuesKioskForTitleIDs(@NonNull List<String> titleIDs,
                                                     int limitTitle,
                                                     int limitIssue,
                                                     @Nullable Date thresholdDate,
                                                     boolean purchased,
                                                     int titleFields,
                                                     final int inputFlags,
                                                     @NonNull final Callback<List<IssueKiosk>> callback) {
        _issueService.retrieveLatestIssuesForTitleIDs(titleIDs, limitTitle, limitIssue, thresholdDate, purchased, titleFields, inputFlags, new Callback<List<Issue>>() {

            @Override
            public void callback(@Nullable List<Issue> issues, int states, @NonNull ConnectionError error) {
                // Converted with inputFlags, the same flags that were sent to the service.
                callback.callback(transformAndBind(issues, inputFlags), states, error);
            }
        });
    }

    @Override
    public void retrieveReadingHistory(int limit, int offset, int flag, @NonNull final Callback<List<ReadingHistoryEntry>> callback) {
        // Reading-history entries are passed through without conversion or caching.
        _issueService.retrieveReadingHistory(limit, offset, flag, new Callback<List<ReadingHistoryEntry>>() {
            @Override
            public void callback(@Nullable List<ReadingHistoryEntry> entries, int states, @NonNull ConnectionError error) {
                callback.callback(entries, states, error);
            }
        });
    }

    /**
     * Do the network request for Retrieve the {@link Source} of the {@link Issue}
     * call the callback once result are available
     *
     * @param issue          The {@link Issue} to retrieve source.
     * @param downloadSource The {@link SourceType} to retrieve
     * @param listener       {@link KioskKitSourceListener} called when the Source are available.
     */
    public void retrievedSourcesForIssueGot(@NonNull final Issue issue,
                                            @NonNull final String downloadSource,
                                            @Nullable final KioskKitSourceListener listener) {
        // The listener receives the service's result directly. The listeners from
        // checkSourceAndDownload and read unlock the interface there.
        _issueService.requestSourceForIssue(issue, downloadSource, listener);
    }

    protected void saveIssue(@NonNull Issue issue, boolean updateFromIssue) {
        // launchReader passes false, while the purchase and subscription paths pass true.
        _issueService.saveIssue(issue, updateFromIssue);
    }

    @Override
    public void setReadDialogListener(KioskDialogListener listener) {
        // Same effect as the dialog listener passed to initialize.
        setKioskDialogListener(listener);
    }

    @Override
    public void setTaskInfoFactory(TaskInfoPushFactory task) {
        _taskInfoFactory = task;
    }

    /**
     * Shows a information dialog to ask the user if they want to use or not the the latest issue version.
     *
     * @param activity          The current {@link Activity}
     * @param issue             The {@link IssueKiosk} which must updated.
     * @param sourceId          The {@link SourceType} available.
     * @param readerExtras      Extra options passed to the reader if the user chooses not to update the issue.
     * @param readStateListener Listener passed to the reader launch if the user chooses not to update the issue.
     */
    protected void showUpdateVersionDialog(@NonNull final Activity activity,
                                           @NonNull final IssueKiosk issue,
                                           @NonNull final String sourceId,
                                           @Nullable final Map<String, Object> readerExtras,
                                           final IssueManagerInterface.ReadStateListener readStateListener) {
        // "Yes" deletes the current files and then downloads the new version. "No" opens the
        // version already on disk. Dismissing the dialog does nothing, and the reader is not
        // opened.
        performShowInfoDialog(android.R.drawable.ic_dialog_alert,
                _context.getString(R.string.afdpkw_dialog_title_information),
                _context.getString(R.string.a_new_version_is_now_available__would_you_like_to_update_it__),
                new DialogUtils.SimpleQuestionListener() {
                    @Override
                    public void dialogResponse(boolean userChoice, Object data) {
                        // If yes we try to download the last version of the issue
                        if (userChoice) {
                            deleteZave(issue, sourceId, new OnDeletedListener() {
                                @Override
                                public void onDeleted() {
                                    download(activity, issue, sourceId, null);
                                }
                            });

                            // Else we read the version already downloaded
                        } else {
                            launchReader(activity, issue, sourceId, readerExtras, readStateListener);
                        }
                    }

                    @Override
                    public void dialogCancelled(Object data) {
                        // Nothing to do
                    }
                });
    }

    protected void unregisterBroadcastReceivers() {
        // Unregisters the SD card receiver first, then the connectivity receiver; each step is
        // skipped when its flag is clear.
        unregisterSDCardReceiver();
        unregisterConnectivityReceiver();
    }

    /**
     * Create or update an {@link IssueKiosk} from the {@link #_issueKiosksCache} with the {@link Issue} in parameter.
     *
     * @param issue           The {@link Issue} to transform.
     * @param produceExtracts if the extract must be computed when transformation done.
     * @return The transformed {@link IssueKiosk}.
     */
    @Nullable
    protected IssueKiosk updateAndGetIssueKioskFromCache(@NonNull Issue issue, boolean produceExtracts) {

        // Try to update from cache
        IssueKiosk issueKiosk = getIssueKioskFromCache(issue);

        // An existing kiosk is updated in place, so any view holding it sees the change. Otherwise
        // a new kiosk wraps the issue.
        if (issue != null) {
            // If not found we create new
            if (issueKiosk == null) {
                issueKiosk = new IssueKiosk(issue);
            } else {
                issueKiosk.updateFromIssue(issue);
            }

            // The kiosk is marked unbound before the asynchronous bind starts, and then it is
            // cached under its id.
            issueKiosk.setBinded(false);
            IssueKioskUtils.asyncBindIssue(_context, issueKiosk);
            _issueKiosksCache.put(issueKiosk.getId(), issueKiosk);
        }

        return issueKiosk;
    }

    /**
     * Create or update a {@link IssueKiosk} from the {@link #_issueKiosksCache} with the {@link Issue}s in parameter.
     *
     * @param issues          a list of {@link Issue} to transform.
     * @param produceExtracts True if library should produce extracts
     * @return list of {@link IssueKiosk} with the one updated.
     */
    @NonNull
    protected List<IssueKiosk> updateAndGetIssueKiosksFromCache(@NonNull List<Issue> issues, boolean produceExtracts) {
        // Create default data
        List<IssueKiosk> result = new ArrayList<>();

        // A null list gives an empty list. If the same issue appears twice, the second occurrence
        // finds the kiosk the first one put into the cache, so the result holds the same object
        // twice.
        if (issues != null) {
            for (Issue issue : issues) {
                // Try to update from cache
                IssueKiosk issueKiosk = getIssueKioskFromCache(issue);

                if (issueKiosk == null) {
                    issueKiosk = new IssueKiosk(issue);
                } else {
                    issueKiosk.updateFromIssue(issue);
                }

                result.add(issueKiosk);
                _issueKiosksCache.put(issueKiosk.getId(), issueKiosk);

                issueKiosk.setBinded(false);
            }

            // Binding starts once for the whole list, after every kiosk has been cached and marked
            // unbound.
            IssueKioskUtils.asyncBindIssue(_context, result);
        }

        return result;
    }

}
