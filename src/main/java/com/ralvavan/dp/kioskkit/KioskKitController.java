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
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.CollectionsUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.util.Calendar;
import java.util.Collection;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import android.os.AsyncTask;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.LocationUtils;
import java.util.HashSet;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import android.graphics.Point;
import com.ralvavan.dp.connection.ImageUrlBuilder;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.model.IdentityProviderData;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorCriteria;
import com.ralvavan.dp.kioskkit.model.comparator.ComparatorUtil;
import com.ralvavan.dp.kioskkit.model.comparator.IssueComparator;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.utils.DeviceUtils;
import com.google.gson.reflect.TypeToken;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Iterator;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.model.SessionData;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitResumeListener;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.utils.zave.ZavePart;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoriesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitCategoryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssueAndSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitMetadatasListener;
import com.ralvavan.dp.kioskkit.listener.subscription.AllUserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.service.title.listener.TitleServiceListener;
import android.location.Location;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.query.CategoryQuery;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsSubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesListRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitIssuesMapRetrievedListener;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.firebase.FirebaseUtils;
import com.google.firebase.FirebaseApp;
import java.io.File;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.sso.RequireSamlAuthenticationListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.listener.sso.KioskKitRequireSamlAuthenticationListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import org.json.JSONException;
import org.json.JSONObject;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;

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
    final Category assignCategoryParentToSubcategories(Category category, List<Category> subcategories) {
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

    /**
     * Links the subcategories to their parent category, which is already stored, and returns the
     * parent. The subcategories themselves are saved by the caller.
     */
    final Category saveCategoriesRecursively(Category parentCategory, List<Category> subcategories) {
        return assignCategoryParentToSubcategories(parentCategory, subcategories);
    }

    /**
     * Requests the Sku of the issue and stores it.
     */
    final void saveSkusForIssueInfo(IssueInfo issueInfo) {
        if (!TextUtils.isEmpty(issueInfo.getSku())) {
            List<Sku> skus = requestSkusInternal(Collections.singletonList(issueInfo.getSku()));
            if (!skus.isEmpty()) {
                synchronized (_dataController) {
                    _dataController.getSkuDao().createOrUpdate(skus);
                }
            }
        }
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
        		"categoryParentId", 0L, 0L, "id");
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

    // Utility methods

    private ConnectionError getPushError(int pushServiceResultCode)
    {
        // Result codes 2 to 5 map to specific push error types; any other code, including 0 and 1,
        // falls back to the generic PushServiceError.
        ConnectionError.ConnectionErrorType type = ConnectionError.ConnectionErrorType.PushServiceError;
        if (pushServiceResultCode == 2)
        {
            type = ConnectionError.ConnectionErrorType.PushServiceMissing;
        }
        if (pushServiceResultCode == 3)
        {
            type = ConnectionError.ConnectionErrorType.PushServiceUpdateRequired;
        }
        if (pushServiceResultCode == 4)
        {
            type = ConnectionError.ConnectionErrorType.PushServiceDisabled;
        }
        if (pushServiceResultCode == 5)
        {
            type = ConnectionError.ConnectionErrorType.PushServiceInvalid;
        }
        return ConnectionErrorFactory.getInstance(_context).getError(type);
    }

    /**
     * Removes only the issue and title links of the category, not the category row itself; a null
     * category is ignored.
     */
    final void deleteLinksForCategory(@NonNull Category categoryToDelete)
    {
        if (categoryToDelete == null)
        {
            return;
        }

        _dataController.getCategoryIssueDao().delete("categoryId", categoryToDelete.getId());
        _dataController.getCategoryTitleDao().delete("categoryId", categoryToDelete.getId());
    }

    private void deleteNonPresentRootCategories(@NonNull List<Category> listItemsToPreserve)
    {

        // Root categories are the rows with no categoryParentId. Only the id column is loaded, so
        // the contains check depends on how Category compares instances.
        List<Category> catLists = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", new Long(0L), 0L, "id");
        List<Category> categoriesToDelete = new ArrayList<Category>();
        for (Category category : catLists)
        {
            if (!listItemsToPreserve.contains(category))
            {
                categoriesToDelete.add(category);
            }
        }

        // Children are deleted along with each root that is no longer listed.
        deleteCategoriesAndChildren(categoriesToDelete);
    }

    /**
     * Same as the root version, restricted to categories whose categoryParentId equals parentId.
     */
    final void deleteNonPresentCategoriesOfParent(@NonNull List<Category> listItemsToPreserve, String parentId)
    {
        List<Category> catLists =
                _dataController.getCategoryDao().queryEqualWithProjection(
                        "categoryParentId",
                        parentId,
                        "id");
        List<Category> categoriesToDelete = new ArrayList<Category>();
        for (Category category : catLists)
        {
            if (!listItemsToPreserve.contains(category))
            {
                categoriesToDelete.add(category);
            }
        }

        deleteCategoriesAndChildren(categoriesToDelete);
    }

    /**
     * A null product is turned into an empty list, so the result is whatever deleteProducts
     * returns for no products.
     */
    private boolean deleteProduct(Product product)
    {
        List<Product> products = new ArrayList<Product>();
        if (product != null)
        {
            products.add(product);
        }
        return deleteProducts(products);
    }

    private void deleteSku(Sku sku)
    {
        if (sku == null)
        {
            return;
        }
        // Deletes every Sku row sharing this productId, not just the given instance.
        _dataController.getSkuDao().delete("productId", sku.getProductId());
    }

    private boolean deleteTitle(Title title)
    {
        // The &= operator does not short-circuit, so every issue, the product links and the title
        // row are all deleted even after an earlier failure. The result is true only if every step
        // succeeded. A null title throws.
        boolean deleted = true;
        //Delete title issues from database
        for (Issue issue : title.getIssues())
        {
            deleted &= deleteIssueAndLinks(issue);
        }
        //Delete links between title and products
        deleted &= deleteTitleProductsLinks(title);
        // Counts as success only if at least one title row was removed.
        deleted &= (_dataController.getTitleDao().delete("id", title.getId()) > 0);
        return deleted;
    }

    private void dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types type, @Nullable ConnectionError error)
    {
        // Listeners are called synchronously on the caller's thread, not posted to sHandler.
        synchronized (_remoteUserDataSyncListeners)
        {
            for (KioskKitRemoteUserDataSynchronisationListener listener : _remoteUserDataSyncListeners)
            {
                listener.onRemoteUserDataSynchronized(type, error);
            }
        }
    }

    /**
     * Save given remote user data in shared preferences, to be synced later.
     */
    private void enqueueRemoteUserDataCollection(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> remoteUserDatas)
    {
        String key = getSharedPrefKeyForPendingRemoteUserData(type);
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);

        // Identical JSON strings collapse into one entry, so enqueuing the same data twice stores
        // it once.
        Set<String> pendingDataSets = prefs.getStringSet(key, new TreeSet<String>());

        StringBuilder stringBuilder = new StringBuilder();
        for (RemoteUserDataInfo remoteUserDataInfo : remoteUserDatas)
        {
            // The builder is reused; it is cleared so each entry holds exactly one serialized
            // item.
            stringBuilder.setLength(0);
            try
            {
                RemoteUserDataInfo.toJSON(stringBuilder, remoteUserDataInfo);
                pendingDataSets.add(stringBuilder.toString());
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // apply() writes asynchronously; the in-memory preferences see the new set immediately.
        prefs.edit().putStringSet(key, pendingDataSets).apply();
    }

    /**
     * While initialization runs, tasks are queued. Afterwards they run synchronously on the
     * calling thread, but only if the helper is initialized; otherwise the task is dropped without
     * notice.
     */
    private void executeDPConnectionTask(Runnable task)
    {
        if (_isInitializationInProgress.get())
        {
            _pendingDPConnectionRequest.add(task);
        }
        else
        {
            if (_connectionHelper.isInitialized())
            {
                task.run();
            }
        }
    }

    /**
     * Splits on spaces only, so tabs and newlines stay inside terms, and lowercases with the
     * default locale. For example, "  Foo BAR " gives ["foo", "bar"]. A null query throws.
     */
    private List<String> getAllTerms(String query)
    {
        StringTokenizer st = new StringTokenizer(query, " ");
        List<String> terms = new ArrayList<>();
        String term;
        while (st.hasMoreElements())
        {
            term = st.nextElement().toString();
            if (!TextUtils.isEmpty(term))
            {
                term = term.toLowerCase(Locale.getDefault());
                terms.add(term);
            }
        }
        return terms;
    }

    /**
     * Returns 0 when the package lookup fails.
     */
    private static int getApplicationVersion(Context context)
    {
        int version = 0;
        try
        {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionCode;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return version;
    }

    /**
     * Returns null while no instance exists and the context is null; a context passed after the
     * first call is ignored.
     */
    public static synchronized KioskKitController getInstance(Context context)
    {
        if (sInstance == null && context != null)
        {
            sInstance = new KioskKitController(context);
        }
        return sInstance;
    }

    public static synchronized KioskKitController getInstanceWithoutInitialization()
    {
        return sInstance;
    }

    /**
     * A missing category is created and saved with only its id set.
     */
    final Category getOrCreateCategory(String id)
    {
        Category category = getCategoryWithIdFromDatabase(id);
        if (category == null)
        {
            category = new Category();
            category.setId(id);
            saveCategory(category);
        }
        return category;
    }

    /**
     * Returns products linked to the title. When getUnmanagedProducts is false, only products with
     * a subscribe_family are kept. When filterProductsNotSubscribed is true, only subscribed ones
     * are kept; both filters are joined with AND. If both flags leave filtering off, every linked
     * product is returned. On SQLException the list may be empty.
     */
    private List<Product> getProductsFromTitle(String titleId, boolean getUnmanagedProducts, boolean filterProductsNotSubscribed)
    {
        List<Product> products = new ArrayList<Product>();
        try
        {
            QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductQueryBuilder.where().eq("titleId", titleId);
            if (!getUnmanagedProducts || filterProductsNotSubscribed)
            {
                Where<Product, String> productWhere = productQueryBuilder.where();
                if (!getUnmanagedProducts)
                {
                    productWhere.isNotNull("subscribe_family");
                }
                if (filterProductsNotSubscribed)
                {
                    if (!getUnmanagedProducts)
                    {
                        // An AND is needed only when the subscribe_family clause was already
                        // added.
                        productWhere.and();
                    }
                    productWhere.eq("isSubscribed", true);
                }
                productQueryBuilder.setWhere(productWhere);
            }
            List<TitleProduct> listOfTitleProduct = titleProductQueryBuilder.join(productQueryBuilder).query();
            for (TitleProduct tProduct : listOfTitleProduct)
            {
                Product product = tProduct.getProduct();
                products.add(product);
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        return products;
    }

    /**
     * Gives midnight of the following day in the default time zone. For example, 15:42 on one day
     * becomes 00:00:00.000 on the next. A null date returns the current time unchanged.
     */
    private Date getNextDay(Date date)
    {
        Calendar calendar = Calendar.getInstance();
        if (date != null)
        {
            calendar.setTime(date);
            calendar.set(Calendar.HOUR_OF_DAY, 0);
            calendar.set(Calendar.MINUTE, 0);
            calendar.set(Calendar.SECOND, 0);
            calendar.set(Calendar.MILLISECOND, 0);
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTime();
    }

    /**
     * An acquired issue is never unavailable because it was removed from sale or sold out. The
     * publication end date is checked only in FullSync mode.
     */
    final boolean isIssueAvailable(Issue issue)
    {
        boolean isPublished = true;
        boolean isUnavailable = (!issue.isAcquired() && (issue.getAvailability() == ConnectionGlobals.IssueAvailability.RemoveFromSale || issue.getAvailability() == ConnectionGlobals.IssueAvailability.SoldOut));

        if (_connectionHelper.getLibraryMode().equals(ApplicationData.LibraryMode.FullSync))
        {
            long end;
            if (issue.getEndPublicationDate() != null)
            {
                // The end date is converted to seconds to match the server timestamp.
                end = issue.getEndPublicationDate().getTime() / 1000;
            }
            else
            {
                end = 0;
            }

            // A server timestamp of 0 or less means it is unknown, so the device clock in seconds
            // is used instead.
            long current = _connectionHelper.getServerTimeStamp() > 0 ? _connectionHelper.getServerTimeStamp() : System.currentTimeMillis() / 1000;
            // An end of 0 means no end date. The comparison is inclusive: with end 1000 and
            // current 1000, the issue is still published.
            isPublished = end <= 0 || end >= current;
        }
        return isPublished && !isUnavailable;
    }

    /**
     * If two issues share an id, the later one in the list wins.
     */
    private static HashMap<String, Issue> issuesListToHashMap(List<Issue> issues)
    {
        HashMap<String, Issue> issuesMap = new HashMap<String, Issue>();
        for (Issue issue : issues)
        {
            issuesMap.put(issue.getId(), issue);
        }
        return issuesMap;
    }

    /**
     * Returns an empty string, never null, when nothing is stored or the stored id belongs to
     * another app version.
     */
    private String loadPushRegistrationId()
    {
        SharedPreferences prefs = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        String regId = prefs.getString("PushRegistrationIdKey", "");
        // Check if registered
        if (regId.length() == 0)
        {
            return "";
        }
        else
        {
            // A registration made by another application version is not reused
            int appV = prefs.getInt("PushApplicationIdKey", Integer.MIN_VALUE);
            // The Integer.MIN_VALUE default makes a missing stored version never match, even when
            // the version lookup fails and returns 0.
            if (appV != getApplicationVersion(_context))
            {
                return "";
            }
        }

        return regId;
    }

    /**
     * Copies only moreToLoad and renames it to MoreToLoad. A null map or a missing key gives an
     * empty map rather than a false entry.
     */
    static HashMap<String, Object> parseRequestInfos(HashMap<String, Object> requestInfos)
    {
        HashMap<String, Object> parsedInfos = new HashMap<String, Object>();
        if (requestInfos != null && requestInfos.containsKey("moreToLoad"))
        {
            parsedInfos.put("MoreToLoad", CollectionsUtils.optBooleanFromMap(requestInfos, "moreToLoad", false));
        }
        return parsedInfos;
    }

    private String getSharedPrefKeyForPendingRemoteUserData(@NonNull RemoteUserDataInfo.Types type)
    {
        // One pending queue per data type, keyed by the type's CC key.
        return "PendingRemoteUserDataKey_" + type.getCCKey();
    }

    private String getSharedPrefKeyForLastRemoteUserDataSync(@NonNull RemoteUserDataInfo.Types type)
    {
        return "LastRemoteUserDataSyncKey_" + type.getCCKey();
    }

    /**
     * Calling this loads the class, which runs the static block that creates sHandler; the looper
     * value itself is unused.
     */
    public static void initHandler()
    {
        sHandler.getLooper();
        ConnectionHelper.initHandler();
    }

    @Deprecated
    private void initRestoreSync(int totalCall)
    {
        // Resets progress for a new restore run; the shared error starts as NoError.
        synchronized(_restoreInProgressLock)
        {
            _restoreTransactionIndex = 0;
            _restoreTransactionTotal = totalCall;
            _restoreConnectiontError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.NoError);
        }
    }

    private void initializeInAppStoreManager()
    {
        InAppManagerFactory inAppManagerFactory = new InAppManagerFactory();

        // Use the appropriate profile
        if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("2"))
        {
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.GOOGLE);
        }
        else if (ConnectionGlobals.MARKET_TYPE_ID.contentEquals("4"))
        {
            inAppManagerFactory.addAllowedStoreProfile(InAppManagerFactory.InAppStoreProfile.AMAZON);
        }

        // Create the InAppManager
        inAppManagerFactory.createInAppManager(_context, new InAppManagerFactory.OnInAppManagerInitializedListener()
        {
            @Override
            public void onInAppManagerInitialized(final InAppManager inAppManager, final boolean isTestMode)
            {
                // _inAppManager and _skuModule remain null until this callback runs, so code using
                // them before initialization finishes sees null.
                _inAppManager = inAppManager;
                // Initialize SkuModule
                _skuModule = new SkuModuleImpl(_context, _inAppManager, _dataController.getSkuDao());

                // The sandbox flag is global and reflects the most recently initialized manager.
                ConnectionGlobals.MARKET_INN_APP_SANDBOX_MODE = isTestMode;
            }
        });
    }

    // Listener notifications

    private void performAccountCreated(final ConnectionError connectionError)
    {
        // Like the other perform* methods that post, listeners are notified later on sHandler's
        // thread, not during this call.
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountCreated(KioskKitController.this, connectionError);
                }
            }
        });
    }

    private void performAccountFounded(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                ConnectionError error = connectionError;
                boolean success = ConnectionError.isSuccess(error);
                // An unknown user is not reported as an error
                if (success || connectionError.getType() == ConnectionError.ConnectionErrorType.UserNotFoundError)
                {
                    error = ConnectionError.NO_ERROR;
                }
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    // Both listener overloads are invoked for each listener, one with the error
                    // and one without it.
                    listener.onAccountFounded(KioskKitController.this, success, error);
                    listener.onAccountFounded(KioskKitController.this, success);
                }
            }
        });
    }

    private void performAccountLinked(final String email, final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountLinked(KioskKitController.this, email, connectionError);
                }
            }
        });
    }

    private void performAccountUnlinked(final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitConnectionListener listener : _kioskKitConnectionListeners)
                {
                    listener.onAccountUnlinked(KioskKitController.this, connectionError);
                }
            }
        });
    }

    final void performAllTransactionsRestored(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                // A null restore listener makes the posted task do nothing.
                if (restoreTransactionsListener != null)
                {
                    restoreTransactionsListener.onAllTransactionsRestored(connectionError);
                }
            }
        });
    }

    final void performAllTransactionsRetrieved(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final List<TransactionData> transactions, final ConnectionError connectionError)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (restoreTransactionsListener != null)
                {
                    restoreTransactionsListener.onAllTransactionsRetrieved(transactions, connectionError);
                }
            }
        });
    }

    final void performError(final ConnectionError error)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onError(KioskKitController.this, error);
                }
            }
        });
    }

    final void performIssueListUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onIssueListUpdated(KioskKitController.this);
                }
            }
        });
    }

    private void performLoginCompleted()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onLoginCompleted(KioskKitController.this);
                }
            }
        });
    }

    private void performLoginFailed(final ConnectionError error)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.onLoginFailed(KioskKitController.this, error);
                }
            }
        });
    }

    private void performPushNotificationRequestProgressingCompleted()
    {
        // Runs synchronously on the caller's thread. The listener is cleared after one call, so it
        // fires at most once per request. The subscribing flag is reset even when there is no
        // listener.
        KioskKitPushNotificationsRequestProgressingListener listener = _kioskKitPushNotificationsRequestProgressingListener;
        if (listener != null)
        {
            listener.onPushNotificationsRequestProgressingCompleted();
            _kioskKitPushNotificationsRequestProgressingListener = null;
        }
        _isPushNotificationSubscribing.set(false);
    }

    final void performRemoveListIssue(final List<Issue> issues)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitControllerListener listener : _kioskKitControllerListeners)
                {
                    listener.canRemoveDataForIssue(issues);
                }
            }
        });
    }

    final void performSubscriptionsUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitSubscriptionsListener listener : _kioskKitSubscriptionsListeners)
                {
                    listener.onSubscriptionsUpdated();
                }
            }
        });
    }

    private void performTitlesUpdated()
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                for (KioskKitTitlesListener listener : _kioskKitTitlesListeners)
                {
                    listener.onTitlesUpdated(KioskKitController.this);
                }
            }
        });
    }

    final void performTransactionRestoring(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final TransactionData transaction, final int transactionIndex, final int totalTransactions)
    {
        sHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                if (restoreTransactionsListener != null)
                {
                    restoreTransactionsListener.onTransactionRestoring(transaction, transactionIndex, totalTransactions);
                }
            }
        });
    }

    /**
     * Failures for other listener types are dropped without posting anything.
     */
    final void performTransactionRestoringFailed(final KioskKitRestoreTransactionsListener restoreTransactionsListener, final TransactionData transaction, final int transactionIndex, final int totalTransactions, final ConnectionError error)
    {
        // Only RestorePurchasesListener is notified of individual failures
        if (restoreTransactionsListener != null && restoreTransactionsListener instanceof RestorePurchasesListener)
        {
            sHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    ((RestorePurchasesListener) restoreTransactionsListener).onTransactionRestoringFailed(transaction, transactionIndex, totalTransactions, error);
                }
            });
        }
    }

    /**
     * Updates session data of kioskKit.
     * For example, if the REQUEST_ALL_TITLES static boolean is set to true,
     * force the connectionHelper to request for all titles which is not made by default.
     */
    private void refreshSessionData() {
        // This static flag is read on each call, so changing it affects the next refresh.
        if (REQUEST_ALL_TITLES) {
            requestAllTitles();
        }

        // The push location update is sent only when notifications, device location and network
        // location are all available. Its result is only logged.
        if (isSubscribedToNotifications() && isDeviceLocationAllowed() && LocationUtils.isNetworkLocationAccessible(_context)) {
            requestPushLocationUpdate(new KioskKitPushNotificationsUpdateListener() {
                @Override
                public void onPushNotificationsUpdateCompleted() {
                    Log.i("KioskKitController", "Update push location sent succesfully");
                }

                @Override
                public void onPushNotificationsUpdateFailed(ConnectionError error) {
                    Log.e("KioskKitController", "Update push location failed (" + error.getMessage() + ")");
                }
            });
        }
    }

    private void requestProductsFromSku(final List<String> productIds, final List<ProductType> types, final int page, final int countByPage, final ProductsBySku productsBySkuListener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getProductsFromSku(productIds, types, new ProductsInfoListener() {
                    @Override
                    public void callback(final List<ProductInfo> productInfos, final boolean moreToLoad, final ConnectionError error) {
                        // The SKU lookup blocks and the products are written to the database, so
                        // this work runs in a background task. The listener is called from
                        // onPostExecute only after the products are linked to their SKUs and
                        // saved.
                        new BaseAsyncTask<Void, Void, Void>() {
                            private List<Product> products = new ArrayList<>();

                            @Override
                            protected Void doInBackground(Void... args) {
                                List<String> skuIds = new ArrayList<String>();
                                //check if there is no error
                                if (ConnectionError.isSuccess(error) && productInfos != null && !productInfos.isEmpty()) {
                                    for (ProductInfo productInfo : productInfos) {
                                        Product product = Product.getProductFromProductInfo(productInfo);

                                        if (product.getSku() != null && !TextUtils.isEmpty(product.getSku().getProductId())) {
                                            skuIds.add(product.getSku().getProductId());
                                        }

                                        products.add(product);
                                    }
                                }

                                // When no product carries a SKU product id, skuIds is empty and
                                // this returns at once without waiting.
                                List<Sku> skus = requestSkusInternal(skuIds);
                                updateSkusForProducts(skus, products);
                                //Save corresponding products in database
                                saveProducts(products, true);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void aVoid) {
                                super.onPostExecute(aVoid);

                                // On error or an empty result the listener is still called, with
                                // an empty product list and the original error.
                                if (productsBySkuListener != null) {
                                    productsBySkuListener.callback(products, moreToLoad, error);
                                }
                            }
                        }.submit();
                    }
                });
            }
        });
    }

    @NonNull
    final List<Sku> requestSkusInternal(List<String> productIds) {
        final List<Sku> resultList = new ArrayList<>();

        if (_skuModule == null) {
            return resultList;
        }

        if (productIds != null && productIds.size() > 0) {
            // Turns the asynchronous SKU retrieval into a blocking call. The flag is set and
            // checked under the same lock, so a callback that fires before the caller reaches
            // wait() is not missed and does not cost a full timeout.
            final Object dbLock = new Object();
            final AtomicBoolean skusUpdated = new AtomicBoolean(false);

            _skuModule.retrieveSkuList(productIds, 2, new Callback<List<Sku>>() {
                @Override
                public void callback(@Nullable List<Sku> sku, int page, @NonNull ConnectionError error) {
                    if (sku != null) {
                        resultList.addAll(sku);
                    }

                    synchronized (dbLock) {
                        skusUpdated.set(true);
                        dbLock.notify();
                    }
                }
            });

            //Once everything has been loaded, synchronize threads
            synchronized (dbLock) {
                try {
                    if (!skusUpdated.get()) {
                        // Waits at most
                        // MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS (5000 ms by
                        // default). On timeout the list is returned as it stands, possibly empty.
                        // If the callback is delivered on the calling thread, it cannot run before
                        // the wait ends.
                        dbLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        return resultList;
    }

    /**
     * Only issues with all three flags false are updated, and all three are set to true together.
     * Issue-list listeners are notified only when at least one row changed.
     */
    private void resetAllAcquiredIssues() {
        new LogEvent.LogEventBuilder(LogEvent.INFO, "KioskKitController.resetAllAcquiredIssues", "data", "acquired").build().post();

        HashMap<String, Object> conditions = new HashMap<>();
        conditions.put("acquirableViaSubscription", false);
        conditions.put("acquired", false);
        conditions.put("inLibrary", false);

        HashMap<String, Object> fields = new HashMap<>();
        fields.put("acquired", true);
        fields.put("acquirableViaSubscription", true);
        fields.put("inLibrary", true);
        int updatedIssues =_dataController.getIssueDao().updateAll(conditions, fields);

        if (LOG_ENABLE) {
            Log.i("KioskKitController", updatedIssues +" updated issues");
        }

        if (updatedIssues > 0) {
            performIssueListUpdated();
        }
    }

    private void resetAllSubscribedProducts() {
        // Removes every stored product flagged as subscribed. Subscription listeners are notified
        // only when at least one row was deleted.
        int deleteProducts = _dataController.getProductDao().delete("isSubscribed", true);
        if (LOG_ENABLE) {
            Log.i("KioskKitController", deleteProducts + " deleted products");
        }

        if (deleteProducts > 0) {
            performSubscriptionsUpdated();
        }
    }

    private void retryEnqueuedRemoteUserData(@NonNull RemoteUserDataInfo.Types type) {
        String sharedPreferenceKey = getSharedPrefKeyForPendingRemoteUserData(type);
        SharedPreferences sharedPref = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        Set<String> dataSet = sharedPref.getStringSet(sharedPreferenceKey, new TreeSet<String>());

        // A missing key yields the empty default set, so nothing is sent and the preferences stay
        // untouched.
        if (dataSet.isEmpty()) {
            // there is nothing to do.
            return;
        }

        try {
            //perform
            Collection<RemoteUserDataInfo> remoteUserDatas = new ArrayList<>(dataSet.size());

            for (String readHistoryData : dataSet) {
                RemoteUserDataInfo remoteUserDataInfo = RemoteUserDataInfo.fromJSON(readHistoryData);
                remoteUserDatas.add(remoteUserDataInfo);
            }

            putRemoteUserDatas(RemoteUserDataInfo.Types.READING_HISTORY, remoteUserDatas); // retry

            //clear shared preferences only once the data has been resent
            sharedPref.edit().remove(sharedPreferenceKey).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void saveFeaturedItems(@Nullable List<FeaturedItem> featuredItems) {
        if (featuredItems == null || featuredItems.isEmpty()) {
            return;
        }

        synchronized (_dataController) {
            _dataController.getFeaturedItemDao().createOrUpdate(featuredItems);
        }
    }

    final void saveIssuesAndSources(List<IssueInfo> issueInfos, boolean clearForIssuesInfo, List<Issue> issues,
                                    List<Source> sources) {
        // Source differences are always cleared from the infos, but issue differences only when
        // clearForIssuesInfo is set. Both clears run before saving.
        synchronized (_dataController) {
            clearDifferencesForSources(issueInfos);

            if (clearForIssuesInfo) {
                clearDifferencesForIssues(issues);
            }

            saveIssues(issues);
            saveSources(sources);

            // Saved issues whose foreign sources collection is null get an empty one assigned to the
            // "sources" field.
            for (Issue issue : issues) {
                if (issue.getForeignSources() == null) {
                    _dataController.getIssueDao().assignEmptyForeignCollection(issue, "sources");
                }
            }
        }
    }

    private void savePushRegistrationId(String pushRegistrationId) {
        SharedPreferences sharedPref = _context.getSharedPreferences(
            "KioskKitPreferences", Context.MODE_PRIVATE);
        int appId = getApplicationVersion(_context);

        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("PushRegistrationIdKey", pushRegistrationId);
        editor.putInt("PushApplicationIdKey", appId);
        // commit() writes synchronously, unlike the apply() used for the pending remote data, so
        // both values are on disk when this returns.
        editor.commit();
    }

    final void saveTitle(Title title) {
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(title);
        }
    }

    private void saveTitles(List<Title> titleList) {
        synchronized (_dataController) {
            _dataController.getTitleDao().createOrUpdate(titleList);
        }
    }

    /**
     * Returns NO_ERROR as soon as the purchase request is started; the purchase outcome reaches
     * the listener through the validator later. When the in-app manager or the issue's SKU product
     * id is missing, the failure is both returned and posted to the listener.
     */
    private ConnectionError sendRequestToInAppBillingInterface(final Issue issue, final KioskKitPurchaseListener issuePurchaserPurchaseListener) {
        ConnectionError error = ConnectionError.NO_ERROR;

        String issueId = issue.getId();

        final HashMap<String, String> developerPayload = new HashMap<>();
        developerPayload.put("issueId", issueId);
        // Falls back to the title bundle id when the issue has no Title object.
        developerPayload.put("titleId", (issue.getTitle() != null) ? issue.getTitle().getId() : issue.getTitleBundleId());

        final InnAppIssueValidator validator = new InnAppIssueValidator(issueId, issuePurchaserPurchaseListener);

        if (_inAppManager != null && issue.getSku() != null && !TextUtils.isEmpty(issue.getSku().getProductId())) {
            new AsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {
                    // The issue is marked as buying and saved before the purchase request is sent.
                    issue.setBuying(true);
                    saveIssue(issue);
                    _inAppManager.requestPurchase(issue.getSku().getProductId(), InAppManager.InAppItemType.inapp, developerPayload, validator);
                    return null;
                }
            }.execute();
        } else {
            error = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            error.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));

            final ConnectionError resultWhenAppManagerNull = error;

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    issuePurchaserPurchaseListener.onPurchaseFailed(null, resultWhenAppManagerNull, true);
                }
            };

            // Posted instead of called directly, so the listener runs on the UI thread after this
            // method has returned.
            SafeHandler.getInstance().createUIHandler().post(runnable);
        }

        return error;
    }

    /**
     * A later title with the same id replaces an earlier one in the map.
     */
    private static HashMap<String, Title> titleListToHashmap(List<Title> titles) {
        HashMap<String, Title> titlesList = new HashMap<>();

        for (Title title : titles) {
            titlesList.put(title.getId(), title);
        }
        return titlesList;
    }

    /**
     * Replaces the subscribed product ids in user data with exactly the given ones and saves them.
     * It then blocks on the SKU lookup and stores the products as subscribed, without any title
     * links.
     */
    final List<Product> updateApplicationUserSubscriptions(@NonNull List<ProductInfo> productInfos) {
        List<String> skus = new ArrayList<>();
        List<Product> products = new ArrayList<>();

        _connectionHelper.getUserData().getSubscribedProducts().clear();

        for (ProductInfo productInfo : productInfos) {
            _connectionHelper.getUserData().getSubscribedProducts().add(productInfo.getProductId());

            skus.add(productInfo.getSku());
            products.add(Product.getProductFromProductInfo(productInfo));
        }

        _connectionHelper.getUserData().save();

        List<Sku> skuList = requestSkusInternal(skus);

        updateSkusForProducts(skuList, products);

        return updateProductsInDatabase(products, null, true);
    }

    @Nullable
    final Issue updateIssueInDatabase(@NonNull Title title, @Nullable IssueInfo issueInfo) {
        if (issueInfo == null) {
            return null;
        }

        List<IssueInfo> infos = new ArrayList<>();
        infos.add(issueInfo);
        List<Issue> issues = updateIssuesInDatabase(title, infos, true);

        if (!issues.isEmpty()) {
            return issues.get(0);
        }
        return null;
    }

    final void updateIssueInDate(Date date, int titleId) {
    }

    @NonNull
    final List<Issue> updateIssuesInDatabase(@NonNull Title title, @Nullable List<IssueInfo> issueInfos, boolean acknowledgeSubscribedProducts) {
        if (issueInfos == null || issueInfos.isEmpty()) {
            return new ArrayList<>();
        }

        IssueInfosToIssuesTransformer issueInfosToIssuesTransformer = new IssueInfosToIssuesTransformer(title, issueInfos);
        issueInfosToIssuesTransformer.transform();

        List<Issue> issueList = issueInfosToIssuesTransformer.getIssuesToSave();
        List<Source> sourceList = issueInfosToIssuesTransformer.getSourcesToSave();

        List<String> issueIds = issueInfosToIssuesTransformer.getSkusToUpdate();

        // The SKUs are looked up and linked before saving, so the saved issues carry the retrieved
        // Sku objects instead of the ones built by the transformer.
        List<Sku> skus = requestSkusInternal(issueIds);
        updateSkusForIssues(skus, issueList);

        saveIssuesAndSources(issueInfos, true, issueList, sourceList);
        return issueList;
    }

    /**
     * Starts from the stored product when one exists, so fields not set from productInfo keep
     * their stored values.
     */
    private Product updateProduct(ProductInfo productInfo, boolean isSubscribed) {
        Product product = getProductWithId(productInfo.getProductId());

        if (product == null) {
            product = new Product();
        }

        product.updateProductFromProductInfo(productInfo);
        product.setSubscribed(isSubscribed);

        return product;
    }

    /**
     * Every product is given the isSubscribed value. With a null title no TitleProduct links are
     * built, and an empty list is saved.
     */
    private List<Product> updateProductsInDatabase(List<Product> products, Title title, boolean isSubscribed) {
        List<TitleProduct> titleProductList = new ArrayList<>();

        List<Product> productList = new ArrayList<>();

        for (Product product : products) {
            product.setSubscribed(isSubscribed);
            productList.add(product);

            if (title != null) {
                titleProductList.add(new TitleProduct(title, product));
            }
        }

        saveProducts(productList, false);
        saveTitlesProducts(titleProductList);

        return productList;
    }

    /**
     * Web products are matched to stored ones first by id and then by identical non-empty label,
     * inheriting that stored product's subscription family. When several stored products share a
     * label, whichever the HashMap iteration yields first wins.
     */
    private void updateProductsInDatabase(List<Product> productInfoList) {
        //get subscription list from database
        List<Product> productsFromDB = getAllProducts();

        //products to save
        List<Product> updatedProducts = new ArrayList<>();

        //convert products from db format into hashmap<String, Product>
        HashMap<String, Product> productHashMap = new HashMap<String, Product>();

        for (Product product : productsFromDB) {
            productHashMap.put(product.getId(), product);
        }

        //for each product from ws :
        for (Product subscription : productInfoList) {
            subscription.setSubscribed(true);
            //check if it does exist with the same ID in the db
            if (!productHashMap.containsKey(subscription.getId())) {
                //if it is not, loop on each  db results
                boolean hasFound = false;
                for (String key : productHashMap.keySet()) { /* check if any product in the db results has the same label */

                    Product dbSubscription = productHashMap.get(key);
                    if ((!TextUtils.isEmpty(dbSubscription.getLabel())) && (!TextUtils.isEmpty(subscription.getLabel()))) {
                        if (dbSubscription.getLabel().contentEquals(subscription.getLabel())) {
                            subscription.setSubscriptionFamily(dbSubscription.getSubscriptionFamily());
                            hasFound = true;
                            break;
                        }
                    }
                }
                //if it is not found
                if (!hasFound) {
                    Product product = new Product();
                    product.setId(Product.getAutoId());
                    product.setKind(ConnectionGlobals.ProductKind.Subscription);
                    product.setSubscribed(true);
                    product.setLabel(subscription.getLabel());
                    subscription.setSubscriptionFamily(product);
                }

                //the current object is should be saved (even if it is already subscribed to in the userData object)
                updatedProducts.add(subscription);

                //the current object (no matter how it has been retrieved) should be added to the subscribedProductIds list (so we can query needed issues)
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscription.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscription.getId());
                }

            } else {
                //get previous
                Product dbSubscription = productHashMap.get(subscription.getId());
                subscription.setSubscriptionFamily(dbSubscription.getSubscriptionFamily());
                updatedProducts.add(subscription);

                //the current object (no matter how it has been retrieved) should be added to the subscribedProductIds list (so we can query needed issues)
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(subscription.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(subscription.getId());
                }
            }
        }
        saveProducts(updatedProducts, false);
    }

    /**
     * An issue's Sku is replaced only when its product id matches a retrieved SKU. Issues with a
     * null Sku are left as they are, and a null skus list changes nothing.
     */
    final void updateSkusForIssues(List<Sku> skus, List<Issue> issues) {
        //Link corresponding productIds and Skus

        if (skus == null) {
            return;
        }

        for (Sku sku : skus) {
            if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {

                // If two retrieved SKUs share a product id, the later one in the list is kept.
                for (Issue issue : issues) {
                    if (issue.getSku() != null && sku.getProductId().equals(issue.getSku().getProductId())) {
                        issue.setSku(sku);
                    }
                }
            }
        }
    }

    private void updateSkusForProducts(List<Sku> skus, List<Product> products) {
        //Link corresponding productIds and Skus
        if (skus != null) {
            for (Sku sku : skus) {
                if (sku != null && !TextUtils.isEmpty(sku.getProductId())) {
                    for (Product product : products) {
                        if (product.getSku() != null && sku.getProductId().equals(product.getSku().getProductId())) {
                            product.setSku(sku);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only titles already stored locally are refreshed. Web titles not stored locally are ignored,
     * and nothing is deleted.
     */
    final void updateTitles(@NonNull List<TitleInfo> titlesInfos) {
        final HashMap<String, TitleInfo> webserviceTitles = new HashMap<>();
        final List<Title> titles = getTitles();
        final List<Title> titlesToUpdate = new ArrayList<>();

        for (TitleInfo titleInfo : titlesInfos) {
            webserviceTitles.put(titleInfo.getId(), titleInfo);
        }

        for (Title localTitle : titles) {
            if (webserviceTitles.containsKey(localTitle.getId())) {
                titlesToUpdate.add(Title.getTitleFromTitleInfo(webserviceTitles.get(localTitle.getId())));
            }
        }

        if (!titlesToUpdate.isEmpty()) {
            saveTitles(titlesToUpdate);
        }

        if (LOG_ENABLE) {
            Log.d("KioskKitController", "Title update : " + titlesToUpdate.size() + " updated.");
        }

        return;
    }

    @NonNull
    final List<Title> updateTitlesInDatabase(List<TitleInfo> titlesInfos) {
        List<String> skus = new ArrayList<>();

        // When DONT_REQUEST_USER_SUBSCRIPTIONS is false, subscriptions are requested either once
        // here (multiple-title mode) or per title below, never both. With the default flag values
        // neither request runs.
        if (!DONT_REQUEST_USER_SUBSCRIPTIONS && MULTIPLE_TITLES_SUBSCRIPTIONS) {
            requestApplicationUserSubscriptions();
        }

        List<Title> titles = new ArrayList<>();

        List<TitleProduct> titleProductList = new ArrayList<>();
        Set<Product> products = new HashSet<>();

        for (TitleInfo titleInfo : titlesInfos) {
            Title title = Title.getTitleFromTitleInfo(titleInfo);

            for (ProductInfo productInfo : titleInfo.getProducts()) {
                Product product = getProductWithId(productInfo.getProductId());

                if (product == null) {
                    product = Product.getProductFromProductInfo(productInfo);
                } else {
                    product.updateProductFromProductInfo(productInfo);
                }

                if (!TextUtils.isEmpty(productInfo.getSku())) {
                    skus.add(productInfo.getSku());
                }


                products.add(product);
                titleProductList.add(new TitleProduct(title, product));

                if (productInfo.getSubscriptionProducts() != null) {
                    for (ProductInfo subscriptionProductInfo : productInfo.getSubscriptionProducts()) {
                        Product subProduct = getProductWithId(subscriptionProductInfo.getProductId());

                        if (subProduct == null) {
                            subProduct = Product.getProductFromProductInfo(subscriptionProductInfo);
                        } else {
                            subProduct.updateProductFromProductInfo(subscriptionProductInfo);
                        }

                        if (!TextUtils.isEmpty(subscriptionProductInfo.getSku())) {
                            skus.add(subscriptionProductInfo.getSku());
                        }

                        // Each subscription product is attached to the product that lists it as
                        // its family.
                        subProduct.setSubscriptionFamily(product);

                        products.add(subProduct);
                        titleProductList.add(new TitleProduct(title, subProduct));
                    }
                }
            }

            if (title != null && title.getId() != null) {
                titles.add(title);

                /* If UPDATED_ONLY_TITLES is set to true, do not request issues */
                if (!UPDATED_ONLY_TITLES && title.getId() != null) {
                    requestIssuesForTitleWithId(title.getId(), new KioskKitIssuesListener() {
                        @Override
                        public void onIssuesUpdated(Title updatedTitle, List<Issue> issues, ConnectionError error) {
                            if (ConnectionError.isSuccess(error)) {
                                if (issues.size() != 0) {
                                    performIssueListUpdated();
                                }
                            } else {
                                performError(error);
                            }
                        }
                    });
                }

                /*
                If MULTIPLE_TITLES_SUBSCRIPTIONS is set to true, applications subscriptions have already been requested
                So do nothing

                If DONT_REQUEST_USER_SUBSCRIPTIONS is set to true, don't request user subscriptions (request titles only)
                */
                if (!DONT_REQUEST_USER_SUBSCRIPTIONS && !MULTIPLE_TITLES_SUBSCRIPTIONS) {
                    requestUserSubscriptionsForTitleId(title.getId());
                }
            }
        }

        // The SKUs are fetched (blocking) before saving so the stored products carry them. Title
        // links are deleted only after the titles are saved and are then rebuilt, leaving exactly
        // the links from this response.
        List<Sku> skuList = requestSkusInternal(skus);

        updateSkusForProducts(skuList, new ArrayList<Product>(products));

        saveProducts(new ArrayList<Product>(products), true);
        saveTitles(titles);

        deleteTitleProductsLinks(titles);

        saveTitlesProducts(titleProductList);

        // Runs after the links are rebuilt.
        int deleteCount = deleteAutoProducts();

        if (LOG_ENABLE) {
            Log.e("KioskKitController", " autoProduct deletion : " + deleteCount);
        }

        // An empty title list still runs the link and auto-product deletions, then reports
        // NoTitlesError instead of a titles update.
        if (titlesInfos.size() == 0) {
            performError(_connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoTitlesError));
        } else {
            performTitlesUpdated();
        }

        // Stored subscription purchases are resent, each in its own connection task. If loading
        // them throws, the stored purchases are cleared and no resend is attempted.
        try {
            List<PurchaseData> purchaseDatas = loadSubscriptionsPurchasing();

            for (final PurchaseData subscriptionPurchased : purchaseDatas) {
                executeDPConnectionTask(new Runnable() {
                    @Override
                    public void run() {
                        OnSubscriptionAddedListener subscriptionListener = createOnSubscriptionAddedListener(null);
                        _connectionHelper.addSubscriptionToCurrentAccount(subscriptionPurchased.getSubscriptionId(), subscriptionPurchased.getTitleId(), subscriptionPurchased.getReceipJson(), subscriptionPurchased.getSignature(), subscriptionPurchased.getApiVersion(), subscriptionPurchased.isSandboxMode(), subscriptionListener);
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
            clearSuscriptionsPurchasing();
        }

        return titles;
    }

    // //////////////////////////////////////////////
    // /////////////////// Connect //////////////////
    // //////////////////////////////////////////////
    public void connect() {
        connect(null);
    }

    public void connect( final @Nullable OnConnectionEstablishedListener listener) {

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.connect(new OnConnectionEstablishedListener() {
                    @Override
                    public void onConnectionEtablished(ConnectionError connectionError) {
                        // The controller's own handling runs before the caller's listener, so the
                        // caller sees controller state already updated.
                        KioskKitController.this.onConnectionEtablished(connectionError);
                        if (listener != null) {
                            listener.onConnectionEtablished(connectionError);
                        }
                    }
                });
            }
        });
    }

    // //////////////////////////////////////////////
    // ////////////// AuthenticationService /////////
    // //////////////////////////////////////////////
    private VoucherListener useVoucherListener(final String voucherCode, final KioskKitVoucherListener kioskKitVoucherListener) {

        return new VoucherListener() {
            @Override
            public void onVoucherFinished(String userDataString, ConnectionError connectionError) {

                if (kioskKitVoucherListener != null) {
                    if (ConnectionError.isSuccess(connectionError)) {
                        kioskKitVoucherListener.onUseVoucherCompleted(voucherCode);
                    } else {
                        kioskKitVoucherListener.onUseVoucherFailed(voucherCode, connectionError);
                    }
                }
            }
        };
    }

    public void activateFavoriteTitleByID( final @NonNull String titleID) {
        putRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID, getRelativeUTC(), null);
    }

    // //////////////////////////////////////////////
    // ///////////// ProductService /////////
    // //////////////////////////////////////////////
    public void addIssuesToUserLibrary(final List<? extends Issue> issues) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // Every issue is marked in library and saved locally, but only issues with a
                // non-null id are sent to the server.
                List<String> issueIdsToAdd = new ArrayList<>();
                List<Issue> saveIssues = new ArrayList<>();
                for (Issue issue : issues) {
                    issue.setInLibrary(true);
                    saveIssues.add(issue);

                    if (issue.getId() != null) {
                        issueIdsToAdd.add(issue.getId());
                    }
                }
                saveIssues(saveIssues);

                // The remote add runs only after the local save, so the local library reflects the
                // change even if the server call fails.
                _connectionHelper.addIssuesToUserLibrary(issueIdsToAdd, KioskKitController.this);
            }
        });
    }

    // //////////////////////////////////////////////
    // /////////////////// In App ///////////////////
    // //////////////////////////////////////////////
    public ConnectionError buyIssue(Context context, Issue issue, KioskKitPurchaseListener purchaseListener) {
        return buyIssue(context, issue, null, purchaseListener);
    }

    /**
     * Failures are reported asynchronously through the listener; the returned value is NO_ERROR
     * except when there is no connection, in which case the same error is also posted to the
     * listener.
     */
    public ConnectionError buyIssue(Context context, final Issue issue, final Map<String, Object> issueFields, final KioskKitPurchaseListener purchaseListener) {

        ConnectionError connectionError = ConnectionError.NO_ERROR;

        // Free issues keep a null sku, which routes them to the plain add-to-account path below
        // with no store involvement.
        Sku sku = null;
        if (!issue.isFree()) {
            sku = issue.getSku();
        }

        if (!Internet.checkInternetConnection(context)) {

            connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);

            final ConnectionError resultWhenNoInternetConnection = connectionError;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    purchaseListener.onPurchaseFailed(null, resultWhenNoInternetConnection, true);
                }
            };
            // Posted to the UI handler so onPurchaseFailed runs on the UI thread even when
            // buyIssue is called from elsewhere.
            SafeHandler.getInstance().createUIHandler().post(runnable);
        } else {
            Runnable runnable = null;
            if (sku == null || TextUtils.isEmpty(sku.getProductId())) {
                runnable = new Runnable() {
                    @Override
                    public void run() {
                        // No receipt or signature is available here, so empty strings are passed
                        // for them.
                        _connectionHelper.addIssueToCurrentAccount(issue.getId(), "", "", "", false, createOnIssueAddedListener(null, purchaseListener, true));
                    }
                };
            } else {
                if (!issue.isAcquirableViaSubscription()) {
                    // Testers are asked whether to bypass the store. Yes adds the issue directly,
                    // no goes through in-app billing, and cancel reports a user-cancel error with
                    // the third flag false. This branch leaves runnable null, so nothing else is
                    // queued.
                    if (isTester()) {
                        DialogUtils.showSimpleQuestionDial(context,
                                R.style.ThemeLightAlertDialog, 0,
                                _context.getString(R.string.afdpkk_buy_test_issue),
                                _context.getString(R.string.afdpkk_you_are_about_to_buy_a_test_issue__do_you_want_to_bypass_the_appstore__),
                                _context.getString(R.string.yes),
                                _context.getString(R.string.no),
                                new DialogUtils.SimpleQuestionListener() {
                                    @Override
                                    public void dialogCancelled(Object o) {
                                        final ConnectionError resultErrorWhenCancellingDownloadDialog = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
                                        Runnable resultWhenCancellingDownloadDialog = new Runnable() {
                                            @Override
                                            public void run() {
                                                purchaseListener.onPurchaseFailed(null, resultErrorWhenCancellingDownloadDialog, false);
                                            }
                                        };
                                        SafeHandler.getInstance().createUIHandler().post(resultWhenCancellingDownloadDialog);
                                    }

                                    @Override
                                    public void dialogResponse(boolean b, Object o) {
                                        if (b) {
                                            _connectionHelper.addIssueToCurrentAccount(issue.getId(), null, null, null, false, createOnIssueAddedListener(null, purchaseListener, true));
                                        } else {
                                            sendRequestToInAppBillingInterface(issue, purchaseListener);
                                        }
                                    }
                                }, null);
                    } else {
                        // Non-tester purchases of store-backed issues return the billing request's
                        // result directly and queue no connection task.
                        return sendRequestToInAppBillingInterface(issue, purchaseListener);
                    }
                } else {
                    // Issues acquirable via subscription are added with the caller's issueFields
                    // instead of going through the store.
                    runnable = new Runnable() {
                        @Override
                        public void run() {
                            _connectionHelper.addSelectedIssueToCurrentAccount(issue.getId(), issueFields, createOnIssueAddedListener(null, purchaseListener, true));
                        }
                    };
                }
            }
            // runnable stays null on the tester-dialog and billing paths, whose work is started
            // elsewhere.
            if(runnable != null){
                executeDPConnectionTask(runnable);
            }
        }
        return connectionError;
    }

    public boolean canRetrievePrices() {
        // Returns false when no in-app manager is set.
        return _inAppManager != null ? _inAppManager.isItemDataSupported() : false;
    }

    public boolean canRestoreInAppTransactions() {
        return _inAppManager != null ? _inAppManager.isRestoreTransactionsEnabled() : false;
    }

    // //////////////////////////////////////////////
    // ///////////////// ConnectionHelper ///////////
    // //////////////////////////////////////////////
    private void updateUserProductsInUserData(List<Product> subscriptionsToRemove, List<Product> subscriptionsToAdd) {

        // Removals are applied before additions, so a product in both lists ends up subscribed.
        // Additions skip ids already present, so no duplicates are stored.
        if (subscriptionsToRemove != null && !subscriptionsToRemove.isEmpty()) {
            for (Product toRemove : subscriptionsToRemove) {
                _connectionHelper.getUserData().getSubscribedProducts().remove(toRemove.getId());
            }
        }

        if (subscriptionsToAdd != null && !subscriptionsToAdd.isEmpty()) {
            for (Product toAdd : subscriptionsToAdd) {
                if (!_connectionHelper.getUserData().getSubscribedProducts().contains(toAdd.getId())) {
                    _connectionHelper.getUserData().getSubscribedProducts().add(toAdd.getId());
                }
            }
        }
        // User data is saved even when both lists are null or empty.
        _connectionHelper.getUserData().save();
    }

    public String getAccountMetadatas() {
        return getUserData().getAccount().getMetadata();
    }

    public void cleanCacheAsync(final Runnable callback) {

        // Exceptions from the cleanup are printed and swallowed, so callback always runs on the UI
        // thread after the background work. The callback must not be null.
        AsyncTask<Object, Object, Object> asyncTask = new AsyncTask<Object, Object, Object>() {

            @Override
            protected Object doInBackground(Object... params) {
                try {
                    cleanExpiredIssue();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                callback.run();
            }
        };

        asyncTask.execute();
        // Listeners are notified immediately, before the background cleanup has finished.
        performIssueListUpdated();

    }

    /**
     * This method removes the last saved reference of the users' remote data. Then it does a full
     * synchronization with the (persistent) local data and the remote data.
     */
    public void clearAndSynchronizeRemoteUserData() {
        SharedPreferences preferences = _context.getSharedPreferences("KioskKitPreferences", 0);
        SharedPreferences.Editor editor = preferences.edit();
        // Both the stored rows and the last-sync marker are removed for every type, so the
        // following synchronize starts from nothing.
        for (RemoteUserDataInfo.Types type: RemoteUserDataInfo.Types.values()) {
            _dataController.getRemoteUserDataDao().delete("type", type);
            editor.remove(getSharedPrefKeyForLastRemoteUserDataSync(type)).apply();
        }
        synchronizeRemoteUserData();
    }

    // //////////////////////////////////////////////
    // //////////// KioskKitListeners ///////////////
    // //////////////////////////////////////////////
    public void addKioskKitConnectionListener(KioskKitConnectionListener kioskKitConnectionListener) {
        // Each add method ignores a listener that is already registered.
        if (!_kioskKitConnectionListeners.contains(kioskKitConnectionListener)) {
            _kioskKitConnectionListeners.add(kioskKitConnectionListener);
        }
    }

    public void addKioskKitControllerListener(KioskKitControllerListener kioskKitControllerListener) {
        if (!_kioskKitControllerListeners.contains(kioskKitControllerListener)) {
            _kioskKitControllerListeners.add(kioskKitControllerListener);
        }
    }

    public void addKioskKitTitlesListener(KioskKitTitlesListener kioskKitTitlesListener) {
        if (!_kioskKitTitlesListeners.contains(kioskKitTitlesListener)) {
            _kioskKitTitlesListeners.add(kioskKitTitlesListener);
        }
    }

    public void addKioskKitSearchIssuesListener(KioskKitIssuesSearchListener searchIssuesListener) {
        if (!_kioskKitIssuesSearchListeners.contains(searchIssuesListener)) {
            _kioskKitIssuesSearchListeners.add(searchIssuesListener);
        }
    }

    public void addKioskKitSubscriptionsListener(KioskKitSubscriptionsListener kioskKitSubscriptionsListener) {
        if (!_kioskKitSubscriptionsListeners.contains(kioskKitSubscriptionsListener)) {
            _kioskKitSubscriptionsListeners.add(kioskKitSubscriptionsListener);
        }
    }

    public void addKioskKitFeaturedItemsListener(KioskKitFeaturedItemsListener kioskKitTitlesListener) {
        if (!_kioskKitFeaturedItemsListeners.contains(kioskKitTitlesListener)) {
            _kioskKitFeaturedItemsListeners.add(kioskKitTitlesListener);
        }
    }

    public void addKioskKitIssuesWithSimpleQueryListener(KioskKitIssuesWithSimpleQueryListener kioskKitTitlesListener) {
        if (!_kioskKitIssuesWithSimpleQueryListeners.contains(kioskKitTitlesListener)) {
            _kioskKitIssuesWithSimpleQueryListeners.add(kioskKitTitlesListener);
        }
    }

    public void addRemoteUserDataSynchronisationListener(KioskKitRemoteUserDataSynchronisationListener listener) {
        // Unlike the other add methods, this one adds the listener again if it is already
        // registered.
        synchronized (_remoteUserDataSyncListeners) {
            _remoteUserDataSyncListeners.add(listener);
        }
    }

    // //////////////////////////////////////////////
    // ////////////// Subscription //////////////////
    // //////////////////////////////////////////////
    public void addSubscription(final String productId, final String titleId, final String receipJson, final String signature, final String apiVersion, final boolean isSandboxMode, final KioskKitPurchaseListener purchaseListener) {
        if (LOG_ENABLE) {
            Log.d("KioskKitController", "addSubscription =>");
            Log.d("KioskKitController", "productID = " + productId);
            Log.d("KioskKitController", "titleId = " + titleId);
            Log.d("KioskKitController", "receipJson = " + receipJson);
            Log.d("KioskKitController", "signature = " + signature);
        }
        // The purchase is stored as pending before the server call, so it survives a failure of
        // that call.
        saveSubscriptionPurchasing(productId, titleId, receipJson, signature, apiVersion, isSandboxMode);
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.addSubscriptionToCurrentAccount(productId, titleId, receipJson, signature, apiVersion, isSandboxMode, createOnSubscriptionAddedListener(purchaseListener));
            }
        });
    }

    // //////////////////////////////////////////////
    // //////// Subscriptions pending /////////
    // //////////////////////////////////////////////

    /**
     * Removes the pending subscription purchases with the given subscription id, keeping the others.
     */
    public void clearSubscriptionPurchasing(String subscriptionId) {
        // Pending purchases are stored as one value, so the list is loaded, cleared and rewritten
        // without the matching entries. Entries with an empty subscription id are always kept, and
        // an empty subscriptionId removes nothing.
        List<PurchaseData> pendingPurchases = loadSubscriptionsPurchasing();
        clearSuscriptionsPurchasing();
        for (PurchaseData purchaseData : pendingPurchases) {
            if (!TextUtils.isEmpty(purchaseData.getSubscriptionId()) && !TextUtils.isEmpty(subscriptionId)
                    && purchaseData.getSubscriptionId().equals(subscriptionId)) {
                continue;
            }
            saveSubscriptionPurchasing(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(),
                    purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode());
        }
    }

    public void clearSuscriptionsPurchasing() {
        try {
            // Writes an empty string instead of removing the key. commit() is synchronous, so the
            // clear is on disk before a following reload.
            SharedPreferences.Editor editor = _context.getSharedPreferences("SubscriptionsPendingPref", 0).edit();
            editor.putString("SubscriptionsPendingKey", "");
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // //////////////////////////////////////////////
    // //////// Purchasing Listener /////////
    // //////////////////////////////////////////////

    protected boolean addProductToCurrentAccount(PurchaseData purchaseData, KioskKitPurchaseListener purchaseListener) {

        // Returns false only for the path with no receipt and no signature; the other branches
        // return true once their request has been started.
        boolean result = true;

        String requestId = purchaseData.getRequestId();
        String receiptJson = purchaseData.getReceipJson();
        String signature = purchaseData.getSignature();

        // Branch order matters. A purchase with both receipt and signature null takes this path
        // first, even if it carries subscription or title ids. Subscription data is checked before
        // issue data.
        if (receiptJson == null && signature == null) {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp google test");
            }

            if (purchaseData.getIssueId() != null) {
                addIssue(purchaseData.getIssueId(), null, null, purchaseData.getApiVersion(), purchaseData.isSandboxMode(), createOnIssueAddedListener(requestId, purchaseListener, true));
            }

            result = false;

        } else if (purchaseData.getSubscriptionId() != null && purchaseData.getTitleId() != null) {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp addsubscripion");
            }

            addSubscription(purchaseData.getSubscriptionId(), purchaseData.getTitleId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), purchaseListener);

        } else if (purchaseData.getIssueId() != null && purchaseData.getTitleId() != null) {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp addissue");
            }

            addIssue(purchaseData.getIssueId(), purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode(), createOnIssueAddedListener(requestId, purchaseListener, true));

        } else {
            if (LOG_ENABLE) {
                Log.i("KioskKitController", "inapp restore receipt : " + purchaseData.getReceipJson() + "\nsignature : " + purchaseData.getSignature());
            }

            restoreTransaction(purchaseData.getReceipJson(), purchaseData.getSignature(), purchaseData.getApiVersion(), purchaseData.isSandboxMode());
        }

        return result;
    }

    // //////////////////////////////////////////////
    // ////////////// Account methods //////////////////
    // //////////////////////////////////////////////

    /**
     * Creates a user account; an empty login is reported as a bad parameter error.
     */
    public void createUserAccount(final String login, @NonNull final Account.ConnectionType connectionType, final String password, final Map<String, Object> attributes, final boolean checkMailFormat) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // This runs inside the connection task, so the bad-parameter result is also
                // delivered from that task.
                if (login.length() > 0) {
                    _connectionHelper.createAccountWithUser(login, password, connectionType, attributes, checkMailFormat, KioskKitController.this);
                } else {
                    performAccountCreated(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        });
    }

    public void createUserAccount(final String login, final String password, @NonNull final Account.ConnectionType connectionType, final boolean checkMailFormat) {
        createUserAccount(login, connectionType, password, null, checkMailFormat);
    }

    public void createUserAccount(final String login, final String password, final boolean checkMailFormat) {
        // Defaults to AvePublishingType as the connection type.
        createUserAccount(login, password, Account.ConnectionType.AvePublishingType, checkMailFormat);
    }

    public List<Issue> getAllIssues() {
        return getIssues(-1, -1L);
    }

    public List<Product> getAllProducts() {
        return _dataController.getProductDao().fetchAll();
    }

    @NonNull
    public List<FeaturedItem> getAllFeaturedItem() {
        // Locks on the data controller, so this query does not overlap other code that
        // synchronizes on it.
        synchronized (_dataController) {
            return _dataController.getFeaturedItemDao().query(null, "id", true, -1L, -1L);
        }
    }

    public boolean deleteTitleProductsLinks(Title title) {
        int delete = _dataController.getTitleProductDao().delete("titleId",title);
        // True only when exactly one link row was deleted; zero or several matches give false.
        return delete == 1;
    }

    public boolean deleteTitleProductsLinks(Product product) {
        int delete = _dataController.getTitleProductDao().delete("productId",product);
        return delete == 1;
    }

    /**
     * Delete all links between all the 'titles' givens in parameter, and their product
     * @param titles
     * @return true if no error occurred, false otherwise (but there is no guarantee that every links has been removed or not)
     */
    public boolean deleteTitleProductsLinks(List<Title> titles) {
        // Deletions are batched and applied together at commit. A null deleter is turned into an
        // exception so that it too yields false.
        SuperDao.Deleter deleter = _dataController.getTitleProductDao().buildDeleter("titleId",true);
        boolean result = true;
        try {
            if(deleter != null){
                for(Title title : titles){
                    deleter.delete(title.getId());
                }
                deleter.commit();
            }else{
                throw new RuntimeException("Couldn't create the deleter, :(");
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public boolean deleteProducts(List<Product> products) {

        List<String> productIds = new ArrayList<String>();
        List<String> skuIds = new ArrayList<String>();
        boolean result = true;

        //Delete product subscription in recursive manner
        for (Product product : products) {
            productIds.add(product.getId());
            // Every product must have a non-null sku here, or this throws before anything is
            // deleted.
            skuIds.add(product.getSku().getProductId());
            if (product.getSubscriptions() != null) {
                List<Product> productsSubscription = new ArrayList<Product>(product.getSubscriptions());
                if (!productsSubscription.isEmpty()) {
                    // Subscriptions are deleted depth-first, and their result is ANDed in, so one
                    // failing level makes the whole call return false.
                    result &= deleteProducts(productsSubscription);
                }
            }
        }

        //Delete the link between skuid and productId
        result &= _dataController.getTitleProductDao().delete("productId", skuIds, null, null) > -1;

        //Delete the link between product and titles
        result &= _dataController.getTitleProductDao().delete("productId", products, null, null) > -1;

        //Delete all products
        result &= _dataController.getProductDao().delete("id", productIds, null, null) > -1;

        // Each delete counts as successful when its count is above -1, so deleting zero rows still
        // returns true.
        return result;
    }

    public void deleteIssues(List<Issue> issues) {
        for (Issue issue : issues) {
            // Deletes one row per issue by id, with no batching.
            _dataController.getIssueDao().delete("id", issue.getId());
        }
    }

    public void deleteSources(List<Source> sources) {
        for (Source source : sources) {
            _dataController.getSourceDao().delete("id", source.getId());
        }
    }

    // //////////////////////////////////////////////
    // ///////////// Remote user data ///////////////
    // //////////////////////////////////////////////
    public void deactivateFavoriteTitleByID( final @NonNull String titleID) {
        deleteRemoteUserDataByKey(RemoteUserDataInfo.Types.FAVORITE_TITLE, titleID);
    }

    public void getAllReadingHistoryFromDatabase(int offset, int limit, final @NonNull KioskKitReadingHistoryEntryListener listener) {
        getAllRemoteUserDataFromDatabase(RemoteUserDataInfo.Types.READING_HISTORY, offset, limit, new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int limit, int offset, int total, @NonNull ConnectionError error, @Nullable Collection<RemoteUserData> data) {

                // A null collection is passed through as null rather than as an empty list.
                if (data == null) {
                    listener.onUserDataRetrieved(limit, offset, total, null);
                } else {
                    // Each stored entry is wrapped one-to-one, so the list size and order follow
                    // the collection.
                    List<ReadingHistoryEntry> entryList = new ArrayList<ReadingHistoryEntry>(data.size());
                    for (RemoteUserData userData : data) {
                        entryList.add(new ReadingHistoryEntry(userData));
                    }
                    listener.onUserDataRetrieved(limit, offset, total, entryList);
                }
            }
        });
    }

    /**
     * Checks in the database whether the given title is marked as favorite
     *
     * @param titleID the title id
     * @return true if a favorite entry exists for this title
     */
    public boolean checkFavoriteTitleFromDatabase( final String titleID) {

        try {
            QueryBuilder<RemoteUserData, String> favoriteTitlesQueryBuilder = _dataController.getRemoteUserDataDao().queryBuilder();
            favoriteTitlesQueryBuilder.groupBy("type");
            favoriteTitlesQueryBuilder.where().eq("type", RemoteUserDataInfo.Types.FAVORITE_TITLE).and().eq("key", titleID);
            // Any matching row means favorite; a SQL error is printed and reported as not
            // favorite.
            RemoteUserData data = favoriteTitlesQueryBuilder.queryForFirst();
            return data != null;
        } catch (SQLException e) {
            e.printStackTrace();
        }

        return false;
    }

    public void deleteRemoteUserDataByKey( final @NonNull RemoteUserDataInfo.Types type, final @NonNull String key) {
        // Single-key form of the batch delete below.
        deleteRemoteUserDataByKeys(type, new ArrayList<String>(1) {{add(key);}});
    }

    /**
     * Delete a user data using the key
     */
    public void deleteRemoteUserDataByKeys( final @NonNull RemoteUserDataInfo.Types type, final @NonNull Collection<String> keys) {

        // Synchronize the local database:
        try {
            // Local rows are matched by key alone; the type is used only by the remote call. Local
            // errors are printed and swallowed, so the remote delete is still sent.
            final SuperDao.Deleter deleter = _dataController.getRemoteUserDataDao().buildDeleter("key", true);
            for (String key: keys)
                deleter.delete(key);
            deleter.commit();
        } catch (Exception ignore) {
            ignore.printStackTrace();
        }

        // Synchronize the remote service
        _connectionHelper.deleteRemoteUserDataByKeys(type, keys);
    }

	public List<Product> getAllSubscribedProducts()
	{
		return _dataController.getProductDao().queryEqual("isSubscribed", Boolean.TRUE);
	}

	public List<Category> getAllRootCategories(int limit, int offset)
	{
		return _dataController.getCategoryDao().queryIsNull("categoryParentId", (long) limit, (long) offset);
	}

	public List<Category> getCategories()
	{
		return _dataController.getCategoryDao().fetchAll();
	}

	public List<Source> getAllSources()
	{
		return _dataController.getSourceDao().query(null, "id", true, -1L, -1L);
	}

	public List<Category> getCategoriesWithIds(Collection<String> ids)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			// Null and empty ids are dropped before querying. The collection itself must not be
			// null, because iterating a null collection throws NullPointerException.
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getCategoryDao().query("id", idsList, null, null);
	}

	public List<Category> getCategoriesWithIds(Set<String> ids, HashMap<String, Boolean> orderby)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getCategoryDao().query("id", idsList, orderby, null);
	}

	/**
	 * Allow to get the list of all the {@link Category} object which are attached to the {@link Issue} object of the issueId which belongs to issueIds parameter.
	 *
	 * @param issueIds
	 * @return the {@link List} object of {@link Category} object found.
	 */
	public List<Category> getCategoriesWithIssueIds(Set<String> issueIds)
	{
		List<Category> categories = new ArrayList<Category>();

		List<String> categoryIds = new ArrayList<String>();

	    // Null or empty issueIds return an empty list without touching the database. Blank ids
	    // inside the set are skipped.
	    if (issueIds != null && issueIds.size() > 0)
	    {
			// We fetch all the issueId contained in the issueIds parameter
	    	for (String issueId : issueIds)
			{
	    		if (!TextUtils.isEmpty(issueId))
	    		{
	    			List<CategoryIssue> categoryIssues = _dataController.getCategoryIssueDao().queryEqual("issueId", issueId);

					for (CategoryIssue categoryIssue : categoryIssues)
					{
						categoryIds.add(categoryIssue.getCategory().getId());
					}
				}
			}

			categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);
	    }

		return categories;
	}

	public List<Category> getCategoriesForIssue(Issue issue)
	{
		List<Category> categories = new ArrayList<Category>();

		// A null issue, or an issue without an id, returns an empty list rather than null.
		if (issue == null || issue.getId() == null)
		{
			return categories;
		}

		List<CategoryIssue> categoryIssues = _dataController.getCategoryIssueDao().queryEqual("issueId", issue.getId());
		List<String> categoryIds = new ArrayList<String>();

		for (CategoryIssue categoryIssue : categoryIssues)
		{
			categoryIds.add(categoryIssue.getCategory().getId());
		}

		categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);

		return categories;
	}

	public List<Category> getCategoriesForTitle(Title title)
	{
		List<Category> categories = new ArrayList<Category>();

		// A null title, or a title without an id, returns an empty list rather than null.
		if (title == null || title.getId() == null)
		{
			return categories;
		}

		List<CategoryTitle> categoryTitles = _dataController.getCategoryTitleDao().queryEqual("titleId", title.getId());
		List<String> categoryIds = new ArrayList<String>();

		for (CategoryTitle categoryTitle : categoryTitles)
		{
			categoryIds.add(categoryTitle.getCategory().getId());
		}

		categories = _dataController.getCategoryDao().query("id", categoryIds, null, null);

		return categories;
	}

	/**
	 * Get a category of a given name.
	 *
	 * @param categoryId is the id of the desired category.
	 * @return a Category which has {@link Category#getId()} == categoryId.
	 */
	public Category getCategoryWithIdFromDatabase(@NonNull String categoryId)
	{
		// An empty id returns null. When several categories share the id, the first returned is
		// used.
		if (!TextUtils.isEmpty(categoryId))
		{
			List<Category> matchingCategories = _dataController.getCategoryDao().queryEqual("id", categoryId);

			if (matchingCategories.size() > 0)
			{
				return matchingCategories.get(0);
			}
		}

		return null;
	}

	public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getFeaturedItemDao().query("id", idsList, "index", false, null);
	}

	public List<FeaturedItem> getFeaturedItemsWithIds(Set<String> ids, HashMap<String, Boolean> orderby)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length()>0)
			{
				idsList.add(id);
			}
		}

		return _dataController.getFeaturedItemDao().query("id", idsList, orderby, null);
	}

	/**
	 * Return the default key which will be used to fetch the featured list of items.
	 *
	 * @return The device type: "tablet" or "phone".
	 */
	@NonNull
	public String getDefaultFeaturedItemKey()
	{
		// Every device type other than PHONE maps to "tablet".
		return DeviceUtils.getDeviceType(_context) == DeviceUtils.DeviceType.PHONE ? "phone" : "tablet";
	}

	/**
	 * Return the list of FeaturedItems from the dataController.
	 *
	 * @param key String used to filter the list of FeaturedItem which should be returned.
	 * If {@code null} or empty, the key returned by {@link KioskKitController#getDefaultFeaturedItemKey()} will be used.
	 * @return A list of FeaturedItem which match the key.
	 */
	@NonNull
	public List<FeaturedItem> getFeaturedItems(@Nullable String key)
	{
		String usedKey = key;

		// Both null and empty keys fall back to the device-type key.
		if (TextUtils.isEmpty(usedKey))
		{
			usedKey = getDefaultFeaturedItemKey();
		}

		HashMap<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("key", usedKey);

		// Holds the data controller's monitor, so this read does not interleave with other code
		// that synchronizes on the same object.
		synchronized (_dataController)
		{
			// Results are sorted by index ascending. Like the other queries on this page, this
			// uses the same DAO signature as getIssues' sorted query.
			return _dataController.getFeaturedItemDao().query(mapData, "index", true, -1L, -1L);
		}
	}

	/**
	 * Return the cached featured items list of a given key or an empty list.
	 *
	 * @param key1 - the first part of the key.
	 * @param key2 - the second part of the key.
	 * @return the cached featured items, or an empty list if nothing is cached.
	 * @deprecated Use {@link KioskKitController#getFeaturedItems(String)}.
	 */
	@Deprecated
	public List<com.ralvavan.dp.connection.model.FeaturedItem> getFeaturedItemsForKey(String key1, String key2)
	{
		List<com.ralvavan.dp.connection.model.FeaturedItem> items = new ArrayList<com.ralvavan.dp.connection.model.FeaturedItem>();
		// Example: key1 "home" and key2 "phone" read the preference entry
		// "featured-V2-home_phone". A null part becomes the text "null" in the key.
		String cacheKey = key1 + "_" + key2;
		SharedPreferences sharedPref = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);

		String jsonItemsData = sharedPref.getString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + cacheKey, null);
		// A missing or empty cached value returns a new empty list rather than null.
		if (!TextUtils.isEmpty(jsonItemsData))
		{
			Type listType = new TypeToken<List<com.ralvavan.dp.connection.model.FeaturedItem>>(){}.getType();
			items = new Gson().fromJson(jsonItemsData, listType);
		}

		return items;
	}

	public List<Issue> getIssues(int limit)
	{
		return getIssues(limit, -1L, null);
	}

	public List<Issue> getIssues(int limit, long pageNumber)
	{
		return getIssues(limit, pageNumber, null);
	}

	public List<Issue> getIssues(long limit, long pageNumber, HashMap<String, Object> orderby)
	{
		return getIssues(limit, pageNumber, orderby, ConnectionGlobals.IssueAvailability.All);
	}

	public List<Issue> getIssues(long limit, long pageNumber, HashMap<String, Object> orderby, ConnectionGlobals.IssueAvailability issueAvailability)
	{
		return getIssues(limit, pageNumber, orderby, issueAvailability, "publicationDate", false);
	}

	@NonNull
	public List<Issue> getIssues(long limit, long pageNumber, @Nullable HashMap<String, Object> orderby, @Nullable ConnectionGlobals.IssueAvailability issueAvailability, @Nullable String sortFieldName, boolean sortAscending)
	{
		HashMap<String, Object> mapData;
		if (orderby != null)
		{
			// When orderby is given, it is the caller's own map that is used as the filter, so the
			// "available" entry added below also appears in the caller's map.
			mapData = orderby;
		}
		else
		{
			mapData = new HashMap<String, Object>();
		}

		if (issueAvailability != null && issueAvailability != ConnectionGlobals.IssueAvailability.All)
		{
			// ReadyForSale filters on available=true, and any other non-All value filters on
			// available=false. All, or null, adds no availability filter.
			mapData.put("available", issueAvailability == ConnectionGlobals.IssueAvailability.ReadyForSale);
		}

		return _dataController.getIssueDao().query(mapData, sortFieldName, sortAscending, limit, pageNumber);
	}

	/**
	 * Return the list of available {@link Issue}s of the given category, paginated with the given limit number.<br/>
	 * The available {@link Issue}s are the one which are paid, free, or where the direct read is enabled.
	 *
	 * @param categoryId    The category Id, which will return the {@link Issue}s it contains.
	 * @param limit         The maximum number of {@link Issue}s to be retrieved. If zero or less, no limit is applied.
	 * @param offset        The number of {@link Issue}s to skip, applied only with a positive limit.
	 * @return The list of {@link Issue}s
	 */
	public List<Issue> getIssuesForCategoryFromDatabase(String categoryId, int limit, int offset)
	{
		if (categoryId == null)
		{
			return null;
		}

		List<Issue> prefetchedIssues = null;
		List<Issue> filteredIssues = null;

		// Get a query builder for each Dao in order to perform a join on the queries.
		QueryBuilder<CategoryIssue, String> categoryIssueQueryBuilder = _dataController.getCategoryIssueDao().queryBuilder();
		QueryBuilder<Issue, String> issueQueryBuilder = _dataController.getIssueDao().queryBuilder();

		try
		{
			// The first part checks for the categoryId.
			categoryIssueQueryBuilder.where().eq("categoryId", categoryId);
			// The second part orders the issue by the order of the category-issue association.
			categoryIssueQueryBuilder.orderBy("issueOrder", true);

			// Specify the amount of element that needs to be queried.
			if (limit > 0)
			{
				// The limit applies to the joined rows before the availability filter below, so
				// fewer than limit issues may be returned.
				issueQueryBuilder.limit((long)limit);
				if (offset > 0)
				{
					issueQueryBuilder.offset((long)offset);
				}
			}
			// The join is done here, where it actually retrieved the value in the database/cache.
			issueQueryBuilder.join(categoryIssueQueryBuilder);
			// If the query throws, prefetchedIssues stays null and the method returns null. A null
			// categoryId also returns null. Only a successful query yields a list.
			prefetchedIssues = issueQueryBuilder.query();

		}
		catch (SQLException sqlE)
		{
			sqlE.printStackTrace();
		}

		// The issues still need to be filtered, since the retrieved list contains all kind of Issues. (available, not available, etc.)
		if (prefetchedIssues != null)
		{
			filteredIssues = new ArrayList<Issue>();
			for (Issue currentIssue: prefetchedIssues)
			{
				// Issues are kept in the issueOrder of the category association, because filtering
				// preserves the order of the iteration.
				if (isIssueAvailable(currentIssue))
				{
					filteredIssues.add(currentIssue);
				}
			}
		}


		return filteredIssues;
	}

	public List<Issue> getIssues(long startIndex, HashMap<String, Object> orderby)
	{
		return getIssues(startIndex, -1L, orderby, ConnectionGlobals.IssueAvailability.All);
	}

	public List<Issue> getIssues(long startIndex, HashMap<String, Object> orderby, ConnectionGlobals.IssueAvailability issueAvailability)
	{
		return getIssues(startIndex, -1, orderby, issueAvailability, "publicationDate", false);
	}

	/**
	 * Get Date of the first available issue which is ready for sale.
	 *
	 * @return the Date if found, null otherwise.
	 */
	public Date getFirstDate()
	{
		Date firstDate = null;

		// With ascending publication order, the first ready-for-sale issue is the earliest one. An
		// empty result gives null.
		List<Issue> issuesAscendant = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", true);

		if (issuesAscendant != null && issuesAscendant.size() >= 1)
		{
			Issue first = issuesAscendant.get(0);
			firstDate = first.getPublicationDate();
		}

		return firstDate;
	}

	/**
	 * Get the last available issue which is ready for sale.
	 *
	 * @return the {@link Issue} if found, null otherwise.
	 */
	public Issue getLastIssue()
	{
		Issue lastIssue = null;

		// With descending publication order, the first ready-for-sale issue is the most recent
		// one.
		List<Issue> issuesDescendant = getIssues(-1, -1, null, ConnectionGlobals.IssueAvailability.ReadyForSale, "publicationDate", false);

		if (issuesDescendant != null && issuesDescendant.size() >= 1)
		{
			lastIssue = issuesDescendant.get(0);
		}

		return lastIssue;
	}

	/**
	 * Get the {@link Issue} inLibrary objects which are {@link Issue#isAcquired()}.
	 *
	 * @param limit maximum number of issues queried; zero or less means no limit.
	 * @param offset number of issues skipped, applied only with a positive limit.
	 * @return the {@link List} object of {@link Issue} if found, empty otherwise.
	 */
	public List<Issue> getInLibraryIssues(int limit, int offset)
	{
		// Find issues that are in the library and acquired
		HashMap<String, Object> mapData = new HashMap<String, Object>();
		// Both flags must be true. Issues in the library but not acquired are excluded, and no
		// availability filter is added.
		mapData.put("inLibrary", true);
		mapData.put("acquired", true);

		return getIssues(limit, offset, mapData, ConnectionGlobals.IssueAvailability.All);
	}

	/**
	 * Returns the issues which are contained in the given list of Ids.
	 *
	 * @param ids List of Ids which are wanted.
	 * @return The list of available issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids)
	{
		return getIssuesWithIds(ids, Long.valueOf(-1l), Long.valueOf(-1l));
	}

	/**
	 * Returns the issues which are contained in the given list of Ids.
	 *
	 * @param ids List of Ids which are wanted.
	 * @return The list of available issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids, Long limit, Long offset)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		HashMap<String, Boolean> orderbyDesc = new HashMap<String, Boolean>();
		// Results are ordered newest publication date first, before availability filtering.
		orderbyDesc.put("publicationDate", false);

		List<Issue> issues = _dataController.getIssueDao().query("id", idsList, orderbyDesc, offset, limit);

		// Availability filtering runs after the DAO has applied offset and limit, so a page can
		// hold fewer issues than limit.
		return (List<Issue>) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>()
		{
			@Override
			public boolean apply(Issue object)
			{
				return isIssueAvailable(object);
			}
		});
	}

	/**
	 * Returns the issues which are contained in the given list of Ids.
	 *
	 * @param ids List of Ids which are wanted.
	 * @return The list of available issues.
	 */
	public List<Issue> getIssuesWithIds(Set<String> ids, HashMap<String, Boolean> orderby)
	{
		List<String> idsList = new ArrayList<String>();

		for (String id : ids)
		{
			if (id != null && id.length() > 0)
			{
				idsList.add(id);
			}
		}

		List<Issue> issues = _dataController.getIssueDao().query("id", idsList, orderby, null);

		return (List<Issue>) CollectionsUtils.filter(issues, new CollectionsUtils.Predicate<Issue>()
		{
			@Override
			public boolean apply(Issue object)
			{
				return isIssueAvailable(object);
			}
		});
	}

	/**
	 * Find and return the issue with specified id.
	 *
	 * @param id
	 * @return the issue found (null if not found)
	 */
	public Issue getIssue(final String id)
	{
		Issue foundIssue = null;

		if (id != null && id.length() > 0)
		{
			List<Issue> issues;
			synchronized (_dataController)
			{
				issues = _dataController.getIssueDao().queryEqual("id", id);
			}

			// Only the first match is considered. An existing issue that is not available yields
			// null, the same as a missing one.
			if (issues.size() > 0 && isIssueAvailable(issues.get(0)))
			{
				foundIssue = issues.get(0);
			}
		}

		return foundIssue;
	}

	/**
	 * Find and return the issues of title specified
	 *
	 * @param titleId
	 * @return the issues found
	 */
	public List<Issue> getIssueForTitleWithId(final String titleId)
	{
		List<Issue> foundIssues = new ArrayList<Issue>();
		if (!TextUtils.isEmpty(titleId))
		{
			List<Title> titles = _dataController.getTitleDao().queryEqual("id", titleId);

			// Only the first title matching the id is used. Its issues are then filtered by
			// availability.
			if (titles.size() > 0 && titles.get(0).getIssues().size() > 0)
			{
				foundIssues.addAll(titles.get(0).getIssues());
			}
		}

		return (List<Issue>) CollectionsUtils.filter(foundIssues, new CollectionsUtils.Predicate<Issue>() {
			@Override
			public boolean apply(Issue issue) {
				return isIssueAvailable(issue);
			}
		});
	}

	/**
	 * Find and return the available issues of title specified, newest publication date first.
	 *
	 * @param titleId
	 * @param limit maximum number of issues queried.
	 * @param offset number of issues skipped, applied only with a positive limit.
	 * @return the issues found if any. Always the {@link List}, never null.
	 */
	public List<Issue> getIssueForTitleWithIdAndlimit(final String titleId, int limit, int offset)
	{
		List<Issue> foundIssues = new ArrayList<Issue>();
		if (!TextUtils.isEmpty(titleId))
		{
			HashMap<String, Boolean> orderby = new HashMap<String, Boolean>();
			orderby.put("publicationDate", false);
			List<String> issueIds = new ArrayList<String>();
			// The single title id is matched against the issues' titleBundleId column. The list
			// exists only because the DAO query takes a collection.
			issueIds.add(titleId);
			foundIssues = _dataController.getIssueDao().query("titleBundleId", issueIds, orderby, (long) limit, (long) offset);
		}

		return (List<Issue>) CollectionsUtils.filter(foundIssues, new CollectionsUtils.Predicate<Issue>()
		{
			@Override
			public boolean apply(Issue issue)
			{
				return isIssueAvailable(issue);
			}
		});
	}

	public List<Issue> getIssuesBetweenDates(Date fromDate, Date toDate)
	{
		List<Issue> foundIssues = _dataController.getIssueDao().queryBetween("publicationDate", fromDate, toDate, "publicationDate", true, -1l);
		return foundIssues;
	}

	public AnnotationData getAnnotationData()
	{
		return _connectionHelper.getAnnotationData();
	}

	public EducationData getEducationData()
	{
		return _connectionHelper.getEducationData();
	}

	public String getInAppStoreDisplayName()
	{
		// With no in-app manager, the name of the UNDEFINED store profile is returned.
		String inAppStoreName = InAppManagerFactory.InAppStoreProfile.UNDEFINED.getDisplayName();
		if (_inAppManager != null)
		{
			inAppStoreName = _inAppManager.getInAppStoreProfile().getDisplayName();
		}
		return inAppStoreName;
	}

	/**
	 * Return available {@link Product} objects.
	 *
	 * @return a list of {@link Product} that are available to be bought.
	 */
	public List<Product> getAvailableSubscriptions()
	{
		List<Product> subscriptions = getSubscriptions();
		if (subscriptions == null)
		{
			subscriptions = new ArrayList<Product>();
		}

		if (!isTester())
		{
			Iterator<Product> iterator = subscriptions.iterator();
			while (iterator.hasNext())
			{
				Product product = iterator.next();
				// Non-testers never see subscriptions without a price. Testers see every
				// subscription returned by getSubscriptions().
				if (TextUtils.isEmpty(product.getPrice()))
				{
					iterator.remove();
				}
			}
		}

		return subscriptions;
	}

	public String getLinkedLogin()
	{
		return getUserData().getAccount().getMail();
	}

	public String getLinkedPassword()
	{
		return getUserData().getAccount().getPassword();
	}

	public String getMD5LinkedLogin()
	{
		return getUserData().getAccount().getCryptedMail();
	}

	@Nullable
	public IdentityProviderData getIdentityProviderData() {
		return _connectionHelper.getIdentityProviderData();
	}

	public String getImageUrl(String imageId)
	{
		return _connectionHelper.getImageUrl(imageId);
	}

	public String getImageUrl(String imageId, Point size)
	{
		return _connectionHelper.getImageUrl(imageId, size);
	}

	public String getImageUrl(String imageId, Point size, @Nullable Kyashu.ScaleType scale)
	{
		return getImageUrl(imageId, size, scale, null);
	}

	public String getImageUrl(String imageId, Point size, @Nullable Kyashu.ScaleType scale, @Nullable Kyashu.Format format)
	{
		return _connectionHelper.getImageUrl(imageId, size, scale, format);
	}

	public String getImageUrl(List<String> imageIds, Point size, @Nullable Kyashu.ScaleType scale, @Nullable Kyashu.Format format)
	{
		return _connectionHelper.getImageUrl(imageIds, size, scale, format);
	}

	/**
	 * Get the url builder to create image url.
	 *
	 * @return a {@link ImageUrlBuilder} object.
	 */
	@NonNull
	public ImageUrlBuilder getImageUrlBuilder()
	{
		// A new builder is created on every call, so settings made on one builder do not carry
		// over to the next.
		return new ImageUrlBuilder(_connectionManager);
	}

	/**
	 * Get the url string of an issue cover given a size.
	 *
	 * @param issue
	 * @param size
	 * @return the url of the cover.
	 */
	public String getCoverUrl(Issue issue, Point size)
	{
		return _connectionHelper.getImageUrl(issue.getCoverId(), size);
	}

	/**
	 * Get the url string of an issue cover.
	 *
	 * @param issue The Issue from which the coverUrl is retrieved.
	 * @return The url of the cover.
	 */
	public String getCoverUrl(Issue issue)
	{
		return _connectionHelper.getImageUrl(issue.getCoverId());
	}

	/**
	 * Get the list of the products attached to the given title which have no subscribe family and an empty type.
	 *
	 * @param subscribeFamily the id of the title.
	 * @return the products found, never null.
	 */
	public List<Product> getProductFamiliesFromTitle(String subscribeFamily)
	{
		List<Product> products = new ArrayList<Product>();
		QueryBuilder<Product, String> productQB = _dataController.getProductDao().queryBuilder();
		QueryBuilder<TitleProduct, String> titleProductQB = _dataController.getTitleProductDao().queryBuilder();
		try
		{
			titleProductQB.where().eq("titleId", subscribeFamily);
			// type must equal the empty string. A product whose type is null does not match this
			// condition.
			productQB.where().isNull("subscribe_family").and().eq("type", "");

			// The join returns TitleProduct rows, and each row contributes its product. On
			// SQLException, whatever was added before the failure is returned.
			List<TitleProduct> results = titleProductQB.join(productQB).query();
			for (TitleProduct result : results)
			{
				products.add(result.getProduct());
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}

		return products;
	}

	/**
	 * Get a Product given an id.
	 *
	 * @param id is the id of the Product.
	 * @return a {@link Product} object.
	 */
	public Product getProductWithId(@NonNull String id)
	{
		Product product = null;

		// An empty id returns null without querying. Only the first match is used.
		if (!TextUtils.isEmpty(id))
		{
			List<Product> products = _dataController.getProductDao().queryEqual("id", id);
			if (products.size() > 0)
			{
				product = products.get(0);
			}
		}

		return product;
	}

	/**
	 * Get a {@link Product} containing the {@link TypeOfIssue} of a given issue name.
	 *
	 * @param typeOfIssueId is the id of the {@link TypeOfIssue}
	 * @return a {@link Product} object containing the {@link TypeOfIssue} of a given issue.
	 */
	public Product getProductWithTypeOfIssue(@NonNull String typeOfIssueId)
	{
		Product product = null;

		HashMap<String, Object> mapData = new HashMap<String, Object>();
		mapData.put("typeOfIssue", typeOfIssueId);

		// Limit 1 with ascending id order means that, when several products share the typeOfIssue,
		// the one with the smallest id is returned.
		List<Product> products = _dataController.getProductDao().query(mapData, "id", true, 1l, -1l);
		if(products != null && !products.isEmpty())
		{
			product = products.get(0);
		}

		return product;
	}

	public List<Product> getProductsFromInternalPriceObjects(List<String> products)
	{
		List<Product> result = null;
		// Null or empty input returns an empty list without querying. A null DAO result is also
		// replaced by an empty list.
		if (products != null && !products.isEmpty())
		{
			result = _dataController.getProductDao().queryIn("internalPriceObject", products);
		}
		if (result == null)
		{
			result = new ArrayList<Product>();
		}
		return result;
	}

	@Nullable
	public String getLastCrossLocationFromDatabase(String userDataId)
	{
		try
		{
			QueryBuilder<RemoteUserData , String> qb = _dataController.getRemoteUserDataDao().queryBuilder();

			// Both the id and the READING_HISTORY type must match. A record with this id but
			// another type is ignored and null is returned.
			Where<RemoteUserData, String> where = qb.where().idEq(userDataId).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);
			RemoteUserData result = where.queryForFirst();

			if (result != null)
				return RemoteUserData.getLastCrossLocationFromMetadata(result.getMetadata());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get all the user data from the database given a type.
	 *
	 * @param type   Type of the RemoteUserData being queried.
	 * @param offset Position in the list of result for this query.
	 * @param limit  Number of result wanted. If zero or lower than zero, no limits.
	 * @param callback Callback to be called when the remoteUserData has been retrieved.
	 */
	public void getAllRemoteUserDataFromDatabase(@NonNull RemoteUserDataInfo.Types type, int offset, int limit,
												 @NonNull final KioskKitRemoteUserDataRetrievedListener callback)
	{
		try
		{
			QueryBuilder<RemoteUserData , String> qb = _dataController.getRemoteUserDataDao().queryBuilder();

			// A limit or offset of zero or less adds no clause, so the query covers every row of
			// the given type.
			if (limit > 0)
			{
				qb.limit(Long.valueOf(limit));
			}

			if (offset > 0)
			{
				qb.offset(Long.valueOf(offset));
			}

			// Keep only the user data of the given type.
			qb.where().eq("type", type);

			qb.orderBy("timestamp", false);

			Collection<RemoteUserData> resultSet = qb.query();

			// Check if there is more data to fetch.
			int status;
			// A result as large as the requested limit is reported with the "more may follow"
			// status. A shorter result gets status 1 and is treated as the end of the data.
			if (resultSet.size() == limit)
			{
				status = 131073;
			}
			else
			{
				status = 1;
			}

			callback.onUserDataRetrieved(type, offset, limit, status, ConnectionError.NO_ERROR, resultSet);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// On any failure the callback still fires, with a null collection and NO_ERROR. The
			// null collection is the only sign of failure that callers receive.
			callback.onUserDataRetrieved(type, offset, limit, 1, ConnectionError.NO_ERROR, null);
		}
	}

	public Context getContex()
	{
		return _context;
	}

	/**
	 * Get the last source location of a user in the database.
	 *
	 * @param userDataId is the user data identifier.
	 * @param sourceId is the source identifier.
	 * @return a {@link LocationInfos} that contains the user informations.
	 */
	@Nullable
	public ReadingHistoryData.LocationInfos getLastSourceLocationFromDatabase(String userDataId, String sourceId)
	{
		try
		{
			QueryBuilder<RemoteUserData , String> qb = _dataController.getRemoteUserDataDao().queryBuilder();

			// Same lookup as getLastCrossLocationFromDatabase. Any exception, including one from
			// parsing the metadata, returns null.
			Where<RemoteUserData, String> where = qb.where().idEq(userDataId).and().eq("type", RemoteUserDataInfo.Types.READING_HISTORY);
			RemoteUserData result = where.queryForFirst();

			if (result != null)
				return RemoteUserData.getLastSourceLocationFromMetadata(result.getMetadata(), sourceId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Get the issues of the given title published after the given date, newest first.
	 *
	 * @param titleBundleId the title identifier.
	 * @param from the date after which the issues are searched.
	 * @return the issues found, or null if the query failed.
	 */
	@Nullable
	public List<Issue> getLatestIssueForTitleWithIdFromDatabase(String titleBundleId, Date from)
	{
		try
		{
			QueryBuilder<Issue , String> qb = _dataController.getIssueDao().queryBuilder();

			// Returns null on failure, as opposed to an empty list, so callers must check for
			// null.
			qb.where().eq("titleBundleId", titleBundleId).and().gt("publicationDate", from);
			qb.orderBy("publicationDate", false);

			return qb.query();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Get the latest issues for the given array of TitleId between the limit and the offset parameters.
	 *
	 * @param titleIds List of titleIds in which the latest issues are searched.
	 * @param limit Maximum number of issue wanted. If {@code limit <= 0}, the limit doesnt apply.
	 * @param offset Offset applied the the total list of result. If {@code offset <= 0}, the offset doesnt apply.
	 * @param from Date from which the latest issues should be collected. If {@code from == null} the from date is the current date.
	 * @param displayAllTitle Do the filter apply on each individual title given in the titleId list.
	 * @param limitParPTitle Limit applied on each title if the displayAllTitle is at true.
	 * @return A list of issues. Can return an empty list. Cannot return null.
	 */
	@Nullable
	public List<Issue> getLatestIssuesFromTitleIDsInDB(List<String> titleIds, int limit, int offset, @Nullable Date from, boolean displayAllTitle, int limitParPTitle)
	{
		List<Issue> latestIssues = new ArrayList<Issue>();
		Date fromDate = from;
		if (fromDate == null)
		{
			// With no date given, only issues published up to the moment of the call are
			// collected.
			fromDate = new Date();
		}

		// titleIds must not be null, because isEmpty is called on it directly. An empty list
		// returns an empty result without querying.
		if (!titleIds.isEmpty())
		{
			try
			{
				// Get all the Issues that complies with critera
				if (displayAllTitle)
				{
					// The limit needs to be applied to each title independently.
					for (String titleBundleId : titleIds)
					{
						QueryBuilder<Issue, String> qb = _dataController.getIssueDao().queryBuilder();

						// le includes issues published exactly at fromDate. The query at 990 uses
						// gt, which is strictly after.
						qb.where().eq("titleBundleId", titleBundleId).and().le("publicationDate", fromDate);
						qb.orderBy("publicationDate", false);
						// The per-title cap is applied inside each query, before merging. The
						// overall offset and limit are applied afterwards in memory, so
						// limitParPTitle bounds how many issues any one title can contribute.
						qb.limit(Long.valueOf(limitParPTitle));

						latestIssues.addAll(qb.query());
					}

					// Sort all the collected issues by publication date.
					Collections.sort(latestIssues, ComparatorUtil.getComparator(new ComparatorCriteria(IssueComparator.PUBLICATION_DATE_SORT, false)));

					// Apply the offset and limit after all the results have been sorted.
					if (offset > 0)
					{
						// verify the size of the final tabs of Issues along with the offset.
						if (offset < latestIssues.size())
						{
							// subList returns a view backed by the sorted list, so later trimming
							// still works on the same data. Example: 3 titles with limitParPTitle
							// 5 give up to 15 issues; offset 4 with limit 6 keeps sorted positions
							// 4 to 9. An offset at or beyond the size leaves an empty list.
							latestIssues = latestIssues.subList(offset, latestIssues.size());
						}
						else
						{
							latestIssues.clear();
						}
					}
					// Filter the results to respect the limit parameter
					if (limit > 0 && !latestIssues.isEmpty() && limit < latestIssues.size())
					{
						latestIssues = latestIssues.subList(0, limit);
					}
				}
				else
				{
					QueryBuilder<Issue, String> qb = _dataController.getIssueDao().queryBuilder();

					// Without displayAllTitle, a single query covers all titles, and offset and
					// limit are applied by the database to the combined, date-ordered result.
					qb.where().in("titleBundleId", titleIds).and().le("publicationDate", fromDate);
					qb.orderBy("publicationDate", false);

					if (offset > 0)
					{
						qb.offset((long)offset);
					}

					if (limit > 0)
					{
						qb.limit((long)limit);
					}

					latestIssues.addAll(qb.query());
				}
			}
			catch (Exception e)
			{
				// An exception partway through the per-title loop leaves the issues collected so
				// far in the list. Those issues are returned unsorted and without offset or limit
				// applied.
				e.printStackTrace();
			}
		}

		return latestIssues;
	}


    // Instance
    // --------
    // - PUBLIC INSTANCE METHOD

    public List<Product> getProductsFromSku(List<String> skuIds)
    {
        List<Product> products = new ArrayList<>();
        // A null sku list means no filter, so every product is returned, not an empty list.
        if (skuIds == null)
        {
            products = _dataController.getProductDao().fetchAll();
        }
        else
        {
            try
            {
                QueryBuilder<Sku, String> skuQueryBuilder = _dataController.getSkuDao().queryBuilder();
                QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
                // A product is kept only when a joined Sku row has its productId in skuIds.
                skuQueryBuilder.where().in("productId", skuIds);
                products = productQueryBuilder.join(skuQueryBuilder).query();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return products;
    }

    public List<Product> getProductsFromTitle(final String titleBundleId)
    {
        return getProductsFromTitle(titleBundleId, false);
    }

    public List<Product> getProductsFromTitle(final String titleBundleId, boolean withoutExpired)
    {
        return getProductsFromTitle(titleBundleId, withoutExpired, false);
    }

    public List<Issue> getPurchasedIssues()
    {
        HashMap<String, Object> whereMap = new HashMap<>();
        whereMap.put("acquired", true);
        return getIssues(-1, -1, whereMap, ConnectionGlobals.IssueAvailability.All, "publicationDate", false);
    }

    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter filter)
    {
        return getPurchasedIssues(filter, null, -1L, -1L);
    }

    public List<Issue> getPurchasedIssues(@Nullable PurchasedIssueFilter filter, @Nullable PurchasedIssueOrder order, @Nullable Long offset, @Nullable Long limit)
    {
        if (filter != null)
        {
            // Without an order, orderKey stays null and the direction defaults to descending.
            String orderKey = null;
            boolean orderAsc = false;
            if (order != null)
            {
                orderKey = order.getColumnString();
                orderAsc = order.getOrderAscBoolean();
            }
            HashMap<String, Object> whereMap = filter.getTitlesDBConditionMap();

            List<Issue> finalIssuesList = new ArrayList<>();

            try
            {
                QueryBuilder<Issue, String> issueQueryBuilder = _dataController.getIssueDao().queryBuilder();
                Where<Issue, String> issueWhere= issueQueryBuilder.where();
                // get purchases
                issueWhere.eq("acquired", true);
                // Only the map's values are used as bundle ids; its keys play no part in the
                // query.
                Iterator<Object> titleBundleIdIte = whereMap.values().iterator();
                issueWhere.and();
                while (titleBundleIdIte.hasNext())
                {
                    Object titleBundleId = titleBundleIdIte.next();
                    issueWhere.eq("titleBundleId", titleBundleId.toString());
                }
                // The equality clauses pushed by the loop above are folded into one OR group here,
                // so the count passed must equal the number of values iterated. With two bundle
                // ids the query means acquired AND (titleBundleId = a OR titleBundleId = b).
                issueWhere.or(whereMap.values().size());
                if (!TextUtils.isEmpty(filter.getName()))
                    issueWhere.and().eq("name", filter.getName());

                if (filter.getIsExternalAcquisition() != null)
                    issueWhere.and().eq("acquirableViaSubscription", filter.getIsExternalAcquisition());

                if (filter.getAvailabilityNameList() != null && !filter.getAvailabilityNameList().isEmpty())
                    issueWhere.and().eq("available", filter.getAvailabilityNameList().get(0));

                issueQueryBuilder.orderBy(orderKey, orderAsc);
                // A null or negative limit or offset becomes null, which leaves the query
                // unbounded. For example, limit -1 with offset 20 skips 20 rows and returns all
                // the rest.
                issueQueryBuilder.limit((limit==null || limit < 0)? null : limit);
                issueQueryBuilder.offset((offset==null || offset < 0)? null : offset);

                finalIssuesList = issueQueryBuilder.query();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

            return finalIssuesList;
        }
        else
        {
            // A null filter falls back to all acquired issues by publication date, descending, and
            // ignores order, offset and limit.
            return getPurchasedIssues();
        }
    }

    public long getRelativeUTC()
    {
        return _connectionHelper.getRelativeUTC();
    }

    public void getRemoteUserDataFromDatabaseByKey(@NonNull RemoteUserDataInfo.Types type, String remoteUserDataKey, @NonNull KioskKitRemoteUserDataRetrievedListener remoteUserDataRetrievedListener)
    {
        try
        {
            QueryBuilder<RemoteUserData, String> builder = _dataController.getRemoteUserDataDao().queryBuilder();
            // Every matched row has the same type, so grouping by type collapses the result to at
            // most one row.
            builder.groupBy("type");
            builder.where().eq("type", type)
                    .and()
                    .eq("key", remoteUserDataKey);
            List<RemoteUserData> remoteKeys = builder.query();
            // The listener is called exactly once. The paging arguments are fixed at -1, -1 and a
            // total of 1, whatever the query returned.
            remoteUserDataRetrievedListener.onUserDataRetrieved(type,
                    -1,
                    -1,
                    1,
                    ConnectionError.NO_ERROR,
                    remoteKeys
            );
        }
        catch (Exception e)
        {
            e.printStackTrace();
            // On failure the listener still gets NO_ERROR, but with a null collection, so
            // listeners must accept null data.
            remoteUserDataRetrievedListener.onUserDataRetrieved(type,
                    -1,
                    -1,
                    1,
                    ConnectionError.NO_ERROR,
                    null
            );
        }
    }

    public long getServerTimeOffset()
    {
        return _connectionHelper.getServerTimeOffset();
    }

    @Nullable
    public SessionData getSessionData()
    {
        return _connectionHelper.getSessionData();
    }

    @NonNull
    public SocialSharingData getSocialSharingData()
    {
        return _connectionHelper.getSocialSharingData();
    }

    public List<Category> getSubcategoriesForCategoryFromDatabase(String categoryParentId, int categoriesLimit, int categoriesOffset)
    {
        List<Category> categoryList = new ArrayList<>();
        // A null parent id gives an empty list here, while getTitlesForCategoryFromDatabase
        // returns null for a null id.
        if(categoryParentId != null)
        {
            HashMap<String, Object> mapData = new HashMap<String, Object>();
            mapData.put("categoryParentId", categoryParentId);
            categoryList = _dataController.getCategoryDao()
                    .query(mapData, null, true, (long) categoriesLimit, (long) categoriesOffset);
        }

        return categoryList;
    }

    public List<Category> getSubcategoriesIdsForCategoryFromDatabase(String categoryParentId, int categoriesLimit)
    {
        List<Category> categoryList = new ArrayList<>();
        if(categoryParentId != null)
        {
            categoryList = _dataController.getCategoryDao()
                    .queryEqualWithProjection("categoryParentId",
                            categoryParentId,
                            (long) categoriesLimit,
                            "id");
        }

        return categoryList;
    }

    public List<Product> getSubscriptions()
    {
        HashMap<String, Object> whereEqualMap = new HashMap<>();
        whereEqualMap.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());

        HashMap<String, Object> valueNotMap = new HashMap<>();
        valueNotMap.put("subscriptionInterval", null);
        valueNotMap.put("subscriptionInterval", "unlimited");
        return _dataController.getProductDao().query(whereEqualMap, valueNotMap, "id", true, -1L, -1L);
    }

    public List<Title> getTitleFromProduct(Product product)
    {
        List<Title> productTitleList = new ArrayList<>();

        try
        {
            QueryBuilder<Title, String> titleQueryBuilder = _dataController.getTitleDao().queryBuilder();
            QueryBuilder<TitleProduct, String> titleProductQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
            titleProductQueryBuilder.where().eq("productId", product.getId());
            List<TitleProduct> titleProducts = titleProductQueryBuilder.join(titleQueryBuilder).query();

            int size = titleProducts.size();
            for(int i = 0; i < size; ++i)
            {
                productTitleList.add(titleProducts.get(i).getTitle());
            }
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return productTitleList;
    }

    public Title getTitleWithId(@NonNull String titleId)
    {
        List<Title> titles = new ArrayList<>();
        // An empty id, or one with no match, returns null. Otherwise the first match is returned.
        if (!TextUtils.isEmpty(titleId))
        {
            titles = _dataController.getTitleDao().queryEqual("id", titleId);
            if (titles.size() > 0)
            {
                return titles.get(0);
            }
        }

        return null;
    }

    public List<Title> getTitles()
    {
        return _dataController.getTitleDao().fetchAll();
    }

    @NonNull
    public List<Title> getTitles(Long offset, Long limit)
    {
        return _dataController.getTitleDao().fetchAll(offset, limit);
    }

    @Deprecated
    @Nullable
    public List<Title> getTitlesByBundleIDFromDatabase(@NonNull String titleBundleId)
    {
        // Only the application's own package name is accepted and returns every title. Any other
        // bundle id returns null.
        if (_context.getPackageName().equals(titleBundleId))
        {
            return _dataController.getTitleDao().fetchAll();
        }

        return null;
    }

    public List<Title> getTitlesByBundleIDsFromDatabase(@NonNull List<String> titleBundleIds, boolean acquiredOnly, int titlesOffset, int titlesLimit)
    {
        if (titleBundleIds != null && !titleBundleIds.isEmpty())
        {
            if (acquiredOnly)
            {
                // if there is no issues that were purchased, do not try to
                //	get the associated titles from the database
                HashMap<String, Object> andMap = new HashMap<>();
                andMap.put("acquired", true); // only get purchased issues Titles

                // With acquiredOnly, the ids are narrowed to titles that have at least one
                // acquired issue. If none remain, the title table is not queried at all.
                List<String> childIds = _dataController.getIssueDao().querySelectDistinctRawAndAndIn("titleBundleId", andMap, "titleBundleId", titleBundleIds, null, true);
                if (childIds != null && !childIds.isEmpty())
                {
                    titleBundleIds = childIds;
                }
                else
                {
                    return new ArrayList<>();
                }
            }

            if (titleBundleIds == null || titleBundleIds.isEmpty())
            {
                return new ArrayList<>();
            }
            else
            {
                HashMap<String, Boolean> orderBy = new HashMap<>();
                // Titles are ordered by periodicity, descending.
                orderBy.put("periodicity", false);
                return _dataController.getTitleDao().query("id", titleBundleIds, orderBy, (long) titlesOffset, (long) titlesLimit);
            }
        }
        else
        {
            return new ArrayList<>();
        }
    }

    public List<Title> getTitlesForCategoryFromDatabase(String categoryId, int titlesLimit, int titlesOffset)
    {
        if (categoryId == null)
        {
            // Returns null, not an empty list, for a null category id and also when the query
            // fails.
            return null;
        }

        QueryBuilder<CategoryTitle, String> categoryTitleQueryBuilder = _dataController.getCategoryTitleDao().queryBuilder();
        Where<CategoryTitle, String> categoryTitleWhere= categoryTitleQueryBuilder.where();
        QueryBuilder<Title, String> titleQueryBuilder = _dataController.getTitleDao().queryBuilder();
        List<Title> titleList = null;
        try
        {
            categoryTitleWhere.eq("categoryId", categoryId);
            // Titles come back in their titleOrder position within the category, ascending.
            categoryTitleQueryBuilder.orderBy("titleOrder", true);

            // A limit of zero or less means no limit. The offset is applied only with a limit.
            if (titlesLimit > 0)
            {
                titleQueryBuilder.limit((long) titlesLimit);
                if (titlesOffset > 0)
                {
                    titleQueryBuilder.offset((long) titlesOffset);
                }
            }

            QueryBuilder<Title, String> titlePreparedQueryBuilder = titleQueryBuilder.join(categoryTitleQueryBuilder);
            titleList = titlePreparedQueryBuilder.query();
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }

        return titleList;
    }

    public List<TitleProduct> getTitlesProducts(boolean getAllTitleProducts)
    {
        List<TitleProduct> titleProducts = new ArrayList<>();

        if (getAllTitleProducts)
        {
            titleProducts = _dataController.getTitleProductDao().fetchAll();
        }
        else
        {
            try
            {
                QueryBuilder<TitleProduct, String> titleProductQueryBuilder = _dataController.getTitleProductDao().queryBuilder();
                QueryBuilder<Product, String> productQueryBuilder = _dataController.getProductDao().queryBuilder();
                // Only title-product links whose product has a subscribe_family are returned.
                productQueryBuilder.where().isNotNull("subscribe_family");
                QueryBuilder<TitleProduct, String> subscriptionTitleProductQueryBuilder = titleProductQueryBuilder.join(productQueryBuilder);
                titleProducts = subscriptionTitleProductQueryBuilder.query();
            }
            catch (SQLException e)
            {
                e.printStackTrace();
            }
        }

        return titleProducts;
    }

    public List<Title> getTitlesSortedByName(boolean ordered)
    {
        return getTitlesWithConditions(null, ordered);
    }

    public @NonNull List<Title> getTitlesWithConditions(@Nullable HashMap<String, Object> whereEqualMap, boolean ordered)
    {
        return _dataController.getTitleDao().query(whereEqualMap, "name", ordered, -1L, -1L);
    }

    public List<Title> getTitlesWithIDs(@NonNull List<String> titleIDs)
    {
        List<Title> titles = new ArrayList<>();
        if (titleIDs != null && !titleIDs.isEmpty())
        {
            titles.addAll(_dataController.getTitleDao().query("id", titleIDs, "name", false, null));
        }
        return titles;
    }

    public List<Title> getTitlesWithIds(Set<String> idSet)
    {
        List<String> translatedIds = new ArrayList<>();
        // idSet must not be null. Null and empty ids are dropped before querying, and results are
        // ordered by creation date, descending.
        for (String id : idSet)
        {
            if (id != null && id.length() > 0)
            {
                translatedIds.add(id);
            }
        }

        return _dataController.getTitleDao().query("id", translatedIds, "creationDate", false, null);
    }

    public List<Title> getTitlesWithIds(Set<String> idSet, HashMap<String, Boolean> orderBy)
    {
        List<String> translatedIds = new ArrayList<>();
        for (String id : idSet)
        {
            if (id != null && id.length() > 0)
            {
                translatedIds.add(id);
            }
        }

        return _dataController.getTitleDao().query("id", translatedIds, orderBy, null);
    }

    @NonNull
    public List<Title> getTitlesWithPurchases()
    {
        return getTitlesWithPurchases(-1L, -1L);
    }

    @NonNull
    public List<Title> getTitlesWithPurchases(Long offset, Long limit)
    {
        HashMap<String, Object> equalsMap = new HashMap<>();
        equalsMap.put("acquired", true);
        // These are the distinct title ids that own at least one acquired issue. Titles are then
        // fetched by those ids.
        List<String> childIds = _dataController.getIssueDao().querySelectDistinctRawAnd("titleBundleId", equalsMap, null, true);
        return _dataController.getTitleDao().query("id", childIds, null, offset, limit);
    }

    public String getUrlForImageTitleWithId(String titleId)
    {
        return _connectionHelper.getImageUrlForTitle(titleId);
    }

    public String getUrlForImageTitleWithId(String titleId, Point size)
    {
        return _connectionHelper.getImageUrlForTitle(titleId, size);
    }

    public String getUrlForImageTitleWithId(String titleId, Point size, @Nullable Kyashu.ScaleType scaleType)
    {
        return _connectionHelper.getImageUrlForTitle(titleId, size, scaleType);
    }

    @NonNull
    public UserData getUserData()
    {
        return _connectionHelper.getUserData();
    }

    public List<Product> getUserProductsFromTitle(final String titleBundleId)
    {
        return getUserProductsFromTitle(titleBundleId, false);
    }

    public List<Product> getUserProductsFromTitle(final String titleBundleId, boolean withoutExpired)
    {
        return getProductsFromTitle(titleBundleId, withoutExpired, true);
    }

    public boolean hasSubscriptions()
    {
        HashMap<String, Object> whereEqualMap = new HashMap<>();
        whereEqualMap.put("kind", ConnectionGlobals.ProductKind.Subscription.getProductKind());

        HashMap<String, Object> valueNotMap = new HashMap<>();
        valueNotMap.put("subscriptionInterval", null);
        valueNotMap.put("subscriptionInterval", "unlimited");

        // The device counts as having subscriptions when at least one subscription-kind product
        // matches.
        long subscriptionsCount = _dataController.getProductDao().countQuery(whereEqualMap, valueNotMap);

        return subscriptionsCount > 0;
    }

    /**
     * Must run under the lock so a thread waiting on it sees the counter and the error together.
     * Each call overwrites the stored error, so only the last one is kept, and notify wakes a
     * single waiter.
     */
    @Deprecated
    public void incrTransactionRestoredSync(ConnectionError error)
    {
        synchronized (_restoreInProgressLock)
        {
            ++_restoreTransactionIndex;
            _restoreConnectiontError = error;
            _restoreInProgressLock.notify();
        }
    }

    /**
     * To check if a user is connected to a publisher account
     */
    public boolean isConnected()
    {
        return _connectionHelper.hasSessionOpen();
    }

    /**
     * Required to fetch authorization status set by the user for using the device location
     *
     * @return whether the user allowed the device location to be used or not
     */
    public boolean isDeviceLocationAllowed()
    {
        // Reads false until a value has been saved under this key.
        return _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE).getBoolean("PushAllowLocationKey", false);
    }

    /**
     * Register whether the kioskKitController has been initialized
     */
    public void isInitialized(OnKioskKitInitializedListener listener)
    {
        if (listener == null)
        {
            return;
        }

        // When no initialization is running, the listener is answered at once with the current
        // state, which is false if initialization never succeeded. Otherwise it is queued. The
        // copy-on-write list lets listeners be added while another thread iterates over it.
        if (_isInitializationInProgress.get() == false)
        {
            listener.onKioskKitInitialized(_isInitialized);
        }
        else
        {
            _onKioskKitInitializedListeners.add(listener);
        }
    }

    /**
     * Check if an issue is in database
     * @param issueId the issueId to retrieve in database
     * @return true if issue indeed exists in database
     */
    public boolean isIssueInDatabase(String issueId)
    {
        HashMap<String, Object> whereEqualMap = new HashMap<>();
        whereEqualMap.put("id", issueId);
        // True when at least one issue row has this id.
        return _dataController.getIssueDao().countQuery(whereEqualMap, null) > 0;
    }

    public boolean isKioskKitControllerInitialized()
    {
        return _isInitialized;
    }

    /**
     * Check if the device is linked to a publisher account
     */
    public boolean isLinked()
    {
        return getUserData().isLinked();
    }

    public void isPushNotificationRequestProgressing(KioskKitPushNotificationsRequestProgressingListener listener)
    {
        // Only one listener is kept, so a later call replaces an earlier one. It is answered
        // immediately only when no subscription request is in flight.
        _kioskKitPushNotificationsRequestProgressingListener = listener;
        if (_isPushNotificationSubscribing.get() == false)
        {
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Get the status of subscription
     */
    public boolean isSubscribed()
    {
        HashMap<String, Object> equalsMap = new HashMap<>();
        equalsMap.put("isSubscribed", true);
        long subscribedCount = _dataController.getProductDao().countQuery(equalsMap, null);
        // True when any stored product is flagged as subscribed.
        return subscribedCount > 0;
    }

    public boolean isSubscribedToNotifications()
    {
        // Being subscribed means only that a non-empty push registration id is stored.
        String registrationId = loadPushRegistrationId();
        return !TextUtils.isEmpty(registrationId);
    }

    public boolean isTester()
    {
        return _connectionHelper.isTester();
    }

    public boolean isTransactionsRestoring()
    {
        return _isTransactionsRestoring.get();
    }

    public boolean isUserDataPersistent()
    {
        return getUserData().isPersistent();
    }

    /**
     * To link the current device with the publisher account that is bound to the specified email
     * and password.
     */
    public void linkDeviceWithUser(final String email, final String password)
    {
        linkDeviceWithUser(email, password, Account.ConnectionType.AvePublishingType);
    }

    /**
     * To link the current device with the publisher account that is bound to the specified email
     * and password.
     */
    public void linkDeviceWithUser(final String email, final String password, final Account.ConnectionType type)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // A bad-parameter error is reported only when both email and password are empty.
                // If just one is empty, the request still goes to the server.
                if (TextUtils.isEmpty(email) && TextUtils.isEmpty(password))
                {
                    performAccountLinked(email, ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
                else
                {
                    // The pending account is stored before the link request is sent.
                    _tmpAccount = new Account(email, password, type);
                    _connectionHelper.linkDeviceWithUser(email, password, type, KioskKitController.this);
                }
            }
        };
        executeDPConnectionTask(runnable);
    }

    /**
     * To link the current device with a publisher account using a SAML response.
     */
    public void linkDeviceWithUserForSamlConnection(final String samlResponse)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                if (TextUtils.isEmpty(samlResponse))
                {
                    performAccountLinked("", ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
                else
                {
                    // A SAML link has no credentials, so the pending account holds empty strings
                    // with the default connection type.
                    _tmpAccount = new Account("", "", Account.ConnectionType.AvePublishingType);
                    _connectionHelper.linkDeviceWithUserForSamlConnection(samlResponse, KioskKitController.this);
                }
            }
        };
        executeDPConnectionTask(runnable);
    }

    /**
     * to get a list of purchase data of subscription's purchase that are not yet validate
     */
    public List<PurchaseData> loadSubscriptionsPurchasing()
    {
        List<PurchaseData> purchases = new ArrayList<>();


        try
        {
            SharedPreferences sharedPref = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            // A missing preference defaults to an empty JSON object, which yields an empty list.
            String pendingSubscriptions = sharedPref.getString("SubscriptionsPendingKey", "{}");
            HashMap<String, Object> jsonObject = JSONUtils.dictionaryWithJSONString(pendingSubscriptions);
            List<HashMap> payloads = null;
            if (jsonObject.containsKey("SubscriptionsPendingMapKey"))
            {
                payloads = (List<HashMap>) jsonObject.get("SubscriptionsPendingMapKey");
            }
            if (payloads != null)
            {
                for (HashMap payload : payloads)
                {
                    PurchaseData purchaseData = transformToTransactionData(payload);
                    // Payloads that cannot be turned into purchase data are skipped.
                    if (purchaseData != null)
                        purchases.add(purchaseData);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return purchases;
    }

    public void logProductRestored(String productId, String userCredential, ConnectionError connectionError)
    {
        String errorMessage;
        if (connectionError != null && ConnectionError.isSuccess(connectionError))
        {
            errorMessage = "restore ProductToCurrentAccount RESULT_OK";
        }
        else
        {
            // Connection failures and timeouts are logged as service unavailable. Any other error,
            // or a null one, is logged as not OK together with its message.
            if (connectionError != null && (connectionError.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || connectionError.getType() == ConnectionError.ConnectionErrorType.TimeOutError))
            {
                errorMessage = "restore ProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE";
            }
            else
            {
                errorMessage = "restore ProductToCurrentAccount RESULT_NOT_OK : " + (connectionError != null ? connectionError.getMessage() : null);
            }
        }
        Log.w("KioskKitController", errorMessage);
    }

    public void logRemoteReadingHistoryForSource(@NonNull final ReadingHistoryData readingHistoryData)
    {
        // Captured before the asynchronous request, so the reading end time does not include the
        // time spent waiting for the response.
        final long readEnd = getRelativeUTC();

        requestRemoteUserDataByKey(RemoteUserDataInfo.Types.READING_HISTORY, readingHistoryData.getIssueID(), new KioskKitRemoteUserDataRetrievedListener()
        {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int requestOffset, int requestLimit, int totalItemsCount, @Nullable ConnectionError connectionError, @Nullable Collection<RemoteUserData> remoteUserDatas)
            {
                // Fetch current metadata if existing
                String metadataString = null;
                if (remoteUserDatas != null && remoteUserDatas.size() > 0)
                {
                    // Only the first stored record for this issue is merged; any others are
                    // ignored.
                    RemoteUserData remoteUserData = remoteUserDatas.iterator().next();
                    metadataString = remoteUserData.getMetadata();
                }

                // Merge metaData
                String mergedMetadata = RemoteUserData.mergeReadingHistoryMetaData(metadataString, readingHistoryData, readEnd);

                // Prepare to enqueue or put in database
                Collection<RemoteUserDataInfo> remoteUserDataInfos = new ArrayList<>();
                remoteUserDataInfos.add(new RemoteUserDataInfo(readingHistoryData.getIssueID(), mergedMetadata, getRelativeUTC()));
                // Only a NoConnectionError queues the data for later sending. Success, a null
                // error and every other error write it directly.
                if (connectionError != null && connectionError.getType().equals(ConnectionError.ConnectionErrorType.NoConnectionError))
                {
                    enqueueRemoteUserDataCollection(RemoteUserDataInfo.Types.READING_HISTORY, remoteUserDataInfos);
                }
                else
                {
                    KioskKitController.this.putRemoteUserDatas(RemoteUserDataInfo.Types.READING_HISTORY, remoteUserDataInfos);
                }
            }
        });
    }

    /**
     * To check is the specified email is already bound to a publisher account
     */
    public void lookUpUserAccount(String email)
    {
        lookUpUserAccount(email, Account.ConnectionType.AvePublishingType);
    }

    /**
     * To check is the specified email is already bound to a publisher account
     */
    public void lookUpUserAccount(final String email, @NonNull final Account.ConnectionType type)
    {
        Runnable runnable = new Runnable()
        {
            public void run()
            {
                // Email must not be null, because length() is called on it inside the task. An
                // empty email is reported as a bad-parameter error without any request.
                if (email.length() > 0)
                {
                    _connectionHelper.lookupUser(email, type, KioskKitController.this);
                }
                else
                {
                    performAccountFounded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.BadParameterError));
                }
            }
        };
        executeDPConnectionTask(runnable);
    }

    public void notifyApplicationPaused()
    {
        _connectionHelper.notifyApplicationPaused();
    }

    public void notifyApplicationResumed(@NonNull final KioskKitResumeListener listener) {
        _connectionHelper.notifyApplicationResumed(new ResumeListener() {

            @Override
            public void onAccountRemotelyDisconnected() {
                // The listener decides. Only a true result closes the local session with the
                // stored credentials, and that result comes back through onAccountUnlinked because
                // this controller is the listener.
                if (listener.onAccountRemotelyDisconnected()) {

                    // close the current session
                    Account.ConnectionType connectionType = getUserData().getAccount().getConnectionType();
                    _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), connectionType, KioskKitController.this);
                }

            }
        });
    }

    /**
     * Return number of purchased issues.
     */
    public long numberOfPurchasedIssues() {
        // Return the number of acquired issues
        HashMap<String, Object> filterParams = new HashMap<String, Object>();
        // Counts acquired issues whether or not they are in the library.
        filterParams.put("acquired", true);
        return _dataController.getIssueDao().countQuery(filterParams, null);
    }

    /**
     * Return number of in library issues.
     */
    public long numberOfinLibraryIssues() {
        // Return the number of acquired issues in the library
        HashMap<String, Object> filterParams = new HashMap<String, Object>();
        filterParams.put("acquired", true);
        // Both filters apply, so this count never exceeds numberOfPurchasedIssues: with 10
        // acquired issues, 4 of them in the library, this returns 4 and the other returns 10.
        filterParams.put("inLibrary", true);

        return _dataController.getIssueDao().countQuery(filterParams, null);
    }

    @Override
    public void onAccountCreationFinished(ConnectionError error) {

        performAccountCreated(error);

    }

    @Override
    public void onAccountLinked(ConnectionError error) {

        // Read before the reset below, because _tmpAccount is cleared whether or not the link
        // succeeded.
        String login = null;
        if (_tmpAccount != null) {
            login = _tmpAccount.getMail();
        }

        if (ConnectionError.isSuccess(error)) {

            performLoginCompleted();

            // Deprecated switch, read on every successful link.
            if (REQUEST_ALL_TITLES) {
                requestAllTitles();
            }

            // Linking clears the local remote user data before syncing, while a plain connection
            // only syncs.
            clearAndSynchronizeRemoteUserData();
        }
        _tmpAccount = null;
        performAccountLinked(login, error);
    }

    @Override
    public void onAccountUnlinked(ConnectionError error) {

        // Acquired issues and subscriptions are reset before session data is refreshed and before
        // listeners hear about the unlink, so they never see the old user's purchases.
        resetAllAcquiredIssues();
        resetAllSubscribedProducts();
        refreshSessionData();
        clearAndSynchronizeRemoteUserData();

        performAccountUnlinked(error);
    }

    @Override
    public void onAddInUserLibraryIssuesFinished(List<String> issueIds, int orderId, ConnectionError error) {
        // The full library is requested again whatever the error, so local state follows the
        // server after any add.
        requestUserLibrary();
    }

    @Override
    public void onAllIssuesFinished(final String titleId, final List<IssueInfo> issueInfoList,
            ConnectionError error) {

        // A successful response with an empty list also goes to performError, with the success
        // error object.
        if (ConnectionError.isSuccess(error) && issueInfoList.size() != 0) {

            new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    Title title = getTitleWithId(titleId);
                    updateIssuesInDatabase(title, issueInfoList, true);

                    return null;
                }

                @Override
                protected void onPostExecute(Void o) {
                    super.onPostExecute(o);
                    // The request type and date are read when the task completes, not when the
                    // request was sent, so a request issued in the meantime decides which branch
                    // runs.
                    switch (_issueRequest) {
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, 2);
                            break;
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, 1);
                            break;
                        default:
                            break;
                    }

                    performIssueListUpdated();
                }
            }.submit();

        } else {
            performError(error);
        }

    }

    @Override
    public void onConnectionEtablished(ConnectionError error) {

        // An already existing session is handled the same way as a successful connection.
        if (ConnectionError.isSuccess(error)
                || error.getType() == ConnectionError.ConnectionErrorType.SessionExistError) {
            performLoginCompleted();
            refreshSessionData();

            synchronizeRemoteUserData();

        } else {
            performLoginFailed(error);
        }

        // Checked apart from the branch above, so a bad login first reports a login failure and
        // then, while the device is linked, starts a new connect().
        if (error.getType() == ConnectionError.ConnectionErrorType.BadLoginError) {
            if (isLinked()) {

                LogEvent logEvent = new LogEvent.LogEventBuilder(LogEvent.INFO).addTag("session").message("KioskKitController.onConnectionEtablished bad login error").build();
                BusProvider.getInstance().post(logEvent);

                connect();

            }
        }
    }

    @Override
    public void onConnectionHelperInitialized(boolean initialized) {

        initializeInAppStoreManager();

        // Both flags are set before the cache cleanup starts, so the initialized listeners below
        // read the final value.
        _isInitialized = initialized;
        _isInitializationInProgress.set(false);

        cleanCacheAsync(new Runnable() {

            @Override
            public void run() {

                if (_onKioskKitInitializedListeners != null) {

                    Iterator<OnKioskKitInitializedListener> onKioskKitInitializedListener = _onKioskKitInitializedListeners.iterator();

                    while (onKioskKitInitializedListener.hasNext()) {
                        OnKioskKitInitializedListener listener = onKioskKitInitializedListener.next();
                        listener.onKioskKitInitialized(_isInitialized);
                    }

                    // Initialized listeners are one-shot: each notification empties the list.
                    _onKioskKitInitializedListeners.clear();
                }

                // Deferred requests run only after the initialized listeners have been called, and
                // only once; the list is emptied afterwards.
                Iterator<Runnable> requests = _pendingDPConnectionRequest.iterator();

                while (requests.hasNext()) {
                    Runnable runnable = requests.next();
                    runnable.run();
                }

                _pendingDPConnectionRequest.clear();

            }
        });

    }

    @Override
    public void onDemoEnabled() {
        // Demo mode is reported to listeners as an error.
        ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(
                ConnectionError.ConnectionErrorType.DemoEnable);
        performError(error);
    }

    @Override
    public void onGetUserLibraryIssuesFinished(List<IssueInfo> userLibraryIssues, int userLibrarySize,
            ConnectionError error) {
        onIssueInLibraryGot(userLibraryIssues, userLibrarySize, error, null);
    }

    public void onIssueInLibraryGot(final List<IssueInfo> userLibraryIssues, final int userLibrarySize, final ConnectionError error, final KioskKitIssuesPaginatedListener issuesPaginatedListener) {

        if (ConnectionError.isSuccess(error)) {

            new BaseAsyncTask<Void, Void, List<Issue>>() {

                @Override
                protected List<Issue> doInBackground(Void... voids) {

                    // Read before the transform and the save below, so this is the library as
                    // stored before this response is merged.
                    List<Issue> issuesFromDb = getInLibraryIssues(-1, -1);

                    IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, userLibraryIssues);
                    transformer.transform();

                    List<Issue> issueToSave = transformer.getIssuesToSave();
                    List<Source> sourcesToSave = transformer.getSourcesToSave();
                    List<String> skusToUpdate = transformer.getSkusToUpdate();

                    List skus = requestSkusInternal(skusToUpdate);

                    updateSkusForIssues(skus, issueToSave);

                    saveIssuesAndSources(userLibraryIssues, true, issueToSave, sourcesToSave);

                    // issues no longer in the remote library
                    issuesFromDb.removeAll(issueToSave);
                    saveIssues(issuesFromDb);
                    performRemoveListIssue(issuesFromDb);

                    // Handed to onPostExecute, where the default branch passes it to the paginated
                    // listener.
                    return issueToSave;
                }

                @Override
                protected void onPostExecute(List<Issue> notUsed) {
                    super.onPostExecute(notUsed);

                    switch (_issueRequest) {
                        case ControllerIssueRequestMonth:
                            updateIssueInDate(_issueRequestDate, 2);
                            break;
                        case ControllerIssueRequestYear:
                            updateIssueInDate(_issueRequestDate, 1);
                            break;
                        default:
                            // The paginated listener is only called on this default path. Month
                            // and year requests never reach it on success, although the error path
                            // below always calls it.
                            if (issuesPaginatedListener != null) {
                                issuesPaginatedListener.onIssuesUpdated(null, notUsed, userLibrarySize, error);
                            }
                            performIssueListUpdated();
                            break;
                    }
                }
            }.submit();

        } else {
            if (issuesPaginatedListener != null) {
                // On failure the listener gets null issues but still the size passed in by the
                // caller.
                issuesPaginatedListener.onIssuesUpdated(null, null, userLibrarySize, error);
            }
            // Inform listeners an error operate
            performError(error);
        }

    }

    @Override
    public void onIssueSourceFinished(final String issueId, final String sourceURLString,
            final String idSource, final String subjectId,
            final ConnectionError error,
            final List<ZavePart> parts) {

        Issue issue = getIssue(issueId);

        // save the new url in the first source when it is a content source
        List<Source> allSource = CollectionsUtils.collectionToList(issue.getForeignSources());
        Iterator<Source> iterator = allSource.iterator();
        if (iterator.hasNext()) {
            Source source = iterator.next();
            if (source.getType() == SourceInfo.SourceType.CONTENT) {
                source.setUrl(sourceURLString);
                saveSource(source);
            }
        }

    }

    @Override
    public void onIssuesMetadataFinished(HashMap<String, Object> param, ConnectionError error) {
    }

    @Override
    public void onLookUpAccountFinished(ConnectionError error) {
        performAccountFounded(error);
    }

    public void onMetadataValueFinished(HashMap<String, Object> param, ConnectionError error) {
    }

    @Override
    public void onNotificationSubscribed(ConnectionError error) {
    }

    @Override
    public void onNotificationUnsubscribed(ConnectionError error) {
    }

    public void onProductAdded(final String productId, String sku, ConnectionError error) {
        // Three outcomes are logged: success, service unavailable for connection or timeout
        // errors, and not OK for everything else, including a null error.
        Log.w("KioskKitController", (error != null && (ConnectionError.isSuccess(error))) ? "addProductToCurrentAccount RESULT_OK"
                : (error != null && (error.getType() == ConnectionError.ConnectionErrorType.ConnectionCouldNotBeEstablishedError || error.getType() == ConnectionError.ConnectionErrorType.TimeOutError)) ? "addProductToCurrentAccount RESULT_SERVICE_UNAVAILABLE"
                : "addProductToCurrentAccount RESULT_NOT_OK " + (error != null ? error.getMessage() : null));
    }

    @Override
    public void onRemoveFromUserLibraryIssuesFinished(List<String> issueIds, int orderId, ConnectionError error) {
        // Same as after an add: the library is reloaded whatever the error.
        requestUserLibrary();
    }

    @Override
    public void onTransactionRestored(ConnectionError error, String productIdentifier) {
    }

    @Override
    public void onUserSubscriptionsFinished(final String publisherId,
            List<ProductInfo> newUserSubscriptions,
            ConnectionError error) {

        if (ConnectionError.isSuccess(error)) {

            new BaseAsyncTask<Void, Void, Void>() {

                @Override
                protected Void doInBackground(Void... voids) {

                    Title pub = getTitleWithId(publisherId);
                    // An unknown title leaves the user data untouched, yet onPostExecute still
                    // reports subscriptions as updated.
                    if (pub != null) {

                        List<Product> products = getProductsFromTitle(pub.getId());
                        List<String> skus = new ArrayList<String>();
                        List<Product> productsToSave = new ArrayList<Product>();

                        // Every product of this title is first dropped from the subscribed set and
                        // then only the returned ones are added back, so the call replaces this
                        // title's subscriptions and leaves other titles alone. For example, stored
                        // {A, B, X}, where A and B belong to the title and the response holds only
                        // B, gives {B, X}.
                        for (Product product : products) {
                            _connectionHelper.getUserData().getSubscribedProducts().remove(product.getId());
                        }

                        for (ProductInfo productInfo : newUserSubscriptions) {
                            _connectionHelper.getUserData().getSubscribedProducts()
                                    .add(productInfo.getProductId());
                            skus.add(productInfo.getSku());
                        }

                        // The subscribed set is persisted before the SKU request, so it holds even
                        // if the later steps fail.
                        _connectionHelper.getUserData().save();

                        List skusInfo = requestSkusInternal(skus);

                        updateSkusForProducts(skusInfo, productsToSave);

                        updateProductsInDatabase(productsToSave);
                    }

                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    super.onPostExecute(result);
                    performSubscriptionsUpdated();
                }
            }.submit();

        } else {

            performError(error);
            // performError always runs; the log line depends only on LOG_ENABLE.
            if (LOG_ENABLE) {
                Log.e("KioskKitController", "AllsubscriptionsDidFinish Error:" + error.getMessage());
            }
        }
    }

    public List<Issue> performLibraryIssuesSearchWithTerm(String term) {
        HashMap<String, Object> filterParams = new HashMap<String, Object>();
        filterParams.put("inLibrary", true);
        // Only issues flagged in library are searched.
        List<Issue> searchResult = getIssues(-1, -1, filterParams, null, "publicationDate", false);
        List<String> valueToSearch = getAllTerms(term);
        List<Issue> finalIssues = new ArrayList<Issue>();
        if (searchResult != null) {
            Iterator<Issue> iterator = searchResult.iterator();
            while (iterator.hasNext()) {
                Issue issue = iterator.next();
                boolean containsTerm = false;
                Iterator<String> valueIterator = valueToSearch.iterator();
                while (valueIterator.hasNext()) {
                    String value = valueIterator.next();
                    // Name and description are lowercased with the default locale, but terms are
                    // used as given, so a match on these fields needs lowercase terms.
                    String issueName = issue.getName().toLowerCase(Locale.getDefault());
                    String issueDescription = issue.getDescription().toLowerCase(Locale.getDefault());
                    // Any single term is enough to match; metadata is searched only when no term
                    // hits the name or the description.
                    if (issueName.contains(value) || issueDescription.contains(value)) {
                        containsTerm = true;
                        break;
                    }
                }
                if (!containsTerm) {
                    containsTerm = containsTermInMetadata(issue.getMetaDatas(), valueToSearch);
                }
                if (containsTerm) {
                    finalIssues.add(issue);
                }
            }
        }
        return finalIssues;
    }

    /**
     * perform a local categories search with the term
     *
     * @param term
     * @return
     */
    public List<Category> performLocalCategorySearchWithTerm(String term) {
        List<Category> finalCategories = new ArrayList<Category>();
        List<Category> searchResult = getCategories();
        List<String> valueToSearch = getAllTerms(term);
        if (searchResult != null) {
            Iterator<Category> iterator = searchResult.iterator();
            while (iterator.hasNext()) {
                Category category = iterator.next();
                boolean containsTerm = false;
                Iterator<String> valueIterator = valueToSearch.iterator();
                while (valueIterator.hasNext()) {
                    String value = valueIterator.next();
                    // Same matching as the issue search: any term in the lowercased name or
                    // description, else metadata.
                    String categoryName = category.getName().toLowerCase(Locale.getDefault());
                    String categoryDescription = category.getDescription().toLowerCase(Locale.getDefault());
                    if (categoryName.contains(value) || categoryDescription.contains(value)) {
                        containsTerm = true;
                        break;
                    }
                }

                if (!containsTerm) {
                    containsTerm = containsTermInMetadata(category.getMetaDatas(), valueToSearch);
                }

                if (containsTerm) {
                    finalCategories.add(category);
                }
            }
        }
        return finalCategories;
    }

    /**
     * Perform a local search with the term.
     *
     * @param searchTerm
     * @return
     */
    public List<Issue> performLocalIssueSearchWithTerm(String searchTerm) {
        List<Issue> issues = new ArrayList<Issue>();
        // Unlike the library search, this covers every stored issue.
        List<Issue> searchResult = getAllIssues();
        List<String> valueToSearch = getAllTerms(searchTerm);
        if (searchResult != null) {
            Iterator<Issue> iterator = searchResult.iterator();
            while (iterator.hasNext()) {
                Issue issue = iterator.next();
                boolean containsTerm = false;
                Iterator<String> valueIterator = valueToSearch.iterator();
                while (valueIterator.hasNext()) {
                    String value = valueIterator.next();
                    String issueName = issue.getName().toLowerCase(Locale.getDefault());
                    String issueDescription = issue.getDescription().toLowerCase(Locale.getDefault());
                    if (issueName.contains(value) || issueDescription.contains(value)) {
                        containsTerm = true;
                        break;
                    }
                }

                if (!containsTerm) {
                    containsTerm = containsTermInMetadata(issue.getMetaDatas(), valueToSearch);
                }

                if (containsTerm) {
                    issues.add(issue);
                }
            }
        }

        return issues;
    }

    /**
     * Same as {@link #performLocalIssueSearchWithTerm(String)}.
     *
     * @param term
     * @return
     */
    public List<Issue> performLocalSearchWithTerm(String term) {
        return performLocalIssueSearchWithTerm(term);
    }

    /**
     * perform a local titles search with the term
     *
     * @param term
     * @return
     */
    public List<Title> performLocalTitleSearchWithTerm(String term) {
        List<Title> finalTitles = new ArrayList<Title>();

        List<Title> searchResult = getTitles();

        List<String> valueToSearch = getAllTerms(term);

        if (searchResult != null) {
            Iterator<Title> iterator = searchResult.iterator();
            while (iterator.hasNext()) {
                Title title = iterator.next();
                boolean containsTerm = false;
                Iterator<String> valueIterator = valueToSearch.iterator();
                while (valueIterator.hasNext()) {
                    String value = valueIterator.next();
                    // Same matching as the issue search: any term in the lowercased name or
                    // description, else metadata.
                    String titleName = title.getName().toLowerCase(Locale.getDefault());
                    String titleDescription = title.getDescription().toLowerCase(Locale.getDefault());
                    if (titleName.contains(value) || titleDescription.contains(value)) {
                        containsTerm = true;
                        break;
                    }
                }

                if (!containsTerm) {
                    containsTerm = containsTermInMetadata(title.getMetaDatas(), valueToSearch);
                }

                if (containsTerm) {
                    finalTitles.add(title);
                }
            }
        }
        return finalTitles;
    }

    protected void putRemoteUserData(@NonNull RemoteUserDataInfo.Types type, @NonNull String key, long timestamp, String value) {

        List<RemoteUserDataInfo> infos = new ArrayList<RemoteUserDataInfo>();
        // Wraps a single value so it follows the same path as a batch.
        infos.add(new RemoteUserDataInfo(key, value, timestamp));

        putRemoteUserDatas(type, infos);
    }

    protected void putRemoteUserDatas(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> values) {

        Collection<RemoteUserData> datas = new ArrayList<RemoteUserData>();

        for (RemoteUserDataInfo value : values) {
            datas.add(new RemoteUserData(type, value));
        }

        // The local store is always written first. The server gets the values now when connected,
        // otherwise they are queued for later.
        _dataController.getRemoteUserDataDao().createOrUpdate(datas);

        if (isConnected()) {
            _connectionHelper.putRemoteUserData(type, values);
        } else {
            enqueueRemoteUserDataCollection(type, values);
        }
    }

    /**
     * Remove issues from the user library.
     *
     * @param issues
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues) {
        // With this controller as listener, the result lands in
        // onRemoveFromUserLibraryIssuesFinished, which requests the library again.
        removeIssuesFromUserLibrary(issues, this);
    }

    /**
     * Remove issues from the user library.
     *
     * @param issues
     * @param displayInLibraryIssuesListener
     */
    public void removeIssuesFromUserLibrary(final List<? extends Issue> issues, final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        executeDPConnectionTask(new Runnable() {

            @Override
            public void run() {

                List<String> issuesIds = new ArrayList<String>();
                List<Issue> issuesToUpdate = new ArrayList<Issue>();

                for (Issue issue : issues) {
                    // Every issue is marked out of library and saved locally, including issues
                    // without an id. Only issues with an id are sent to the server.
                    issue.setInLibrary(false);
                    issuesToUpdate.add(issue);

                    if (issue.getId() != null) {
                        issuesIds.add(issue.getId());
                    }
                }

                // Saved locally before the remote call, so the local library changes even if the
                // remote removal fails.
                saveIssues(issuesToUpdate);

                _connectionHelper.removeIssuesFromUserLibrary(issuesIds, displayInLibraryIssuesListener);
            }
        });
    }

    /**
     * Remove a <code>KioskKitConnectionListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitConnectionListener</code> instance.
     */
    public void removeKioskKitConnectionListener(final KioskKitConnectionListener listener) {
        // Removes only one occurrence, so a listener added twice stays registered once.
        if (_kioskKitConnectionListeners.contains(listener) == true) {
            _kioskKitConnectionListeners.remove(listener);
        }
    }

    /**
     * Remove a <code>KioskKitControllerListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitControllerListener</code> instance.
     */
    public void removeKioskKitControllerListener(final KioskKitControllerListener listener) {
        if (_kioskKitControllerListeners.contains(listener) == true) {
            _kioskKitControllerListeners.remove(listener);
        }
    }

    /**
     * Remove a <code>KioskKitFeaturedItemsListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitFeaturedItemsListener</code> instance.
     */
    public void removeKioskKitFeaturedItemsListener(final KioskKitFeaturedItemsListener listener) {
        if (_kioskKitFeaturedItemsListeners.contains(listener) == true) {
            _kioskKitFeaturedItemsListeners.remove(listener);
        }
    }

    /**
     * Remove a <code>KioskKitIssuesWithSimpleQueryListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitIssuesWithSimpleQueryListener</code> instance.
     */
    public void removeKioskKitIssuesWithSimpleQueryListener(
            final KioskKitIssuesWithSimpleQueryListener listener) {
        if (_kioskKitIssuesWithSimpleQueryListeners.contains(listener) == true) {
            _kioskKitIssuesWithSimpleQueryListeners.remove(listener);
        }
    }

    /**
     * Remove a <code>KioskKitIssuesSearchListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitIssuesSearchListener</code> instance.
     */
    public void removeKioskKitSearchIssuesListener(final KioskKitIssuesSearchListener listener) {
        if (_kioskKitIssuesSearchListeners.contains(listener) == true) {
            _kioskKitIssuesSearchListeners.remove(listener);
        }
    }

    /**
     * Remove a <code>KioskKitTitlesListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitTitlesListener</code> instance.
     */
    public void removeKioskKitTitlesListener(final KioskKitTitlesListener listener) {
        if (_kioskKitTitlesListeners.contains(listener) == true) {
            _kioskKitTitlesListeners.remove(listener);
        }
    }

    /**
     * Remove a <code>KioskKitRemoteUserDataSynchronisationListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitRemoteUserDataSynchronisationListener</code> instance.
     */
    public void removeRemoteUserDataSynchronisationListener(
            final KioskKitRemoteUserDataSynchronisationListener listener) {

        // Removal locks on the list itself, unlike the other remove methods.
        synchronized (_remoteUserDataSyncListeners) {
            _remoteUserDataSyncListeners.remove(listener);
        }
    }

    /**
     * Remove a <code>KioskKitSubscriptionsListener</code> from the controller listeners list.
     *
     * @param listener
     *            A <code>KioskKitSubscriptionsListener</code> instance.
     */
    public void removekioskKitSubscriptionsListener(
            final KioskKitSubscriptionsListener listener) {
        if (_kioskKitSubscriptionsListeners.contains(listener) == true) {
            _kioskKitSubscriptionsListeners.remove(listener);
        }
    }

    /**
     * Ask the server for the account's metadatas.
     *
     * @param metadatasListener Optional listener notified with the retrieved metadatas.
     */
    public void requestAccountMetadatas(final KioskKitMetadatasListener metadatasListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getAccountMetadatas(new AccountMetadatasListener()
                {
                    @Override
                    public void onAccountMetadatasRetrieved(ConnectionError connectionError, String metadatas)
                    {
                        // The listener is optional. Without it the metadatas are fetched and then
                        // dropped.
                        if (metadatasListener != null)
                        {
                            metadatasListener.onMetadatasRetrieved(metadatas, connectionError);
                        }
                    }
                });
            }
        });
    }

    /**
     * Retrieve all {@link Category} from web service, fill the database
     * with the result, then return the result.
     *
     * @param page                            Current page.
     * @param categoriesPerPage               Number of {@link Category} for each page.
     * @param kioskKitCategoriesListener Listener called when the service call stops.
     */
    public void requestAllCategories(final int page, final int categoriesPerPage, final KioskKitCategoriesListener kioskKitCategoriesListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getAllCategories(new AllCategoriesListener()
                {
                    @Override
                    public void onAllCategoriesFinished(List<CategoryInfo> categoriesInfo, final int outputFlags, final ConnectionError error)
                    {
                        if (ConnectionError.isSuccess(error))
                        {

                            // The task splits delivery in two. The listener first gets the
                            // transformed list through onRequestCategoriesGot on the UI handler,
                            // and the database is written afterwards. onRequestCategoriesPersisted
                            // follows once the write is done.
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Category> categories;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // Transform CategoryInfo with id to Category with id
                                    categories = transformCategoryInfoToCategory(categoriesInfo);
                                    // Without a listener there is no UI handshake, and the
                                    // database is written right away.
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        Runnable notifyUITask = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // The listener gets its own copy of the list,
                                                // because the background thread goes on to delete
                                                // and save from the same categories list.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<>(categories), outputFlags, error);
                                                // Setting hasNotifyUI and checking
                                                // hasDBUpdateReached under the same lock as the
                                                // waiter prevents a lost wakeup. If this runs before
                                                // the background thread starts waiting, the waiter
                                                // sees hasNotifyUI set and never waits. If it runs
                                                // after, the notify releases the waiter.
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        // The callback is posted, not run inline, so it runs on
                                        // the UI handler while this thread goes on to wait.
                                        SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                        try
                                        {
                                            // hasDBUpdateReached is set under the lock before the
                                            // wait. A UI callback that runs later then knows it
                                            // must notify. A UI callback that already ran has set
                                            // hasNotifyUI, so the wait is skipped.
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get())
                                                {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    // delete root categories that exist in local database but are not returned by this service
                                    deleteNonPresentRootCategories(categories);
                                    // Insert or update all categories in local database
                                    saveCategories(categories);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        // This receives the same list that was saved, and it comes
                                        // after doInBackground has finished deleting and saving.
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, outputFlags, error);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            if (kioskKitCategoriesListener != null)
                            {
                                // On failure the listener gets only onRequestCategoriesGot with a
                                // null list. onRequestCategoriesPersisted is never called and the
                                // database is left as it was.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, outputFlags, error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * This calls the connection helper directly on the calling thread and does not go through
     * executeDPConnectionTask. The listener gets null, never an empty list, when the response has
     * no entries.
     */
    public void requestAllRemoteUserData(@NonNull final RemoteUserDataInfo.Types userDataType, final int page, final int pageSize,
                                     @NonNull final KioskKitRemoteUserDataRetrievedListener listener)
    {
        _connectionHelper.getAllRemoteUserData(userDataType, page, pageSize, new RemoteUserDataInfoRetrievedListener()
        {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types userDataType, int page, int pageSize, int totalPages, @NonNull ConnectionError error, Collection<RemoteUserDataInfo> remoteUserData)
            {
                List<RemoteUserData> remoteUserDataList = null;
                // Each entry is wrapped with the userDataType passed back by the response, not the
                // one in the request.
                if (remoteUserData != null && !remoteUserData.isEmpty())
                {
                    remoteUserDataList = new ArrayList<>(remoteUserData.size());
                    for (RemoteUserDataInfo remoteUserDataInfo : remoteUserData)
                    {
                        remoteUserDataList.add(new RemoteUserData(userDataType, remoteUserDataInfo));
                    }
                }
                listener.onUserDataRetrieved(userDataType, page, pageSize, totalPages, error, remoteUserDataList);
            }
        });
    }

    /**
     * Retrieve all {@link Title} from web service.
     */
    public void requestAllTitles()
    {
        requestAllTitles(null);
    }

    /**
     * Retrieve all {@link Title} from web service.
     *
     * @param allTitlesListener Listener called when the service call stops.
     */
    public void requestAllTitles(@Nullable final AllTitlesListener allTitlesListener)
    {
        // The defaults are: titlesWithPurchasesOnly false, limit -1, offset -1, and clearing
        // differences.
        requestAllTitles(false, -1, -1, true, allTitlesListener);
    }

    public void requestAllTitles(final boolean titlesWithPurchasesOnly, final int limit, final int offset,
                                 final boolean clearDifferences, @Nullable final AllTitlesListener allTitlesListener)
    {
        executeDPConnectionTask(new AllTitlesRequest(this, titlesWithPurchasesOnly, limit, offset, clearDifferences, allTitlesListener));

    }


    /**
     * Request all titles from service
     *
     * @param titleServiceListener Optional listener notified with the retrieved titles.
     */
    public void requestAllTitlesFromService(TitleServiceListener titleServiceListener)
    {
        // The defaults are: localOnly false, page -1, titles per page -1, and allMagazines true.
        // allMagazines is passed as clearDifferences.
        this.requestAllTitlesFromService(false, -1, -1, true, titleServiceListener);
    }

    /**
     * Request all titles from service
     *
     * @param page                 The pagination index (page to retrieve)
     * @param titleServiceListener Optional listener notified with the retrieved titles.
     */
    public void requestAllTitlesFromService(final boolean localOnly, final int page, final int titlePerPage, final boolean allMagazines, final TitleServiceListener titleServiceListener)
    {
        requestAllTitles(localOnly, page, titlePerPage, allMagazines, new AllTitlesListener()
        {
            @Override
            public void onAllTitlesFinished(List<TitleInfo> titles, ConnectionError error)
            {
                // result is never null. It is empty on error or when the service returned no
                // titles, and the error is passed along so callers can tell these cases apart.
                List<Title> result = new ArrayList<>();
                if (ConnectionError.isSuccess(error) && titles != null)
                {
                    for (TitleInfo title : titles)
                    {
                        result.add(Title.getTitleFromTitleInfo(title));
                    }
                }

                if (titleServiceListener != null)
                {
                    titleServiceListener.onRequestTitlesGot(result, error);
                }
            }
        });
    }


    /**
     * Retrieve all User subscriptions.
     */
    public void requestApplicationUserSubscriptions()
    {
        requestApplicationUserSubscriptions(null);
    }

    /**
     * Retrieve all User subscriptions.
     *
     * @param allUserSubscriptionsListener Listener called when the service call stops
     */
    public void requestApplicationUserSubscriptions(@Nullable final AllUserSubscriptionsListener allUserSubscriptionsListener)
    {
        executeDPConnectionTask(new ApplicationUserSubscriptionsRequest(this, allUserSubscriptionsListener));
    }

    /**
     * Method to request a list of categories from the REST API.
     * see the getCategoriesByIds method in connection helper interface
     *
     * @param categoryIDs Ids of the requested categories.
     * @param kioskKitCategoriesListener Optional listener called when the service call stops.
     */
    public void requestCategoriesByIDs(final List<String> categoryIDs, final KioskKitCategoriesListener kioskKitCategoriesListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getCategoriesByIds(categoryIDs, new CategoriesByIdsListener()
                {
                    @Override
                    public void onCategoriesByIdsFinished(List<CategoryInfo> categoriesInfo, final int outputFlags, ConnectionError error)
                    {
                        if (ConnectionError.isSuccess(error))
                        {
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Category> categories = new ArrayList<>();
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // If the response list is null, nothing is persisted and
                                    // onRequestCategoriesGot is never sent.
                                    // onRequestCategoriesPersisted still fires, with an empty
                                    // list.
                                    if (categoriesInfo != null)
                                    {
                                        // Transform CategoryInfo with id to Category with id
                                        categories.addAll(transformCategoryInfoToCategory(categoriesInfo));
                                        for (Category category : categories)
                                        {
                                            // If a category is already stored with a non-null
                                            // parent, that stored parent replaces whatever parent
                                            // the transformed category carries. This way a fetch
                                            // by id keeps the local parent link.
                                            Category persistentCategory = getCategoryWithIdFromDatabase(category.getId());
                                            if (persistentCategory != null && persistentCategory.getCategoryParent() != null)
                                            {
                                                category.setCategoryParent(persistentCategory.getCategoryParent());
                                            }
                                        }
                                        // Notify UI
                                        if (kioskKitCategoriesListener != null)
                                        {
                                            Runnable notifyUITask = new Runnable()
                                            {
                                                @Override
                                                public void run()
                                                {
                                                    // Unlike the all-categories and navigation-menu
                                                    // requests, this passes the same list the background
                                                    // thread goes on to save.
                                                    kioskKitCategoriesListener.onRequestCategoriesGot(categories, outputFlags, error);

                                                    synchronized (dbUpdateLock)
                                                    {
                                                        hasNotifyUI.set(true);
                                                        if (hasDBUpdateReached.get())
                                                        {
                                                            dbUpdateLock.notify();
                                                        }
                                                    }
                                                }
                                            };
                                            // The wait below holds the save back until this posted
                                            // callback has run or the 5000 ms bound has passed.
                                            SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                            try
                                            {
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasDBUpdateReached.set(true);
                                                    if (!hasNotifyUI.get())
                                                    {
                                                        dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                    }
                                                }
                                            }
                                            catch (InterruptedException e)
                                            {
                                                e.printStackTrace();
                                            }
                                        }
                                        // Insert or update all categories in local database
                                        if (categories != null && !categories.isEmpty())
                                        {
                                            saveCategories(categories);
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, outputFlags, error);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            // On failure only onRequestCategoriesGot is sent, with a null list.
                            // Nothing is persisted, and onRequestCategoriesPersisted is not
                            // called.
                            if (kioskKitCategoriesListener != null)
                            {
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, outputFlags, error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Method to load all {@link Category} for the navigation menu.
     *
     * @param kioskKitCategoriesListener Optional listener called when the service call stops.
     */
    public void requestCategoriesForNavigationMenu(@Nullable final KioskKitCategoriesListener kioskKitCategoriesListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getNavigationMenu(new NavigationMenuListener()
                {
                    @Override
                    public void onNavigationMenuRetrieved(final List<?> menuCategoriesList, final int scope, final ConnectionError error)
                    {
                        if (ConnectionError.isSuccess(error))
                        {
                            // This cast requires the navigation menu result to be an ArrayList of
                            // CategoryInfo. Any other list type throws ClassCastException here.
                            final ArrayList<CategoryInfo> menuCategoriesInfo = (ArrayList<CategoryInfo>) menuCategoriesList;
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private List<Category> categories;
                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // Transform CategoryInfo with id to Category with id
                                    categories = transformCategoryInfoToCategory(menuCategoriesInfo);
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        Runnable notifyUITask = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                // scope from the navigation menu response is passed
                                                // where the other category requests pass
                                                // outputFlags.
                                                kioskKitCategoriesListener.onRequestCategoriesGot(new ArrayList<>(categories), scope, error);
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                        try
                                        {
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get())
                                                {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    // Insert or update all categories in local database
                                    saveCategories(categories);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitCategoriesListener != null)
                                    {
                                        kioskKitCategoriesListener.onRequestCategoriesPersisted(categories, scope, error);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            if (kioskKitCategoriesListener != null)
                            {
                                // On failure only onRequestCategoriesGot is sent, with a null
                                // list. The persisted callback is not called.
                                kioskKitCategoriesListener.onRequestCategoriesGot(null, scope, error);
                            }
                        }
                    }
                });
            }
        });
    }

    public void requestCategoriesWithSearchTerm(String searchTerm, Map<String, Object> searchInfo, KioskKitCategoriesSearchListener listener)
    {
        // For a null or empty search term nothing is requested and the listener is never called.
        if(!TextUtils.isEmpty(searchTerm))
        {
            executeDPConnectionTask(new SearchCategoriesRequest(this, searchTerm, searchInfo, listener));
        }
    }

    /**
     * Method to load the {@link Category} with the given ID.
     *
     * @param categoryID Category ID.
     * @param kioskKitCategoryListener Listener called when the database is filled.
     */
    public void requestCategoryByID(final String categoryID, final KioskKitCategoryListener kioskKitCategoryListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getCategoryById(categoryID, new CategoryByIdListener()
                {
                    @Override
                    public void onCategoryByIdFinished(CategoryInfo categoryInfo, ConnectionError connectionError)
                    {
                        if (ConnectionError.isSuccess(connectionError))
                        {
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                private Category category = null;

                                private AtomicBoolean hasNotifyUI = new AtomicBoolean(false);
                                private AtomicBoolean hasDBUpdateReached = new AtomicBoolean(false);

                                private final Object dbUpdateLock = new Object();

                                @Override
                                protected Void doInBackground(Void... params)
                                {
                                    // When the response holds no CategoryInfo, category stays
                                    // null. It is still passed to the listener and to
                                    // saveCategory.
                                    if (categoryInfo != null)
                                    {
                                        // Transform CategoryInfo with id to Category with id
                                        category = transformCategoryInfoToCategory(categoryInfo);
                                        Category persistentCategory = getCategoryWithIdFromDatabase(category.getId());
                                        if (persistentCategory != null && persistentCategory.getCategoryParent() != null)
                                        {
                                            category.setCategoryParent(persistentCategory.getCategoryParent());
                                        }
                                    }
                                    if (kioskKitCategoryListener != null)
                                    {
                                        Runnable notifyUITask = new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                kioskKitCategoryListener.onRequestCategoryByIdGot(category, connectionError);
                                                synchronized (dbUpdateLock)
                                                {
                                                    hasNotifyUI.set(true);
                                                    if (hasDBUpdateReached.get())
                                                    {
                                                        dbUpdateLock.notify();
                                                    }
                                                }
                                            }
                                        };
                                        // The wait below holds saveCategory back until this posted
                                        // callback has run or the 5000 ms bound has passed.
                                        SafeHandler.getInstance().createUIHandler().post(notifyUITask);
                                        try
                                        {
                                            synchronized (dbUpdateLock)
                                            {
                                                hasDBUpdateReached.set(true);
                                                if (!hasNotifyUI.get())
                                                {
                                                    dbUpdateLock.wait(MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS);
                                                }
                                            }
                                        }
                                        catch (InterruptedException e)
                                        {
                                            e.printStackTrace();
                                        }
                                    }
                                    // The save runs after the UI handshake or its 5000 ms timeout,
                                    // and also runs when there is no listener.
                                    saveCategory(category);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    if (kioskKitCategoryListener != null)
                                    {
                                        kioskKitCategoryListener.onRequestCategoryByIdPersisted(category, connectionError);
                                    }
                                }
                            }.submit();
                        }
                        else
                        {
                            if (kioskKitCategoryListener != null)
                            {
                                // On failure only onRequestCategoryByIdGot is sent, with null.
                                // Nothing is saved, and the persisted callback is not called.
                                kioskKitCategoryListener.onRequestCategoryByIdGot(null, connectionError);
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Request the featured items for a key and a lang and pass them to the given listener.
     * Nothing is requested if the key or the lang is empty.
     *
     * @param key      The key of the featured items
     * @param lang     The lang of the featured items
     * @param kioskKitFeaturedItemsListener     Listener notified when the items were retrieved.
     */
    @Deprecated
    public void requestFeaturedItems(final String key, final String lang, final OnConnectionHelperFeaturedItemsListener kioskKitFeaturedItemsListener)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                // The emptiness check runs inside the task, not on the caller's thread. If key or
                // lang is empty, nothing is requested and the listener is never called.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(lang))
                {
                    _connectionHelper.getFeaturedItemsWithKey(key, lang, kioskKitFeaturedItemsListener);
                }
            }
        });
    }

    /**
     * Request for a featured Item and listen to the retrieval of items. Returns an empty list if success and no items found.
     * The request for a key will result in an overlapping of an old featured item list.
     * The old list will be deleted from the database, then this method will save the new list.
     *
     * @param key      The key of the featured items
     * @param lang     The lang of the featured items
     * @param kioskKitFeaturedItemListener
     *                 Optional listener notified when the item objects lists were retrieved.
     */
    public void requestFeaturedItems(@Nullable final String key, @Nullable final String lang, @Nullable final KioskKitFeaturedItemListener kioskKitFeaturedItemListener)
    {
        // An empty or null key falls back to getDefaultFeaturedItemKey().
        final String targetKey = TextUtils.isEmpty(key) ? getDefaultFeaturedItemKey() : key;
        // An empty or null lang falls back to the device locale's language code, such as "en" for
        // an English locale.
        final String targetLang = TextUtils.isEmpty(lang) ? Locale.getDefault().getLanguage() : lang;

        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                _connectionHelper.getFeaturedItems(targetKey, targetLang, new FeaturedItemInfoListener()
                {
                    @Override
                    public void onFeaturedItemsRetrieved(@NonNull String key, @NonNull String locale, @Nullable List<FeaturedItemInfo> featuredItemsInfo, @NonNull ConnectionError connectionError)
                    {
                        if (ConnectionError.isSuccess(connectionError))
                        {
                            new BaseAsyncTask<Void, Void, Void>()
                            {
                                // Never null. It stays empty when the response carries no item
                                // info, and that empty list is what gets saved and reported.
                                private List<FeaturedItem> _featuredItems = new ArrayList<>();

                                @Override
                                protected Void doInBackground(Void... voids)
                                {
                                    if (featuredItemsInfo != null)
                                    {
                                        for (FeaturedItemInfo itemInfo : featuredItemsInfo)
                                        {
                                            _featuredItems.add(new FeaturedItem(itemInfo));
                                        }
                                    }
                                    // Delete items with saved key
                                    deleteFeaturedItems(key);
                                    // Save/update the items
                                    saveFeaturedItems(_featuredItems);
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid)
                                {
                                    super.onPostExecute(aVoid);
                                    if (kioskKitFeaturedItemListener != null)
                                    {
                                        // The listener gets the key and locale as reported by the
                                        // response, together with the converted items. On success
                                        // this list is never null, but it may be empty.
                                        kioskKitFeaturedItemListener.onFeaturedItemsRetrieved(key, locale, _featuredItems, connectionError);
                                    }
                                }
                            }.submit();
                        }
                        // Connection error
                        else
                        {
                            if (kioskKitFeaturedItemListener != null)
                            {
                                // On failure the stored items for the key are left untouched, and
                                // the listener gets a null list.
                                kioskKitFeaturedItemListener.onFeaturedItemsRetrieved(key, locale, null, connectionError);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Method used to load list of FeaturedItems with key, save them and notify the registered featured items listeners.
     */
    @Deprecated
    public void requestFeaturedItemsForKey(final String key, final String lang)
    {
        executeDPConnectionTask(new Runnable()
        {
            @Override
            public void run()
            {
                // If key or lang is empty, nothing is requested and the registered listeners are
                // not notified.
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(lang))
                {
                    _connectionHelper.getFeaturedItemsWithKey(key, lang, new OnConnectionHelperFeaturedItemsListener()
                    {
                        @Override
                        public void onGetFeaturedItems(final List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItemList,
                                                       final ConnectionError dpConnectionError)
                        {
                            if (ConnectionError.isSuccess(dpConnectionError))
                            {
                                // Items are saved only for a non-empty successful result. An empty
                                // result keeps whatever was stored for this key and lang.
                                if (featuredItemList.size() > 0)
                                {
                                    saveFeaturedItems(key, lang, featuredItemList);
                                }
                            }
                            // Every registered listener is notified on both success and failure,
                            // with the raw connection-model list.
                            for (KioskKitFeaturedItemsListener kioskKitFeaturedItemsListenerListener : _kioskKitFeaturedItemsListeners)
                            {
                                kioskKitFeaturedItemsListenerListener.onFeaturedItemsRetrieved(featuredItemList, key, lang, dpConnectionError);
                            }
                        }
                    });
                }
            }
        });
    }

    public void requestIssueAndSource(String issueID, String titleID, KioskKitIssueAndSourceListener listener)
    {
        // Delegates with no search data.
        requestIssueAndSource(issueID, titleID, null, listener);
    }

    /**
     * Request for the issue with the given ID and its source.
     *
     * @param issueID Issue's id.
     * @param titleID Issue's title's id.
     * @param searchData Map for searching additional meta data if need.
     * @param listener Optional listener for the result.
     */
    public void requestIssueAndSource(final String issueID,
                                      final String titleID,
                                      final Map<String, Object> searchData,
                                      final KioskKitIssueAndSourceListener listener)
    {
        executeDPConnectionTask(new IssueAndSourceRequest(this, issueID, searchData, titleID, listener));
    }

    public void requestIssueAndSourceForTitle(String titleID, KioskKitIssueAndSourceListener listener)
    {
        // Delegates with no search data.
        requestIssueAndSourceForTitle(titleID, null, listener);
    }

    public void requestIssueAndSourceForTitle(final String titleBundleId, final Map<String, Object> issueFields, final KioskKitIssueAndSourceListener kioskKitIssueAndSourceListener) {
        executeDPConnectionTask(new IssueAndSourceForTitleRequest(this, titleBundleId, kioskKitIssueAndSourceListener, issueFields));
    }

    /**
     * Send a server request to get IssueInfos relative to the parameter issueIds.
     * The completion of the call is given in the callback
     * @param issueIds The ids of the issues.
     * @param title The title associated with the issues.
     * @param kioskKitIssuesListener The callback where you will be notify of the issues updated.
     */
    public void requestIssuesById(final List<String> issueIds, final Title title, final KioskKitIssuesListener kioskKitIssuesListener) {
        // Null issue fields are forwarded, so no field selection is sent.
        this.requestIssuesById(issueIds, title, null, kioskKitIssuesListener);
    }

    /**
     * Send a server request to get IssueInfos relative to the parameter issueIds.
     * The completion of the call is given in the callback
     *
     * @param issueIds               The ids of the issues.
     * @param title                  The Title for this issue
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issues updated.
     */
    public void requestIssuesById(final List<String> issueIds,
                                  final Title title,
                                  final Map<String, Object> issueFields,
                                  final KioskKitIssuesListener kioskKitIssuesListener) {
        executeDPConnectionTask(new IssuesByIdRequest(this, issueIds, issueFields, title, kioskKitIssuesListener));
    }

    @Deprecated
    public void requestIssuesForTitleWithId(String titleBundleId, KioskKitIssuesListener kioskKitIssuesListener) {
        // This deprecated form always notifies the global issue-list listeners.
        requestIssuesForTitleWithId(titleBundleId, kioskKitIssuesListener, true);
    }

    public void requestIssuesForTitleWithId(String titleBundleId, final KioskKitIssuesListener kioskKitIssuesListener, boolean callGlobalListener) {
        // Epoch date 0 with limit 0 and offset 0 asks for every issue from the start. By the rule
        // in the paginated overload, that saves the result as the title's full list.
        requestIssuesForTitleWithId(titleBundleId, new Date(0L), null, new KioskKitIssuesPaginatedListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, int count, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    kioskKitIssuesListener.onIssuesUpdated(title, issues, error);
                }
            }
        }, callGlobalListener, 0, 0);
    }

    /**
     * Send a server request to get the issues of the title with id titleBundleId.
     *
     * @param titleBundleId      The id of the title.
     * @param date               The date given to the request.
     * @param issueFields        The fields you want to get for each issue.
     * @param listener           The callback where you will be notify of the issues updated.
     * @param callGlobalListener Whether the global issue list listeners are notified.
     * @param limit              The maximum count of issues.
     * @param offset             The index of the first issue.
     */
    public void requestIssuesForTitleWithId(final String titleBundleId, final Date date, final Map<String, Object> issueFields,
                                            final KioskKitIssuesPaginatedListener listener, final boolean callGlobalListener,
                                            final int limit, final int offset) {
        executeDPConnectionTask(new IssuesForTitleRequest(this, titleBundleId, date, issueFields, callGlobalListener, listener, limit, offset));
    }

    public void requestIssuesWithSearchTerm(final String searchTerm, final Map<String, Object> issueFields, final KioskKitIssuesSearchListener kioskKitIssuesSearchListener) {
        executeDPConnectionTask(new SearchIssuesRunnable(this, searchTerm, issueFields, kioskKitIssuesSearchListener));
    }

    /**
     * You can use bulk request to request several titles issues at once.<br />
     * This includes pagination support.
     *
     * @param titlesQueriesList The list of TitleQuery.
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> titlesQueriesList) {
        // No per-call listener is used, so results reach only the registered simple-query
        // listeners.
        requestIssuesWithSimpleQuery(titlesQueriesList, null);
    }

    /**
     * You can use bulk request to request several titles issues at once.<br />
     * This includes pagination support.
     *
     * @param titlesQueriesList       The list of TitleQuery.
     * @param kioskKitIssuesListener  The callback where you will be notify of the issues updated.
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> titlesQueriesList, @Nullable final OnKioskKitIssuesMapRetrievedListener kioskKitIssuesListener) {
        // Null issue fields are forwarded, so no field selection is sent.
        requestIssuesWithSimpleQuery(titlesQueriesList, null, kioskKitIssuesListener);
    }

    /**
     * Send a request to get issues with the list of query batch.
     *
     * @param titlesQueriesList The list of TitleQuery.
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issues updated.
     */
    public void requestIssuesWithSimpleQuery(@NonNull final List<TitleQuery> titlesQueriesList, final Map<String, Object> issueFields, @Nullable final OnKioskKitIssuesMapRetrievedListener kioskKitIssuesListener) {

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getIssuesWithSimpleQuery(titlesQueriesList, issueFields, new AllIssuesWithSimpleQueryListener() {
                    @Override
                    public void onAllIssuesWithSimpleQueryFinished(final Map<String, List<IssueInfo>> titleIssuesInfoMap, final ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {

                            // All titles are written to the database in doInBackground. Listeners
                            // are notified once, in onPostExecute, with the map for every title in
                            // the response.
                            new BaseAsyncTask<Void, Void, Void>() {
                                private HashMap<String, List<Issue>> _result = new HashMap<>();

                                @Override
                                protected Void doInBackground(Void... params) {

                                    HashMap<String, Title> titleMap = titleListToHashmap(getTitles());

                                    for (String key : titleIssuesInfoMap.keySet()) {
                                        // The title may be null when the server returns an id not
                                        // in the local title list. It is still passed to
                                        // updateIssuesInDatabase, and the key still appears in the
                                        // result.
                                        Title title = titleMap.get(key);
                                        List<IssueInfo> issueInfoList = titleIssuesInfoMap.get(key);

                                        // A title's list is treated as complete only if some query
                                        // for that title has no issue filter, no limit and start
                                        // index 0. The loop checks every query, so with duplicate
                                        // queries for one title, a single qualifying query is
                                        // enough.
                                        boolean hasFullList = false;
                                        for (TitleQuery titleQuery : titlesQueriesList) {

                                            // Get the right title query
                                            if (titleQuery.getTitleId().contentEquals(key)
                                                    && titleQuery.getIssueFilter() == TitleQuery.TitleQueryIssueFilter.TitleQueryIssueFilterNone
                                                    && titleQuery.getLimit() <= 0 && titleQuery.getStartIndex() == 0) {

                                                // We consider we have the full list only if we have no limit, no filter and we start at 0.
                                                hasFullList = true;
                                            }
                                        }

                                        List<Issue> issueList = updateIssuesInDatabase(title, issueInfoList, hasFullList);
                                        _result.put(key, issueList);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void aVoid) {
                                    super.onPostExecute(aVoid);

                                    // Notify all listener
                                    for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                        listener.onIssuesWithSimpleQueryRetrieved(_result, error);
                                    }

                                    // Notify single listener
                                    if (kioskKitIssuesListener != null) {
                                        // The per-call listener always receives a null result
                                        // bundle from this request.
                                        kioskKitIssuesListener.onIssuesRetrieved(_result, null, error);
                                    }
                                }
                            }.submit();


                        } else {
                            // Notify all listener
                            for (KioskKitIssuesWithSimpleQueryListener listener : _kioskKitIssuesWithSimpleQueryListeners) {
                                listener.onIssuesWithSimpleQueryRetrieved(null, error);
                            }

                            // Notify single listener
                            if (kioskKitIssuesListener != null) {
                                kioskKitIssuesListener.onIssuesRetrieved(null, null, error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Request items for the category.
     *
     * @param query                        Query parmas
     * @param kioskKitCategoriesListener: The callback where you will be notify of the issues updated.
     */
    public void requestItemsForCategory(final CategoryQuery query, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        executeDPConnectionTask(new CategoryRequest(this, query, query.getCategoryId(), kioskKitCategoriesListener, query.getLimit()));
    }

    public void requestItemsForCategory(final String categoryId, final int offset, final int limit, final boolean fetchCategories, final KioskKitCategoriesListener kioskKitCategoriesListener) {
        requestItemsForCategory(categoryId, null, offset, limit, fetchCategories, ConnectionGlobals.CategoryItemsType.ALL, kioskKitCategoriesListener);
    }

    public void requestItemsForCategory(final String categoryId, final Map<String, Object> issueFields,
                                        final int offset, final int limit,
                                        final boolean fetchCategories, final ConnectionGlobals.CategoryItemsType itemsType, final KioskKitCategoriesListener kioskKitCategoriesListener) {

        // Issue availability always comes from the controller's _issueAvailability, not from the
        // caller.
        CategoryQuery categoryQuery = new CategoryQuery.Builder(categoryId, itemsType)
                .setOffset(offset)
                .setLimit(limit)
                .setIssueFieldsMap(issueFields)
                .setIssueAvailability(_issueAvailability)
                .setFetchCategories(fetchCategories)
                .build();
        requestItemsForCategory(categoryQuery, kioskKitCategoriesListener);
    }

    /**
     * Issues info that hava been update
     *
     * @param titleIDs   The titles that are requested
     * @param limit      The limit per title
     * @param offset     The offset per title
     * @param beforeDate The date limit (equivalent of smaller than in SQL)
     *                   {@link com.ralvavan.dp.kioskkit.listener.KioskKitTitleIssuesPaginatedListener}
     */
    public void requestLatestIssueForTitleIDs(final List<String> titleIDs,
                                              final int limit,
                                              final int offset,
                                              @Nullable final Date beforeDate,
                                              final boolean groupByTitle,
                                              final int numberOfIssuesByTitle,
                                              final KioskKitTitleIssuesPaginatedListener kioskKitTitleIssuesListener, final boolean callGlobalListener) {

        // This holder carries the titles and issues from doInBackground to onPostExecute.
        class TitleIssueItem {
            List<Title> titleListToSave;
            List<Issue> issueListToSave;

            public TitleIssueItem(List<Title> titleListToSave, List<Issue> issueListToSave) {
                this.titleListToSave = titleListToSave;
                this.issueListToSave = issueListToSave;
            }
        }

        final AllTitlesIssuesPaginatedListener allTitlesIssuesPaginatedListener = new AllTitlesIssuesPaginatedListener() {
            @Override
            public void onAllIssuesFinished(final List<String> titleIdsBatched, final List<IssueInfo> listOfAllIssuesInfo, final boolean moreToLoad, final ConnectionError error) {

                // Each batch callback starts its own background task, so several batches may save
                // and notify independently.
                new BaseAsyncTask<Void, Void, TitleIssueItem>() {

                    @Override
                    protected TitleIssueItem doInBackground(Void... voids) {

                        List<Title> titlesToSave = getTitlesWithIDs(titleIdsBatched);
                        List<String> skuToSave = new ArrayList<>();
                        List<Issue> issuesToSave = new ArrayList<>();

                        List sourcesToSave = new ArrayList<>();
                        try {
                            IssueInfosToIssuesTransformer transformer = new IssueInfosToIssuesTransformer(null, listOfAllIssuesInfo);
                            transformer.transform();

                            // Save
                            issuesToSave.addAll(transformer.getIssuesToSave());

                            // Each issue is linked to the batch title whose id equals its title
                            // bundle id. Issues with a null title bundle id, or whose title is not
                            // in the batch, keep no title. The cost is titles times issues.
                            for (Title title : titlesToSave) {
                                for (Issue issue : issuesToSave) {
                                    if (issue.getTitleBundleId() != null && issue.getTitleBundleId().equals(title.getId())) {
                                        issue.setTitle(title);
                                    }
                                }
                            }

                            sourcesToSave.addAll(transformer.getSourcesToSave());

                            skuToSave.addAll(transformer.getSkusToUpdate());
                            List skuList = requestSkusInternal(skuToSave);
                            updateSkusForIssues(skuList, issuesToSave);
                            saveIssuesAndSources(listOfAllIssuesInfo, true, issuesToSave, sourcesToSave);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                        return new TitleIssueItem(titlesToSave, issuesToSave);
                    }

                    @Override
                    protected void onPostExecute(TitleIssueItem items) {
                        super.onPostExecute(items);

                        if (callGlobalListener) {
                            performIssueListUpdated();
                        }

                        if (kioskKitTitleIssuesListener != null) {
                            // moreToLoad and error come unchanged from the server callback, even
                            // when the background step failed.
                            kioskKitTitleIssuesListener.onTitlesLatestIssuesGot(items.titleListToSave, items.issueListToSave, moreToLoad, error);
                        }
                    }
                }.submit();
            }
        };

        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // With null titleIDs no request is sent, and neither the listener nor the global
                // listeners are ever called.
                if (titleIDs != null) {

                    _connectionHelper.getLatestIssuesForTitles(titleIDs, limit, offset,
                            beforeDate, groupByTitle, numberOfIssuesByTitle, allTitlesIssuesPaginatedListener);
                }
            }
        });
    }

    /**
     * Issues info that hava been update
     *
     * @param beforeDate The date up to which the latest issues are requested.
     */
    public void requestLatestIssueForTitleWithId(final String titleBundleId, Date beforeDate,
                                                 final KioskKitIssuesListener listener, final boolean callGlobalListener) {
        // The server receives the date from getNextDay, not the caller's beforeDate.
        final Date priorBeforeDate = getNextDay(beforeDate);
        executeDPConnectionTask(new LatestIssueForTitleRequest(this, titleBundleId, priorBeforeDate, callGlobalListener, listener));
    }

    public void requestProductsFromSku(List<String> skuList, ProductType productType, ProductsBySku productsBySku) {
        List<ProductType> productTypes = new ArrayList<>();
        // A null product type becomes an empty type list rather than a list holding null.
        if (productType != null) {
            productTypes.add(productType);
        }
        requestProductsFromSku(skuList, productTypes, productsBySku);
    }

    public void requestProductsFromSku(List<String> skuList, List<ProductType> productTypes, ProductsBySku productsBySku) {
        // -1 is passed for both pagination values of the full overload.
        requestProductsFromSku(skuList, productTypes, -1, -1, productsBySku);
    }

    /**
     * Request all issues for connected user.
     *
     * @deprecated Use requestPurchasedIssues() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues() {
        // The cast is needed because a bare null would match both the Map and the listener
        // single-argument overloads.
        requestPurchasedIssues((Map<String, Object>) null);
    }

    /**
     * Request all issues for connected user.
     *
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     * @deprecated Use requestPurchasedIssues() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues(final KioskKitIssuesListener kioskKitIssuesListener) {
        this.requestPurchasedIssues(null, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     */
    public void requestPurchasedIssues(final OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        this.requestPurchasedIssues(null, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param issueFields The fields you want to get for each issue.
     * @deprecated Use requestPurchasedIssues() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields) {
        // The no-op listener still drives the full request, so purchased issues are fetched and
        // saved even though nobody reads the result.
        requestPurchasedIssues(issueFields, new KioskKitIssuesListener() {
            @Override
            public void onIssuesUpdated(Title title, List<Issue> issues, ConnectionError error) {
                // Nothing to do there
            }
        });
    }

    /**
     * Request all issues for connected user.
     *
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     * @deprecated Use requestPurchasedIssuesFiltered() with an OnKioskKitIssuesListRetrievedListener instead.
     */
    @Deprecated
    public void requestPurchasedIssues(Map<String, Object> issueFields, final KioskKitIssuesListener kioskKitIssuesListener) {
        // This requests from index 0 with limit -1. By the rule used in this class, a non-positive
        // limit means no limit. The title passed to the old-style listener is always null.
        requestPurchasedIssues(-1, 0, new OnKioskKitIssuesListRetrievedListener() {
            @Override
            public void onIssuesRetrieved(List<Issue> listOfFoundIssues, HashMap<String, Object> resultBundle, ConnectionError error) {
                if (kioskKitIssuesListener != null) {
                    kioskKitIssuesListener.onIssuesUpdated(null, listOfFoundIssues, error);
                }
            }
        });
    }

    /**
     * Request all issues for connected user.
     *
     * @param issueFields The fields you want to get for each issue.
     */
    public void requestPurchasedIssues(Map<String, Object> issueFields, final OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        requestPurchasedIssues(-1, 0, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param limit,startIndex       The fields you use to paginate the query
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     */
    public void requestPurchasedIssues(int limit, int startIndex, OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        requestPurchasedIssues(limit, startIndex, null, kioskKitIssuesListener);
    }

    /**
     * Request all issues for connected user.
     *
     * @param limit,startIndex       The fields you use to paginate the query
     * @param issueFields            The fields you want to get for each issue.
     * @param kioskKitIssuesListener The callback where you will be notify of the issue updated.
     */
    public void requestPurchasedIssues(int limit, int startIndex, Map<String, Object> issueFields, OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        // Pagination is forwarded with no filter or order, and isIssueFromServer set to true.
        requestPurchasedIssuesFiltered(limit, startIndex, issueFields, null, null, true, kioskKitIssuesListener);
    }

    public void requestPurchasedIssuesFiltered(final int limit,
                                               final int startIndex,
                                               final Map<String, Object> issueFields,
                                               final @Nullable PurchasedIssueFilter filter,
                                               final @Nullable PurchasedIssueOrder order,
                                               final boolean isIssueFromServer,
                                               final OnKioskKitIssuesListRetrievedListener kioskKitIssuesListener) {
        executeDPConnectionTask(new PurchasedIssuesRequest(this, limit, startIndex, issueFields, filter, order, isIssueFromServer, kioskKitIssuesListener));
    }

    /**
     * Registers to push notifications with the Firebase token and subscribes this token on the server.
     *
     * @param kioskKitPushNotificationSubscriptionListener The listener to call on local/global error. Can be null.
     */
    public void requestPushSubscribe(@Nullable final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // Null title ids are forwarded, so the subscription is sent without a title list.
        requestPushSubscribe(null, kioskKitPushNotificationSubscriptionListener);
    }

    /**
     * Registers to push notifications with the Firebase token and subscribes this token on the server.
     *
     * @param titlesIds                                    A list of title id to subcribe to push notifications. Can be null.
     * @param kioskKitPushNotificationSubscriptionListener The listener to call on locale/global error. Can be null.
     */
    public void requestPushSubscribe(final List<String> titlesIds, @Nullable final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        // The flag is raised before token registration starts. Every outcome of the token callback
        // ends in performPushNotificationRequestProgressingCompleted, on both the success and the
        // failure path.
        _isPushNotificationSubscribing.set(true);
        FirebaseUtils.registerToPush(_context, new FirebaseUtils.FirebaseListener() {
            @Override
            public void onTokenReceived(final String token, FirebaseApp firebaseApp) {

                if (!TextUtils.isEmpty(token)) {
                    if (LOG_ENABLE) {
                        Log.d("KioskKitController", "Push register completed with register id : " + token);
                    }

                    // Write the token to push_token.txt
                    if (isTester()) {
                        // The token file is written only for testers, in the app's external cache
                        // directory. Each token is written on a new line.
                        String testFilePath = _context.getExternalCacheDir() + File.separator + "push_token.txt";
                        FileUtils.createSimpleLogFile(_context, testFilePath, "\nToken : " + token);
                    }

                    executeDPConnectionTask(new Runnable() {
                        @Override
                        public void run() {
                            _connectionHelper.subscribeToNotifications(token, titlesIds, new OnNotificationSubscribedListener() {
                                @Override
                                public void onNotificationSubscribed(ConnectionError connectionError) {

                                    if (ConnectionError.isSuccess(connectionError)) {
                                        // The token is stored locally only after the server
                                        // confirms the subscription. A failed subscription leaves
                                        // the previously saved token untouched.
                                        savePushRegistrationId(token);

                                        if (kioskKitPushNotificationSubscriptionListener != null) {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                                        }
                                    } else {
                                        if (kioskKitPushNotificationSubscriptionListener != null) {
                                            kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(connectionError);
                                        }
                                    }
                                    // This runs after the caller's listener, whether the
                                    // subscription succeeded or failed.
                                    performPushNotificationRequestProgressingCompleted();
                                }
                            });
                        }
                    });

                } else {
                    if (LOG_ENABLE) {
                        Log.e("KioskKitController", "Push register failed : 1");
                    }

                    // Clear the register
                    if (isTester()) {
                        // An empty token deletes the tester token file, so it never shows a token
                        // from an earlier registration.
                        File testFile = new File(_context.getExternalCacheDir() + File.separator + "push_token.txt");
                        testFile.delete();
                    }


                    if (kioskKitPushNotificationSubscriptionListener != null) {
                        // Code 1 matches the "failed : 1" log line above. It marks an empty token
                        // from the registration.
                        ConnectionError error = getPushError(1);
                        kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                    }

                    performPushNotificationRequestProgressingCompleted();
                }
            }
        });
    }

    /**
     * Update Notification Channels
     *
     * @param channels                                     The channels of the push notifications.
     * @param kioskKitPushNotificationSubscriptionListener Callback to receive success or failure
     */
    public void requestPushChannelUpdate(final List<String> channels, final KioskKitPushNotificationsSubscriptionListener kioskKitPushNotificationSubscriptionListener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.updateNotificationsChannels(channels, new OnNotificationSubscribedListener() {
                    @Override
                    public void onNotificationSubscribed(ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationSubscriptionListener != null) {
                                kioskKitPushNotificationSubscriptionListener.onPushNotificationsSubscriptionFailed(error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Update the location with no location, which removes it
     *
     * @param kioskKitPushNotificationsUpdateListener KioskKitPushNotificationsUpdateListener callback to receive success or failure
     */
    public void requestPushLocationCancel(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // Sending a null location removes the location stored for notifications.
                _connectionHelper.updateNotificationsLocation(null, new OnNotificationUpdateListener() {
                    @Override
                    public void onNotificationUpdate(ConnectionError error) {
                        if (ConnectionError.isSuccess(error)) {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                            }
                        } else {
                            if (kioskKitPushNotificationsUpdateListener != null) {
                                kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Update the location
     *
     * @param kioskKitPushNotificationsUpdateListener KioskKitPushNotificationsUpdateListener callback to receive success or failure
     */
    public void requestPushLocationUpdate(final KioskKitPushNotificationsUpdateListener kioskKitPushNotificationsUpdateListener) {
        // The server is called only after a location is obtained. If location lookup fails, the
        // failure is reported straight to the listener with LocationUnavailable and no request is
        // queued.
        LocationUtils.getCurrentLocationWithNetwork(_context, new LocationUtils.GetCurrentLocationListener() {
            @Override
            public void onGetCurrentLocation(final Location location) {

                Runnable r = new Runnable() {
                    @Override
                    public void run() {
                        _connectionHelper.updateNotificationsLocation(location, new OnNotificationUpdateListener() {
                            @Override
                            public void onNotificationUpdate(ConnectionError error) {
                                if (ConnectionError.isSuccess(error)) {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateCompleted();
                                    }
                                } else {
                                    if (kioskKitPushNotificationsUpdateListener != null) {
                                        kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                                    }
                                }
                            }
                        });
                    }
                };
                executeDPConnectionTask(r);
            }

            @Override
            public void onGetCurrentLocationFailed() {
                ConnectionError error = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.LocationUnavailable);
                if (kioskKitPushNotificationsUpdateListener != null) {
                    kioskKitPushNotificationsUpdateListener.onPushNotificationsUpdateFailed(error);
                }
            }
        });
    }


    /**
     * Request the push unsubscribe for unlinking the device token to the Connection
     *
     * @param listener used to proceed the response of the request
     */
    public void requestPushUnsubscribe(final KioskKitPushNotificationsUnsubscriptionListener listener) {
        // The flag is raised before the branch. Every path below ends in one call to
        // performPushNotificationRequestProgressingCompleted, whether the request succeeds, fails
        // or is skipped.
        _isPushNotificationSubscribing.set(true);

        // An empty or null stored registration id means there is nothing on the server to unlink.
        // The listener is told the unsubscription completed without any request being made.
        if (!TextUtils.isEmpty(loadPushRegistrationId())) {
            if(LOG_ENABLE) {
                Log.d("KioskKitController", "Push unregister completed");
            }
            executeDPConnectionTask(new Runnable() {
                @Override
                public void run() {
                    _connectionHelper.unsubscribeToNotifications(new OnNotificationUnsubscribedListener() {

                        @Override
                        public void onNotificationUnsubscribed(ConnectionError connectionError) {
                            if (ConnectionError.isSuccess(connectionError)) {
                                // The stored id is cleared only on success, so a failed
                                // unsubscription leaves the id in place and the request can be
                                // repeated.
                                savePushRegistrationId("");
                                if (listener != null) {
                                    listener.onPushNotificationsUnsubscriptionCompleted();
                                }
                            } else {
                                if (listener != null) {
                                    listener.onPushNotificationsUnsubscriptionFailed(connectionError);
                                }
                            }
                            performPushNotificationRequestProgressingCompleted();
                        }
                    });
                }
            });
        } else {
            if (listener != null) {
                listener.onPushNotificationsUnsubscriptionCompleted();
            }
            performPushNotificationRequestProgressingCompleted();
        }
    }

    /**
     * Request User Data
     *
     * @param type     the type of user data {@link com.ralvavan.dp.connection.model.RemoteUserDataInfo.Types}. Must not be null
     * @param key      the userData key. Must not be null
     * @param listener the related callback. Must not be null
     */
    public void requestRemoteUserDataByKey(@NonNull RemoteUserDataInfo.Types type, @NonNull final String key, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        // Wraps the single key in a one-element list and reuses the multi-key request.
        requestRemoteUserDataByKeys(type, new ArrayList<String>() {{
            add(key);
        }}, listener);
    }

    /**
     * Request User Data
     *
     * @param type     the type of user data {@link com.ralvavan.dp.connection.model.RemoteUserDataInfo.Types}. Must not be null
     * @param keys     the userData keys. Must not be null
     * @param listener the related callback. Must not be null
     */
    public void requestRemoteUserDataByKeys(@NonNull final RemoteUserDataInfo.Types type, @NonNull Collection<String> keys, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        this._connectionHelper.getRemoteUserDataByKeys(type, keys, new RemoteUserDataInfoRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int requestType, int page, int pageSize, @NonNull ConnectionError connectionError, Collection<RemoteUserDataInfo> userDatas) {
                // The listener gets null, not an empty list, when the server returns no data or
                // the request fails. Paging values are passed through unchanged.
                List<RemoteUserData> kioskkitUserData = null;
                if (userDatas != null && !userDatas.isEmpty()) {
                    kioskkitUserData = new ArrayList<>(userDatas.size());
                    for (RemoteUserDataInfo userData : userDatas) {
                        kioskkitUserData.add(new RemoteUserData(type, userData));
                    }
                }
                listener.onUserDataRetrieved(type, requestType, page, pageSize, connectionError, kioskkitUserData);
            }
        });
    }

    /**
     * Request User Date by UpdateDate
     *
     * @param type     the type of user data {@link com.ralvavan.dp.connection.model.RemoteUserDataInfo.Types}. Must not be null
     * @param date     the last update date in milliseconds
     * @param listener the related callback. Must not be null
     */
    public void requestRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, long date, @NonNull final KioskKitRemoteUserDataRetrievedListener listener) {
        this._connectionHelper.getRemoteUserDataSince(type, date, new RemoteUserDataInfoRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int requestType, int page, int pageSize, @NonNull ConnectionError connectionError, Collection<RemoteUserDataInfo> userDatas) {
                // Same mapping as in requestRemoteUserDataByKeys: a null list means no data or an
                // error.
                List<RemoteUserData> kioskkitUserData = null;
                if (userDatas != null && !userDatas.isEmpty()) {
                    kioskkitUserData = new ArrayList<>(userDatas.size());
                    for (RemoteUserDataInfo userData : userDatas) {
                        kioskkitUserData.add(new RemoteUserData(type, userData));
                    }
                }
                listener.onUserDataRetrieved(type, requestType, page, pageSize, connectionError, kioskkitUserData);
            }
        });
    }

    /**
     * Request Source for issue
     *
     * @param issue     the issue. Must not be null
     * @param sourceId  the id of the requested source
     * @param listener  the related callback
     */
    public void requestSourceForIssue(@NonNull final Issue issue, @NonNull final String sourceId, @Nullable final KioskKitSourceListener listener) {
        executeDPConnectionTask(new SourceForIssueRequest(this, issue, sourceId, listener));
    }

    /**
     * Request Source for issue
     *
     * @param issueId                  the issueBundleId. Must not be null
     * @param applicationConfiguration additional parameters sent with the request. Can be null
     * @param listener                 a {@link SourceIssueListener} which the method callback
     */
    @Deprecated
    public void requestSourceForIssue(@NonNull final String issueId, @Nullable final HashMap<String, Object> applicationConfiguration, @Nullable final SourceIssueListener listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // The configuration map and the listener are passed on as given, so both may reach
                // the helper as null.
                _connectionHelper.getSourceForIssue(issueId, MULTI_PART_ACCESS ? "MULTI_PART" : "DEFAULT", applicationConfiguration, listener);
            }
        });
    }

    /**
     * Request a title by its bundle id and update it in the database.
     *
     * @param titleBundleId the title bundle id. Must not be null
     * @param listener      a {@link KioskKitTitleListener} which the method callback
     */
    public void requestTitleByBundleId(@NonNull final String titleBundleId, final KioskKitTitleListener listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getTitleById(titleBundleId, new TitleListener() {
                    @Override
                    public void onTitleFinished(final TitleInfo titleInfo, final ConnectionError connectionError) {
                        // The database update runs in a background task. The listener is called
                        // from onPostExecute, after the write has finished.
                        new BaseAsyncTask<Void, Void, Void>() {
                            private Title title;

                            @Override
                            protected Void doInBackground(Void... params) {
                                if (titleInfo == null && LOG_ENABLE) {
                                    Log.e("KioskKitController", "title == null");
                                }
                                // On error no database write happens, and the listener still gets
                                // a null title together with the error.
                                if (!ConnectionError.isSuccess(connectionError)) {
                                    return null;
                                }

                                List<TitleInfo> titles = new ArrayList<>();
                                titles.add(titleInfo);

                                // The list holds exactly one entry, so only the first updated
                                // title is used.
                                title= updateTitlesInDatabase(titles).get(0);

                                return null;
                            }

                            @Override
                            protected void onPostExecute(Void v) {
                                super.onPostExecute(v);
                                if (listener != null) {
                                    listener.onTitleUpdated(title, connectionError);
                                }
                            }
                        }.submit();
                    }
                });
            }
        });
    }

    /**
     * Request the titles matching the given bundle ids.
     *
     * @param titleBundleIDs the title bundle ids. Must not be null
     * @param titlesWithPurchasesOnly whether only titles with purchases are requested
     * @param limit          the limit of the result
     * @param offset         the offset of the result
     * @param clearDifferences whether titles missing from the result are cleared
     * @param listener       a {@link CallbackTitlesPaginated} which the method callback
     */
    public void requestTitlesByBundleIDs(@NonNull final List<String> titleBundleIDs, final boolean titlesWithPurchasesOnly, final int limit,
                                         final int offset, final boolean clearDifferences, @NonNull final CallbackTitlesPaginated listener) {
        executeDPConnectionTask(new TitlesByBundleIdsRequest(this, titleBundleIDs, titlesWithPurchasesOnly, limit, offset, clearDifferences, listener));
    }

    /**
     * Search titles matching the given term. Nothing is requested for an empty term.
     *
     * @param searchTerm  - A string search term.
     * @param fields      - the fields of the request
     * @param searchPaginatedListener The listener
     */
    public void requestTitlesWithSearchTerm(final String searchTerm, final Map<String, Object> fields, final KioskKitTitlesSearchListener searchPaginatedListener) {
        executeDPConnectionTask(new SearchTitlesRunnable(this, searchTerm, fields, searchPaginatedListener));
    }

    /**
     * Update the user rights on all titles.
     * See {@link ConnectionHelper#updateUserRights(UpdateUserRightsListener)}.
     */
    public void requestUpdateUserRights(final KioskKitUpdateUserRightsListener listener) {
        this._connectionHelper.updateUserRights(new UpdateUserRightsListener() {
            @Override
            public void onUserRightsUpdated(boolean success) {
                // The listener is used without a null check and must not be null.
                listener.onUserRightsUpdated(success);
            }
        });
    }

    /**
     * Process the voucher code with the current session
     *
     * @param voucherCode the voucher code. Must not be null
     * @param listener    the related callback. Must not be null
     */
    public void requestUseVoucher(String voucherCode, final KioskKitVoucherListener listener) {
        _connectionHelper.useVouncherCode(voucherCode, useVoucherListener(voucherCode, listener));
    }

    /**
     * Process the voucher code with the autologin mechanism
     *
     * @param voucherCode the voucher code. Must not be null
     * @param listener    the related callback. Must not be null
     */
    public void requestUseVoucher(String voucherCode, String[] providerIds, KioskKitVoucherListener listener) {
        _connectionHelper.useVouncherCode(voucherCode, providerIds, useVoucherListener(voucherCode, listener));
    }

    /**
     * Get all issue in the current user library
     */
    public void requestUserLibrary() {
        // -1 for both limit and offset asks for the whole library, with no paging.
        requestUserLibrary(-1, -1);
    }

    /**
     * Get all issue in the current user library
     *
     * @param limit  the limit of the result
     * @param offset used for pagination
     */
    public void requestUserLibrary(final int limit, final int offset) {
        this.requestUserLibrary(limit, offset, null);
    }


    /**
     * Get Issues From User Library given the limit, offset, and filters
     *
     * @param limit   the max items you want to retrieve in the response. Can be -1 to ignore
     * @param offset  the offset of the page you want to retrieve. Can be -1 to ignore
     * @param filters the filters. Can be null to ignore
     */
    public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> filters) {
        this.requestUserLibrary(limit, offset, filters, null);
    }


    /**
     * Get Issues From User Library given the limit, offset and filters
     *
     * @param limit    the max items you want to retrieve in the response. Can be -1 to ignore
     * @param offset   the offset of the page you want to retrieve. Can be -1 to ignore
     * @param filters  the filters. Can be null to ignore
     * @param listener the related callback. Can be null to ignore
     */
    public void requestUserLibrary(final int limit, final int offset, final Map<String, Object> filters, final KioskKitIssuesPaginatedListener listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // These shared fields are overwritten by every library request. With overlapping
                // requests, the last one to run decides what onIssueInLibraryGot sees.
                ControllerIssueRequestType requestLimit = ControllerIssueRequestType.ControllerIssueRequestAll;

                _issueRequest = requestLimit;
                _issueRequestDate = null;

                _connectionHelper.getUserLibrary(limit, offset, filters, new DisplayInLibraryIssuesListener() {
                    @Override
                    public void onAddInUserLibraryIssuesFinished(List<String> issuesSuccess, int requestType, ConnectionError connectionError) {

                    }

                    @Override
                    public void onGetUserLibraryIssuesFinished(List<IssueInfo> issues, int requestType, ConnectionError connectionError) {
                        onIssueInLibraryGot(issues, requestType, connectionError, listener);
                    }

                    @Override
                    public void onRemoveFromUserLibraryIssuesFinished(List<String> issuesRemoved, int requestType, ConnectionError connectionError) {

                    }
                });
            }
        });
    }

    /**
     * Get the User Subscriptions for Title ID
     *
     * @param titleId  the title bundle id. Must not be null
     * @param listener the related callback. Must not be null
     */
    public void requestUserSubscriptionsForTitleID(@NonNull final String titleId, final TitleSubscriptionsListener listener) {
        executeDPConnectionTask(new Runnable() {
            // A new list is created for each call. On error, or when the title is not stored
            // locally, the listener gets it empty.
            List<Product> userTitleSubscriptions = new ArrayList();

            @Override
            public void run() {
                _connectionHelper.getUserSubscriptionsForTitle(titleId, new UserSubscriptionsListener() {

                    @Override
                    public void onUserSubscriptionsFinished(String reqTitleId, List<ProductInfo> userSubscriptions, ConnectionError connectionError) {
                        if (ConnectionError.isSuccess(connectionError)) {
                            List<String> productSkus = new ArrayList();
                            // Subscriptions are stored only for a title already present locally.
                            // Otherwise the success is replaced by a NoTitleFoundError.
                            Title title = getTitleWithId(reqTitleId);
                            if (title != null) {
                                // The previous products are read before the database update, so
                                // that updateUserProductsInUserData can compare the old set with
                                // the new one.
                                List<Product> oldProducts = getProductsFromTitle(reqTitleId);
                                if (userSubscriptions != null && !userSubscriptions.isEmpty()) {
                                    for (ProductInfo subscription : userSubscriptions) {
                                        productSkus.add(subscription.getSku());
                                        userTitleSubscriptions.add(Product.getProductFromProductInfo(subscription));
                                    }
                                }

                                // SKU details are attached to the products before they are written
                                // to the user data and the database, so the stored products
                                // include them.
                                List skus = requestSkusInternal(productSkus);
                                updateSkusForProducts(skus, userTitleSubscriptions);
                                updateUserProductsInUserData(oldProducts, userTitleSubscriptions);
                                updateProductsInDatabase(userTitleSubscriptions, title, true);
                            } else {
                                connectionError = new ConnectionError(ConnectionError.ConnectionErrorType.NoTitleFoundError, "");
                            }
                        }
                        // Called on every path, so the listener must not be null.
                        listener.callback(reqTitleId, userTitleSubscriptions, connectionError);
                    }
                });
            }
        });
    }

    /**
     * Require the product of user subscriptions of the title and update database if response is success
     *
     * @param titleId that want to update user right
     */
    public void requestUserSubscriptionsForTitleId(final String titleId) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                if (!TextUtils.isEmpty(titleId)) {
                    // Results go to this controller's own listener methods rather than to a
                    // caller's callback. An empty or null id sends nothing.
                    _connectionHelper.getUserSubscriptionsForTitle(titleId, KioskKitController.this);
                }
            }
        });
    }


    /**
     * Forwards the XHTML form and the error to the listener. A null listener means the request is
     * still sent but its result is dropped.
     */
    public void requireSamlAuthentication(@NonNull final String entityId, @Nullable
    final KioskKitRequireSamlAuthenticationListener listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.requireSamlAuthentication(entityId, new RequireSamlAuthenticationListener() {
                    @Override
                    public void onXhtmlFormReceived(String form, ConnectionError connectionError) {

                        if (listener != null) {
                            listener.onXhtmlFormReceived(form, connectionError);
                        }
                    }
                });
            }
        });
    }


    /**
     * Reset purchases for the current user.
     *
     * @param listener the related callback. Can be null
     */
    public void resetPurchases(final OnKioskKitPurchasesResetListener listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.resetPurchases(new ResetPurchasesListener() {
                    @Override
                    public void onResetPurchasesWithError(final ConnectionError err) {
                        if (ConnectionError.isSuccess(err)) {
                            // After a successful reset, every local issue is marked not acquired
                            // and its read date is cleared before the session is renewed.
                            new BaseAsyncTask<Void, Void, Void>() {
                                private ArrayList<Issue> _allIssues;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    _allIssues = new ArrayList<Issue>();

                                    _allIssues.addAll(getAllIssues());

                                    // With no local issues, both the save and the removal are
                                    // skipped. The listener and the reconnection still run in
                                    // onPostExecute.
                                    if (_allIssues.size() != 0) {

                                        for (Issue issue : _allIssues) {
                                            issue.setAcquired(false);
                                            issue.setReadDate(null);
                                        }

                                        saveIssues(_allIssues, false);

                                        performRemoveListIssue(_allIssues);
                                    }

                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void v) {
                                    super.onPostExecute(v);

                                    LogEvent.LogEventBuilder evt = new LogEvent.LogEventBuilder(LogEvent.INFO, "KioskKitController.resetPurchases").addTags("data", "acquired");
                                    evt.build().post();

                                    // The listener is told before the session is closed and
                                    // reopened. Work it starts right away may therefore run
                                    // against the old session.
                                    if (listener != null) {
                                        listener.onPurchasesReset(err);
                                    }

                                    // Closing the session and calling connect() again makes later
                                    // requests use a new session.
                                    _connectionHelper.closeSession();

                                    connect();
                                }
                            }.submit();
                        } else {
                            if (listener != null) {
                                listener.onPurchasesReset(err);
                            }

                            // On failure, the listener is notified first. All titles are requested
                            // again only when the deprecated REQUEST_ALL_TITLES is set.
                            if (REQUEST_ALL_TITLES) {
                                requestAllTitles();
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Reset User Password
     *
     * @param email    the user email. Must not be null
     * @param listener the related callback. Must not be null
     */
    public void resetUserPassword(final String email, final OnResetPasswordListener listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.resetUserPassword(email, listener);
            }
        });
    }

    /**
     * Starts the process of receiving information about previous purchases from
     * the store, restoring incomplete transactions on the web-server and unconsumed products.
     */
    public void restoreInAppTransactions(KioskKitRestoreTransactionsListener listener) {
        // The flag is raised before the checks. Each immediate failure below lowers it again
        // before reporting, while on the store path it stays set while the in-app manager works.
        _isTransactionsRestoring.set(true);

        ConnectionError connectionError = null;
        if (_inAppManager != null) {
            if (_inAppManager.isRestoreTransactionsEnabled()) {

                _inAppManager.requestRestoreTransactions(new RestoreTransactionsListener(this, listener));
            } else {
                // The store in use does not support restoring. The listener gets an
                // ActionFailedError with an explanatory message.
                connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                connectionError.setAditionalMessage("Can't restore transactions from this market place.");
            }
        } else {
            connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            // Without an in-app manager, the failure message comes from the app resources.
            connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
        }

        if (connectionError != null) {
            _isTransactionsRestoring.set(false);
            performAllTransactionsRestored(listener, connectionError);
        }
    }

    /**
     * Restore a single (web-server) transaction
     * @param inAppPurchase JSON from Android for in-app purchase
     * @param inAppSignature signature of the in-app JSON
     * @param apiVersion the api version
     * @param useSandbox Allow the use of google in-app sandbox test
     */
    public void restoreTransaction(String inAppPurchase, String inAppSignature, String apiVersion, boolean useSandbox) {
        restoreTransaction(inAppPurchase, inAppSignature, apiVersion, useSandbox, null);
    }

    /**
     * Restore a single (web-server) transaction
     * @param inAppPurchase JSON from Android for in-app purchase
     * @param inAppSignature signature of the in-app JSON
     * @param apiVersion the api version
     * @param useSandbox Allow the use of google in-app sandbox test
     * @param onTransactionRestoredListener the related callback. Can be null
     */
     public void restoreTransaction(final String inAppPurchase, final String inAppSignature, final String apiVersion, final boolean useSandbox, final OnTransactionRestoredListener onTransactionRestoredListener) {
        String purchaseToken;
         try {
             // A malformed purchase JSON, or one without "purchaseToken", throws JSONException.
             // The request is then still sent, with an empty token.
             purchaseToken = new JSONObject(inAppPurchase).getString("purchaseToken");
         } catch (JSONException e) {
             e.printStackTrace();
             purchaseToken = "";
         }

         final String finalPurchaseToken = purchaseToken;

         // Runs on the static handler shared by all controllers. It uses
         // ConnectionHelper.getInstance with this context rather than _connectionHelper.
         sHandler.post(new Runnable() {
             @Override
             public void run() {
                 ConnectionHelper.getInstance(KioskKitController.this._context).restoreTransaction(inAppPurchase, inAppSignature, finalPurchaseToken, apiVersion, useSandbox, new OnTransactionRestoredListener() {
                     @Override
                     public void onTransactionRestored(final ConnectionError connectionError, String responseType) {

                         // The restore is logged before the caller's listener is notified,
                         // whatever the result.
                         logProductRestored(inAppPurchase, inAppSignature, connectionError);
                         if (onTransactionRestoredListener != null)
                             onTransactionRestoredListener.onTransactionRestored(connectionError, responseType);
                     }
                 });
             }
         });
     }

    /**
     * Save all categories in the database
     *
     */
    protected final void saveCategories(@Nullable List<Category> categories) {
        // Null or empty lists skip the database. Locking on _dataController serializes this write
        // with every other block that holds the same lock.
        if ((null != categories) && (!categories.isEmpty())) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(categories);
            }
        }
    }

    /**
     * Save all categoriesIssues in the database
     *
     */
    protected final void saveCategoriesIssues(@Nullable List<CategoryIssue> categoryIssues) {
        // Same rule as saveCategories: nothing is written for null or empty input.
        if ((null != categoryIssues) && (!categoryIssues.isEmpty())) {
            synchronized (_dataController) {
                _dataController.getCategoryIssueDao().createOrUpdate(categoryIssues);
            }
        }
    }

    /**
     * Save all categoriesTitles in the database
     *
     */
    protected final void saveCategoriesTitles(@Nullable List<CategoryTitle> categoryTitles) {
        // Same rule as saveCategories: nothing is written for null or empty input.
        if ((null != categoryTitles) && (!categoryTitles.isEmpty())) {
            synchronized (_dataController) {
                _dataController.getCategoryTitleDao().createOrUpdate(categoryTitles);
            }
        }
    }

    /**
     * Save a category in database
     *
     */
    protected final void saveCategory(@Nullable Category category) {
        // A null category is ignored. The write uses the same _dataController lock as the list
        // savers.
        if (null != category) {
            synchronized (_dataController) {
                _dataController.getCategoryDao().createOrUpdate(category);
            }
        }
    }

    /**
     * Save a list of {@link com.ralvavan.dp.connection.model.FeaturedItem}
     *
     * @param entityToType the related entity type. Must not be null
     * @param entityToId   the related entity id. Must not be null
     * @param featuredItems    the featured items to save. Must not be null
     * @deprecated
     */
    @Deprecated
    public void saveFeaturedItems(String entityToType, String entityToId, List<com.ralvavan.dp.connection.model.FeaturedItem> featuredItems) {
        // Items are cached as JSON under FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + type + "_" + id.
        // For example, type "title" and id "42" give the key "featured-V2-title_42".
        Gson gson = new Gson();

        String oJsonCache = gson.toJson(featuredItems);
        String featuredItemKey = entityToType + "_" + entityToId;

        SharedPreferences.Editor sharedPreferencesEditor = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE).edit();
        sharedPreferencesEditor.putString(FEATURED_ITEM_CACHE_FOLDER_NAME + "-" + featuredItemKey, oJsonCache);
        // commit writes synchronously on the calling thread. Its boolean result is not checked.
        sharedPreferencesEditor.commit();
    }

    /**
     * Save an issue in database
     *
     * @param issue the issue to save. Can be null
     */
    public void saveIssue(@Nullable Issue issue) {
        // Delegates with true as the second argument. A null issue is allowed, as documented.
        saveIssue(issue, true);
    }

    /**
     * Add an {@link Issue} to the {@link KioskKitDataController}.
     *
     * @param keepReadState keep the read state of issue.
     */
    public void saveIssue(@Nullable Issue issue, boolean keepReadState) {

        if (issue == null) {
            return;
        }

        // An issue that is no longer available is deleted instead of saved, so no stale copy stays
        // in the database.
        if (!isIssueAvailable(issue)) {
            deleteIssueAndLinks(issue);
            return;
        }

        // The read flag is copied from the stored row before it is overwritten. The read date is
        // copied only if the stored one is non-null; otherwise the incoming date is kept.
        if (keepReadState) {
            // Retrieve the old item in database.
            Issue oldIssue = getIssue(issue.getId());
            if (oldIssue != null) {
                Date oldIssueReadDate = oldIssue.getReadDate();
                if (oldIssueReadDate != null) {
                    issue.setReadDate(oldIssueReadDate);
                }

                issue.setRead(oldIssue.isRead());
            }
        }

        // The Sku is written before the issue, and both are written under the same lock.
        synchronized (_dataController) {

            // Save the Sku.
            if (issue.getSku() != null) {
                _dataController.getSkuDao().createOrUpdate(issue.getSku());
            }

            // Add it to db.
            _dataController.getIssueDao().createOrUpdate(issue);
        }
    }

    /**
     * Add a list of {@link Issue} to the {@link KioskKitDataController}.
     */
    public void saveIssues(@Nullable List<Issue> issues) {
        saveIssues(issues, true);
    }

    /**
     * Add a {@link List<Issue>} to the {@link KioskKitDataController}.
     *
     * @param keepOldReadValues keep old read values from the database.
     */
    public void saveIssues(@Nullable List<Issue> issues, boolean keepOldReadValues) {
        // Null or empty input does nothing. The caller's list is changed in place: unavailable
        // issues are removed through the iterator, so the list must be modifiable.
        if (issues == null || issues.isEmpty()) {
            return;
        }

        List<Sku> skus = new ArrayList<Sku>();

        // Filter the list of Issues and Skus.
        Iterator<Issue> iterator = issues.iterator();
        while (iterator.hasNext()) {
            Issue issue = iterator.next();

            // Unavailable issues are deleted together with their links and their Sku. The
            // single-issue saveIssue does not delete the Sku.
            if (!isIssueAvailable(issue)) {
                iterator.remove();

                // Remove the Issue and the Sku.
                deleteIssueAndLinks(issue);
                deleteSku(issue.getSku());
                continue;
            }

            // We add the current Sku.
            if (issue.getSku() != null) {
                skus.add(issue.getSku());
            }
        }

        // Without a trigger, the read values in the incoming issues overwrite the stored ones.
        KeepOldReadValuesTrigger trigger = null;
        if (keepOldReadValues) {
            trigger = new KeepOldReadValuesTrigger();
        }

        synchronized (_dataController) {
            // Add the list of Sku.
            if (!skus.isEmpty()) {
                _dataController.getSkuDao().createOrUpdate(skus);
            }

            // Add the issues.
            _dataController.getIssueDao().createOrUpdate(issues, trigger);
        }
    }

    /**
     * Add a {@link Product} to the {@link KioskKitDataController}.
     */
    protected final void saveProduct(@Nullable Product product) {
        saveProduct(product, false);
    }

    protected final void saveProduct(@Nullable Product product, boolean keepSubscribedValue) {
        // Products with an Unlimited subscription interval are not saved.
        if (product == null || product.getSubscriptionInterval() == null || product.getSubscriptionInterval().contentEquals("Unlimited")) {
            return;
        }

        // The stored subscribed flag is restored only when the incoming product says it is not
        // subscribed. An incoming true is always kept.
        if (keepSubscribedValue && !product.isSubscribed()) {
            Product oldProduct = getProductWithId(product.getId());
            if (oldProduct != null) {
                boolean subscribed = oldProduct.isSubscribed();
                product.setSubscribed(subscribed);
            }
        }

        synchronized (_dataController) {
            if (product.getSku() != null) {
                _dataController.getSkuDao().createOrUpdate(product.getSku());
            }

            _dataController.getProductDao().createOrUpdate(product);
        }
    }

    /**
     * Add a list of {@link Product} to the {@link KioskKitDataController}.
     */
    protected final void saveProducts(@Nullable List<Product> products) {
        saveProducts(products, false);
    }

    /**
     * Add a list of {@link Product} to the {@link KioskKitDataController}.
     */
    protected final void saveProducts(@Nullable List<Product> products, boolean keepSubscribedValue) {
        if (products == null || products.isEmpty()) {
            return;
        }

        List<Product> productsToAdd = new ArrayList<Product>();
        List<Sku> skus = new ArrayList<Sku>();

        for (Product product : products) {
            // Products with an Unlimited subscription interval are not saved.
            if (product.getSubscriptionInterval() != null && !product.getSubscriptionInterval().contentEquals("Unlimited")) {
                productsToAdd.add(product);
            }

            // Add the Sku.
            if (product.getSku() != null) {
                skus.add(product.getSku());
            }
        }

        synchronized (_dataController) {
            // Add the list of Sku.
            if (!skus.isEmpty()) {
                _dataController.getSkuDao().createOrUpdate(skus);
            }

            // Add list of Product.
            if (keepSubscribedValue) {
                _dataController.getProductDao().createOrUpdate(productsToAdd, new KeepProductSubscribedValueTrigger());
            } else {
                _dataController.getProductDao().createOrUpdate(productsToAdd);
            }
        }
    }

    /**
     * Add a {@link Source} to the data controller.
     */
    protected final void saveSource(@Nullable Source source) {
        if (source != null) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(source);
            }
        }
    }

    /**
     * Add a list of {@link Source} to the data controller.
     */
    protected final void saveSources(@Nullable List<Source> sources) {
        if (sources != null && !sources.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getSourceDao().createOrUpdate(sources);
            }
        }

    }

    /**
     * Add a subscription purchasing into SharedPreferences
     *
     * @param productId  Id of Product
     * @param titleId    Id of title
     * @param receipJson receipJson of product
     * @param signature  signature of product
     * @param isSandBox  isSandBox
     */
    public void saveSubscriptionPurchasing(String productId, String titleId, String receipJson, String signature, String apiVersion, boolean isSandBox) {
        // Any failure is only printed. The caller gets no signal that the pending purchase was not
        // stored.
        try {
            PurchaseData pendingPurchase = new PurchaseData();
            pendingPurchase.setSubscriptionId(productId);
            pendingPurchase.setTitleId(titleId);
            pendingPurchase.setReceipJson(receipJson);
            pendingPurchase.setSignature(signature);
            pendingPurchase.setApiVersion(apiVersion);
            pendingPurchase.setIsSandboxMode(isSandBox);

            List<PurchaseData> arrayPurchasingToWrite = new ArrayList<PurchaseData>();
            // Loading all the pending subscriptions in SharedPreferences
            arrayPurchasingToWrite.addAll(loadSubscriptionsPurchasing());

            // Remove the pending subscription if exists
            for (Iterator<PurchaseData> iter = arrayPurchasingToWrite.iterator(); iter.hasNext(); ) {
                PurchaseData pendingPurchaseInList = iter.next();
                // Deduplicated by subscription id: an existing entry is dropped and the new one is
                // appended, so the latest attempt is always last. Every stored entry must have a
                // subscription id.
                if (pendingPurchaseInList.getSubscriptionId().equals(pendingPurchase.getSubscriptionId())) {
                    iter.remove();
                }
            }

            // write the pending subscription at end of list
            arrayPurchasingToWrite.add(pendingPurchase);

            SharedPreferences prefs = _context.getSharedPreferences("SubscriptionsPendingPref", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // use json to transform the list into a string
            HashMap<String, List<PurchaseData>> pendingsIssuesMap = new HashMap<String, List<PurchaseData>>();
            pendingsIssuesMap.put("SubscriptionsPendingMapKey", arrayPurchasingToWrite);
            String szJsonToString = new Gson().toJson(pendingsIssuesMap);
            editor.putString("SubscriptionsPendingKey", szJsonToString);
            // commit writes synchronously, so the pending purchase is on disk before this method
            // returns.
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Add a list of {@link TitleProduct} to the
     * {@link KioskKitDataController}.
     */
    public final void saveTitlesProducts(@Nullable List<TitleProduct> titleProducts) {
        if (titleProducts != null && !titleProducts.isEmpty()) {
            synchronized (_dataController) {
                _dataController.getTitleProductDao().createOrUpdate(titleProducts);
            }
        }
    }

    /**
     * Sets whether the device location is allowed or not.
     */
    public void setDeviceLocationAllowed(boolean isLocationAllowed) {
        SharedPreferences sharedPref = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("PushAllowLocationKey", isLocationAllowed);
        editor.commit();
    }

    /**
     * Sets if the user data are persistent or not.
     *
     * @param persistent if the user data should be persistent.
     */
    public void setIsUserDataPersistent(boolean persistent) {
        UserData userData = getUserData();
        userData.setPersistent(persistent);
    }

    public ConnectionError subscribeForProduct(Product product, KioskKitPurchaseListener purchaseListener) {
        return subscribeForProduct(product, null, purchaseListener);
    }

    public ConnectionError subscribeForProduct(Product product, String titleId, final KioskKitPurchaseListener purchaseListener) {
        ConnectionError connectionError = ConnectionError.NO_ERROR;
        final Sku sku = product.getSku();
        final String productId = product.getId();

        // Without a title id, the first title returned by getTitles is used.
        if (titleId == null) {
            // If we don't have a title, we use the first one.
            titleId = getTitles().get(0).getId();
        }

        // No Sku, or an empty store product id, means a free product. It is added directly with an
        // empty receipt, signature and API version, and the store is not involved.
        if (sku == null || TextUtils.isEmpty(sku.getProductId())) {
            // We have a free product.
            addSubscription(productId, titleId, "", "", "", false, purchaseListener);

        } else {

            // We have a paid product.

            // An internet connection is needed to request the purchase.
            if (Internet.checkInternetConnection(_context)) {
                final HashMap<String, String> productRelatedInfos = new HashMap<String, String>();
                productRelatedInfos.put("subscriptionId", product.getId());

                // Add the titleId in order to verify it.
                productRelatedInfos.put("titleId", titleId);

                InAppManager.InAppBillingPurchaseListener listener = new InnAppSubscriptionValidator(productId, titleId, purchaseListener);
                if (_inAppManager != null) {
                    // Request the purchase.
                    _inAppManager.requestPurchase(sku.getProductId(), InAppManager.InAppItemType.subs, productRelatedInfos, listener);
                    // On this path NO_ERROR only means the request was sent. The real outcome
                    // arrives later through the listener.
                    return connectionError;

                } else {
                    connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.ActionFailedError);
                    connectionError.setAditionalMessage(_context.getString(R.string.afdpkk_inapp_store_configuration_problem));
                }

            } else {
                connectionError = _connectionErrorFactory.getError(ConnectionError.ConnectionErrorType.NoConnectionError);
            }

            // On failure the listener is called synchronously and the same error is also returned,
            // so callers may see it twice.
            purchaseListener.onPurchaseFailed(null, connectionError, true);
        }

        return connectionError;
    }

    /**
     * Order matters. Reading history is fully replaced first, because the user may have changed it
     * locally by reading a page. Favorites are then fetched in full (-1, -1). Finally, queued user
     * data of every type is retried.
     */
    public void synchronizeRemoteUserData() {
        // Read history should be cleared before because it can be updated by the
        // user regarding the current page read.
        synchronizeRemoteUserData(RemoteUserDataInfo.Types.READING_HISTORY, true);
        requestAllRemoteUserData(RemoteUserDataInfo.Types.FAVORITE_TITLE, -1, -1, new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int limit, int skip, int total, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> remoteUserDatas) {
                if (remoteUserDatas != null && error != null && ConnectionError.isSuccess(error)) {
                    // Remove local previous favored titles, because the result contains the whole list.
                    _dataController.getRemoteUserDataDao().delete("type", RemoteUserDataInfo.Types.FAVORITE_TITLE);
                    // Insert newest favored titles.
                    _dataController.getRemoteUserDataDao().createOrUpdate(remoteUserDatas);
                }
                // Notifies listeners if any.
                dispatchRemoteUserDataSynchronized(RemoteUserDataInfo.Types.FAVORITE_TITLE, error);
            }
        });

        // Get all remote user data and put them in queue again
        RemoteUserDataInfo.Types[] types = RemoteUserDataInfo.Types.values();
        for (RemoteUserDataInfo.Types t : types) {
            retryEnqueuedRemoteUserData(t);
        }
    }

    /**
     * Executes a request for user data from the server for the given type and merge non remove data
     * informations with the current local data informations.
     *
     * @param type       is the type of data being requested.
     * @param clearLocal if local user data should be cleared and replace with new user data merged.
     */
    protected void synchronizeRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, final boolean clearLocal) {
        // Find out the time of the last synchronization of this type; -1 requests everything.
        final String currentLoginLastReadingHistorySyncTimeKey = getSharedPrefKeyForLastRemoteUserDataSync(type);
        final SharedPreferences sharedPreferences = _context.getSharedPreferences("KioskKitPreferences", Context.MODE_PRIVATE);
        // clearLocal asks for everything by sending -1. Otherwise the last stored sync time for
        // this type is sent, or 0 if this type has never been synced.
        Long lastRemoteUserDataSyncTime = !clearLocal ? sharedPreferences.getLong(currentLoginLastReadingHistorySyncTimeKey, 0) : -1;
        requestRemoteUserDataSince(type, lastRemoteUserDataSyncTime, new KioskKitRemoteUserDataRetrievedListener() {
            @Override
            public void onUserDataRetrieved(@NonNull RemoteUserDataInfo.Types type, int limit, int skip, int total, @Nullable ConnectionError error, @Nullable Collection<RemoteUserData> remoteUserDatas) {
                // A null error is treated as failure here, even if data came back.
                if (remoteUserDatas != null && error != null && ConnectionError.isSuccess(error)) {
                    if (clearLocal) {
                        // Remove current local data for this type.
                        _dataController.getRemoteUserDataDao().delete("type", type);
                    }
                    _dataController.getRemoteUserDataDao().createOrUpdate(remoteUserDatas);
                    // The sync time is stored only after a successful write, so a failed request
                    // is retried from the same point next time. The time is read when the callback
                    // runs, not when the request was sent.
                    sharedPreferences.edit().putLong(currentLoginLastReadingHistorySyncTimeKey, getRelativeUTC()).apply();
                }
                // Notifies listeners if any.
                dispatchRemoteUserDataSynchronized(type, error);
            }
        });
    }

    /**
     * Create a {@link Category} object from a {@link CategoryInfo} object.
     *
     * @param categoryInfo {@link CategoryInfo} to transform.
     * @return the object {@link Category}.
     */
    protected Category transformCategoryInfoToCategory(CategoryInfo categoryInfo) {
        Category category = new Category();
        category.setId(categoryInfo.getCategoryId());
        category.setName(categoryInfo.getName());
        category.setDescription(categoryInfo.getDescription());
        category.setItemsCount(categoryInfo.getItemsCount());
        category.setSubcategoriesCount(categoryInfo.getSubcategoriesCount());

        // The CategoryInfo contains some list that we need to transform to
        // String. We use the GSON library for that.
        // ex: [200097, 200098, 200099, 200100] to "[200097, 200098, 200099,
        // 200100]"

        String strHeaderImageIds = _gson.toJson(categoryInfo.getHeaderImagesIds());
        category.setHeaderImagesIdsString(strHeaderImageIds);

        String strImagesIdsString = _gson.toJson(categoryInfo.getImagesIds());
        category.setImagesIdsString(strImagesIdsString);

        category.setHeaderText(categoryInfo.getHeaderText());

        String strMetaDatas = _gson.toJson(categoryInfo.getMetadata());
        category.setMetaDatasString(strMetaDatas);

        // Get the type of Category. Does this Category only contains Issue or
        // Title or other Category.
        String typeOfItems = categoryInfo.getTypeOfItems();
        CategoryTypeOfItems categoryTypeOfItems = null;
        // Subcategories take precedence. With subcategoriesCount 2 and typeOfItems "issue", the
        // type is CATEGORY. Values other than "issue" or "title" leave the type unset.
        if (categoryInfo.getSubcategoriesCount() > 0) {
            // If this Category has sub Category, we forget the
            // typeOfItems.
            categoryTypeOfItems = CategoryTypeOfItems.CATEGORY;

        } else if (typeOfItems.equalsIgnoreCase("issue")) {
            categoryTypeOfItems = CategoryTypeOfItems.ISSUE;

        } else if (typeOfItems.equalsIgnoreCase("title")) {
            categoryTypeOfItems = CategoryTypeOfItems.TITLE;
        }

        if (categoryTypeOfItems != null) {
            category.setTypeOfItems(categoryTypeOfItems);
        }

        return category;
    }

    /**
     * Create an {@link List<Category>} from a {@link List<CategoryInfo>}.
     *
     * @param categoriesInfo List of {@link CategoryInfo}.
     * @return List of {@link Category}.
     */
    protected List<Category> transformCategoryInfoToCategory(List<CategoryInfo> categoriesInfo) {
        List<Category> arrayOfCategory = new ArrayList<Category>();
        if (categoriesInfo != null && !categoriesInfo.isEmpty()) {
            for (CategoryInfo categoryInfo : categoriesInfo) {
                arrayOfCategory.add(transformCategoryInfoToCategory(categoryInfo));
            }
        }
        return arrayOfCategory;
    }

    /**
     * Create a {@link Title} from a {@link TitleInfo}.
     *
     * @param titleInfo the {@link TitleInfo} to transform.
     * @return title the object {@link Title}.
     */
    protected Title transformTitleInfoToTitle(TitleInfo titleInfo) {
        // A title already in the database is returned as stored, and the fields of titleInfo are
        // ignored in that case.
        Title title = getTitleWithId(titleInfo.getId());

        if (title != null) {
            return title;
        }
        title = Title.getTitleFromTitleInfo(titleInfo);

        return title;
    }

    /**
     * Create an {@link List<Title>} from an {@link List<TitleInfo>}.
     *
     * @param titlesInfo List of {@link TitleInfo}.
     * @return List of {@link Title}.
     */
    protected List<Title> transformTitleInfoToTitle(List<TitleInfo> titlesInfo) {
        List<Title> arrayOfTitle = new ArrayList<Title>();
        if (titlesInfo != null && !titlesInfo.isEmpty()) {
            for (TitleInfo titleInfo : titlesInfo) {
                arrayOfTitle.add(transformTitleInfoToTitle(titleInfo));
            }
        }
        return arrayOfTitle;
    }

    /**
     * Transform a {@link HashMap} to a {@link PurchaseData}
     */
    public PurchaseData transformToTransactionData(HashMap<String, Object> hashmapTransactionData) {
        // Returns null for a null or empty map. Missing keys become null fields. Every present
        // value must be a String, otherwise the cast throws ClassCastException.
        PurchaseData purchaseData = null;

        if (hashmapTransactionData != null && !hashmapTransactionData.isEmpty()) {
            purchaseData = new PurchaseData();
            purchaseData.setApiVersion((String) hashmapTransactionData.get("_apiVersion"));
            purchaseData.setIssueId((String) hashmapTransactionData.get("_issueId"));
            purchaseData.setPayload((String) hashmapTransactionData.get("_payload"));
            purchaseData.setReceipJson((String) hashmapTransactionData.get("_receipJson"));
            purchaseData.setRequestId((String) hashmapTransactionData.get("_requestId"));
            purchaseData.setSignature((String) hashmapTransactionData.get("_signature"));
            purchaseData.setSubscriptionId((String) hashmapTransactionData.get("_subscriptionId"));
            purchaseData.setTitleId((String) hashmapTransactionData.get("_titleId"));
        }
        return purchaseData;
    }

    /**
     * Unlink device with the current logged in user.
     */
    public void unlinkDeviceWithUser() {
        // Runs as a connection task. The result comes back to this controller through its
        // ConnectionListener callbacks.
        executeDPConnectionTask(new Runnable() {

            @Override
            public void run() {
                Account.ConnectionType connectionType = getUserData().getAccount().getConnectionType();
                _connectionHelper.unlinkDeviceWithUser(getLinkedLogin(), getLinkedPassword(), connectionType, KioskKitController.this);
            }
        });
    }

    /**
     * Update issue list in a month.
     */
    public void updateIssuesForMonthInDate(Date date) {
        // The request type and date are kept in fields so the callback below uses the latest
        // requested date.
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestMonth;
        _issueRequestDate = date;
        // Local issues are updated at once from stored data, then again after the titles have been
        // refreshed.
        updateIssueInDate(date, Calendar.MONTH);

        executeDPConnectionTask(new Runnable() {

            @Override
            public void run() {
                _connectionHelper.getAllTitles(new AllTitlesListener() {

                    @Override
                    public void onAllTitlesFinished(List<TitleInfo> arrayTitleInfo, ConnectionError error) {

                        // The callback runs whatever the error. It reads the field, so if another
                        // request changed the date in the meantime, the newer date is used.
                        updateIssueInDate(_issueRequestDate, Calendar.MONTH);
                    }
                });
            }
        });
    }

    /**
     * Update issue list in a year.
     */
    public void updateIssuesForYearInDate(Date date) {
        _issueRequest = ControllerIssueRequestType.ControllerIssueRequestYear;
        _issueRequestDate = date;
        updateIssueInDate(date, Calendar.YEAR);
    }

    /**
     * Blocking waiting restore transaction.
     *
     * @return {@code true} if waiting has succeed.
     */
    @Deprecated
    public boolean waitRestoreTransactionSync() {
        boolean result = true;
        try {
            synchronized (_restoreInProgressLock) {
                // The counters are checked once before waiting and are not checked again after
                // waking, so any notify on this lock releases the waiter.
                if (_restoreTransactionIndex < _restoreTransactionTotal) {
                    _restoreInProgressLock.wait();
                }
            }
        } catch (InterruptedException e) {
            // An interrupt ends the wait early and is reported as a false result.
            Log.w(KioskKitController.class.getSimpleName(), "waitRestoreTransactionSync interrupted : " + e.toString());
            result = false;
        }
        return result;
    }

    /**
     * Listens to the in-app purchase of an issue.
     */
    private class InnAppIssueValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;

        private String _issueId;

        private KioskKitPurchaseListener _purchaseListener;

        public InnAppIssueValidator(String issueId, KioskKitPurchaseListener purchaseListener) {
            _issueId = issueId;

            _purchaseListener = purchaseListener;
        }

        @Override
        public void onInAppPurchaseError(int errorCode, String innAppErrorMsg, boolean shouldReconnectInAppStore) {
            ConnectionError connectionError;

            // Codes other than 2 to 5 map to ActionFailedError. The store message is attached to
            // the error in every case.
            if (errorCode == 2) {

                // The User has already purchased this item.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.IssueAlreadyBoughtError);
            } else if (errorCode == 4) {

                // The item is not available in the store.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (errorCode == 3) {

                // User canceled the purchase.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else if (errorCode == 5) {

                // We have already purchased this consumable item and it haven't been consumed
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ConsumableAlreadyBoughtError);
            } else {
                // Error occurred.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }
            connectionError.setAditionalMessage(innAppErrorMsg);
            // _purchaseRequestId is passed through as held by this validator.
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, shouldReconnectInAppStore);
        }

        @Override
        public void onInAppPurchaseValidated(String storeSku, String purchaseSignature) {
            // Validate the current Issue.
            ConnectionError connectionError = ConnectionError.NO_ERROR;
            OnIssueAddedListener onIssueAddedListener = createOnIssueAddedListener(_purchaseRequestId, _purchaseListener, true);
            onIssueAddedListener.onIssueAdded(_issueId, connectionError, _purchaseRequestId);
        }

        @Override
        public boolean onRequestShouldBeValidated(com.ralvavan.store.inapp.model.PurchaseData purchaseData) {
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            // Server-side validation goes to addProductToCurrentAccount with the same purchase
            // listener. The validator itself returns false to the InAppManager.
            return false;
        }
    }

    /**
     * Listens to the in-app purchase of a subscription.
     */
    private class InnAppSubscriptionValidator implements InAppManager.InAppBillingPurchaseListener {

        private String _purchaseRequestId;

        private String _title;

        private KioskKitPurchaseListener _purchaseListener;

        public InnAppSubscriptionValidator(String productId, String title, KioskKitPurchaseListener purchaseListener) {
            _title = title;

            _purchaseListener = purchaseListener;
        }

        @Override
        public void onInAppPurchaseError(int errorCode, String innAppErrorMsg, boolean shouldReconnectInAppStore) {
            ConnectionError connectionError;

            // Unlike the issue validator, code 5 is not mapped here and falls through to
            // ActionFailedError.
            if (errorCode == 2) {

                // The User has already purchased this item.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.SubscriptionAlreadyBoughtError);
            } else if (errorCode == 4) {

                // The item is not available in the store.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.InAppProductSkuError);
            } else if (errorCode == 3) {

                // User canceled the purchase.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.UserCancelNoError);
            } else {
                // Error occurred.
                connectionError = ConnectionErrorFactory.getInstance(_context).getError(ConnectionError.ConnectionErrorType.ActionFailedError);
            }
            connectionError.setAditionalMessage(innAppErrorMsg);
            _purchaseListener.onPurchaseFailed(_purchaseRequestId, connectionError, shouldReconnectInAppStore);
        }

        @Override
        public void onInAppPurchaseValidated(String productId, String purchaseSignature) {
            ConnectionError connectionError = ConnectionError.NO_ERROR;
            OnSubscriptionAddedListener listener = createOnSubscriptionAddedListener(_purchaseListener);
            listener.onSubscriptionAdded(_title, productId, connectionError, _purchaseRequestId);
        }

        @Override
        public boolean onRequestShouldBeValidated(PurchaseData purchaseData) {
            addProductToCurrentAccount(purchaseData, _purchaseListener);
            // Subscription validation follows the same route as issues: addProductToCurrentAccount
            // with the caller's listener, returning false.
            return false;
        }
    }

}
