/*
 * Sends a map of data and turns the server's reply into a map. buildData puts the built map in the
 * URL query for GET or in the body for POST. On a network reply, parseNetworkResponse checks the
 * result status through the error factory and passes the data block to DPConnect. The resulting
 * string is parsed into the map and also stored as the cache data, so a later cache hit skips the
 * status check and decoding.
 */
package com.ralvavan.dp.connection.request;

import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.error.VolleyConnectionError;
import com.ralvavan.dp.connection.utils.ConnectionUtils;
import com.ralvavan.dp.connection.utils.DPConnect;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.volley.toolbox.HttpHeaderParser;

public class CCDictionaryRequest extends CCRequest<Map<String, Object>, Map<String, Object>>
{
    private static final String TAG = "CCDictRequest";

    /**
     * Turns the three fields of a reply's data block into the body string. It is called only for
     * network replies.
     */
    private final DPConnect _dpConnect;
    private final ConnectionErrorFactory _errorFactory;

    /**
     * URL with the query appended, set by buildData for GET. While it is null, getUrl returns the
     * constructor URL.
     */
    private String _url = null;
    /**
     * Form-style body set by buildData for POST. While it is null, getBody returns null.
     */
    private String _requestBody = null;

    public CCDictionaryRequest(int method,
                               String url,
                               DataBuilder<Map<String, Object>> dataBuilder,
                               @NonNull ConnectionErrorFactory errorFactory,
                               @NonNull DPConnect dpConnect,
                               Listener<Map<String, Object>> listener,
                               ErrorListener errorListener)
    {
        super(method, url, dataBuilder, listener, errorListener);
        _errorFactory = errorFactory;
        _dpConnect = dpConnect;
    }

    /**
     * Builds the cache entry from the decoded body rather than the raw reply, by putting the new
     * bytes in before the headers or this request's own TTLs are applied.
     */
    private Cache.Entry getCacheEntry(NetworkResponse response, String body) {
        NetworkResponse responseWithData = updateResponseData(response, body.getBytes());

        if (useHeadersCacheControl()) {
            return HttpHeaderParser.parseCacheHeaders(responseWithData);
        } else {
            return parseIgnoreCacheHeaders(responseWithData);
        }
    }

    @Override
    protected void buildData(DataBuilder<Map<String, Object>> dataBuilder)
    {
        if (dataBuilder != null) {
            Map<String, Object> dictionary = dataBuilder.build();
            // Only GET and POST use the data. Other methods keep the base URL and an empty body.
            if (getMethod() == Request.Method.GET) {
                // The query is not URL-encoded, has the data entry moved last, and is appended
                // directly to the base URL.
                String queryString = queryStringWithDataLast(dictionary, false);
                _url = super.getUrl() + queryString;
            } else if (getMethod() == Request.Method.POST) {
                _requestBody = ConnectionUtils.queryStringFromDataDictionary(dictionary, true);
            }
        }
    }

    @Override
    public byte[] getBody() {

        byte[] result = null;
        if (_requestBody == null) {
            return result;
        }
        try {
            result = _requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "Body conversion error: ", e);
        }
        return result;
    }

    @Override
    public String getUrl() {
        return _url == null ? super.getUrl() : _url;
    }

    @Override
    protected Response<ResponseWrapper<Map<String, Object>>> parseNetworkResponse(NetworkResponse response)
    {
        try {
            String body = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers, PROTOCOL_CHARSET));

            //check if result is an error. If so, send it as it is
            JSONObject json = new JSONObject(body);
            // Only network replies carry the result and data envelope. A cached body is the
            // decoded string saved by getCacheEntry, so it goes straight to the map parse.
            if (!_fromCache) {
                JSONObject result = json.getJSONObject("result");
                String status = result.getString("status");
                String message = result.getString("message");

                int code;
                try {
                    // A status that is not an integer, such as "ok", becomes the
                    // DecodedResponseError code, and the parse exception's message replaces the
                    // server message.
                    code = Integer.parseInt(status);
                } catch (Exception e) {
                    code = ConnectionError.ConnectionErrorType.DecodedResponseError
                            .getConnectionError();
                    message = e.getMessage();
                }

                ConnectionError error = _errorFactory.getError(
                        ConnectionError.ConnectionErrorType.getConnectionErrorType(code));

                // A failed status ends here with the server message attached. No cache entry is
                // returned, so nothing is cached.
                if (!ConnectionError.isSuccess(error)) {
                    error.setAditionalMessage(message);
                    return Response.error(new VolleyConnectionError(error));
                }

                JSONObject dataInJson = json.optJSONObject("data");
                // When the data block is missing, the map parse and the cache entry both get an
                // empty body.
                if (dataInJson != null) {
                    String crypt = dataInJson.getString("crypt");
                    JSONObject seal = dataInJson.getJSONObject("seal");
                    String crypted = seal.getString("crypted");
                    String envKey = seal.getString("envKey");
                    body = _dpConnect.stringWithDataDictionary(crypt, crypted, envKey);
                } else {
                    body = "";
                }
            }

            //Initialize the data
            Map<String, Object> map = ConnectionUtils.dictionaryWithJSONString(body);

            Cache.Entry entry = getCacheEntry(response, body);
            return getWrappedResponse(map, entry);

        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JSONException e) {
            // A missing result, status, message, crypt or seal field ends here as a ParseError. So
            // does a body that is not a JSON object, and that includes cached bodies.
            return Response.error(new ParseError(e));
        }
    }

    @Override
    protected void deliverError(VolleyError volleyError, int flags) {
        // Only errors from the status check carry a ConnectionError. Their type and message go
        // into the marker log before normal delivery with the same flags.
        if (volleyError instanceof VolleyConnectionError) {
            ConnectionError error = ((VolleyConnectionError) volleyError).getConnectionError();
            addMarker("connection-error: " + error.getType().name() + ": " + error.getMessage());
        }
        super.deliverError(volleyError, flags);
    }

    /**
     * Example: {a=1, data=xyz} gives the query string of {a=1} followed by "&data=xyz". The data
     * entry is removed from the map passed in, and its value is concatenated without encoding.
     */
    private static String queryStringWithDataLast(@NonNull Map<String, Object> dictionary, boolean shouldUrlEncode) {
        String result;
        if (!dictionary.containsKey("data")) {
            result = ConnectionUtils.queryStringFromDataDictionary(dictionary, shouldUrlEncode);
        } else {
            Object dataObject = dictionary.remove("data");
            result = ConnectionUtils.queryStringFromDataDictionary(dictionary, shouldUrlEncode) + "&data=" + dataObject;
        }

        return result;
    }

    /**
     * Update NetworkResponse with new byte[]
     * @param response The NetworkResponse to update
     * @param newData The new data
     * @return a new NetworkResponse with 'newData'
     */
    private static NetworkResponse updateResponseData(NetworkResponse response, byte[] newData) {
        // Status, headers, notModified and network time are kept, so header-based cache parsing
        // still sees the original reply headers.
        return new NetworkResponse(
                response.statusCode,
                newData,
                response.headers,
                response.notModified,
                response.networkTimeMs);
    }
}
