package com.ralvavan.dp.kioskkit;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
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
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.sso.RequireSamlAuthenticationListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.TitlesListener;
import com.ralvavan.dp.connection.listener.title.TitlesSearchListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.kioskkit.listener.KioskKitIssuesPaginatedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitPushNotificationsUnsubscriptionListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRemoteUserDataRetrievedListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitRestoreTransactionsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitSourceListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitleListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitTitlesSearchListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitVoucherListener;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitPurchasesResetListener;
import com.ralvavan.dp.kioskkit.listener.sso.KioskKitRequireSamlAuthenticationListener;
import com.ralvavan.dp.kioskkit.listener.subscription.TitleSubscriptionsListener;
import com.ralvavan.dp.kioskkit.listener.title.CallbackTitlesPaginated;
import com.ralvavan.dp.kioskkit.model.Category;
import com.ralvavan.dp.kioskkit.model.CategoryIssue;
import com.ralvavan.dp.kioskkit.model.CategoryTitle;
import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kioskkit.model.Product;
import com.ralvavan.dp.kioskkit.model.RemoteUserData;
import com.ralvavan.dp.kioskkit.model.Title;
import com.ralvavan.framework.event.LogEvent;
import com.ralvavan.kiosk.R;
import com.ralvavan.store.inapp.InAppManager;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.SafeHandler;
import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The main class to communicate with the webservices.
 */
public final class KioskKitController implements ConnectionListener, DemoListener, OnConnectionHelperInitializedListener, DisplayInLibraryIssuesListener {

    /**
     * Enable log when needed
     */
    public static boolean LOG_ENABLE = false;


    /**
     * Request all titles when enabled.
     */
    @Deprecated
    public static boolean REQUEST_ALL_TITLES = false;

    /**
     * Static, so it switches the source access mode between "MULTI_PART" and "DEFAULT" for every
     * controller at once.
     */
    public static boolean MULTI_PART_ACCESS = false;
    /**
     * Prefix of the featured-item preference keys. Changing it leaves entries stored under the old
     * prefix unread.
     */
    public static String FEATURED_ITEM_CACHE_FOLDER_NAME = "featured-V2";

    private AtomicBoolean _isPushNotificationSubscribing;
    AtomicBoolean _isTransactionsRestoring = new AtomicBoolean(false);

    /**
     * Also serves as the lock for the category writes, so it is final and shared by all writers.
     */
    final KioskKitDataController _dataController;
    ConnectionHelper _connectionHelper;
    ConnectionErrorFactory _connectionErrorFactory;


    /**
     * Set by requestUserLibrary before each request. These fields hold the state of the latest
     * library request only.
     */
    ControllerIssueRequestType _issueRequest;
    Date _issueRequestDate;



    private Context _context;
    private InAppManager _inAppManager;

    /**
     * Created once when the class loads, and shared by every instance for transaction restores.
     */
    private static final Handler sHandler;
    static {
        sHandler = SafeHandler.getInstance().createHandler();
    }

    /**
     * The kind of issue request, with its numeric code.
     */
    protected enum ControllerIssueRequestType {
        /**
         * These codes (1 to 4) must stay matched with the checks in getControllerIssueRequestType.
         * A new constant needs a new branch there, or its code will map back to
         * ControllerIssueRequestAll.
         */
        ControllerIssueRequestAll(1),
        ControllerIssueRequestLast(2),
        ControllerIssueRequestMonth(3),
        ControllerIssueRequestYear(4);

        private int _issueRequest;

        ControllerIssueRequestType(int issueRequest) {
            _issueRequest = issueRequest;
        }

        /**
         * Get the request type matching the given code. Unknown codes give {@link #ControllerIssueRequestAll}.
         */
        public static ControllerIssueRequestType getControllerIssueRequestType(int issueRequest) {
            // Only codes 2, 3 and 4 get their own type. Code 1 and any unknown code, such as 0, -1
            // or 5, fall through to ControllerIssueRequestAll, so a bad code never throws.
            if (issueRequest != 1) {
                if (issueRequest == 2) {
                    return ControllerIssueRequestLast;
                }
                if (issueRequest == 3) {
                    return ControllerIssueRequestMonth;
                }
                if (issueRequest == 4) {
                    return ControllerIssueRequestYear;
                }
            }
            return ControllerIssueRequestAll;
        }

