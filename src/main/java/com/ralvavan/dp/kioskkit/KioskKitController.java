package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.service.search.SearchConstants;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Handle all actions for the KioskKit.<br />
 * The kiosk kit controller should be used to handle the registration and all the queries to the Digital Publishing services
 * <ul>
 * <li>Handle the {@link com.ralvavan.dp.connection.ConnectionManager}</li>
 * <li>Handle the {@link com.ralvavan.dp.connection.ConnectionHelper}</li>
 * <li>Handle the {@link com.ralvavan.dp.kioskkit.KioskKitDataController}</li>
 * <li>Manage the connection</li>
 * <li>Initialize the KioskKit</li>
 * <li>Manage the database</li>
 * <li>Query for {@link com.ralvavan.dp.kioskkit.model.Issue}, {@link com.ralvavan.dp.kioskkit.model.Title}</li>
 * </ul>
 */
public final class KioskKitController
        implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * If true, will print log messages on android logcat.
     */
    public static boolean LOG_ENABLE;

    /**
     * This is the tag to display before logs messages
     */
    private static final String LOG_TAG = "KioskKitController";

    public static final String REQUEST_INFOS_MORE_TO_LOAD = "MoreToLoad";

    @Deprecated
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;

    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    @Deprecated
    public static boolean UPDATED_ONLY_TITLES = true;

    @Deprecated
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = true;

    /**
     * This is the name of the featured items cache folder.
     */
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    /**
     * The name of the {@link android.content.SharedPreferences} to load all datas about the KioskKit
     */
    public static final String KIOSKKIT_PREFERENCES = "KioskKitPreferences";

    static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000L;

    /*
     * Keys to access to the SharedPreferences.
     */
    private static final String PUSH_ALLOW_LOCATION_KEY = "PushAllowLocationKey";
    /**
     * The string values, not the constant names, are what is stored in preferences. Changing a
     * value orphans data saved under the old one.
     */
    private static final String PUSH_REGISTRATION_ID_KEY = "PushRegistrationIdKey";
    /**
     * The stored key is "PushApplicationIdKey", whatever the constant is named.
     */
    private static final String PUSH_APPLICATION_VERSION_KEY = "PushApplicationIdKey";

    private static final String SUBSCRIPTIONS_PENDGING_PREF = "SubscriptionsPendingPref";

    private static final String SUBSCRIPTIONS_PENDING_KEY = "SubscriptionsPendingKey";

    private static final String SUBSCRIPTIONS_PENDGING_MAP_KEY = "SubscriptionsPendingMapKey";

    private static final String REMOTEUSERDATA_SYNC_KEY = "LastRemoteUserDataSyncKey";

    private static final String REMOTEUSERDATA_PENDING_KEY = "PendingRemoteUserDataKey";

    private static final Handler sHandler = SafeHandler.getInstance().createHandler();

    /**
     * Instance of this current class
     */
    private static KioskKitController sInstance = null;

    /**
     * Flag to manage multipart in title content
     */
    public static boolean MULTI_PART_ACCESS = false;

    // -----------------------------------------

    /**
     * Context to use to the controller
     */
    private Context _context;

    /**
     * {@link ConnectionManager}
     */
    private ConnectionManager _connectionManager;

    /**
     * {@link ConnectionHelper}
     */
    ConnectionHelper _connectionHelper;

    /**
     * Is True when the KioskKit is initialized
     */
    private boolean _isInitialized;

    /**
     * If <code>true</code>, the KioskKit is initializing.
     */
    private AtomicBoolean _isInitializationInProgress;

    /**
     * Temporarily kept {@link Account}
     */
    private Account _tmpAccount;

    /**
     * Listeners
     * <ul>
     * <li>{@link OnKioskKitInitializedListener}</li>
     * <li>{@link KioskKitControllerListener}</li>
     * <li>{@link KioskKitSubscriptionsListener}</li>
     * <li>{@link KioskKitConnectionListener}</li>
     * <li>{@link KioskKitTitlesListener}</li>
     * <li>{@link com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener}</li>
     * <li>{@link KioskKitIssuesWithSimpleQueryListener}</li>
     * <li>{@link KioskKitIssuesSearchListener}</li>
     * </ul>
     */
    private CopyOnWriteArrayList<OnKioskKitInitializedListener> _onKioskKitInitializedListeners;
    private CopyOnWriteArrayList<KioskKitControllerListener> _kioskKitControllerListeners;
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private CopyOnWriteArrayList<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private CopyOnWriteArrayList<KioskKitTitlesListener> _kioskKitTitlesListeners;
    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
    CopyOnWriteArrayList<KioskKitIssuesSearchListener> _kioskKitIssuesSearchListeners;
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;
    private CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners =
    		new CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener>();

    /*
     * State of the transactions restoring.
     */
    private Object _restoreInProgressLock = new Object();
    AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    /**
     * Defines the type of issue request to launch
     */
    protected enum ControllerIssueRequestType {

        ControllerIssueRequestAll(1),

        ControllerIssueRequestLast(2),

        ControllerIssueRequestMonth(3),

        ControllerIssueRequestYear(4);

        private int _issueRequest;

        ControllerIssueRequestType(int issueRequestType) {
            _issueRequest = issueRequestType;
        }

        /**
         * Returns the int value of the issue request type
         *
         * @return the int value of the issue request type
         */
        public int getConnectionError() {
            // Returns the request code, for example 3 for ControllerIssueRequestMonth.
            return _issueRequest;
        }

        /**
         * Get an issue request type with its int value
         * ControllerIssueRequestAll if the value is unknown
         *
         * @param connectionError the int value of the issue request type
         * @return the corresponding issue request type
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int connectionError) {

            // Code 1 has no case of its own. It, and any code outside 2..4 such as 0 or 5, maps to
            // ControllerIssueRequestAll, so every constant survives a round trip through
            // getConnectionError.
            switch (connectionError) {

                case 2:
                    return ControllerIssueRequestLast;

                case 3:
                    return ControllerIssueRequestMonth;
                case 4:
                    return ControllerIssueRequestYear;
                default:
                    return ControllerIssueRequestAll;
            }

        }
    }

    /**
     * Variable to manage the type of issue request to perform
     */
    ControllerIssueRequestType _issueRequest;

    /**
     * Define if the requests will gathering data for the issues the user not subscribes on
     */
    ConnectionGlobals.IssueAvailability _issueAvailability;

    /**
     * Factory to get an error
     */
    ConnectionErrorFactory _connectionErrorFactory;

    /**
     * Date used with {@link #_issueRequest}
     */
    Date _issueRequestDate;

    /**
     * Used to keep pending requests to the DP connection.
     */
    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;

    /**
     * InAppManager to use to handle In App Purchases.
     */
    private InAppManager _inAppManager;

    /**
     * SkuModule to use to retrieve the Title/Issue/Subscription package.
     */
    private SkuModuleImpl _skuModule;

    /**
     * KioskKitDataController to use to access all the database for KioksKit.
     */
    final KioskKitDataController _dataController;

    private AtomicBoolean _isPushNotificationSubscribing;

    private Gson _gson;

    /**
     * Constructor
     *
     * @param context the context to affect
     */
    private KioskKitController(Context context) {

        // Only the application context is kept, so this long-lived instance does not hold on to an
        // Activity.
        _context = context.getApplicationContext();
        _isInitialized = false;
        // Initialisation counts as in progress from construction, before the connection thread has
        // run.
        _isInitializationInProgress = new AtomicBoolean(true);

        _onKioskKitInitializedListeners = new CopyOnWriteArrayList<OnKioskKitInitializedListener>();
        _kioskKitControllerListeners = new CopyOnWriteArrayList<KioskKitControllerListener>();
        _kioskKitSubscriptionsListeners = new CopyOnWriteArrayList<KioskKitSubscriptionsListener>();
        _kioskKitConnectionListeners = new CopyOnWriteArrayList<KioskKitConnectionListener>();
        _kioskKitTitlesListeners = new CopyOnWriteArrayList<KioskKitTitlesListener>();
        _kioskKitFeaturedItemsListeners = new CopyOnWriteArrayList<KioskKitFeaturedItemsListener>();
        _kioskKitIssuesWithSimpleQueryListeners = new CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener>();
        _kioskKitIssuesSearchListeners = new CopyOnWriteArrayList<KioskKitIssuesSearchListener>();
        _pendingDPConnectionRequest = new CopyOnWriteArrayList<Runnable>();

        // Define if the requests will gathering data for the issues the user not subscribes on
        _issueAvailability = ConnectionGlobals.IssueAvailability.All;

        _inAppManager = null;
        _skuModule = null;

        _isPushNotificationSubscribing = new AtomicBoolean(false);

        _dataController = new KioskKitDataController(_context);

        _gson = new Gson();

        // The connection manager, helper and error factory are assigned on this thread. The
        // constructor returns before they are set, so they can still be null right after
        // getInstance-style creation.
        Thread connectionThread = new Thread(new Runnable() {

            @Override
            public void run() {

                // Initialize the ConnectionManager
                _connectionManager = ConnectionManager.getInstance(_context);
                // The manager is initialised before the helper is fetched and before this
                // controller registers as its initialisation, connection and demo listener.
                _connectionManager.init();

                // Initialize the Connection Helper
                _connectionHelper = ConnectionHelper.getInstance(_context);

                // Manage KioskKitController as OnConnectionHelperInitializedListener
                _connectionHelper.setOnConnectionHelperInitializedListener(KioskKitController.this);

                // Manage KioskKitController as ConnectionListener to get infos about DP feedback
                _connectionHelper.setOnConnectionEstablishedListener(KioskKitController.this);

                // Manage KioskKitController as DemoListener
                _connectionHelper.setDemoListener(KioskKitController.this);

                // Get the ConnectionErrorFactory to get all informations about an error
                _connectionErrorFactory = _connectionHelper.getErrorFactory();

            }
        });
        
        connectionThread.start();
    }

    /**
     * Add the {@link com.ralvavan.dp.kioskkit.model.Issue} associate to the <code>issueID</code> to the
     * current {@link com.ralvavan.dp.connection.model.Account} on the server.
     *
     * @param issueID                the {@link com.ralvavan.dp.kioskkit.model.Issue} id to add
     * @param purchaseJsonDataBase64 the purchase receipt JSON data.
     * @param signature              the IAP in-app transactions signature.
     * @param apiVersion             the API version.
     * @param isSandboxMode          True if on sandbox mode.
     * @param onIssueAddedListener   the listener to callback.
     */
    private void addIssue(
            final String issueID,
            final String purchaseJsonDataBase64, final String signature,
            final String apiVersion, final boolean isSandboxMode,
            final OnIssueAddedListener onIssueAddedListener) {

        if (LOG_ENABLE) {
            Log.d(LOG_TAG, "addIssue =>");
            Log.d(LOG_TAG, "issueID = " + issueID);
            Log.d(LOG_TAG, "receipJson = " + purchaseJsonDataBase64);
            Log.d(LOG_TAG, "signature = " + signature);
        }

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // The helper is looked up through getInstance when the task runs, not read from
                // _connectionHelper.
                ConnectionHelper.getInstance(_context).addIssueToCurrentAccount(
                        issueID,
                        purchaseJsonDataBase64, signature,
                        apiVersion, isSandboxMode,
                        onIssueAddedListener
                );
            }
        });
    }

    /**
     * Parents are set only when the category is non-null and the list is non-empty. The
     * subcategories are changed in place and the category is returned as given, possibly null.
     */
    private Category assignCategoryParentToSubcategories(Category category, List<Category> subcategories) {
        if(subcategories != null && !subcategories.isEmpty() && category != null) {
            for (Category subcategory : subcategories) {
                subcategory.setCategoryParent(category);
            }
        }
        return category;
    }

    /**
     * If the id is not found in the database, the subcategories are left unchanged and null is
     * returned.
     */
    private Category assignCategoryParentToSubcategories(String categoryId, List<Category> subcategories) {
        return assignCategoryParentToSubcategories(getCategoryWithIdFromDatabase(categoryId), subcategories);
    }

    private void cleanExpiredIssue() throws SQLException {
        // Expired issues are purged only in FullSync library mode. A null mode skips the purge.
        if(_connectionHelper.getLibraryMode() != null && _connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync)) {
            // Expired issues are removed in three statements. Sources and category links go first
            // because their EXISTS subqueries join on Issue; if the Issue rows were deleted first,
            // those subqueries would match nothing and the rows would stay. Rendered, the first
            // statement reads "Delete From Source where exists ( select Issue.id from Issue where
            // Issue.id = Source.issue_id and Issue.endPublicationDate IS NOT NULL and
            // Issue.endPublicationDate < ?)". Issues with a null endPublicationDate are never
            // deleted.
            String deleteSourceQuery = String.format("Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)", "Source", "issue_id", "Issue", "id", "endPublicationDate");
            String deleteCategoryIssueQuery = String.format("Delete From %1$s where exists ( select %3$s.%4$s from %3$s where %3$s.%4$s = %1$s.%2$s and %3$s.%5$s IS NOT NULL and %3$s.%5$s < ?)", "CategoryIssue", "issueId", "Issue", "id", "endPublicationDate");
            String deleteIssueQuery = String.format("Delete From %1$s where %1$s.%2$s IS NOT NULL and %1$s.%2$s < ? ", "Issue", "endPublicationDate");
            // The bound value is getRelativeUTC() times 1000, passed as a string; for example 1234
            // becomes "1234000". It is computed again for each statement.
            int rowSource = _dataController.getIssueDao().getDao().executeRaw(deleteSourceQuery, Long.toString(getRelativeUTC() * 1000L));
            int rowCategory = _dataController.getIssueDao().getDao().executeRaw(deleteCategoryIssueQuery, Long.toString(getRelativeUTC() * 1000L));
            int rowIssue = _dataController.getIssueDao().getDao().executeRaw(deleteIssueQuery, Long.toString(getRelativeUTC() * 1000L));
            if (LOG_ENABLE) {
                Log.d("debug", "resetAllExpiredIssues: " + rowCategory + " " + rowIssue + " " + rowSource);
            }
        }
    }

    /**
     * Null or empty input does nothing. Every id is handed to the deleter before a single commit.
     * Any failure, including a deleter that could not be built, is printed and not passed on to
     * the caller.
     */
    private void clearDifferencesForIssues(@NonNull List<Issue> issuesToClean) {
        if(issuesToClean != null && !issuesToClean.isEmpty()) {
        	SuperDao.Deleter deleter =
        			_dataController.getIssueDao().buildDeleter("id", true);
        	
            try {

                if(deleter != null) {

                    for (Issue issue : issuesToClean){
                        deleter.delete(issue.getId());
                    }

                    deleter.commit();

                } else {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

            } catch (Exception e) {
            	e.printStackTrace();
            }
        }
    }

    /**
     * A null issue info does nothing; otherwise it is wrapped in a one-element list.
     */
    private void clearDifferencesForSources(@Nullable IssueInfo issueInfoToClean) {
        if(issueInfoToClean == null) {
            return;
        }

        List<IssueInfo> listOfIssueInfoToClean = new ArrayList<IssueInfo>();

        listOfIssueInfoToClean.add(issueInfoToClean);

        clearDifferencesForSources(listOfIssueInfoToClean);
    }

    /**
     * Every source of every given issue info is deleted. Null or empty input does nothing.
     */
    private void clearDifferencesForSources(@Nullable List<IssueInfo> issueInfosToClean) {
        if(issueInfosToClean != null && !issueInfosToClean.isEmpty()) {

            long start = SystemClock.uptimeMillis();

            SuperDao.Deleter deleter = _dataController.getSourceDao().buildDeleter("id", true);

            try {

                if(deleter != null) {

                    for(IssueInfo info : issueInfosToClean) {
                        for(SourceInfo sourceInfo : info.getSourceInfos()) {
                            deleter.delete(sourceInfo.getId());
                        }
                    }

                    deleter.commit();

                } else {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // The elapsed time is measured with uptimeMillis and includes the commit.
            if(LOG_ENABLE) {
                Log.d(LOG_TAG, "Deleting " + deleter.getIds().size() + " sources took " + (SystemClock.uptimeMillis() - start));
            }
        }
    }

    /**
     * Updates the stored titles still present in the given list and deletes the others.
     */
    final void clearDifferencesForTitles(@NonNull List<TitleInfo> titleInfos) {
        Map<String, TitleInfo> titleInfosById = new HashMap<String, TitleInfo>();
        List<Title> titles = getTitles();
        List<Title> titlesToDelete = new ArrayList<Title>();
        List<Title> titlesToUpdate = new ArrayList<Title>();

        for (TitleInfo titleInfo : titleInfos) {
            // With duplicate ids, the last TitleInfo wins.
            titleInfosById.put(titleInfo.getId(), titleInfo);
        }

        for (Title title : titles) {
            if (titleInfosById.containsKey(title.getId())) {
                titlesToUpdate.add(Title.getTitleFromTitleInfo(titleInfosById.get(title.getId())));
            } else {
                titlesToDelete.add(title);
            }
        }

        if (!titlesToUpdate.isEmpty()) {
            saveTitles(titlesToUpdate);
        }

        for (Title title : titlesToDelete) {
            deleteTitle(title);
        }

        if (LOG_ENABLE) {
            Log.d(LOG_TAG, "Title update : " + titlesToUpdate.size() + " updated, " + titlesToDelete.size() + " removed.");
        }
    }

    /**
     * Returns true if one of the wanted metadata values contains one of the given terms.
     */
    private boolean containsTermInMetadata(Map<String, Object> metadata, List<String> terms) {
        // Only keys listed in SearchConstants.METADATA_WANTED are searched, and non-String values
        // are skipped. Null metadata or an empty term list gives false.
        List<String> wantedKeys = new ArrayList<String>(Arrays.asList(SearchConstants.METADATA_WANTED));

        if (metadata != null) {
            for (String key : metadata.keySet()) {
                if (wantedKeys.contains(key)) {
                    Object value = metadata.get(key);
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        for (String term : terms) {
                            // Only the metadata value is lowercased, using the device locale, so
                            // terms must already be lowercase to match; a term "Sport" never
                            // matches. Results can differ between locales.
                            if (stringValue.toLowerCase(Locale.getDefault()).contains(term)) {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        return false;
    }

    /**
     * The issueId passed to onIssueAdded shadows this method's issueId parameter, so the callback
     * always uses the id reported by the connection layer.
     */
    private OnIssueAddedListener createOnIssueAddedListener(final String issueId, final KioskKitPurchaseListener purchaseListener, final boolean errorMsgHasAlreadyBeenShown) {

        OnIssueAddedListener result = new OnIssueAddedListener() {

            @Override
            public void onIssueAdded(final String issueId, final ConnectionError connectionError, final String placementId) {
                new BaseAsyncTask<Void, Void, Issue>() {

                    @Override
                    protected Issue doInBackground(Void... params) {
                        // The acquired flag is set only on success, but the buying flag is cleared
                        // and the issue saved on both success and failure. An issue missing from
                        // the database is skipped here, but the purchase listener is still
                        // notified.
                        Issue issue = getIssue(issueId);

                        if (issue != null) {
                            if (ConnectionError.isSuccess(connectionError)) {
                                issue.setAcquired(true);
                            }
                            issue.setBuying(false);
                            saveIssue(issue);
                        }

                        return issue;
                    }

                    @Override
                    protected void onPostExecute(Issue issue) {
                        super.onPostExecute(issue);
                        // errorMsgHasAlreadyBeenShown is forwarded only on failure. On success the
                        // issue list listeners are told to refresh.
                        if (ConnectionError.isSuccess(connectionError)) {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseCompleted(placementId, issueId);
                            }
                            performIssueListUpdated();
                        } else {
                            if (purchaseListener != null) {
                                purchaseListener.onPurchaseFailed(placementId, connectionError, errorMsgHasAlreadyBeenShown);
                            }
                        }
                    }
                }.submit();
            }
        };

        return result;
    }

    private OnSubscriptionAddedListener createOnSubscriptionAddedListener(final KioskKitPurchaseListener purchaseListener) {
        OnSubscriptionAddedListener result = new OnSubscriptionAddedListener() {

            @Override
            public void onSubscriptionAdded(String titleId, final String subscriptionId, ConnectionError connectionError, String placementId) {
                // The subscription is marked valid and the listeners are notified before the
                // title's issues arrive. performIssueListUpdated runs again once
                // requestIssuesForTitleWithId answers.
                if (ConnectionError.isSuccess(connectionError)) {

                    // Mark the subscription as purchased in the UserData and request the issues of the title
                    _connectionHelper.getUserData().setSubscriptionValid(subscriptionId, true);

                    requestIssuesForTitleWithId(titleId, new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                            performIssueListUpdated();
                        }
                    });

                    clearSubscriptionPurchasing(subscriptionId);
                    performSubscriptionsUpdated();

                    if (purchaseListener != null) {
                        purchaseListener.onPurchaseCompleted(placementId, subscriptionId);
                    }
                } else {
                    if (purchaseListener != null) {
                        // Subscription failures always report the error message as already shown.
                        purchaseListener.onPurchaseFailed(placementId, connectionError, true);
                    }
                }
            }
        };

        return result;
    }

    /**
     * Root categories are those with a null categoryParentId. They are deleted together with their
     * whole subtrees.
     */
    private void deleteAllRootCategories() {
        List<Category> categoriesToDelete = _dataController.getCategoryDao().queryIsNullWithProjection(
        		"categoryParentId", 0L, "id");
        deleteCategoriesAndChildren(categoriesToDelete);
    }

    /**
     * Deletes products whose id begins with "auto" and returns the number of rows removed.
     */
    private int deleteAutoProducts() {
        return _dataController.getProductDao().deleteBeginWith("id", "auto");
    }

    /**
     * Deletes the given category rows and their CategoryIssue and CategoryTitle links by
     * categoryId. Subcategories are not followed, unlike deleteCategoriesAndChildren.
     */
    private void deleteCategories(@NonNull List<Category> categoriesToDelete) {
        if(categoriesToDelete != null && !categoriesToDelete.isEmpty()) {

            SuperDao.Deleter deleter = _dataController.getCategoryDao().buildDeleter("id", true);
            SuperDao.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {

                if(deleter != null && categoryIssueDeleter != null && categoryTitleDeleter != null) {

                    for(Category category : categoriesToDelete) {
                        deleter.delete(category.getId());
                        categoryIssueDeleter.delete(category.getId());
                        categoryTitleDeleter.delete(category.getId());
                    }

                    // The commits run in this order; if one throws, the following ones do not run
                    // and the exception is only printed.
                    deleter.commit();
                    categoryIssueDeleter.commit();
                    categoryTitleDeleter.commit();

                } else {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deletes categories level by level. Categories with subcategories have their children loaded
     * and handled recursively. Categories without subcategories but with items have their issue
     * and title links removed. Categories with neither lose only their own row. Recursion depth
     * equals the depth of the tree.
     */
    private void deleteCategoriesAndChildren(@NonNull List<Category> categoriesToDelete) {
        SuperDao.Deleter deleter = _dataController.getCategoryDao().buildDeleter("id", true);

        try {

            if(deleter != null) {

                List<Category> levelToGo = new ArrayList<Category>();
                List<Category> levelToDrop = new ArrayList<Category>();

                for(Category category : categoriesToDelete) {
                    deleter.delete(category.getId());

                    // This relies on the subcategory and item counts held on the Category objects
                    // passed in, not on fresh database counts.
                    if(category.getSubcategoriesCount() > 0) {
                        // On doit aller à un nouvel étage
                        List<Category> subcategories = getSubcategoriesIdsForCategoryFromDatabase(category.getId(), 0);
                        levelToGo.addAll(subcategories);
                    } else if(category.getItemsCount() > 0) {
                        // On est déjà au bon étage
                        levelToDrop.add(category);
                    }

                }

                if(!levelToGo.isEmpty()) {
                    deleteCategoriesAndChildren(levelToGo);
                }

                if(!levelToDrop.isEmpty()) {
                    deleteLinksForCategories(levelToDrop);
                }

                // This level is committed only after the deeper levels and the links have been
                // handled, so rows are removed bottom-up. An exception at any level is printed and
                // not rethrown.
                deleter.commit();

            } else {
                throw new RuntimeException("Couldn't create the deleter, :(");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null category does nothing.
     */
    private void deleteCategory(@Nullable Category categoryToDelete) {
        if(categoryToDelete == null) {
            return;
        }

        List<Category> listOfCategoryToDelete = new ArrayList<Category>();

        listOfCategoryToDelete.add(categoryToDelete);

        deleteCategories(listOfCategoryToDelete);
    }

    /**
     * A null or empty key falls back to the default featured item key. Locking _dataController
     * serialises this delete with other code that locks the same instance.
     */
    private void deleteFeaturedItems(@Nullable String key) {
        String keyToSearch = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        List<String> submitList = new ArrayList<String>();
        submitList.add(keyToSearch);
        synchronized(_dataController) {
            _dataController.getFeaturedItemDao().delete("key", submitList, null, null);
        }
    }

    /**
     * Returns true only when exactly one row was deleted; a missing id gives false. CategoryIssue
     * links are left in place.
     */
    private boolean deleteIssue(Issue issueToDelete) {
        return (1 == _dataController.getIssueDao().delete("id", issueToDelete.getId()));
    }

    private boolean deleteIssueAndLinks(Issue issueToDelete) {

        // Links are deleted first and are removed even if the issue row delete then reports false.
        _dataController.getCategoryIssueDao().delete("issueId", issueToDelete.getId());

        return (1 == _dataController.getIssueDao().delete("id", issueToDelete.getId()));
    }

    /**
     * Only the issue and title links are removed; the category rows themselves remain.
     */
    private void deleteLinksForCategories(@NonNull List<Category> categoriesToDelete) {
        if(categoriesToDelete != null && !categoriesToDelete.isEmpty()) {

            SuperDao.Deleter categoryIssueDeleter = _dataController.getCategoryIssueDao().buildDeleter("categoryId", true);
            SuperDao.Deleter categoryTitleDeleter = _dataController.getCategoryTitleDao().buildDeleter("categoryId", true);

            try {

                if(categoryIssueDeleter != null && categoryTitleDeleter != null) {

                    for(Category category : categoriesToDelete) {
                        categoryIssueDeleter.delete(category.getId());
                        categoryTitleDeleter.delete(category.getId());
                    }

                    categoryIssueDeleter.commit();
                    categoryTitleDeleter.commit();

                } else {
                    throw new RuntimeException("Couldn't create the deleter, :(");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
