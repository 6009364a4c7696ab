package com.ralvavan.dp.connection.request.builder;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.request.CCJsonArrayRequest;
import com.ralvavan.dp.connection.request.CCJsonRequest;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.CacheRequest;

import org.json.JSONArray;

/**
 * Request builder and controller for a {@link CCJsonArrayRequest}.
 * <p/>
 * This request parses the response to a {@link JSONArray}.
 */
public class CCJsonArrayRequestBuilder extends CCJsonRequestBuilder<JSONArray> {

    /**
     * Construct a new {@link CCRequestBuilder}.
     *
     * @param pConnectionManager Manager for this {@link CCRequest}.
     */
    public CCJsonArrayRequestBuilder(@NonNull final ConnectionManager pConnectionManager) {
        super(pConnectionManager);
    }

    @Override
    protected CCRequest<?, ?> buildRequest(final @NonNull ConnectionManager connectionManager,
                                           final int method,
                                           final @NonNull String url,
                                           final CCRequest.DataBuilder dataBuilder,
                                           final CacheRequest.Listener responseListener,
                                           final CacheRequest.ErrorListener errorListener) {
        // Unlike the dictionary request, only method, url, data builder and listeners are handed
        // to the request; the connection manager is not passed on.
        return new CCJsonArrayRequest(method, url, dataBuilder, responseListener, errorListener);
    }

    @Override
    protected CCRequest.DataBuilder<?> getDataBuilder(final CCRequestBuilder.BaseController controller) {
        // The body is a CCJsonRequest.Params, not a map. The cast to this Controller happens only
        // when the data is built, so a mismatched controller fails late.
        return new CCRequest.DataBuilder<CCJsonRequest.Params>() {
            @Override
            public CCJsonRequest.Params build() {
                return ((Controller) controller).buildData();
            }
        };
    }

    /**
     * Generic controller interface for a {@link CCJsonArrayRequest}.
     * <p/>
     * Must be implemented for every call to the API.
     */
    public interface Controller extends CCRequestBuilder.BaseController<JSONArray> {

        /**
         * Provide the data for the request.
         *
         * @return Data for this request.
         */
        CCJsonRequest.Params buildData();
    }
}
