package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

/**
 * Builder for a {@link CCRequest}.
 * <p/>
 * This builder will create the request and set the different listeners.
 *
 * @param <T> Type of the result of the derived {@link CCRequest}.
 */
public abstract class CCRequestBuilder<T> {

    private static final String TAG = "CCRequestBuilder";

    // Retry policy values
    private static final float BACKOFF_MULTIPLIER = 1f;
    /**
     * Used only when Wi-Fi is available; otherwise the request gets no retries.
     */
    private static final int MAX_RETRIES = 3;
    /**
     * Timeout of the first attempt, in milliseconds, as DefaultRetryPolicy expects.
     */
    private static final int TIMEOUT = 10000;

    // Manager
    private final ConnectionManager _connectionManager;

    // Request fields
    private BaseController<T> _controller;
    private String _url;
    /**
     * A negative value means build() applies CacheRequest.CACHE_DEFAULT_TTL.
     */
    private long _baseTtl;
    private boolean _cancelled;
    private String _cacheKey;
    private String _debugName;
    private boolean _shouldCache;
    private Object _tag;
    private boolean _sessionRequired;
    private boolean _blockingRequestQueue;
    /**
     * Unless header cache control is on, bit 1 or bit 2 must be set, or checkState() throws.
     */
    private int _flags;
    private RetryPolicy _retryPolicy;
    private boolean _useHeadersCacheControl;

    /**
     * Construct a new {@link CCRequestBuilder}.
     *
     * @param pConnectionManager Manager for this {@link CCRequest}.
     */
    public CCRequestBuilder(@NonNull final ConnectionManager pConnectionManager) {
        // Defaults: caching on, TTL -1 (meaning the cache default) and not cancelled.
        _shouldCache = true;
        _baseTtl = -1;
        _cancelled = false;
        _connectionManager = pConnectionManager;
    }

    /**
     * Check the validity of the full request.
     * This method must be called before build.
     */
    private void checkState() {
        // Checks run in this order, so the first missing piece is the one reported.
        if (_controller == null) {
            throw new IllegalStateException("No controller provided.");
        }

        if (_url == null) {
            throw new IllegalStateException("No base url provided.");
        }

        // Example: flags 4 fails here, while 1, 2 or 3 pass. With header cache control on, any
        // flags pass.
        if (!_useHeadersCacheControl && ((_flags & 1) == 0) && ((_flags & 2) == 0)) {
            throw new IllegalStateException("Invalid request: Not using headers cache-control but no flags set.");
        }

        // Checked last, so a wrong builder setup is reported even when the manager is not ready.
        if (!_connectionManager.isInitialized()) {
            throw new IllegalStateException("ConnectionManager has not been initialized.");
        }

        // warnings
        if (_useHeadersCacheControl && _flags != 0) {
            Log.w(TAG, "Using headers cache control and flags together. Flags will be ignored.");
        } else if (_flags != 0 && !_shouldCache) {
            Log.w(TAG, "Using shouldCache and flags together. ShouldCache will be ignored.");
        }
    }

    /**
     * Compute the retry policy used to connect to the API.
     *
     * @param pHasWifi True to allow retries, false for none.
     * @return Retry policy to execute this request.
     */
    public static RetryPolicy getConnectRetryPolicy(final boolean pHasWifi) {
        // Without Wi-Fi the request is attempted once, with the same 10000 ms timeout.
        final int actualMaxRetries = pHasWifi ? MAX_RETRIES : 0;
        return new DefaultRetryPolicy(TIMEOUT,
                actualMaxRetries,
                BACKOFF_MULTIPLIER);
    }

    /**
     * Compute the maximum amount of time that Volley can spend to execute every request
     * with the policy retry to connect to the API.
     * <p/>
     * This takes into account every initial call and every retry.
     *
     * @return Maximum amount of time that a request can spend, in milliseconds.
     */
    public static int getTotalTimeout() {
        // Adds the first timeout and MAX_RETRIES grown timeouts. With 10000 ms, multiplier 1
        // and 3 retries: 10000 + 20000 + 40000 + 80000 = 150000 ms.
        int totalDuration = TIMEOUT;
        int callDuration = TIMEOUT;
        for (int i = 1; i <= MAX_RETRIES; i++) {
            // The compound assignment narrows the float product back to int.
            callDuration += BACKOFF_MULTIPLIER * callDuration;
            totalDuration += callDuration;
        }
        return totalDuration;
    }

