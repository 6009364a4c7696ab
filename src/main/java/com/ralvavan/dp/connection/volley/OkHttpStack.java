/*
 * Adapts Volley requests to OkHttp. Each call copies the request's headers, method and body into
 * an OkHttp request and runs it synchronously on a client set to the request's timeout. The
 * status, headers and body bytes then become a Volley HttpResponse.
 */
package com.ralvavan.dp.connection.volley;

import com.android.volley.AuthFailureError;
import com.android.volley.Header;
import com.android.volley.Request;
import com.android.volley.toolbox.BaseHttpStack;
import com.android.volley.toolbox.HttpResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Headers;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Volley HTTP stack that sends the requests with OkHttp.
 */
public class OkHttpStack extends BaseHttpStack {

    private final OkHttpClient _client = new OkHttpClient();

    @Override
    public HttpResponse executeRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {
        int timeoutMs = request.getTimeoutMs();
        // newBuilder shares the base client's connection pool and dispatcher while this request's
        // timeout applies to connecting, reading and writing; the shared field itself stays
        // unchanged.
        OkHttpClient client = _client.newBuilder()
                .connectTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .writeTimeout(timeoutMs, TimeUnit.MILLISECONDS)
                .build();

        okhttp3.Request.Builder builder = new okhttp3.Request.Builder().url(request.getUrl());
        for (Map.Entry<String, String> header : request.getHeaders().entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }
        // These are added after the request's own headers, and header() replaces any earlier value
        // of the same name, so an additional header wins on a clash.
        for (Map.Entry<String, String> header : additionalHeaders.entrySet()) {
            builder.header(header.getKey(), header.getValue());
        }

        switch (request.getMethod()) {
            case Request.Method.GET:
                builder.get();
                break;
            case Request.Method.DELETE:
                builder.delete();
                break;
            case Request.Method.HEAD:
                builder.head();
                break;
            default:
                // only the methods that carry a body ask the request for it
                byte[] body = request.getBody();
                // Any method other than PUT and PATCH, such as OPTIONS or TRACE, is sent as POST.
                String method = request.getMethod() == Request.Method.PUT ? "PUT"
                        : request.getMethod() == Request.Method.PATCH ? "PATCH" : "POST";
                // A null body becomes an empty array, since OkHttp requires a body for POST, PUT
                // and PATCH.
                builder.method(method, RequestBody.create(MediaType.parse(request.getBodyContentType()), body == null ? new byte[0] : body));
                break;
        }

        Response response = client.newCall(builder.build()).execute();
        List<Header> headers = new ArrayList<>();
        Headers responseHeaders = response.headers();
        // Headers are read by index, so a name that repeats stays as separate entries.
        for (int i = 0; i < responseHeaders.size(); i++) {
            headers.add(new Header(responseHeaders.name(i), responseHeaders.value(i)));
        }
        ResponseBody responseBody = response.body();
        // bytes() reads the whole body into memory and closes it; a missing body gives an empty
        // array.
        byte[] data = responseBody == null ? new byte[0] : responseBody.bytes();
        return new HttpResponse(response.code(), headers, data);
    }
}
