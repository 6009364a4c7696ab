package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.ApplicationData;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.RestorePurchasesListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.InAppManagerFactory;
import com.ralvavan.store.inapp.model.TransactionData;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.SafeHandler;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Central controller for the Kiosk Kit SDK.
 * <p>
 * The {@code KioskKitController} class keeps the local copy of the catalog in sync and
 * dispatches catalog, connection and purchase related events to its listeners.
 * </p>
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    /**
     * Created lazily by getInstance and never reset, so every caller shares one controller per
     * process.
     */
    private static KioskKitController sInstance;

    /**
     * The handler used by the KioskKit SDK to post listener notifications.
     */
    private final static Handler sHandler;

    static
    {
        // Runs once when the class is loaded; every listener notification that goes through
        // perform* is posted to this handler.
        sHandler = SafeHandler.getInstance().createHandler();
    }

    /**
     * The Android context of the KioskKitController.
     */
    private Context _context;

    /**
     * The ConnectionHelper used by the KioskKitController to communicate with DigitalPublishing Connection Helper
     */
    ConnectionHelper _connectionHelper;
    /**
     * The listener used to be notified when Push Notifications confirmation is received.
     */
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    /**
     * Guards the three restore counters below; they are read and written only inside synchronized
     * blocks on this object.
     */
    private Object _restoreInProgressLock = new Object();
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;
    private ConnectionError _restoreConnectiontError = null;

    /**
     * Atomic so the flags can be checked and set from connection callbacks and callers on
     * different threads.
     */
    private AtomicBoolean _isInitializationInProgress;
    private AtomicBoolean _isPushNotificationSubscribing;

    private CopyOnWriteArrayList<KioskKitControllerListener> _kioskKitControllerListeners;
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private CopyOnWriteArrayList<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private CopyOnWriteArrayList<KioskKitTitlesListener> _kioskKitTitlesListeners;
    /**
     * Unlike the other listener lists, this one is created with the field, so it exists before the
     * constructor body runs.
     */
    private CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners = new CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener>();

    /**
     * Tasks waiting for the end of the connection initialization.
     */
    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;

    /**
     * The DigitalPublishing In App Purchase Manager.
     */
    private InAppManager _inAppManager;

    /**
     * The SkuModule built on top of the InAppManager.
     */
    private SkuModuleImpl _skuModule;

    /**
     * The KioskKitDataController giving access to the DAOs.
     */
    final KioskKitDataController _dataController;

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
        List<Category> catLists = _dataController.getCategoryDao().queryIsNullWithProjection("categoryParentId", new Long(0L), "id");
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

}