    /**
     * Build the request object from the parameters of this builder.
     *
     * @return Built request.
     */
    public CCRequest<?, ?> build() {
        // check validity of the request
        checkState();

        // create response listener
        final CacheRequest.Listener<T> responseListener = new CacheRequest.Listener<T>() {
            @Override
            public void onResponse(int details, T result) {
                // The listener reads _controller when the response arrives, so a later
                // setController on this builder changes who receives it.
                _controller.onResponse(details, result);
            }
        };

        // create error listener
        final CacheRequest.ErrorListener errorListener = new CacheRequest.ErrorListener() {
            @Override
            public void onErrorResponse(int details, VolleyError error) {
                // Raw Volley errors are converted through the manager's error factory before the
                // controller sees them.
                final ConnectionError connectionError = _connectionManager.getErrorFactory().getError(error);
                _controller.onError(details, connectionError);
            }
        };

        // The controller's buildData() runs only when this data builder's build() is called, not
        // here.
        final CCRequest.DataBuilder<?> dataBuilder = getDataBuilder(_controller);

        // create request using abstract method
        final CCRequest<?, ?> request = buildRequest(_connectionManager,
                _url,
                dataBuilder,
                responseListener,
                errorListener);

        // Set up session required
        request.setSessionRequired(_sessionRequired);

        // blocking queue
        request.setBlockingRequestQueue(_blockingRequestQueue);

        // set cacheKey
        if (_cacheKey != null) {
            // A null key leaves the request's own cache key as is.
            request.setCacheKey(_cacheKey);
        }

        // set request tag
        if (_tag != null) {
            // A null tag leaves the request's own tag as is.
            request.setTag(_tag);
        }

        // set retry policy
        request.setRetryPolicy(_retryPolicy != null ? _retryPolicy :
                CCRequestBuilder.getConnectRetryPolicy(false));

        // set debug name
        if (_debugName != null) {
            // A null debug name leaves the request's own debug name as is.
            request.setDebugName(_debugName);
        }

        // set up caching parameters
        if (_useHeadersCacheControl) {
            // With header cache control, TTL and flags are not applied. Otherwise a negative TTL,
            // the -1 default, becomes CacheRequest.CACHE_DEFAULT_TTL before the flags are applied
            // with the manager's cache.
            request.setUseHeadersCacheControl(true);
        } else {
            // set up time to live
            request.setBaseTimeToLive(_baseTtl < 0 ? CacheRequest.CACHE_DEFAULT_TTL : _baseTtl);
            request.setupWithFlags(_flags, _connectionManager.getCache());
        }

        return request;
    }

    /**
     * Provide the data builder that asks the controller for the request data.
     *
     * @param controller Controller of the request.
     * @return Data builder for the request.
     */
    protected abstract CCRequest.DataBuilder<?> getDataBuilder(CCRequestBuilder.BaseController controller);

    /**
     * Subclasses create the request here. build() then sets session, queue blocking and retry
     * policy, overwriting any values set in this method.
     */
    protected abstract CCRequest<?, ?> buildRequest(final @NonNull ConnectionManager connectionManager,
                                                    @NonNull final String url,
                                                    final CCRequest.DataBuilder dataBuilder,
                                                    final CacheRequest.Listener responseListener,
                                                    final CacheRequest.ErrorListener errorListener);

    /**
     * Only marks the builder; build() does not read this flag.
     */
    public void cancel() {
        _cancelled = true;
    }

    public Object getTag() {
        return _tag;
    }

    public boolean isCancelled() {
        return _cancelled;
    }

    /**
     * Set the base time to live for the cache.
     *
     * @param pBaseTtl Base time to live.
     * @return Current builder.
     */
    public CCRequestBuilder setBaseTimeToLive(long pBaseTtl) {
        _baseTtl = pBaseTtl;
        return this;
    }

