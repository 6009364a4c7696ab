/*
 * Gives the app one shared entry point to a set of request managers that all draw on a single
 * ConnectionManager. Each public request method forwards its arguments to a manager. Its callback
 * first hands the ConnectionError to handleError, then, when a listener was given, reshapes the
 * data and flags for that listener. At construction a certificate is loaded asynchronously, and
 * the methods guarded by checkIntegrity throw until that load has succeeded. Server availability
 * lives in static state: a 503 marks the server unavailable, broadcasts the change within the app
 * and starts a randomized ping loop on a background looper thread. After a successful load, a
 * self-rescheduling timer may call the DemoListener at shrinking intervals.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.analytics.AQAnalyticsBaseEvent;
import com.ralvavan.dp.connection.analytics.AQAnalyticsManager;
import com.ralvavan.dp.connection.annotation.model.AnnotationData;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.education.model.EducationData;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.exception.ConnectionHelperNotInitializedException;
import com.ralvavan.dp.connection.listener.DemoListener;
import com.ralvavan.dp.connection.listener.FeaturedItemInfoListener;
import com.ralvavan.dp.connection.listener.NavigationMenuListener;
import com.ralvavan.dp.connection.listener.OnApplicationUserSubscriptionsFinishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperFeaturedItemsListener;
import com.ralvavan.dp.connection.listener.OnConnectionHelperInitializedListener;
import com.ralvavan.dp.connection.listener.OnIssuesInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.ResumeListener;
import com.ralvavan.dp.connection.listener.UpdateUserRightsListener;
import com.ralvavan.dp.connection.listener.VoucherListener;
import com.ralvavan.dp.connection.listener.account.AccountMetadatasListener;
import com.ralvavan.dp.connection.listener.account.LookUpAccountListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.listener.account.OnTransactionRestoredListener;
import com.ralvavan.dp.connection.listener.account.RemoteUserDataInfoRetrievedListener;
import com.ralvavan.dp.connection.listener.category.AllCategoriesListener;
import com.ralvavan.dp.connection.listener.category.CategoriesByIdsListener;
import com.ralvavan.dp.connection.listener.category.CategoryByIdListener;
import com.ralvavan.dp.connection.listener.category.CategorySearchListener;
import com.ralvavan.dp.connection.listener.category.IssuesByIdListener;
import com.ralvavan.dp.connection.listener.category.ItemsForCategoryListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.AllIssuesWithSimpleQueryListener;
import com.ralvavan.dp.connection.listener.issue.AllTitlesIssuesPaginatedListener;
import com.ralvavan.dp.connection.listener.issue.DisplayInLibraryIssuesListener;
import com.ralvavan.dp.connection.listener.issue.IssueAndSourceListener;
import com.ralvavan.dp.connection.listener.issue.IssueSearchListener;
import com.ralvavan.dp.connection.listener.issue.OnIssueAddedListener;
import com.ralvavan.dp.connection.listener.issue.PurchasedIssuesListener;
import com.ralvavan.dp.connection.listener.issue.ResetPurchasesListener;
import com.ralvavan.dp.connection.listener.issue.SourceIssueListener;
import com.ralvavan.dp.connection.listener.issue.SourceListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationSubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUnsubscribedListener;
import com.ralvavan.dp.connection.listener.notification.OnNotificationUpdateListener;
import com.ralvavan.dp.connection.listener.product.ProductsInfoListener;
import com.ralvavan.dp.connection.listener.sso.RequireSamlAuthenticationListener;
import com.ralvavan.dp.connection.listener.storemodel.StoreModelInfoListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesListener;
import com.ralvavan.dp.connection.listener.title.AllTitlesPaginatedListener;
import com.ralvavan.dp.connection.listener.title.OnSubscriptionAddedListener;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.listener.title.TitleSearchListener;
import com.ralvavan.dp.connection.listener.title.UserSubscriptionsListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.CategoryInfo;
import com.ralvavan.dp.connection.model.FeaturedItem;
import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.dp.connection.model.IdentityProviderData;
import com.ralvavan.dp.connection.model.IssueInfo;
import com.ralvavan.dp.connection.model.Kyashu;
import com.ralvavan.dp.connection.model.ProductInfo;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.model.SessionData;
import com.ralvavan.dp.connection.model.SocialSharingData;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.dp.connection.model.TitleQuery;
import com.ralvavan.dp.connection.model.certificate.ApplicationDetailsInfo;
import com.ralvavan.dp.connection.model.certificate.ApplicationLicenceInfo;
import com.ralvavan.dp.connection.model.certificate.AssetInfo;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.connection.model.certificate.CertificateInfo;
import com.ralvavan.dp.connection.model.product.ProductType;
import com.ralvavan.dp.connection.model.query.CategoryQuery;
import com.ralvavan.dp.connection.model.request.PurchasedIssueFilter;
import com.ralvavan.dp.connection.model.request.PurchasedIssueOrder;
import com.ralvavan.dp.connection.model.storemodel.StoreModelInfo;
import com.ralvavan.dp.connection.request.manager.CategoryRequestManager;
import com.ralvavan.dp.connection.request.manager.FeaturedItemRequestManager;
import com.ralvavan.dp.connection.request.manager.IssueRequestManager;
import com.ralvavan.dp.connection.request.manager.LibraryRequestManager;
import com.ralvavan.dp.connection.request.manager.PurchaseRequestManager;
import com.ralvavan.dp.connection.request.manager.RemoteUserDataRequestManager;
import com.ralvavan.dp.connection.request.manager.SearchRequestManager;
import com.ralvavan.dp.connection.request.manager.SsoRequestManager;
import com.ralvavan.dp.connection.request.manager.StoreModelRequestManager;
import com.ralvavan.dp.connection.request.manager.TitleRequestManager;
import com.ralvavan.dp.connection.utils.CertificateUtils;
import com.ralvavan.utils.BaseAsyncTask;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.SafeHandler;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.web.HTTPRequest;
import com.ralvavan.utils.zave.ZavePart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class ConnectionHelper {

    private static final String LOG_TAG = "DPConnection";

    /**
     * Action of the local broadcast that sendConnectivityBroadcast sends each time the
     * availability flag actually changes value. Receivers find the new state as a boolean extra
     * under the SERVER_AVAILABLE key.
     */
    public static final String ACTION_DPCONNECTION_SERVER_CONNECTIVITY = "error503Intent";
    public static final String SERVER_AVAILABLE = "serverAvailable";

    /**
     * Issue kind strings. getSourceForIssue reports ISSUE_KIND_DEFAULT whenever the request fails
     * or returns no data. Otherwise it reports the kind carried by the response.
     */
    public static final String ISSUE_KIND_MULTIPART = "MULTI_PART";
    public static final String ISSUE_KIND_DEFAULT = "DEFAULT";

    /**
     * LOWER_PING_DURATION is both the minimum delay and the width of the random window in
     * postPingServerRunnable. A ping after a 503 is therefore scheduled between 5000 ms inclusive
     * and 10000 ms exclusive.
     */
    private static final int LOWER_PING_DURATION = 5000;
    private static final int HIGHER_PING_DURATION = 10000;

    /**
     * DEBUG_ENABLE is a compile-time constant; in this class it only adds one verbose log line in
     * getSourceForIssue. LOG_ENABLE is public and mutable at runtime, and it gates the log line
     * there that prints the application id and issue id.
     */
    public static final boolean DEBUG_ENABLE = true;
    public static boolean LOG_ENABLE = true; // indicates if the logs must be showed in logcat

    /**
     * Created once when the class loads. It runs the demo timer posts and the re-post that keeps
     * the ping loop going after a ping still answers 503.
     */
    private static final Handler sHandler = SafeHandler.getInstance().createHandler();
    /**
     * Handler bound to the looper thread started by initHandler. It stays null until that thread
     * has run, and while it is null postPingServerRunnable schedules nothing.
     */
    private static Handler sThreadHandler;
    /**
     * Guard that makes initHandler start its looper thread at most once per process, however many
     * times it is called.
     */
    private static boolean sThreadHandlerInitialized = false;

    private static ConnectionHelper sInstance = null;

    /**
     * Static, and assigned by the constructor. sendConnectivityBroadcast, a static method,
     * therefore depends on getInstance having created the instance first.
     */
    private static Context _context;
    /**
     * Per-process caches for the two static screen helpers. They are filled on the first call and
     * never recomputed.
     */
    private static String _deviceDensity;
    private static String _deviceSizeType;
    /**
     * Starts at 300001 ms, one millisecond above five minutes. The first timer run therefore takes
     * the greater-than branch in triggerDemoChecker and sets the interval to exactly 300000.
     */
    private static long sDemoCheckerDisplayTime = 1000 * 60 * 5 + 1 * 1;
    /**
     * Starts true. So the first broadcast a process can send is the switch to unavailable, and
     * early successes broadcast nothing.
     */
    private static boolean sIsServerAvailable = true;

    private OnConnectionHelperInitializedListener _onConnectionHelperInitializedListener;
    private OnRequestSentListener _onRequestSentListener;
    private OnConnectionEstablishedListener _connectionEstablishedListener;
    private Certificate _certificate;
    private UserData _userData;
    private ApplicationData _applicationSettings;
    private DeviceInfo _deviceInfo;
    private SessionManager _sessionManager;
    private ConnectionErrorFactory _errorFactory;
    /**
     * Static so that it can be set before the singleton exists. The constructor reads it once when
     * it starts the initial certificate load.
     */
    private static String sCertificatePath = null;

    /**
     * Inner-class helper that loads the certificate into _certificate and answers questions about
     * it. All three users read the same field.
     */
    private DataHelper _sharedDataHelper;
    private DemoListener _demoListener;

    private ConnectionManager _connectionManager;
    private AccountRequestManager _accountRequestManager;
    private CategoryRequestManager _categoryRequestManager;
    private FeaturedItemRequestManager _featuredItemRequestManager;
    private IssueRequestManager _issueRequestManager;
    private PurchaseRequestManager _purchaseRequestManager;
    private LibraryRequestManager _libraryRequestManager;
    private NotificationRequestManager _notificationRequestManager;
    private RemoteUserDataRequestManager _remoteUserDataRequestManager;
    private SearchRequestManager _searchRequestManager;
    private StoreModelRequestManager _storeModelRequestManager;
    private TitleRequestManager _titleRequestManager;
    private SsoRequestManager _ssoRequestManager;
    private AQAnalyticsManager _aqAnalyticsManager;

    /**
     * False from construction until initialize's onPostExecute stores the load result.
     * checkIntegrity and isInitialized read it.
     */
    private boolean _isInitialized;

    /**
     * Runs on the sThreadHandler looper thread, never on the caller's thread, because it blocks on
     * a network connect. It reads _certificate without checking it, so it relies on a certificate
     * already being loaded.
     */
    private Runnable _pingServerRunnable = new Runnable() {
        @Override
        public void run() {
            HTTPRequest httpRequest = new HTTPRequest(_certificate.getCoreUrl());
            httpRequest.connect();
            // Only a 503 keeps the loop alive. It posts to sHandler, which calls
            // postPingServerRunnable to schedule the next attempt on the looper thread with a
            // fresh random delay. Any other response code ends the loop.
            if (httpRequest.getHttpResponseCode() == 503) {
                sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        postPingServerRunnable();
                    }
                });
            } else {
                // Ends the loop. If the flag was false this also sends the broadcast reporting the
                // server back.
                notifyServerAvailable(true);
            }
        }
    };


    /**
     * Init a new ConnectionHelper object.
     *
     * @param context The application context.
     */
    private ConnectionHelper(Context context) {
        // Stored before anything else because the error factory, the connection manager and three
        // request managers below all receive this context.
        _context = context;
        _isInitialized = false;
        _onConnectionHelperInitializedListener = null;
        _connectionEstablishedListener = null;

        _errorFactory = ConnectionErrorFactory.getInstance(_context);
        _sharedDataHelper = new ConnectionHelper.DataHelper();

        // The user data, application data, device info, session manager and every request manager
        // below come from this one ConnectionManager, so they all share its state.
        _connectionManager = ConnectionManager.getInstance(_context);
        _userData = _connectionManager.getUserData();
        _applicationSettings = _connectionManager.getApplicationData();
        _deviceInfo = _connectionManager.getDeviceInfo();
        _sessionManager = _connectionManager.getSessionManager();

        // The analytics manager is used by connect to send an event each time a session connection
        // completes.
        _aqAnalyticsManager = new AQAnalyticsManager(_connectionManager);
        _accountRequestManager = new AccountRequestManager(_connectionManager);
        _categoryRequestManager = new CategoryRequestManager(_connectionManager);
        _issueRequestManager = new IssueRequestManager(_connectionManager, _context);
        _featuredItemRequestManager = new FeaturedItemRequestManager(_connectionManager, _context);
        _libraryRequestManager = new LibraryRequestManager(_connectionManager);
        _notificationRequestManager = new NotificationRequestManager(_connectionManager);
        _purchaseRequestManager = new PurchaseRequestManager(_connectionManager);
        _remoteUserDataRequestManager = new RemoteUserDataRequestManager(_connectionManager);
        _searchRequestManager = new SearchRequestManager(_connectionManager);
        _storeModelRequestManager = new StoreModelRequestManager(_connectionManager, _context);
        _titleRequestManager = new TitleRequestManager(_connectionManager);
        _ssoRequestManager = new SsoRequestManager(_connectionManager);

        // initialize the connection helper with the static certificate path.
        initialize(sCertificatePath, null);
    }

    /**
     * Exception is thrown if the {@link ConnectionHelper} isn't initialized.
     */
    private void checkIntegrity() {
        // Throws rather than returning a default. Callers such as getPortalType then never read a
        // certificate that has not finished loading, or that failed to load.
        if (!_isInitialized) {
            throw new ConnectionHelperNotInitializedException("ConnectionHelper is not initialized.");
        }
    }

    /**
     * Non-static inner class, so it reads and replaces the outer _certificate directly. The
     * initialization task calls init or initWithPath on its background step, then isready to
     * produce the initialized flag.
     */
    private class DataHelper {


        /**
         * Get a copy of the application licences skus.
         * @return A list of licences skus.
         */
        private List<String> getApplicationLicences() {
            // Builds a new list on each call, so callers can modify it. It is empty when no
            // certificate is loaded or the certificate has no application details. Only the first
            // application detail entry is read, and its licence skus are copied in order,
            // duplicates included.
            List<String> list = new ArrayList<String>();
            if (_certificate != null && !_certificate.getApplicationDetailInfo().isEmpty()) {
                for (ApplicationLicenceInfo info : _certificate.getApplicationDetailInfo().get(0).getApplicationLicencesInfo()) {
                    list.add(info.getSku());
                }
            }
            return list;
        }

        /**
         * Init the helper from the default certificate.
         * @param context The application context.
         */
        private void init(Context context) {
            initWithPath(context, null);
        }

        /**
         * Init the helper from the certificate at umpPath location.
         * @param context The application context.
         * @param umpPath The certificate path or null to use the default.
         */
        private void initWithPath(Context context, String umpPath) {
            // Replaces _certificate every time, even when one was already loaded. A later
            // initialize therefore swaps the certificate that every other method reads.
            CertificateInfo certificateInfo = CertificateUtils.initWithPath(context, umpPath);
            _certificate = new Certificate(certificateInfo);
        }

        /**
         * Return false until a certificate is loaded.
         * @return True if a certificate is loaded, False otherwise.
         */
        private boolean isready() {
            // Readiness means only that a Certificate object exists. No field inside it is
            // checked.
            return _certificate != null;
        }

        /**
         * Returns false until a certificate with a non branding sku is loaded.
         * @return True if a non branding sku is loaded, False otherwise.
         */
        private boolean noBrandingPoweredBy() {
            // Only the asset skus of the first application detail entry are scanned. The test is a
            // substring match, so any sku that merely contains the marker counts, and the first
            // hit returns true at once.
            if (_certificate != null && !_certificate.getApplicationDetailInfo().isEmpty()) {
                for (AssetInfo translationInfo : _certificate.getApplicationDetailInfo().get(0).getAssetsInfo()) {
                    if (translationInfo.getSku().contains("com.ralvavan.nobranding")) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * Retrieve the device density.
     *
     * @param context The application's context.
     * @return The device density.
     * <ul>
     * <li>ldpi</li>
     * <li>mdpi</li>
     * <li>hdpi</li>
     * <li>xhdpi</li>
     * </ul>
     */
    public static String getDeviceDensity(Context context) {
        // Computed once per process; later calls ignore their context and return the cached
        // string. The bands are: below 141 is ldpi, 141 to 180 is mdpi, 181 to 270 is hdpi, and
        // 271 and up is xhdpi. For example, a density of 160 falls in the second band and yields
        // mdpi.
        if (TextUtils.isEmpty(_deviceDensity)) {
            _deviceDensity = "hdpi";
            int density = DeviceUtils.getDensity(context);
            // Mobile Device
            if (density < 141) {
                _deviceDensity = "ldpi";
            } else if (density >= 141 && density < 181) {
                _deviceDensity = "mdpi";
            } else if (density >= 181 && density < 271) {
                _deviceDensity = "hdpi";
            } else if (density >= 271) {
                _deviceDensity = "xhdpi";
            }
        }
        return _deviceDensity;
    }

    /**
     * Retrieve the device size type.
     *
     * @param context The application context.
     * @return The size type.
     * <ul>
     * <li>small</li>
     * <li>normal</li>
     * <li>large</li>
     * <li>xlarge</li>
     * <li>2xlarge</li>
     * </ul>
     */
    public static String getDeviceSizeType(Context context) {
        // Cached the same way as the density. The screen diagonal in pixels is divided by the
        // value DeviceUtils.getDensity returns, and the ratio is banded. For example, 1080 by 1920
        // at 420 gives sqrt(1166400 + 3686400) ≈ 2202.9, and 2202.9 / 420 ≈ 5.25, which falls in 5
        // to 7 and yields large.
        if (TextUtils.isEmpty(_deviceSizeType)) {
            _deviceSizeType = "normal";
            Point displaySize = DeviceUtils.getDisplaySize(context);
            double densityDPI = DeviceUtils.getDensity(context);
            // The squares are computed in int before being widened to double. If both size and
            // density are zero the ratio is NaN; it fails every comparison below and leaves the
            // preset normal.
            double dpmX = Math.sqrt((displaySize.x * displaySize.x) + (displaySize.y * displaySize.y)) / densityDPI;

            if (dpmX < 3.0d) {
                _deviceSizeType = "small";
            } else if (dpmX >= 3.0d && dpmX < 5.0d) {
                _deviceSizeType = "normal";
            } else if (dpmX >= 5.0d && dpmX < 7.0d) {
                _deviceSizeType = "large";
            } else if (dpmX >= 7.0d && dpmX < 11.0d) {
                _deviceSizeType = "xlarge";
            } else if (dpmX >= 11.0d) {
                _deviceSizeType = "2xlarge";
            }
        }

        return _deviceSizeType;
    }

    /**
     * Create the application's single instance of {@link ConnectionHelper}.
     *
     * @param context The application's context.
     * @return The application's instance of {@link ConnectionHelper}.
     */
    public static ConnectionHelper getInstance(Context context) {
        // Creates the instance lazily from the application context, so the static fields never
        // keep the caller's own context alive. Creation also starts the certificate load, so
        // setCertificatePath only takes effect if it was called before the first call here. Later
        // calls return the same instance and ignore their argument.
        if (sInstance == null) {
            sInstance = new ConnectionHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * from and numberOfResults pass through unchanged; the public overload sends -1 for both. Bit
     * 0x20000 of the callback flags becomes the listener's boolean, the same bit the paginated
     * methods below expose as more items to load.
     */
    private void getProductsFromSku(@NonNull List<String> productsSKU,
                                    List<ProductType> productTypes,
                                    int from, int numberOfResults,
                                    final ProductsInfoListener productsInfoListener) {
        _purchaseRequestManager.getProductsFromSku(2, null, productsSKU, productTypes, from, numberOfResults, new Callback<List<ProductInfo>>() {
            @Override
            public void callback(@Nullable List<ProductInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (productsInfoListener != null) {
                    productsInfoListener.callback(data, (flags & 0x20000) > 0, error);
                }
            }
        });
    }

    /**
     * Availability switch that most request callbacks run before notifying their listener. A
     * ServerError503 marks the server unavailable and schedules a ping. Any other error type,
     * success included, marks it available. notifyServerAvailable ignores repeated values, so a
     * run of identical outcomes sends at most one broadcast.
     */
    private void handleError(@NonNull ConnectionError error) {
        if (error.getType() == ConnectionError.ConnectionErrorType.ServerError503) {
            notifyServerAvailable(false);
            postPingServerRunnable();
        } else {
            notifyServerAvailable(true);
        }
    }

    /**
     * Loads the default certificate, because it passes a null path to the public initialize.
     */
    private void initialize(final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        initialize(null, onConnectionHelperInitializedListener);
    }

    /**
     * Starts at most one background thread with its own Looper. sThreadHandler is assigned on that
     * thread, so it can still be null just after this returns. Until this has been called and the
     * thread has run, no ping can be scheduled after a 503.
     */
    public static void initHandler() {
        sHandler.getLooper();
        if (!sThreadHandlerInitialized) {
            sThreadHandlerInitialized = true;
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Looper.prepare must come before new Handler() on this thread. Looper.loop
                    // then blocks for good, keeping the thread alive to run posted pings.
                    Looper.prepare();
                    sThreadHandler = new Handler();
                    Looper.loop();
                }
            };
            new Thread(runnable).start();
        }
    }

    /**
     * Notify whether the server is available or not.
     *
     * @return true if the server is available, else false.
     */
    public static boolean isServerAvailable() {
        return sIsServerAvailable;
    }

    /**
     * Broadcasts only on a real change. For example, starting from true: a 503 sets false and
     * broadcasts; a second 503 changes nothing and stays silent; a later non-503 ping sets true
     * and broadcasts again.
     */
    private static void notifyServerAvailable(boolean isAvailable) {
        if (sIsServerAvailable != isAvailable) {
            sIsServerAvailable = isAvailable;
            Bundle extras = new Bundle();
            extras.putBoolean(SERVER_AVAILABLE, isAvailable);
            sendConnectivityBroadcast(extras);
        }
    }

    /**
     * The broadcast goes through LocalBroadcastManager, so only receivers registered in this app's
     * process get it. It uses the static _context set by the constructor.
     */
    private static void sendConnectivityBroadcast(Bundle extras) {
        // Broadcast intent
        Intent intent = new Intent(ACTION_DPCONNECTION_SERVER_CONNECTIVITY);
        intent.putExtras(extras);
        LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
    }

    /**
     * Set the certificate path used when the instance is created.
     * @param certificatePath The certificate path or null to use the default.
     */
    public static void setCertificatePath(String certificatePath){
        // Only the constructor reads this value. Once the instance exists, a new path has to go to
        // initialize directly.
        sCertificatePath = certificatePath;
    }

    private void startDemoChecker() {
        // Does nothing when ConnectionGlobals.APPLICATION_LICENCE_TYPE is empty. Otherwise it
        // compares every certificate licence sku against every entry, and starts the timer only
        // when no pair is exactly equal. For example, skus [a, b] against entries [c] start it;
        // against entries [b] they do not.
        if (!ConnectionGlobals.APPLICATION_LICENCE_TYPE.isEmpty()) {
            List<String> licenceTypes = _sharedDataHelper.getApplicationLicences();
            boolean applicationLicenceContainsDemoType = false;
            for (String licenceType : licenceTypes) {
                for (String demoLicenceType : ConnectionGlobals.APPLICATION_LICENCE_TYPE) {
                    if (licenceType.equals(demoLicenceType)) {
                        applicationLicenceContainsDemoType = true;
                    }
                }
            }
            if (!applicationLicenceContainsDemoType) {
                triggerDemoChecker(true);
            }
        }
    }

    private void triggerDemoChecker(final boolean onFirstRun) {
        // The first run fires at once; each later run waits the interval current at scheduling
        // time.
        long demoListenerDelay = onFirstRun ? 0 : sDemoCheckerDisplayTime;
        sHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Shorten the demo alert interval on each run
                if (sDemoCheckerDisplayTime > 1000 * 60 * 5) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 5;
                } else if (sDemoCheckerDisplayTime == 1000 * 60 * 5) {
                    sDemoCheckerDisplayTime = 1000 * 60 * 2;
                } else if (sDemoCheckerDisplayTime == 1000 * 60 * 2) {
                    sDemoCheckerDisplayTime = 1000 * 60;
                }
                if (_demoListener != null) {
                    _demoListener.onDemoEnabled();
                }
                // Reschedules unconditionally, so the chain never ends and keeps running even with
                // no listener. A listener set later starts receiving calls at the next run.
                triggerDemoChecker(false);
            }
        }, demoListenerDelay);
    }

    /**
     * The listener gets the issue id the caller passed and a null third argument, whatever the
     * outcome. The result is read from the error alone.
     */
    public void addFreeIssueToCurrentAccount(final String issueId, final OnIssueAddedListener onIssueAddedListener) {
        _purchaseRequestManager.acquireFreeIssue(issueId, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded(issueId, error, null);
                }
            }
        });
    }

    /**
     * Payment store, transaction id and the subscription flag are forwarded unchanged. The
     * listener sees the same issueId, error and null third argument as with the free variant.
     */
    public void addIssueToCurrentAccount(final String issueId, final String userId, final String paymentStore, final String transactionId, final boolean subscription, final OnIssueAddedListener onIssueAddedListener) {
        _purchaseRequestManager.acquireIssue(issueId, userId, paymentStore, transactionId, subscription, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded(issueId, error, null);
                }
            }
        });
    }

    /**
     * The listener receives the caller's own id list back together with the raw callback flags, so
     * it can tell which request finished.
     */
    public void addIssuesToUserLibrary(@NonNull final List<String> issuesId, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        _libraryRequestManager.addIssuesToLibrary(issuesId, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);

                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onAddInUserLibraryIssuesFinished(issuesId, flags, error);
                }
            }
        });
    }

    /**
     * The listener receives selectedProductId in the slot the other acquire methods fill with the
     * issue id. issueFieldsMap may be null and is passed through as is.
     */
    public void addSelectedIssueToCurrentAccount(final String selectedProductId, @Nullable Map<String, Object> issueFieldsMap, final OnIssueAddedListener onIssueAddedListener) {
        _purchaseRequestManager.acquireIssueWithSubscription(selectedProductId, issueFieldsMap, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onIssueAddedListener != null) {
                    onIssueAddedListener.onIssueAdded(selectedProductId, error, null);
                }
            }
        });
    }

    /**
     * The listener gets parentTitleId first and subscriptionId second, the reverse of this
     * method's parameter order, followed by the error and a null.
     */
    public void addSubscriptionToCurrentAccount(final String subscriptionId, final String parentTitleId, final String userId, final String paymentStore, final String transactionId, final boolean subscription, final OnSubscriptionAddedListener onSubscriptionAddedListener) {
        _purchaseRequestManager.subscribeToTitle(subscriptionId, parentTitleId, userId, paymentStore, transactionId, subscription, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onSubscriptionAddedListener != null) {
                    onSubscriptionAddedListener.onSubscriptionAdded(parentTitleId, subscriptionId, error, null);
                }
            }
        });
    }

    /**
     * Delegates straight to the session manager. There is no callback and no availability update.
     */
    public void closeSession() {
        _sessionManager.invalidateSession();
    }

    /**
     * This callback does not go through handleError. It sends an AppInstallation analytics event
     * on every completion, success or failure, before notifying. An explicit listener takes
     * precedence over the one stored by setOnConnectionEstablishedListener, and only one of the
     * two is called.
     */
    public void connect(final OnConnectionEstablishedListener onConnectionEtablishedListener) {
        _sessionManager.connect(new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {

                _aqAnalyticsManager.sendEvent(new AQAnalyticsBaseEvent(_context).setType("AppInstallation"));

                if (onConnectionEtablishedListener != null) {
                    onConnectionEtablishedListener.onConnectionEtablished(error);
                } else if (_connectionEstablishedListener != null) {
                    _connectionEstablishedListener.onConnectionEtablished(error);
                }
            }
        });
    }

    /**
     * Fullest of the three overloads, which chain down to it. authInfo may be null, which is what
     * the shorter overloads send.
     */
    public void createAccountWithUser(final String email, final String loginOrToken, final Account.ConnectionType connectionType, final Map<String, Object> authInfo, boolean optInNewsletter, final OnAccountCreationListener onAccountCreationListener) {
        _accountRequestManager.createAccountWithUser(email, loginOrToken, connectionType, authInfo, optInNewsletter, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onAccountCreationListener != null) {
                    onAccountCreationListener.onAccountCreationFinished(error);
                }
            }
        });
    }

    /**
     * Delegates with a null authInfo map.
     */
    public void createAccountWithUser(final String email, final String password, final Account.ConnectionType connectionType, final boolean optInNewsletter, final OnAccountCreationListener onAccountCreationListener) {
        createAccountWithUser(email, password, connectionType, null, optInNewsletter, onAccountCreationListener);
    }

    /**
     * Uses AvePublishingType as the connection type, then delegates.
     */
    public void createAccountWithUser(final String email, final String password, final boolean optInNewsletter, final OnAccountCreationListener onAccountCreationListener) {
        createAccountWithUser(email, password, Account.ConnectionType.AvePublishingType, optInNewsletter, onAccountCreationListener);
    }

    /**
     * Fire-and-forget. The caller gets no result, and the outcome only feeds the availability flag
     * through handleError.
     */
    public void deleteRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type,
                                           @NonNull Collection<String> keys) {
        _remoteUserDataRequestManager.deleteRemoteUserData(type, keys, new Callback<RemoteUserDataInfo>() {
            @Override
            public void callback(@Nullable RemoteUserDataInfo data, int flags,
                                 @NonNull ConnectionError error) {
                handleError(error);
            }
        });
    }

    /**
     * The callback carries no data. The listener is given the metadata held by the _userData
     * account at the moment the callback runs, on success and failure alike.
     */
    public void getAccountMetadatas(@Nullable final AccountMetadatasListener accountMetadatasListener) {

        _accountRequestManager.requestAccountMetadata(new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (accountMetadatasListener != null) {
                    accountMetadatasListener.onAccountMetadatasRetrieved(error, _userData.getAccount().getMetadata());
                }
            }
        });
    }

    /**
     * The raw flags are handed to the listener with the list, which may be null.
     */
    public void getAllCategories(@Nullable final AllCategoriesListener allCategoriesListener) {
        _categoryRequestManager.getAllCategories(2,
                null, new Callback<List<CategoryInfo>>() {
            @Override
            public void callback(@Nullable List<CategoryInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (allCategoriesListener != null) {
                    allCategoriesListener.onAllCategoriesFinished(data, flags, error);
                }
            }
        });
    }

    /**
     * The listener must not be null: it is called without a check. It gets its own type, from and
     * number echoed back with the flags and data.
     */
    public void getAllRemoteUserData(@NonNull final RemoteUserDataInfo.Types type,
                                     final int from, final int number, @NonNull
                                     final RemoteUserDataInfoRetrievedListener remoteUserDataInfoRetrievedListener) {
        _remoteUserDataRequestManager.getAllRemoteUserData(2,
                null, type, number, from, new Callback<List<RemoteUserDataInfo>>() {
            @Override
            public void callback(@Nullable List<RemoteUserDataInfo> data,
                                 int flags, @NonNull ConnectionError error) {
                handleError(error);
                remoteUserDataInfoRetrievedListener.onUserDataRetrieved(type,
                        from, number, flags, error, data);
            }
        });

    }

    /**
     * -1 for both paging values, with the boolean false.
     */
    public void getAllTitles(@Nullable final AllTitlesListener allTitlesListener) {
        getAllTitles(false, -1, -1, allTitlesListener);
    }

    /**
     * Reuses getTitlesByBundleIDs with a null id list. The boolean goes into that method's second
     * parameter.
     */
    public void getAllTitles(boolean sortByPublicationDate, int from, int numberOfResults, @Nullable final AllTitlesListener allTitlesListener) {
        getTitlesByBundleIDs(null, sortByPublicationDate, from, numberOfResults, allTitlesListener);
    }

    public AnnotationData getAnnotationData() {
        return _applicationSettings.getAnnotationData();
    }

    /**
     * Getter for the preferences of the application.
     *
     * @return The preferences of the application.
     */
    @NonNull
    public ApplicationData getApplicationData() {
        return _applicationSettings;
    }

    /**
     * The callback flags are dropped. The listener sees only the product list and the error.
     */
    public void getApplicationUserSubscriptions(final OnApplicationUserSubscriptionsFinishedListener applicationUserSubscriptionsFinishedListener) {
        _purchaseRequestManager.getAllUserSubscriptions(2, null, new Callback<List<ProductInfo>>() {
            @Override
            public void callback(@Nullable List<ProductInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (applicationUserSubscriptionsFinishedListener != null) {
                    applicationUserSubscriptionsFinishedListener.onApplicationUserSubscriptionsFinished(data, error);
                }
            }
        });
    }

    /**
     * Same flow as getAllCategories, restricted to the given ids, with the raw flags passed on.
     */
    public void getCategoriesByIds(@NonNull List<String> categoriesId, @Nullable final CategoriesByIdsListener categoriesByIdsListener) {
        _categoryRequestManager.getCategoriesByIds(2,
                null, categoriesId, new Callback<List<CategoryInfo>>() {
            @Override
            public void callback(@Nullable List<CategoryInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (categoriesByIdsListener != null) {
                    categoriesByIdsListener.onCategoriesByIdsFinished(data, flags, error);
                }
            }
        });
    }

    /**
     * The listener receives only the single category and the error; the flags are dropped.
     */
    public void getCategoryById(@NonNull final String categoryId, @Nullable final CategoryByIdListener categoryByIdListener) {
        _categoryRequestManager.getCategoryById(2,
                null, categoryId, new Callback<CategoryInfo>() {
            @Override
            public void callback(@Nullable CategoryInfo data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (categoryByIdListener != null) {
                    categoryByIdListener.onCategoryByIdFinished(data, error);
                }
            }
        });
    }

    public OnConnectionHelperInitializedListener getConnectionHelperInitializedListener() {
        return _onConnectionHelperInitializedListener;
    }

    public EducationData getEducationData() {
        return _applicationSettings.getEducationData();
    }

    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    /**
     * The listener is given the request's key and locale back, letting one listener tell apart
     * several requests in flight.
     */
    public void getFeaturedItems(@NonNull final String featuredItemKey, @NonNull final String locale, @Nullable final FeaturedItemInfoListener featuredItemInfoListener) {
        _featuredItemRequestManager.getFeaturedItems(2,
                null, featuredItemKey, locale, new Callback<List<FeaturedItemInfo>>() {
            @Override
            public void callback(@Nullable List<FeaturedItemInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (featuredItemInfoListener != null) {
                    featuredItemInfoListener.onFeaturedItemsRetrieved(featuredItemKey, locale, data, error);
                }
            }
        });
    }

    /**
     * Legacy variant built on legacyGetFeaturedItems. It returns FeaturedItem rather than
     * FeaturedItemInfo, and the flags are dropped.
     */
    @Deprecated
    public void getFeaturedItemsWithKey(String str, String locale, final OnConnectionHelperFeaturedItemsListener onConnectionHelperFeaturedItemsListener) {
        _featuredItemRequestManager.legacyGetFeaturedItems(2, null, str, locale, new Callback<List<FeaturedItem>>() {
            @Override
            public void callback(@Nullable List<FeaturedItem> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onConnectionHelperFeaturedItemsListener != null) {
                    onConnectionHelperFeaturedItemsListener.onGetFeaturedItems(data, error);
                }
            }
        });
    }

    /**
     * Getter for the identity provider data of the application.
     *
     * @return The IdentityProviderData, or null.
     */
    @Nullable
    public IdentityProviderData getIdentityProviderData() {
        return _applicationSettings.getIdentityProviderData();
    }

    /**
     * An empty Point (0, 0) is passed as the size, and the two-argument overload fixes the format
     * to PNG.
     */
    public String getImageUrl(String id) {
        return getImageUrl(id, new Point());
    }

    public String getImageUrl(String id, Point size) {
        return new ImageUrlBuilder(_connectionManager)
                .setId(id)
                .setSize(size)
                .setFormat(Kyashu.Format.PNG)
                .build();
    }

    /**
     * Scale type and format are set only when non-null. A null leaves whatever ImageUrlBuilder
     * uses by default, so unlike the two-argument overload this one does not force PNG.
     */
    public String getImageUrl(String id, Point size, @Nullable Kyashu.ScaleType scaleType, @Nullable Kyashu.Format format) {
        ImageUrlBuilder builder = new ImageUrlBuilder(_connectionManager)
                .setId(id)
                .setSize(size);

        if (scaleType != null) {
            builder.setScaleType(scaleType);
        }

        if (format != null) {
            builder.setFormat(format);
        }

        return builder.build();
    }

    /**
     * Same as the single-id variant but gives the builder a list of ids through setIds.
     */
    public String getImageUrl(List<String> ids, Point size, @Nullable Kyashu.ScaleType scaleType, @Nullable Kyashu.Format format) {
        ImageUrlBuilder builder = new ImageUrlBuilder(_connectionManager)
                .setIds(ids)
                .setSize(size);

        if (scaleType != null) {
            builder.setScaleType(scaleType);
        }

        if (format != null) {
            builder.setFormat(format);
        }

        return builder.build();
    }

    /**
     * Size (0, 0), which the three-argument overload turns into width=0 and height=0.
     */
    public String getImageUrlForTitle(String titleId) {
        return getImageUrlForTitle(titleId, new Point());
    }

    /**
     * No scale type, so no upscale, stickyRatio or operation parameters are added.
     */
    public String getImageUrlForTitle(String titleId, Point size) {
        return getImageUrlForTitle(titleId, size, null);
    }

    public String getImageUrlForTitle(String titleId, Point size, @Nullable Kyashu.ScaleType scaleType) {
        String queryParams;

        // A non-positive side borrows the other side. For example, size (0, 200) gives
        // width=200&height=200, and (300, 0) gives width=300&height=300.
        queryParams = "width=" + (size.x <= 0 ? size.y : size.x);
        queryParams += "&height=" + (size.y <= 0 ? size.x : size.y);

        if (scaleType != null) {
            // The operation value is the enum's toString, appended after the fixed upscale and
            // stickyRatio pair.
            queryParams += "&upscale=1&stickyRatio=desc" + "&operation=" + scaleType.toString();
        }

        // Reads _certificate without checkIntegrity, so it needs a certificate to be loaded
        // already.
        String mediaUrl = _certificate.getMediaUrl();
        // Ensures exactly one separator before the path. For titleId 42 and size (0, 200) the
        // appended tail is title/42?width=200&height=200.
        if (mediaUrl != null && ! mediaUrl.endsWith("/")) {
            mediaUrl += "/";
        }
        mediaUrl += "title" + "/" + titleId + "?" + queryParams;

        return mediaUrl;
    }

    public ApplicationData.IndexationMode getIndexationMode() {
        return _applicationSettings.getIndexationMode();
    }

    public void getIssueAndSource(@NonNull final String issueId, @Nullable final String credential, @Nullable final String password, @Nullable final Account.ConnectionType connectionType, @Nullable final Map<String, Object> issueFieldsMap, @Nullable final IssueAndSourceListener issueAndSourceListener) {

        // An Account is built only when credential is non-null. password and connectionType go
        // into it even when they are null.
        final Account account = credential != null ? new Account(credential, password, connectionType) : null;

        _issueRequestManager.getIssueAndSource(2,
                null, issueId, account, issueFieldsMap, new Callback<IssueRequestManager.IssueSource>() {
            @Override
            public void callback(@Nullable IssueRequestManager.IssueSource data, int flags,
                                 @NonNull ConnectionError error) {
                handleError(error);
                if (issueAndSourceListener != null) {
                    // The listener gets the issue and source only when the error is a success and
                    // data exists. Any other case delivers two nulls with the error.
                    if (ConnectionError.isSuccess(error) && data != null) {
                        issueAndSourceListener.onIssueAndSourceFinished(data.issue, data.source, error);
                    } else {
                        issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
                    }
                }
            }
        });
    }

    public void getIssueAndSourceForTitle(@NonNull final String titleId, @Nullable final String credential, @Nullable final Account.ConnectionType connectionType, @Nullable final String password, @Nullable final Map<String, Object> issueFieldsMap, @Nullable final IssueAndSourceListener issueAndSourceListener) {

        // This overload takes connectionType before password, the opposite order to
        // getIssueAndSource. It asks for the latest issue of the title rather than a given issue.
        final Account account = credential != null ? new Account(credential, password, connectionType) : null;

        _issueRequestManager.getLatestIssueAndSource(2,
                null, titleId, account, issueFieldsMap, new Callback<IssueRequestManager.IssueSource>() {
            @Override
            public void callback(@Nullable IssueRequestManager.IssueSource data, int flags,
                                 @NonNull ConnectionError error) {
                handleError(error);
                if (issueAndSourceListener != null) {
                    if (ConnectionError.isSuccess(error) && data != null) {
                        issueAndSourceListener.onIssueAndSourceFinished(data.issue, data.source, error);
                    } else {
                        issueAndSourceListener.onIssueAndSourceFinished(null, null, error);
                    }
                }
            }
        });
    }

    /**
     * Delegates with a null connection type and a null issue field map.
     */
    public void getIssueAndSourceForTitle(@NonNull final String titleId, @Nullable final String credential, @Nullable final String password, @Nullable final IssueAndSourceListener issueAndSourceListener) {
        getIssueAndSourceForTitle(titleId, credential, null, password, null, issueAndSourceListener);
    }

    /**
     * Flags are dropped; the listener gets the list, possibly null, and the error.
     */
    public void getIssuesById(@NonNull List<String> issuesId, @Nullable Map<String, Object> issueFieldsMap, @Nullable final IssuesByIdListener issuesByIdListener) {
        _issueRequestManager.getIssuesByIds(2, null, issuesId, issueFieldsMap, new Callback<List<IssueInfo>>() {
            @Override
            public void callback(@Nullable List<IssueInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (issuesByIdListener != null) {
                    issuesByIdListener.onIssuesByIdFinished(data, error);
                }
            }
        });
    }

    public void getIssuesForTitle(@NonNull final String titleId, @Nullable final Date afterDate, @NonNull final ConnectionGlobals.IssueAvailability availability, @Nullable final Map<String, Object> issueFieldsMap, @Nullable final AllIssuesListener allIssuesListener) {
        // Delegates with 0 for both from and number.
        getIssuesForTitle(titleId, afterDate, availability, issueFieldsMap, allIssuesListener, 0, 0);
    }

    public void getIssuesForTitle(@NonNull final String titleId, @Nullable final Date afterDate, @NonNull final ConnectionGlobals.IssueAvailability availability, @Nullable final Map<String, Object> issueFieldsMap, @Nullable final AllIssuesListener allIssuesListener, int from, int number) {
        _issueRequestManager.getIssuesForTitle(2, null, titleId, afterDate, availability, issueFieldsMap, from, number, new Callback<List<IssueInfo>>() {
            @Override
            public void callback(@Nullable List<IssueInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (allIssuesListener != null) {
                    // A paginated listener also receives the raw flags through its own overload. A
                    // plain AllIssuesListener gets only the title id, data and error.
                    if (allIssuesListener instanceof AllIssuesPaginatedListener) {
                        ((AllIssuesPaginatedListener) allIssuesListener).onAllIssuesFinished(titleId, data, flags, error);
                    } else {
                        allIssuesListener.onAllIssuesFinished(titleId, data, error);
                    }
                }
            }
        });
    }

    public void getIssuesWithSimpleQuery(@NonNull List<TitleQuery> issuesFilter, @Nullable Map<String, Object> issueFieldsMap, @Nullable final AllIssuesWithSimpleQueryListener allIssuesWithSimpleQueryListener) {
        // The result is a map from a String key to issue lists, passed to the listener without
        // changes.
        _issueRequestManager.getIssuesForTitleQuery(2, null, issuesFilter, issueFieldsMap, new Callback<Map<String, List<IssueInfo>>>() {
            @Override
            public void callback(@Nullable Map<String, List<IssueInfo>> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (allIssuesWithSimpleQueryListener != null) {
                    allIssuesWithSimpleQueryListener.onAllIssuesWithSimpleQueryFinished(data, error);
                }
            }
        });
    }

    /**
     * The item type is read from the query before the request, so the callback can tell which
     * result kinds the caller asked for.
     */
    public void getItemsForCategoryWithId(@NonNull CategoryQuery categoryQuery, @Nullable final ItemsForCategoryListener itemsForCategoryListener) {
        // Save the category item type to retrieve since the whole result from the webservice call
        // will be of the same type.
        final ConnectionGlobals.CategoryItemsType specificFieldToRetrieve = categoryQuery.getCategoryItemsType();

        _categoryRequestManager.getCategoryItems(2,
                null, categoryQuery, new Callback<List<CategoryRequestManager.CategoryItemsResult>>() {
            @Override
            public void callback(@Nullable List<CategoryRequestManager.CategoryItemsResult> data,
                                 int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (itemsForCategoryListener != null) {
                    // On any error only onError fires, and the result list is not read.
                    if (!ConnectionError.isSuccess(error)) {
                        itemsForCategoryListener.onError(flags, error);
                        return;
                    }
                    // Since the result will only contains a single CategoryItemsResult, get it and its values.
                    CategoryRequestManager.CategoryItemsResult result = data.get(0);
                    // Define which elements have to be present in the callback, by default
                    // all specific fields are present.
                    boolean searchIssues = specificFieldToRetrieve == ConnectionGlobals.CategoryItemsType.ALL
                            || specificFieldToRetrieve == ConnectionGlobals.CategoryItemsType.ISSUE;
                    // Each flag is true for its own type and for ALL. With ALL, all three kinds
                    // are allowed.
                    boolean searchTitles = specificFieldToRetrieve == ConnectionGlobals.CategoryItemsType.ALL
                            || specificFieldToRetrieve == ConnectionGlobals.CategoryItemsType.TITLE;
                    boolean searchCategories = specificFieldToRetrieve == ConnectionGlobals.CategoryItemsType.ALL
                            || specificFieldToRetrieve == ConnectionGlobals.CategoryItemsType.SUBCATEGORY;

                    // start with issues, then titles
                    if (!result.getIssues().isEmpty() && searchIssues) {
                        // Exactly one listener method fires, chosen in the order issues, titles,
                        // subcategories, then none. For example, with type TITLE and a result
                        // holding both issues and titles, searchIssues is false, so the titles
                        // branch runs. With ALL, the issues branch wins and the titles are not
                        // delivered.
                        itemsForCategoryListener.onIssuesForCategoryFinished(result.getIssues(),
                                result.getCategories(), flags, error);
                    } else if (!result.getTitles().isEmpty() && searchTitles) {
                        itemsForCategoryListener.onTitlesForCategoryFinished(result.getTitles(),
                                result.getCategories(), flags, error);
                    } else if (!result.getCategories().isEmpty() && searchCategories) {
                        itemsForCategoryListener.onSubcategoriesForCategoryFinished(result.getCategories(),
                                flags, error);
                    } else {
                        // Reached when no allowed kind has any items, for example type ISSUE with
                        // a result holding only titles.
                        itemsForCategoryListener.onNoItems(flags, error);
                    }
                }
            }
        });
    }

    public void getItemsForCategoryWithId(@NonNull String categoryId, @Nullable Map<String, Object> issueFieldsMap, int from, int number, boolean retrieveSubCategories, @NonNull ConnectionGlobals.IssueAvailability issueAvailability, ConnectionGlobals.CategoryItemsType specificFieldToRetrieve, @Nullable final ItemsForCategoryListener itemsForCategoryListener) {
        // from becomes the offset and number the limit of the built query. The query then goes
        // through the same flow as the CategoryQuery overload.
        CategoryQuery categoryQuery = new CategoryQuery.Builder(categoryId, specificFieldToRetrieve)
                .setLimit(number)
                .setOffset(from)
                .setIssueFieldsMap(issueFieldsMap)
                .setFetchCategories(retrieveSubCategories)
                .setIssueAvailability(issueAvailability).build();
        getItemsForCategoryWithId(categoryQuery, itemsForCategoryListener);
    }

    public void getLatestIssueForTitle(@NonNull final String titleId, @Nullable final Date afterDate, @NonNull final ConnectionGlobals.IssueAvailability availability, @Nullable final AllIssuesListener allIssuesListener) {
        _issueRequestManager.getLatestIssueForTitle(2, null, titleId, afterDate, availability, new Callback<IssueInfo>() {
            @Override
            public void callback(@Nullable IssueInfo data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (allIssuesListener != null) {
                    // The single result is wrapped in a one-element list, so a null result reaches
                    // the listener as a list holding null rather than as an empty list.
                    allIssuesListener.onAllIssuesFinished(titleId, Collections.singletonList(data), error);
                }
            }
        });
    }

    public void getLatestIssuesForTitles(@NonNull final List<String> titleIds, final int from, final int number, @Nullable final Date afterDate, boolean idRetrieveSubCategories, int issueAvailability, @Nullable final AllTitlesIssuesPaginatedListener allTitlesIssuesPaginatedListener) {
        _issueRequestManager.getLatestIssuesForTitles(2, null, titleIds, afterDate, from, number, issueAvailability, idRetrieveSubCategories, new Callback<List<IssueInfo>>() {

            @Override
            public void callback(@Nullable List<IssueInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (allTitlesIssuesPaginatedListener != null) {
                    // Bit 0x20000 of the flags becomes the more-to-load boolean. The listener also
                    // gets the original title id list back.
                    final boolean moreItemToLoad = (flags & 0x20000) > 0;
                    allTitlesIssuesPaginatedListener.onAllIssuesFinished(titleIds, data, moreItemToLoad, error);
                }
            }
        });
    }

    public ApplicationData.LibraryMode getLibraryMode() {
        return _applicationSettings.getLibraryMode();
    }

    public void getLocalizedStoreModelWithKey(@NonNull final String storeModelKey, @Nullable final StoreModelInfoListener storeModelListener) {
        // The listener receives the list and the error; its second argument is always null here.
        _storeModelRequestManager.getLocalizedStoreModels(2, null, storeModelKey, new Callback<List<StoreModelInfo>>() {
            @Override
            public void callback(@Nullable List<StoreModelInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (storeModelListener != null) {
                    storeModelListener.onStoreModelInfoListRetrieved(data, null, error);
                }
            }
        });
    }

    public void getNavigationMenu(@Nullable final NavigationMenuListener navigationMenuListener) {
        _categoryRequestManager.getNavigationMenu(2, null, new Callback<List<CategoryInfo>>() {
            @Override
            public void callback(@Nullable List<CategoryInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (navigationMenuListener != null) {
                    // Raw flags are passed along with the menu categories.
                    navigationMenuListener.onNavigationMenuRetrieved(data, flags, error);
                }
            }
        });
    }

    public final Certificate.PortalType getPortalType() {
        // Throws ConnectionHelperNotInitializedException until a certificate has loaded
        // successfully.
        checkIntegrity();
        return _certificate.getPortal();
    }

    public void getProductsFromSku(@NonNull List<String> skus, List<ProductType> productTypes, final ProductsInfoListener productsInfoListener) {
        // Passes -1 for both paging values.
        getProductsFromSku(skus, productTypes, -1, -1, productsInfoListener);
    }

    @Deprecated
    public void getPurchasedIssues(@Nullable final PurchasedIssuesListener purchasedIssuesListener) {
        // Unpaged, unfiltered fetch; the flags are dropped.
        _purchaseRequestManager.getAcquiredIssues(2, null, new Callback<List<IssueInfo>>() {
            @Override
            public void callback(@Nullable List<IssueInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (purchasedIssuesListener != null) {
                    purchasedIssuesListener.onPurchasedIssuesFinished(data, error);
                }
            }
        });
    }

    public void getPurchasedIssues(int from, int number, @Nullable Map<String, Object> issueFieldsMap, @Nullable final OnIssuesInfoRetrievedListener getPurchasedIssuesListener) {
        // Delegates with no filter and no order.
        getPurchasedIssuesFiltered(from, number, issueFieldsMap, null, null, getPurchasedIssuesListener);
    }

    public void getPurchasedIssuesFiltered(int from, int number, @Nullable Map<String, Object> issueFieldsMap, @Nullable PurchasedIssueFilter purchasedIssueFilter, @Nullable PurchasedIssueOrder purchasedIssueOrder, @Nullable final OnIssuesInfoRetrievedListener onIssuesInfoRetrievedListener) {
        _purchaseRequestManager.getAcquiredIssues(2, null, from, number, issueFieldsMap, purchasedIssueFilter, purchasedIssueOrder, new Callback<List<IssueInfo>>() {
            @Override
            public void callback(@Nullable List<IssueInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onIssuesInfoRetrievedListener != null) {
                    // A new map is built on every call. It gains the moreToLoad entry only when
                    // the request succeeded and bit 0x20000 is set, so the listener never receives
                    // a null map, only an empty one when that entry is absent.
                    HashMap<String, Object> extraInfoMap = new HashMap<String, Object>();
                    if (ConnectionError.isSuccess(error) && (flags & 0x20000) > 0) {
                        extraInfoMap.put("moreToLoad", Boolean.TRUE);
                    }
                    onIssuesInfoRetrievedListener.onIssuesInfoRetrieved(data, extraInfoMap, error);
                }

            }
        });
    }

    public long getRelativeUTC() {
        // These three time getters pass straight through to the ConnectionManager and do no
        // caching here.
        return _connectionManager.getRelativeUTC();
    }

    public void getRemoteUserDataByKeys(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<String> keys, @NonNull
    final RemoteUserDataInfoRetrievedListener remoteUserDataInfoRetrievedListener) {
        // The lookup by key is not paginated, so -1 is reported for from and number. The listener
        // must not be null, since it is called without a check.
        _remoteUserDataRequestManager.getRemoteUserDataByKeys(2,
                null, type, keys, new Callback<List<RemoteUserDataInfo>>() {
            @Override
            public void callback(@Nullable List<RemoteUserDataInfo> data, int flags,
                                 @NonNull ConnectionError error) {
                handleError(error);
                remoteUserDataInfoRetrievedListener.onUserDataRetrieved(type,
                        -1, -1, flags, error, data);
            }
        });

    }

    public void getRemoteUserDataSince(@NonNull final RemoteUserDataInfo.Types type, long lastKnownServerUTCTime, @NonNull final RemoteUserDataInfoRetrievedListener userDataRetrievedListener) {
        // Asks for entries changed since the given server UTC time. As with the lookup by key, -1
        // stands for the paging values, and the listener must not be null.
        _remoteUserDataRequestManager.getAllRemoteUserDataSince(2,
                null, type, lastKnownServerUTCTime, new Callback<List<RemoteUserDataInfo>>() {
            @Override
            public void callback(@Nullable List<RemoteUserDataInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                userDataRetrievedListener.onUserDataRetrieved(type, -1, -1, flags, error, data);
            }
        });
    }

    public long getServerTimeOffset() {
        return _connectionManager.getServerTimeOffset();
    }

    public long getServerTimeStamp() {
        return _connectionManager.getServerTimestamp();
    }

    @Nullable
    public SessionData getSessionData() {
        // The result may be null, as annotated, so callers must check it.
        return _applicationSettings.getSessionData();
    }

    @NonNull
    public SocialSharingData getSocialSharingData() {
        return _applicationSettings.getSocialSharingData();
    }

    @Deprecated
    public void getSourceForIssue(@NonNull final String issueId, @Nullable final String userId, @Nullable HashMap<String, Object> issueFieldsMap, @Nullable final SourceIssueListener sourceIssueListener) {
        _issueRequestManager.getSourceForIssue(2,
                null, issueId, userId, issueFieldsMap, new Callback<IssueRequestManager.SourceForIssueResponse>() {
            @Override
            public void callback(@Nullable IssueRequestManager.SourceForIssueResponse data,
                                 int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (sourceIssueListener != null) {
                    // These defaults are what the listener gets when the request fails or data is
                    // null. The strings are empty, kind is ISSUE_KIND_DEFAULT and parts is null.
                    String sourceName = "";
                    String packageToUse = "";
                    String identifier = "";
                    String kind = ConnectionHelper.ISSUE_KIND_DEFAULT;
                    List<ZavePart> parts = null;

                    if (ConnectionError.isSuccess(error) && data != null) {
                        sourceName = data.source;
                        parts = data.parts;
                        kind = data.kind;
                        String issueHash = data.issueHash;
                        // The application id is this app's package name, read from the context.
                        String applicationId = _context.getPackageName();
                        if (DEBUG_ENABLE) {
                            android.util.Log.v(LOG_TAG, "DEBUG_ENABLE is true so applicationID is simulate.");
                        }
                        if (LOG_ENABLE) {
                            android.util.Log.v(LOG_TAG, "getSourceForIssue() => applicationId : " + applicationId + ", issueId : " + issueId);
                        }
                        // The identifier is the MD5 of package name, issue id and issue hash
                        // concatenated with no separator. For example, package p, issue 42 and
                        // hash h hash the string p42h.
                        identifier = MD5.getHashString(applicationId + issueId + issueHash);
                    }

                    sourceIssueListener.onIssueSourceFinished(issueId, sourceName, identifier, kind, error, parts);
                }
            }
        });
    }

    public void getSourceFromZaveId(@NonNull final String issueId, @NonNull final String zaveId, @Nullable final SourceListener sourceListener) {
        // The listener gets the issue id back with the SourceInfo, which may be null, and the
        // error.
        _issueRequestManager.getSource(2,
                null, issueId, zaveId, new Callback<SourceInfo>() {
            @Override
            public void callback(@Nullable SourceInfo data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (sourceListener != null) {
                    sourceListener.onSourceInfoRetrieved(issueId, data, error);
                }
            }
        });
    }

    public void getStoreModelWithKeyAndLocale(@NonNull final String storeModelKey, @Nullable final StoreModelInfoListener storeModelListener) {
        // Delegates with a null locale.
        getStoreModelWithKeyAndLocale(storeModelKey, null, storeModelListener);
    }

    public void getStoreModelWithKeyAndLocale(@NonNull final String storeModelKey, Locale locale, @Nullable final StoreModelInfoListener storeModelListener) {
        _storeModelRequestManager.getStoreModel(2, null, storeModelKey, locale, new Callback<StoreModelInfo>() {
            @Override
            public void callback(@Nullable StoreModelInfo data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (storeModelListener != null) {
                    // Single-model variant; the listener's second argument is always null here.
                    storeModelListener.onStoreModelInfoRetrieved(data, null, error);
                }
            }
        });
    }

    public void getTitleById(@NonNull final String titleId, @Nullable final TitleListener titleListener) {
        // Flags are dropped; the listener gets the title or null and the error.
        _titleRequestManager.getTitleByID(2,
                null, titleId, new Callback<TitleInfo>() {
            @Override
            public void callback(@Nullable TitleInfo data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (titleListener != null) {
                    titleListener.onTitleFinished(data, error);
                }
            }
        });
    }

    public void getTitlesByBundleIDs(List<String> titleIds, boolean retrieveFromForYouList, int from, int number, @Nullable final AllTitlesListener allTitlesListener) {
        _titleRequestManager.getTitlesByIds(2,
                null, titleIds, retrieveFromForYouList, from, number,
                new Callback<List<TitleInfo>>() {
                    @Override
                    public void callback(@Nullable List<TitleInfo> data, int flags,
                                         @NonNull ConnectionError error) {

                        handleError(error);
                        if (allTitlesListener != null) {
                            // Only a paginated listener learns whether more titles remain, through
                            // bit 0x20000. A plain listener just gets the list and the error.
                            if (allTitlesListener instanceof AllTitlesPaginatedListener) {
                                final boolean moreItemToLoad = (flags & 0x20000) > 0;
                                ((AllTitlesPaginatedListener) allTitlesListener).onPaginatedTitlesGot(data, error, moreItemToLoad);
                            } else {
                                allTitlesListener.onAllTitlesFinished(data, error);
                            }
                        }

                    }
                });
    }

    /**
     * Getter for the {@link UserData}.
     *
     * @return The {@link UserData}.
     */
    public UserData getUserData() {
        return _userData;
    }

    public void getUserLibrary(final int from, final int number, @Nullable Map<String, Object> issueFieldsMap, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        // Paged fetch of the user's library; the raw flags go to the listener.
        _libraryRequestManager.getIssuesInLibrary(2, null, from, number, issueFieldsMap, new Callback<List<IssueInfo>>() {
            @Override
            public void callback(@Nullable List<IssueInfo> data, int flags, @NonNull ConnectionError error) {

                handleError(error);

                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onGetUserLibraryIssuesFinished(data, flags, error);
                }
            }
        });
    }

    public void getUserSubscriptionsForTitle(final String parentTitleId, final UserSubscriptionsListener userSubscriptionsListener) {
        // The listener gets parentTitleId back with the product list.
        _purchaseRequestManager.getUserSubscriptionsForTitle(2, null, parentTitleId, new Callback<List<ProductInfo>>() {
            @Override
            public void callback(@Nullable List<ProductInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (userSubscriptionsListener != null) {
                    userSubscriptionsListener.onUserSubscriptionsFinished(parentTitleId, data, error);
                }
            }
        });
    }

    public boolean hasSessionOpen() {
        return _sessionManager.hasSessionOpen();
    }

    /**
     * Call this method for initialize the ConnectionHelper if the helper was instantiate without path.
     *
     * @param certificatePath                       The certificate path, or null to use the default.
     * @param onConnectionHelperInitializedListener The {@link OnConnectionHelperInitializedListener}
     */
    public void initialize(final String certificatePath, final OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        new BaseAsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                if (certificatePath != null) {
                    _sharedDataHelper.initWithPath(_context, certificatePath);
                } else {
                    _sharedDataHelper.init(_context);
                }

                // The task's result is simply whether a certificate object now exists.
                return _sharedDataHelper.isready();
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);

                // Overwritten on every run, so a failed reload turns the flag back to false. Each
                // success also starts another demo timer chain.
                _isInitialized = aBoolean;
                if (_isInitialized) {
                    startDemoChecker();
                }

                // An explicit listener takes precedence over the stored one, and only one of them
                // is told.
                if (onConnectionHelperInitializedListener != null) {
                    onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                } else if (_onConnectionHelperInitializedListener != null) {
                    _onConnectionHelperInitializedListener.onConnectionHelperInitialized(_isInitialized);
                }
            }
        }.submit();
    }

    /**
     * Whether a certificate has been loaded.
     *
     * @return true if the helper is initialized
     */
    public boolean isInitialized() {
        return _isInitialized;
    }

    /**
     * Get boolean for user tester check
     *
     * @return is user a tester
     */
    public boolean isTester() {
        return _deviceInfo.isTester();
    }

    public void linkDeviceWithUser(@NonNull final String email, @Nullable final String password, @Nullable final OnAccountLinkedListener onAccountLinkedListener) {
        // Uses AvePublishingType as the connection type.
        linkDeviceWithUser(email, password, Account.ConnectionType.AvePublishingType, onAccountLinkedListener);
    }

    public void linkDeviceWithUser(@NonNull final String email, @Nullable final String password, @NonNull final Account.ConnectionType connectionType, @Nullable final OnAccountLinkedListener onAccountLinkedListener) {
        _accountRequestManager.linkDeviceWithUser(email, password, connectionType, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onAccountLinkedListener != null) {
                    onAccountLinkedListener.onAccountLinked(error);
                }
            }
        });
    }

    public void linkDeviceWithUserForSamlConnection(@NonNull final String token, @Nullable final OnAccountLinkedListener onAccountLinkedListener) {
        // Links with a token in place of an email and password, using its own request manager
        // call.
        _accountRequestManager.linkDeviceWithUserForSamlConnection(token, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onAccountLinkedListener != null) {
                    onAccountLinkedListener.onAccountLinked(error);
                }
            }
        });
    }

    public void lookupUser(String username, final LookUpAccountListener lookUpAccountListener) {
        // Uses AvePublishingType as the connection type.
        lookupUser(username, Account.ConnectionType.AvePublishingType, lookUpAccountListener);
    }

    public void lookupUser(String username, Account.ConnectionType connectionType, final LookUpAccountListener lookUpAccountListener) {
        _accountRequestManager.lookupUser(username, connectionType, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (lookUpAccountListener != null) {
                    lookUpAccountListener.onLookUpAccountFinished(error);
                }
            }
        });
    }

    /**
     * Check if the sku contains the non branding sku.
     * @return True if the sku is provided in the certificate file, False otherwise.
     */
    public boolean noBrandingPoweredBy() {
        // Throws until a certificate is loaded, then reports the DataHelper substring check.
        checkIntegrity();
        return _sharedDataHelper.noBrandingPoweredBy();
    }

    /**
     * Intentionally empty; it has no state to save.
     */
    public void notifyApplicationPaused() {
        // nothing to do
    }

    /**
     * Checks, when a session is open and the user is linked, whether the user has been logged out remotely.
     *
     * @param resumeListener The {@link ResumeListener}
     */
    public void notifyApplicationResumed(@NonNull ResumeListener resumeListener) {
        // The listener is called only when a session is open and the user is linked, and only if
        // the remote check reports the matching error type. Otherwise nothing is called.
        if (hasSessionOpen() && _userData.isLinked()) {
            checkUserRemoteLogout(resumeListener);
        }
    }

    public void postPingServerRunnable() {
        // For example, Math.random() returning 0.4 gives 0.4 × 5000 = 2000, plus 5000, for a delay
        // of 7000 ms.
        int delay = (int) (Math.random() * LOWER_PING_DURATION) + LOWER_PING_DURATION;
        if (sThreadHandler != null) {
            // Removing any pending ping first keeps at most one queued. Repeated 503s then reset
            // the timer rather than stacking pings.
            sThreadHandler.removeCallbacks(_pingServerRunnable);
            sThreadHandler.postDelayed(_pingServerRunnable, delay);
        }
    }

    public void putRemoteUserData(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> remoteUserDataInfo) {
        // Fire-and-forget upload; the outcome only feeds the availability flag.
        _remoteUserDataRequestManager.putRemoteUserData(type, remoteUserDataInfo, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
            }
        });
    }

    public void removeIssuesFromUserLibrary(@NonNull final List<String> issuesId, @Nullable final DisplayInLibraryIssuesListener displayInLibraryIssuesListener) {
        // Mirror of addIssuesToUserLibrary: the listener gets the caller's id list back with the
        // raw flags.
        _libraryRequestManager.removeIssuesFromLibrary(issuesId, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (displayInLibraryIssuesListener != null) {
                    displayInLibraryIssuesListener.onRemoveFromUserLibraryIssuesFinished(issuesId, flags, error);
                }
            }
        });
    }

    public void requireSamlAuthentication(@NonNull final String email, @Nullable final RequireSamlAuthenticationListener listener) {
        // data is the XHTML form string from the server, which may be null when the request fails.
        _ssoRequestManager.requireSamlAuthentication(email, new Callback<String>() {
            @Override
            public void callback(@Nullable String data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (listener != null) {
                    listener.onXhtmlFormReceived(data, error);
                }
            }
        });
    }

    public void resetPurchases(@Nullable final ResetPurchasesListener resetPurchasesListener) {
        // The listener is given only the error.
        _purchaseRequestManager.resetPurchases(new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (resetPurchasesListener != null) {
                    resetPurchasesListener.onResetPurchasesWithError(error);
                }
            }
        });
    }

    public void resetUserPassword(@NonNull final String email, final OnResetPasswordListener onResetPasswordListener) {
        // This callback passes the error straight to the listener and leaves the availability flag
        // untouched.
        _accountRequestManager.resetUserPassword(email, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                if (onResetPasswordListener != null) {
                    onResetPasswordListener.onResetPassword(error);
                }
            }
        });
    }

    public void restoreTransaction(final String transactionId, final String transactionType, final String inAppPurchaseData, final String inAppPurchaseDataSignature, final boolean subscription, final OnTransactionRestoredListener onTransactionRestoredListener) {
        // inAppPurchaseData is handed back to the listener with the error, letting the caller
        // match the result to its purchase.
        _purchaseRequestManager.restoreTransaction(transactionId, transactionType, inAppPurchaseDataSignature, subscription, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onTransactionRestoredListener != null) {
                    onTransactionRestoredListener.onTransactionRestored(error, inAppPurchaseData);
                }
            }
        });
    }

    public void searchCategoriesWithTerm(@NonNull final String query, @Nullable Map<String, Object> issueFieldsMap, @Nullable final CategorySearchListener categorySearchListener) {
        // The three search methods share one flow: the term and optional issue field map go to the
        // search manager, and the flags are dropped.
        _searchRequestManager.searchCategories(2, null, query, issueFieldsMap, new Callback<List<CategoryInfo>>() {
            @Override
            public void callback(@Nullable List<CategoryInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (categorySearchListener != null) {
                    categorySearchListener.onSearchFinished(data, error);
                }
            }
        });
    }

    public void searchIssuesWithTerm(@NonNull final String query, @Nullable Map<String, Object> issueFieldsMap, @Nullable final IssueSearchListener issueSearchListener) {
        _searchRequestManager.searchIssues(2, null, query, issueFieldsMap, new Callback<List<IssueInfo>>() {
            @Override
            public void callback(@Nullable List<IssueInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (issueSearchListener != null) {
                    issueSearchListener.onSearchFinished(data, error);
                }
            }
        });
    }

    public void searchTitlesWithTerm(@NonNull final String query, @Nullable Map<String, Object> issueFieldsMap, @Nullable final TitleSearchListener titleSearchListener) {
        _searchRequestManager.searchTitles(2, null, query, issueFieldsMap, new Callback<List<TitleInfo>>() {
            @Override
            public void callback(@Nullable List<TitleInfo> data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (titleSearchListener != null) {
                    titleSearchListener.onSearchFinished(data, error);
                }
            }
        });
    }

    public final void setDemoListener(DemoListener demoListener) {
        // The timer reads this field on each run, so the listener can be set or replaced at any
        // time.
        _demoListener = demoListener;
    }

    /**
     * Set the OnConnectionEstablishedListener to the ConnectionHelper singleton.
     *
     * @param onConnectionEstablishedListener The {@link OnConnectionEstablishedListener}
     */
    public void setOnConnectionEstablishedListener(OnConnectionEstablishedListener onConnectionEstablishedListener) {
        // Fallback used by connect only when no listener is passed to it.
        _connectionEstablishedListener = onConnectionEstablishedListener;
    }

    /**
     * Set the OnConnectionHelperInitializedListener for the ConnectionHelper.
     *
     * @param onConnectionHelperInitializedListener The {@link OnConnectionHelperInitializedListener}
     */
    public void setOnConnectionHelperInitializedListener(OnConnectionHelperInitializedListener onConnectionHelperInitializedListener) {
        // Fallback used by initialize only when no listener is passed to it. It must be set before
        // the load finishes to be called.
        _onConnectionHelperInitializedListener = onConnectionHelperInitializedListener;
    }

    public void setOnRequestSentListener(OnRequestSentListener onRequestSentListener) {
        _onRequestSentListener = onRequestSentListener;
    }

    OnRequestSentListener getOnRequestSentListener() {
        return _onRequestSentListener;
    }

    /**
     * Only a NoServerConnectionError type is treated as a remote logout. Every other outcome just
     * passes through handleError without telling the listener.
     */
    private void checkUserRemoteLogout(@NonNull final ResumeListener resumeListener) {
        // we check the application metadatas to see if the user has been disconnected
        // remotely or not
        _sessionManager.getSessionRequestManager().requestApplicationMetadata(
                new Callback<Void>() {

                    @Override
                    public void callback(@Nullable Void data, int flags,
                                         @NonNull ConnectionError error) {
                        handleError(error);
                        // If we detect he has been logged out remotely
                        if (error.getType() ==
                                ConnectionError.ConnectionErrorType.NoServerConnectionError) {
                            // We notify the listener that the user has been
                            // remotely disconnected
                            resumeListener.onAccountRemotelyDisconnected();
                        }
                    }
                });
    }

    public void subscribeToNotifications(@NonNull String pushNotificationId, @Nullable List<String> channels, @Nullable OnNotificationSubscribedListener onNotificationSubscribedListener) {
        // The push notification id and optional channel list go to the notification manager. The
        // listener is given only the error.
        _notificationRequestManager.subscribeToNotifications(pushNotificationId, channels, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(error);
                }
            }
        });
    }

    public void unlinkDeviceWithUser(@NonNull final String email, @Nullable final String password, @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        unlinkDeviceWithUser(email, password, Account.ConnectionType.AvePublishingType, onAccountUnlinkedListener);
    }

    public void unlinkDeviceWithUser(@NonNull final String email, @Nullable final String password, @Nullable final Account.ConnectionType connectionType, @Nullable final OnAccountUnlinkedListener onAccountUnlinkedListener) {
        _accountRequestManager.unlinkDeviceWithUser(email, password, connectionType, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onAccountUnlinkedListener != null) {
                    onAccountUnlinkedListener.onAccountUnlinked(error);
                }
            }
        });
    }

    public void unsubscribeToNotifications(@Nullable OnNotificationUnsubscribedListener onNotificationUnsubscribedListener) {
        // No arguments besides the listener; the manager works from its own stored state.
        _notificationRequestManager.unsubscribeToNotifications(new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onNotificationUnsubscribedListener != null) {
                    onNotificationUnsubscribedListener.onNotificationUnsubscribed(error);
                }
            }
        });
    }

    public void updateNotificationsChannels(@NonNull List<String> channels, @Nullable OnNotificationSubscribedListener onNotificationSubscribedListener) {
        // Reports through the same OnNotificationSubscribedListener type used by
        // subscribeToNotifications.
        _notificationRequestManager.updateNotificationsChannels(channels, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onNotificationSubscribedListener != null) {
                    onNotificationSubscribedListener.onNotificationSubscribed(error);
                }
            }
        });
    }

    public void updateNotificationsLocation(@Nullable Location location, @Nullable final OnNotificationUpdateListener onNotificationUpdateListener) {
        // location may be null and is passed through unchanged.
        _notificationRequestManager.updateNotificationsLocation(location, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onNotificationUpdateListener != null) {
                    onNotificationUpdateListener.onNotificationUpdate(error);
                }
            }
        });
    }

    public void updateUserRights(@Nullable final UpdateUserRightsListener updateUserRightsListener) {
        _accountRequestManager.updateRights(new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (updateUserRightsListener != null) {
                    // The listener gets only a success boolean, so the error detail is not passed
                    // on.
                    updateUserRightsListener.onUserRightsUpdated(ConnectionError.isSuccess(error));
                }
            }
        });
    }

    public void useVouncherCode(String voucherCode, final VoucherListener onUserVoucherListener) {
        // The listener gets the voucher code back with the error.
        _purchaseRequestManager.useVoucherCode(voucherCode, new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onUserVoucherListener != null) {
                    onUserVoucherListener.onVoucherFinished(voucherCode, error);
                }
            }
        });
    }

    public void useVouncherCode(String voucherCode, @NonNull String[] productSKUs, final VoucherListener onUserVoucherListener) {
        // Arrays.asList gives a fixed-size list backed by the caller's array. A null array would
        // throw here, before any request is made.
        _purchaseRequestManager.useVoucherCode(voucherCode, Arrays.asList(productSKUs), new Callback<Void>() {
            @Override
            public void callback(@Nullable Void data, int flags, @NonNull ConnectionError error) {
                handleError(error);
                if (onUserVoucherListener != null) {
                    onUserVoucherListener.onVoucherFinished(voucherCode, error);
                }
            }
        });
    }
}
