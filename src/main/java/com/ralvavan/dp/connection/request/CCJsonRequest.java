/*
 * Base for JSON requests whose input is a Params pair. buildData appends the optional query string
 * to the constructor URL and serializes the optional JSON object as the body. Until buildData
 * runs, getUrl returns the constructor URL and getBody returns null, and subclasses only parse the
 * reply.
 */
package com.ralvavan.dp.connection.request;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

public abstract class CCJsonRequest<T> extends CCRequest<T, CCJsonRequest.Params>
{
    private static final String TAG = "CCJsonRequest";

    private String _url = null;
    private String _requestBody = null;

    public CCJsonRequest(int method,
                         String url,
                         DataBuilder<Params> dataBuilder,
                         @NonNull CacheRequest.Listener<T> listener,
                         @NonNull CacheRequest.ErrorListener errorListener)
    {
        super(method, url, dataBuilder, listener, errorListener);
    }

    @Override
    protected void buildData(DataBuilder<Params> dataBuilder)
    {
        if (dataBuilder != null) {
            Params params = dataBuilder.build();
            String queryString = params.getQueryString();
            if (queryString != null) {
                // The query string is appended with no separator and no encoding. A null query
                // string keeps the constructor URL.
                _url = super.getUrl() + queryString;
            }

            JSONObject requestBody = params.getBody();
            if (requestBody != null) {
                // The body is serialized once, here, so later changes to the JSONObject do not
                // reach the request.
                _requestBody = requestBody.toString();
            }
        }
    }

    @Override
    public String getBodyContentType()
    {
        // The content type is declared for every method, including requests whose body is null.
        return "application/json";
    }

    @Override
    public byte[] getBody() {
        byte[] result = null;
        if (_requestBody != null) {
            try {
                result = _requestBody.getBytes(PROTOCOL_CHARSET);
            } catch (UnsupportedEncodingException e) {
                // If encoding fails, the error is logged and the request is sent with no body.
                Log.e(TAG, "Body conversion error: ", e);
            }
        }

        return result;
    }

    @Override
    public String getUrl() {
        return _url == null ? super.getUrl() : _url;
    }

    /**
     * Immutable pair in which either part may be null to skip it.
     */
    public static class Params
    {
        private final String _queryString;
        private final JSONObject _body;

        public Params(@Nullable String queryString, @Nullable JSONObject body)
        {
            _queryString = queryString;
            _body = body;
        }

        public JSONObject getBody()
        {
            return _body;
        }

        public String getQueryString()
        {
            return _queryString;
        }
    }
}
