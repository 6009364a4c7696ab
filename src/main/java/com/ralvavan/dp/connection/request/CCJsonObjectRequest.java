/*
 * Parses a reply body as a single JSON object and wraps it with a cache entry for CacheRequest
 * delivery. The URL and the body come from CCJsonRequest.
 */
package com.ralvavan.dp.connection.request;

import android.support.annotation.NonNull;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.HttpHeaderParser;

public class CCJsonObjectRequest extends CCJsonRequest<JSONObject>
{
    public CCJsonObjectRequest(int method,
                               String url,
                               DataBuilder<Params> dataBuilder,
                               @NonNull Listener<JSONObject> listener,
                               @NonNull ErrorListener errorListener)
    {
        super(method, url, dataBuilder, listener, errorListener);
    }

    @Override
    protected Response<ResponseWrapper<JSONObject>> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String body = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            // The cache stores the raw reply, so a later cache hit parses the same JSON again.
            // Whether expiry comes from the headers or from the TTLs follows
            // useHeadersCacheControl.
            Cache.Entry entry = useHeadersCacheControl() ? HttpHeaderParser.parseCacheHeaders(response) : parseIgnoreCacheHeaders(response);

            JSONObject json = new JSONObject(body);
            return getWrappedResponse(json, entry);
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            // A body that is an array or not JSON at all, or an unsupported charset, gives a
            // ParseError instead of a result.
            return Response.error(new ParseError(e));
        }
    }

}
