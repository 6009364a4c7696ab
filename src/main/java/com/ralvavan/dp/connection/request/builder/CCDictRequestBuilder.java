package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.request.CCDictionaryRequest;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

import java.util.Map;

/**
 * Request builder and controller for a {@link CCDictionaryRequest}.
 * <p/>
 * This request parses the response to a {@link Map}.
 */
public class CCDictRequestBuilder extends CCRequestBuilder {

    // 0 is the default request method code
    private int _method = 0;

    /**
     * Construct a new {@link CCRequestBuilder}.
     *
     * @param pConnectionManager Manager for this {@link CCRequest}.
     */
    public CCDictRequestBuilder(@NonNull final ConnectionManager pConnectionManager) {
        // The connection manager is kept by the base builder, which checks it and uses it for the
        // error factory and cache in build().
        super(pConnectionManager);
    }

    @Override
    protected CCRequest<?, ?> buildRequest(final @NonNull ConnectionManager connectionManager,
                                           @NonNull final String url,
                                           final CCRequest.DataBuilder dataBuilder,
                                           final CacheRequest.Listener responseListener,
                                           final CacheRequest.ErrorListener errorListener) {
        // The method is whatever setMethod stored, or 0 if it was never called; unlike the JSON
        // builders, this class never rejects a missing method.
        return new CCDictionaryRequest(_method,
                url,
                dataBuilder,
                connectionManager.getErrorFactory(),
                connectionManager.getDPConnect(),
                responseListener,
                errorListener);
    }

    @Override
    protected CCRequest.DataBuilder<?> getDataBuilder(final CCRequestBuilder.BaseController controller) {
        // The cast runs only when the request asks for its data, so a controller of another type
        // fails then with a ClassCastException, not in setController.
        return new CCRequest.DataBuilder<Map<String, Object>>() {
            @Override
            public Map<String, Object> build() {
                return ((Controller) controller).buildData();
            }
        };
    }

    /**
     * Set the method for this request.
     *
     * @param method Request method code.
     * @return Current builder.
     */
    public CCRequestBuilder setMethod(int method) {
        // Returns the base builder type, so calls chained after this reach only the base setters.
        _method = method;
        return this;
    }

    /**
     * Generic controller interface for a {@link CCRequest}.
     * <p/>
     * Must be implemented for every call to the API.
     */
    public interface Controller extends CCRequestBuilder.BaseController<Map<String, Object>> {

        /**
         * Provide the data for the request.
         *
         * @return Data for the request.
         */
        Map<String, Object> buildData();
    }
}
