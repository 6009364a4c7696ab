package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.request.CCJsonObjectRequest;
import com.ralvavan.dp.connection.request.CCJsonRequest;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

import org.json.JSONObject;

/**
 * Request builder and controller for a {@link CCJsonObjectRequest}.
 * <p>
 * This request parses the response to a {@link JSONObject}.
 */
public class CCJsonObjectRequestBuilder extends CCJsonRequestBuilder<JSONObject> {

    /**
     * Construct a new {@link CCRequestBuilder}.
     *
     * @param pConnectionManager Manager for this {@link CCRequest}.
     */
    public CCJsonObjectRequestBuilder(@NonNull final ConnectionManager pConnectionManager) {
        super(pConnectionManager);
    }

    @Override
    protected CCRequest<?, ?> buildRequest(final @NonNull ConnectionManager connectionManager,
                                           final int method,
                                           final @NonNull String url,
                                           final CCRequest.DataBuilder dataBuilder,
                                           final CacheRequest.Listener responseListener,
                                           final CacheRequest.ErrorListener errorListener) {
        // Same arguments as the array variant; only the parsed response type differs.
        return new CCJsonObjectRequest(method, url, dataBuilder, responseListener, errorListener);
    }

    @Override
    protected CCRequest.DataBuilder<?> getDataBuilder(final CCRequestBuilder.BaseController controller) {
        // The cast to this Controller happens only when the data is built, so a controller of
        // another type fails with a ClassCastException at that point.
        return new CCRequest.DataBuilder<CCJsonRequest.Params>() {
            @Override
            public CCJsonRequest.Params build() {
                return ((Controller) controller).buildData();
            }
        };
    }

    /**
     * Generic controller interface for a {@link CCJsonObjectRequest}.
     * <p>
     * Must be implemented for every call to the API.
     */
    public interface Controller extends CCRequestBuilder.BaseController<JSONObject> {

        /**
         * Provide the data for the request.
         *
         * @return Data for this request.
         */
        CCJsonRequest.Params buildData();
    }
}