    /**
     * This is used to provide the base url for this request.
     *
     * @param pUrl Value of the url.
     */
    public CCRequestBuilder setBaseUrl(@NonNull final String pUrl) {
        // A null url is not rejected here but makes build() throw.
        _url = pUrl;
        return this;
    }

    /**
     * If the {@link com.android.volley.RequestQueue} used for this request must be blocked.
     *
     * @param pBlocking True if the request queue for this request must be locked.
     * @return Current builder.
     */
    public CCRequestBuilder setBlockingRequestQueue(final boolean pBlocking) {
        _blockingRequestQueue = pBlocking;
        return this;
    }

    /**
     * Cache key the be used to retrieve the data from cache.
     *
     * @param pCacheKey Key to be used.
     * @return Current builder.
     */
    public CCRequestBuilder setCacheKey(String pCacheKey) {
        _cacheKey = pCacheKey;
        return this;
    }

    /**
     * Set the controller for the request.
     *
     * @param pController Controller for the response.
     * @return Current builder.
     */
    public CCRequestBuilder setController(@NonNull final BaseController pController) {
        // The listeners read this field when they fire, not when build() runs.
        _controller = pController;
        return this;
    }

    public CCRequestBuilder setDebugName(String pDebugName) {
        _debugName = pDebugName;
        return this;
    }

    /**
     * Use flags to manage caching.
     *
     * @param pFlags Flags to be used.
     * @return Current builder.
     */
    public CCRequestBuilder setFlags(int pFlags) {
        // See checkState() for which bits are required when header cache control is off.
        _flags = pFlags;
        return this;
    }

    /**
     * Use a custom {@link com.android.volley.RetryPolicy} for this request.
     *
     * @param pRetryPolicy Retry policy to be used.
     * @return Current builder.
     */
    public CCRequestBuilder setRetryPolicy(RetryPolicy pRetryPolicy) {
        // A null policy makes build() use the no-retry policy: one attempt of 10000 ms.
        _retryPolicy = pRetryPolicy;
        return this;
    }

    /**
     * If the current call is requested connected.
     * <p/>
     * By default calls are not requested connected.
     *
     * @param pIsRequired True if the current session is requested.
     * @return Current builder.
     */
    public CCRequestBuilder setSessionRequired(boolean pIsRequired) {
        _sessionRequired = pIsRequired;
        return this;
    }

    public CCRequestBuilder setShouldCache(boolean pShouldCache) {
        _shouldCache = pShouldCache;
        return this;
    }

    public CCRequestBuilder setTag(Object pTag) {
        _tag = pTag;
        return this;
    }

    /**
     * Use this if you want to use the cache control from the headers.
     * When this is set to true, {@link CacheRequest#setBaseTimeToLive(long)} and
     * {@link CacheRequest#setupWithFlags(int, Cache)} are not called.
     * The value is ignored when {@link ConnectionManager#DEBUG_OVERRIDE_HEADERS_CACHE_CONTROL} is set.
     *
     * @param pUseHeadersCacheControl If headers should be used to manage cache.
     * @return Current builder.
     * @see ConnectionManager#DEBUG_OVERRIDE_HEADERS_CACHE_CONTROL
     */
    public CCRequestBuilder setUseHeadersCacheControl(boolean pUseHeadersCacheControl) {
        // The debug override forces this to false whatever is passed.
        _useHeadersCacheControl = pUseHeadersCacheControl && !ConnectionManager.DEBUG_OVERRIDE_HEADERS_CACHE_CONTROL;
        return this;
    }

    /**
     * Basic controller to manage the basic methods
     * to have access to.
     * <p/>
     * In case of a method is needed for a specific request,
     * you may implement an interface that extends this.
     *
     * @param <T> Type for the response for the associated request.
     */
    public interface BaseController<T> {

        /**
         * Called when the request throws an error.
         *
         * @param details Some additional details.
         * @param error   Error that describe the error.
         */
        void onError(int details, ConnectionError error);

        /**
         * Called when the request gets a response.
         *
         * @param details  Some additional details.
         * @param pElement Response of the request.
         */
        void onResponse(int details, T pElement);
    }
}