        /**
         * Returns the numeric code given to the constructor, for example 3 for
         * ControllerIssueRequestMonth.
         */
        public int getConnectionError() {
            return _issueRequest;
        }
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
     * @param mediaType the mediaType
     * @param listener  the related callback
     */
    public void requestSourceForIssue(@NonNull final Issue issue, @NonNull final String mediaType, @Nullable final KioskKitSourceListener listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                // A new map is built for each request and carries only the media type.
                HashMap<String, Object> applicationConfiguration = new HashMap<>();
                applicationConfiguration.put("mediaType", mediaType);
                // MULTI_PART_ACCESS is read when the task runs, not when the method is called. A
                // change in between affects requests already queued.
                _connectionHelper.getSourceForIssue(issue.getId(), MULTI_PART_ACCESS ? "MULTI_PART" : "DEFAULT", applicationConfiguration, new SourceIssueListener() {
                    @Override
                    public void callback(String issueId, String source, ConnectionError err) {
                        if (listener != null) {
                            listener.callback(issueId, source, err);
                        }
                    }
                });
            }
        });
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
     * @param ascending      the order of the result
     * @param offset         the offset of the result
     * @param limit          the limit of the result
     * @param demo           used to get demos
     * @param listener       a {@link CallbackTitlesPaginated} which the method callback
     */
    public void requestTitlesByBundleIDs(@NonNull final List<String> titleBundleIDs, final boolean ascending, final int offset,
                                         final int limit, final boolean demo, @NonNull final CallbackTitlesPaginated listener) {
        executeDPConnectionTask(new Runnable() {
            @Override
            public void run() {
                _connectionHelper.getTitlesByBundleIDs(titleBundleIDs, ascending, offset, limit, demo, new TitlesListener() {

                    @Override
                    public void callback(int limit, int offset, List<TitleInfo> titles, ConnectionError error) {
                        // On failure the listener receives an empty list rather than null.
                        List<Title> kioskkitTitles = new ArrayList<Title>();
                        if (ConnectionError.isSuccess(error)) {
                            kioskkitTitles = updateTitlesInDatabase(titles);
                        }
                        // When the server returns a null list, the listener is not called at all,
                        // even if an error is reported.
                        if (titles != null && listener != null) {
                            listener.onTitleFinished(limit, offset, kioskkitTitles, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Search titles matching the given term. Nothing is requested for an empty term.
     *
     * @param searchTerm  - A string search term.
     * @param fields      - the fields of the request
     * @param searchPaginatedListener The listener
     */
    public void requestTitlesWithSearchTerm(final String searchTerm, final Map<String, Object> fields, final KioskKitTitlesSearchListener searchPaginatedListener) {
        // A null or empty term sends no request, and the listener is never called.
        if (!TextUtils.isEmpty(searchTerm)) {
            executeDPConnectionTask(new Runnable() {
                @Override
                public void run() {
                    _connectionHelper.getTitlesWithSearchTerm(searchTerm, fields, new TitlesSearchListener() {
                        @Override
                        public void callback(String search, @Nullable List<TitleInfo> titles, ConnectionError connectionError) {
                            final List<Title> kioskkitTitles = new ArrayList<Title>();
                            // Search results are only wrapped as titles. Unlike the bundle-id
                            // requests, nothing is written to the database.
                            if (ConnectionError.isSuccess(connectionError) && titles != null) {
                                for (TitleInfo title : titles) {
                                    kioskkitTitles.add(new Title(title));
                                }
                            }
                            if (searchPaginatedListener != null) {
                                // Passes the caller's original term, not the term echoed back by
                                // the helper.
                                searchPaginatedListener.onTitleFinished(searchTerm, kioskkitTitles, connectionError);
                            }
                        }
                    });
                }
            });
        }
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

                _inAppManager.requestRestoreTransactions(new KioskKitAquaRestoreTransactionsListener(this, listener));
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
}
