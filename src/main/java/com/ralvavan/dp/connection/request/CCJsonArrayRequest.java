/*
 * Parses a reply body as a JSON array and wraps it with a cache entry for CacheRequest delivery.
 * The URL and the body come from CCJsonRequest.
 */
package com.ralvavan.dp.connection.request;

import android.support.annotation.NonNull;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

import com.android.volley.toolbox.HttpHeaderParser;

public class CCJsonArrayRequest extends CCJsonRequest<JSONArray>
{
    public CCJsonArrayRequest(int method,
                              String url,
                              DataBuilder<Params> dataBuilder,
                              @NonNull CacheRequest.Listener<JSONArray> listener,
                              @NonNull CacheRequest.ErrorListener errorListener)
    {
        super(method, url, dataBuilder, listener, errorListener);
    }

    @Override
    protected Response<CacheRequest.ResponseWrapper<JSONArray>> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String body = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            // The entry is built from the raw reply bytes before the body is parsed. Its expiry
            // comes from the HTTP headers or from this request's TTLs, and it is used only if
            // parsing succeeds.
            Cache.Entry entry = useHeadersCacheControl() ? HttpHeaderParser.parseCacheHeaders(response) : parseIgnoreCacheHeaders(response);

            JSONArray jsonArray = new JSONArray(body);
            return getWrappedResponse(jsonArray, entry);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            // An unsupported charset, or a body that is not a JSON array (for example an object),
            // ends as a ParseError.
            return Response.error(new ParseError(e));
        }
    }


}
