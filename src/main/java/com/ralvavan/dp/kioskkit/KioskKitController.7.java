package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.ConnectionListener;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitConnectionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitControllerListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitFeaturedItemsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesWithSimpleQueryListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataSynchronisationListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitResumeListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Source;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.dp.kioskkit.transformer.IssueInfosToIssuesTransformer;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.framework.utils.square.BusProvider;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.zave.ZavePart;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Controller calling the <code>DPConnection</code> library
 */
public final class KioskKitController implements ConnectionListener,
        DemoListener, OnConnectionHelperInitializedListener,
                        DisplayInLibraryIssuesListener {

    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    /**
     * Gates the subscription error log below.
     */
    public static boolean LOG_ENABLE = false;

    /**
     * Listener lists are copy-on-write: iteration works on a snapshot, so a callback may add or
     * remove listeners without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<OnKioskKitInitializedListener> _onKioskKitInitializedListeners;

    private CopyOnWriteArrayList<KioskKitControllerListener> _kioskKitControllerListeners;

    private CopyOnWriteArrayList<KioskKitSubscriptionsListener> _kioskKitSubscriptionsListeners;

    private CopyOnWriteArrayList<KioskKitConnectionListener> _kioskKitConnectionListeners;

    private CopyOnWriteArrayList<KioskKitTitlesListener> _kioskKitTitlesListeners;

    private CopyOnWriteArrayList<KioskKitFeaturedItemsListener> _kioskKitFeaturedItemsListeners;

    private CopyOnWriteArrayList<KioskKitIssuesWithSimpleQueryListener> _kioskKitIssuesWithSimpleQueryListeners;

    CopyOnWriteArrayList<KioskKitIssuesSearchListener> _kioskKitIssuesSearchListeners;

    /**
     * Indicate if the <code>KioskKitController</code> is initialized
     */
    private boolean _isInitialized;

    /**
     * Indicate if the kiosque initialization is in progress
     */
    private AtomicBoolean _isInitializationInProgress;

    /** Data controller */
    final KioskKitDataController _dataController;

    /** Context */
    private Context _context;

    /** Connection Helper */
    ConnectionHelper _connectionHelper;

    /** Issue request */
    ControllerIssueRequestType _issueRequest;

    /** Issue request date */
    Date _issueRequestDate;

    /** Tmp account variable */
    private Account _tmpAccount;

    /**
     * Work held until the connection helper reports initialization, then run by
     * onConnectionHelperInitialized.
     */
    private CopyOnWriteArrayList<Runnable> _pendingDPConnectionRequest;

    private CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener> _remoteUserDataSyncListeners = new CopyOnWriteArrayList<KioskKitRemoteUserDataSynchronisationListener>();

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
                BusProvider.getInstance().i(logEvent);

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
                    List<Issue> issuesFromDb = getInLibraryIssues();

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
}
