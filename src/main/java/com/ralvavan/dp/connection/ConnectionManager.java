/*
 * Holds the single process-wide connection state: user, application and device data, the session
 * manager, the error factory, a lazily built Volley request queue, the certificate-derived
 * DPConnect and the server clock offset. getInstance creates the manager once from the first
 * context given. init must run before getCertificate or getDPConnect return anything but null.
 * Requests go through add, which builds and starts the queue on first use.
 */
package com.ralvavan.dp.connection;

import android.content.Context;

import com.android.volley.Cache;
import com.android.volley.NetworkRequestQueue;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyLog;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.model.certificate.Certificate;
import com.ralvavan.dp.connection.model.certificate.CertificateInfo;
import com.ralvavan.dp.connection.utils.CertificateUtils;
import com.ralvavan.dp.connection.utils.DPConnect;
import com.ralvavan.dp.connection.volley.CustomDiskBasedCache;
import com.ralvavan.dp.connection.volley.OkHttpStack;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;

import com.android.volley.toolbox.BasicNetwork;

public class ConnectionManager {

    public static final boolean DEBUG = true;
    /**
     * Not final, so it can be changed at runtime, unlike the other debug flags.
     */
    public static boolean DEBUG_OVERRIDE_HEADERS_CACHE_CONTROL = false;
    public static final boolean DEBUG_LOG_URLS = true;
    /**
     * setupVolleyLog applies this tag to Volley's log output.
     */
    public static final String VOLLEY_TAG = "AQFDVolley";
    private final ConnectionErrorFactory _errorFactory;

    private final UserData _userData;
    private final ApplicationData _appData;
    private final DeviceInfo _deviceInfo;
    private final SessionManager _sessionManager;
    private Context _context;
    private boolean _initialized = false;
    private Certificate _certificate;
    private DPConnect _dpConnect;
    private static ConnectionManager _instance;
    private RequestQueue _requestQueue;
    // Server timestamp offset between server and client
    private long _serverTimestamp = 0;
    /**
     * Offset between server and client clocks used by getRelativeUTC; it stays 0 until a class in
     * this package sets it.
     */
    private long _serverTimeOffset = 0;

    /**
     * Each data holder is built directly from the given context, and the session manager receives
     * this manager before construction has finished.
     */
    private ConnectionManager(Context context) {
        _context = context;
        _userData = new UserData(context);
        _appData = new ApplicationData(context);
        _deviceInfo = new DeviceInfo(context);
        _sessionManager = new SessionManager(this);
        _errorFactory = ConnectionErrorFactory.getInstance(_context);
        setupVolleyLog();
    }

    private void setupVolleyLog() {
        VolleyLog.setTag(VOLLEY_TAG);
        VolleyLog.DEBUG = DEBUG;
    }

    /**
     * @return ConnectionManager instance for this context. Pass in an application context.
     */
    public static synchronized ConnectionManager getInstance(Context context) {
        // Only the first caller's context is kept; later calls return the same instance whatever
        // context they pass.
        if (null == _instance) {
            _instance = new ConnectionManager(context);
        }
        return _instance;
    }

    /**
     * @return The Volley Request queue, the queue will be created if it is null.
     */
    private RequestQueue getRequestQueue() {
        // Built on first use from three parts: a disk cache capped at 1048576 bytes (1 MiB) in the
        // app cache directory, an OkHttp-backed network, and a queue that also takes the session
        // manager. start() runs before the queue is stored, so callers always receive a running
        // queue.
        if (null == _requestQueue) {
            // create private cache
            CustomDiskBasedCache cache = new CustomDiskBasedCache(_context.getCacheDir(), 1048576);
            // create private network
            BasicNetwork network = new BasicNetwork(new OkHttpStack());
            // Instantiate the RequestQueue.
            NetworkRequestQueue networkRequestQueue = new NetworkRequestQueue(_sessionManager, cache, network);
            networkRequestQueue.start();
            _requestQueue = networkRequestQueue;
        }
        return _requestQueue;
    }

    /**
     * @param request The request to add the queue
     */
    public void add(Request<?> request) {
        getRequestQueue().add(request);
    }

    /**
     * @return The application context
     */
    public Context getApplicationContext() {
        return _context.getApplicationContext();
    }

    public ApplicationData getApplicationData() {
        return _appData;
    }

    /**
     * @return The request cache object
     */
    public Cache getCache() {
        // Asking for the cache also creates and starts the queue if it does not exist yet.
        return getRequestQueue().getCache();
    }

    public Certificate getCertificate() {
        return _certificate;
    }

    public DPConnect getDPConnect() {
        return _dpConnect;
    }

    public DeviceInfo getDeviceInfo() {
        return _deviceInfo;
    }

    public ConnectionErrorFactory getErrorFactory() {
        return _errorFactory;
    }

    public long getRelativeUTC() {
        // Client UTC time shifted by the stored server offset, which is 0 until
        // setServerTimeOffset is called.
        return DateTimeUtils.getUTCTimeWithOffset(getServerTimeOffset());
    }

    public long getServerTimeOffset() {
        return _serverTimeOffset;
    }

    void setServerTimeOffset(long lServerTimeOffset) {
        this._serverTimeOffset = lServerTimeOffset;
    }

    public long getServerTimestamp() {
        return _serverTimestamp;
    }

    void setServerTimestamp(long lServerTimestamp) {
        this._serverTimestamp = lServerTimestamp;
    }

    public SessionManager getSessionManager() {
        return _sessionManager;
    }

    public UserData getUserData() {
        return _userData;
    }

    /**
     * Loads the default certificate
     */
    public void init() {
        init(null);
    }

    /**
     * Manually set the certificate to load
     *
     * @param certificateName The certificate you whis to load
     */
    public void init(String certificateName) {
        // Each call replaces both the certificate and DPConnect. _initialized is set only after
        // both have been built, so an exception here leaves the flag as it was.
        CertificateInfo certInfo = CertificateUtils.initWithPath(_context, certificateName);
        _certificate = new Certificate(certInfo);
        _dpConnect = new DPConnect(_certificate.getServerKey(), _certificate.getApplicationKey());
        _initialized = true;
    }

    public boolean isInitialized() {
        return _initialized;
    }

}
