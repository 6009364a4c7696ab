package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.CategoryTypeOfItems;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.Internet;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Bridges connection callbacks and the local database. Every DAO write in this class runs inside
 * synchronized (_dataController), so the writes don't interleave with each other.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    final KioskKitDataController _dataController;

    ConnectionHelper _connectionHelper;
    ControllerIssueRequestType _issueRequest;
    Date _issueRequestDate;
    ConnectionErrorFactory _connectionErrorFactory;

    private Context _context;
    private Gson _gson;
    private InAppManager _inAppManager;

    /**
     * Restore progress counters. waitRestoreTransactionSync blocks only while
     * _restoreTransactionIndex is below _restoreTransactionTotal.
     */
    private Object _restoreInProgressLock = new Object();
    private int _restoreTransactionIndex = 0;
    private int _restoreTransactionTotal = 0;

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

    /**
     * Each type carries a numeric code from 1 to 4, and getControllerIssueRequestType maps a code
     * back to its type.
     */
    protected enum ControllerIssueRequestType {
        ControllerIssueRequestAll(1), ControllerIssueRequestLast(2), ControllerIssueRequestMonth(3), ControllerIssueRequestYear(4);

        private int _issueRequest;

        ControllerIssueRequestType(int requestType) {
            _issueRequest = requestType;
        }

        public static ControllerIssueRequestType getControllerIssueRequestType(int requestType) {
            ControllerIssueRequestType controllerIssueRequestType;

            switch (requestType) {
                // default shares case 1, so any unknown code, for example 0 or 7, maps to
                // ControllerIssueRequestAll.
                default:
                case 1:
                    controllerIssueRequestType = ControllerIssueRequestAll;
                    break;
                case 2:
                    controllerIssueRequestType = ControllerIssueRequestLast;
                    break;
                case 3:
                    controllerIssueRequestType = ControllerIssueRequestMonth;
                    break;
                case 4:
                    controllerIssueRequestType = ControllerIssueRequestYear;
                    break;
            }
            return controllerIssueRequestType;
        }

        /**
         * Returns the numeric request code from 1 to 4, not an error.
         */
        public int getConnectionError() {
            return _issueRequest;
        }
    }
}
