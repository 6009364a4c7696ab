// Stand-in for okhttputils (com.zhy:okhttputils, not served): builds GET, form POST and string
// POST requests on OkHttp and runs them asynchronously, handing results to a Callback on the
// main thread.
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.Callback;

import java.io.IOException;
import java.util.Map;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class OkHttpUtils {

    private static final OkHttpUtils INSTANCE = new OkHttpUtils();

    private final OkHttpClient client = new OkHttpClient();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static OkHttpUtils getInstance() {
        return INSTANCE;
    }

    public static RequestBuilder get() {
        return new RequestBuilder("GET");
    }

    public static RequestBuilder post() {
        return new RequestBuilder("POST");
    }

    public static RequestBuilder postString() {
        return new RequestBuilder("POST_STRING");
    }

    public void cancelTag(Object tag) {
        for (Call call : client.dispatcher().queuedCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
        for (Call call : client.dispatcher().runningCalls()) {
            if (tag.equals(call.request().tag())) call.cancel();
        }
    }

    public static class RequestBuilder {
        private final String kind;
        private String url;
        private Object tag;
        private Map<String, String> params;
        private String content;
        private MediaType mediaType = MediaType.parse("text/plain;charset=utf-8");

        RequestBuilder(String kind) {
            this.kind = kind;
        }

        public RequestBuilder url(String url) {
            this.url = url;
            return this;
        }

        public RequestBuilder tag(Object tag) {
            this.tag = tag;
            return this;
        }

        public RequestBuilder params(Map<String, String> params) {
            this.params = params;
            return this;
        }

        public RequestBuilder content(String content) {
            this.content = content;
            return this;
        }

        public RequestBuilder mediaType(MediaType mediaType) {
            this.mediaType = mediaType;
            return this;
        }

        public RequestCall build() {
            Request.Builder b = new Request.Builder().tag(tag);
            if (kind.equals("GET")) {
                HttpUrl.Builder u = HttpUrl.parse(url).newBuilder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) u.addQueryParameter(e.getKey(), e.getValue());
                }
                b.url(u.build()).get();
            } else if (kind.equals("POST")) {
                FormBody.Builder form = new FormBody.Builder();
                if (params != null) {
                    for (Map.Entry<String, String> e : params.entrySet()) form.add(e.getKey(), e.getValue());
                }
                b.url(url).post(form.build());
            } else {
                // A null content goes out as an empty body in this stub; the library's string
                // request rejects null content with an IllegalArgumentException.
                b.url(url).post(RequestBody.create(mediaType, content == null ? "" : content));
            }
            return new RequestCall(b.build());
        }
    }

    public static class RequestCall {
        private final Request request;

        RequestCall(Request request) {
            this.request = request;
        }

        public <T> void execute(final Callback<T> callback) {
            final Handler h = INSTANCE.mainHandler;
            // Every callback here gets id 0, since this builder has no id(); the library passes
            // the id that was set on the request builder.
            h.post(() -> callback.onBefore(request, 0));
            INSTANCE.client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    h.post(() -> callback.onError(call, e, 0));
                }

                @Override
                public void onResponse(Call call, Response response) {
                    // Unlike the library, this stub does not turn a cancelled call into a
                    // "Canceled!" error, and it runs no validateReponse or onAfter step.
                    try {
                        if (!response.isSuccessful()) {
                            throw new IOException("request failed, response's code is : " + response.code());
                        }
                        final T result = callback.parseNetworkResponse(response, 0);
                        h.post(() -> callback.onResponse(result, 0));
                    } catch (Exception e) {
                        h.post(() -> callback.onError(call, e, 0));
                    } finally {
                        response.close();
                    }
                }
            });
        }
    }
}
