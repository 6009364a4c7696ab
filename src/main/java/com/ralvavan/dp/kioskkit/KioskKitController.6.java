package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.SessionData;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsRequestProgressingListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.JSONUtils;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * {@link KioskKitController} is the main class to deal with the kiosk
 */
public final class KioskKitController implements
        ConnectionListener,
        DemoListener,
        OnConnectionHelperInitializedListener,
        DisplayInLibraryIssuesListener
{
    // Members & types
    // ---------------

    ConnectionHelper _connectionHelper;
    final KioskKitDataController _dataController;

    // - PRIVATE MEMBERS
    private boolean _isInitialized;
    private AtomicBoolean _isInitializationInProgress;
    private CopyOnWriteArrayList<OnKioskKitInitializedListener> _onKioskKitInitializedListeners;

    private AtomicBoolean _isPushNotificationSubscribing;
    private KioskKitPushNotificationsRequestProgressingListener _kioskKitPushNotificationsRequestProgressingListener;

    private Account _tmpAccount;

    /**
     * The restore index and restore error below are read and written only while holding this lock.
     */
    private Object _restoreInProgressLock = new Object();
    AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);
    private int _restoreTransactionIndex = 0;
    private ConnectionError _restoreConnectiontError = null;

    private Context _context;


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

    public List<Category> getSubcategoriesForCategoryFromDatabase(String categoryParentId, int categoriesLimit)
    {
        List<Category> categoryList = new ArrayList<>();
        // A null parent id gives an empty list here, while getTitlesForCategoryFromDatabase
        // returns null for a null id.
        if(categoryParentId != null)
        {
            categoryList = _dataController.getCategoryDao()
                    .queryEqual("categoryParentId", categoryParentId,(long) categoriesLimit);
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

    public List<Title> getTitlesForCategoryFromDatabase(String categoryId, int titlesLimit)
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

            // A limit of zero or less means no limit.
            if (titlesLimit > 0)
            {
                titleQueryBuilder.limit((long) titlesLimit);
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
}
