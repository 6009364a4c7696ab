package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUpdateListener;
import com.ralvavan.dp.kioskkit.listener.product.ProductsBySku;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.model.enums.TitleProduct;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.LocationUtils;
import com.ralvavan.utils.SafeHandler;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller for all Data Provider's operations.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener
{
    public static boolean LOG_ENABLE = false;

    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    @Deprecated
    public static boolean DONT_REQUEST_USER_SUBSCRIPTIONS = true;

    @Deprecated
    public static boolean MULTIPLE_TITLES_SUBSCRIPTIONS = false;

    @Deprecated
    public static boolean UPDATED_ONLY_TITLES = true;

    /**
     * Upper bound for each blocking SKU lookup in requestSkusInternal. Every caller of that method
     * can stall for up to this long, 5000 ms meaning 5 s per call.
     */
    static long MAX_TIME_TO_WAIT_FOR_UI_NOTIFICATION_FOR_DB_UPDATE_IN_MILLIS = 5000;

    final KioskKitDataController _dataController;
    ConnectionHelper _connectionHelper;
    ConnectionErrorFactory _connectionErrorFactory;
    private Context _context;
    private SkuModuleImpl _skuModule;

    private InAppManager _inAppManager;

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
}
