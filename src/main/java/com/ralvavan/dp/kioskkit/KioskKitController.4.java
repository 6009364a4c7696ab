package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPurchaseListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitReadingHistoryEntryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.model.FeaturedItem;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.ReadingHistoryEntry;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Sku;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.store.inapp.model.PurchaseData;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.Internet;
import com.ralvavan.utils.SafeHandler;
import com.j256.ormlite.stmt.QueryBuilder;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Facade between the app and the connection layer: it queues server work, keeps the local database
 * and preferences in step, and fans results out to registered listeners.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Guards debug logging only; when true, receipts and signatures are written to the log in
     * full.
     */
    public static boolean LOG_ENABLE = false;
    ConnectionHelper _connectionHelper;
    ConnectionErrorFactory _connectionErrorFactory;
    private Context _context;

    final KioskKitDataController _dataController;
    /**
     * Listener lists are copy-on-write, so listeners can be added while a dispatch loop iterates
     * over them.
     */
    private CopyOnWriteArrayList<KioskKitTitlesListener> _kioskKitTitlesListeners;
    private CopyOnWriteArrayList<KioskKitControllerListener> _kioskKitControllerListeners;
    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;
    private CopyOnWriteArrayList<KioskKitConnectionListener> _kioskKitConnectionListeners;
    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;
    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;
    CopyOnWriteArrayList<KioskKitIssuesSearchListener> _kioskKitIssuesSearchListeners;
    private CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners = new CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener>();

    private InAppManager _inAppManager;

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

    public void getAllReadingHistoryFromDatabase(int limit, int offset, final @NonNull KioskKitReadingHistoryEntryListener listener) {
        getAllRemoteUserDataFromDatabase(RemoteUserDataInfo.Types.READING_HISTORY, limit, offset, new KioskKitRemoteUserDataRetrievedListener() {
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
}
