package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

/**
 * Common builder for {@link CCJsonRequest} and other derived JSON requests.
 * <p>
 * {@link CCJsonRequest} and every other derived JSON requests can use
 * this builder using a {@link CCJsonRequestBuilder#buildRequest(ConnectionManager, int, String, DataBuilder, CacheRequest.Listener, CacheRequest.ErrorListener)}
 * method.
 *
 * @param <T> Response type for the derived {@link CCJsonRequest}.
 */
public abstract class CCJsonRequestBuilder<T> extends CCRequestBuilder<T> {

    /**
     * -1 means "not set". Any other value, including other negative ones, is passed through
     * unchecked.
     */
    private int _method;

    /**
     * Construct a new {@link CCRequestBuilder}.
     *
     * @param pConnectionManager Manager for this {@link CCRequest}.
     */
    public CCJsonRequestBuilder(@NonNull final ConnectionManager pConnectionManager) {
        super(pConnectionManager);
        // The sentinel must be replaced through setMethod before build(), or build() throws.
        _method = -1;
    }

    /**
     * Custom method to build a derived {@link CCJsonRequest}.
     *
     * @param connectionManager Manager for this request.
     * @param method            Request method.
     * @param url               Base URL of this request.
     * @param dataBuilder       Builder to get a request data object.
     * @param responseListener  Success listener for this request.
     * @param errorListener     Error listener for this request.
     * @return An instance of a {@link CCRequest} whose main type is derived from {@link CCJsonRequest}.
     */
    protected abstract CCRequest<?, ?> buildRequest(final @NonNull ConnectionManager connectionManager,
                                                    final int method,
                                                    @NonNull final String url,
                                                    final CCRequest.DataBuilder dataBuilder,
                                                    final CacheRequest.Listener responseListener,
                                                    final CacheRequest.ErrorListener errorListener);

    /**
     * Build the request, based on given parameters.
     *
     * @return {@link CCRequest} built request.
     */
    @Override
    protected CCRequest<?, ?> buildRequest(final @NonNull ConnectionManager connectionManager,
                                           @NonNull final String url,
                                           final CCRequest.DataBuilder dataBuilder,
                                           final CacheRequest.Listener responseListener,
                                           final CacheRequest.ErrorListener errorListener) {

        // Called from CCRequestBuilder.build() after checkState(), so a missing method is reported
        // only once controller, url and flag checks have passed.
        if (_method == -1) {
            throw new IllegalStateException("No method provided");
        }

        // This resolves to the six-argument abstract overload, not to this method, so there is no
        // recursion.
        final CCRequest<?, ?> request = buildRequest(connectionManager,
                _method,
                url,
                dataBuilder,
                responseListener,
                errorListener);

        return request;
    }

    /**
     * Set the method for this request.
     *
     * @param method Request method code.
     * @return Current builder.
     */
    public CCJsonRequestBuilder<T> setMethod(int method) {
        // Passing -1 here counts as no method and makes build() throw.
        _method = method;
        return this;
    }
}
