/*
 * HTTP service for the updater, built on OkHttpUtils. POST and GET hand the response body as a
 * string to the updater's Callback. Downloads write a file and report start, progress, success or
 * error to a DownloadListener. The useJson flag, fixed at construction, decides whether POST sends
 * its params as a JSON body or as form fields; GET always sends them as query parameters. Each
 * download is tagged with its URL, so cancelDownload stops it by that same URL.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import com.zhy.http.okhttp.OkHttpUtils;
import com.zhy.http.okhttp.callback.FileCallBack;
import com.zhy.http.okhttp.callback.StringCallback;

import updater.UpdateManager;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

public class NetworkClient implements UpdateManager.IUpdateHttpService {

    /**
     * Set once per instance; the no-argument constructor chooses form posts.
     */
    private boolean useJson;

    public NetworkClient(boolean useJson) {
        this.useJson = useJson;
    }

    public NetworkClient() {
        this(false);
    }

    /**
     * The tag parameter is used as the request URL. JSON mode serializes the original map with
     * Gson, so numbers and nested values keep their types; form mode flattens each value with
     * toString.
     */
    @Override
    public void asyncPost(final @NonNull String tag, @NonNull Map<String, Object> params, final @NonNull Callback callback) {
        (useJson
                ? OkHttpUtils.postString().url(tag).content(new Gson().toJson(params)).mediaType(MediaType.parse("application/json; charset=utf-8")).build()
                : OkHttpUtils.post().url(tag).params(convertToStringMap(params)).build()).execute(new StringCallback() {

            @Override
            public void onError(Call call, Exception e, int id) {
                callback.onError(e);
            }

            @Override
            public void onResponse(String response, int id) {
                callback.onSuccess(response);
            }
        });

    }

    @Override
    public void download(@NonNull String url, @NonNull String saveDir, @NonNull String fileName, final @NonNull DownloadListener listener) {

        // The URL tag links this request to cancelDownload; two downloads of the same URL share
        // one tag, so cancelling one cancels both.
        OkHttpUtils.get().url(url)
                .tag(url).build().execute(new FileCallBack(saveDir, fileName) {
            @Override
            public void inProgress(float progress, long total, int id) {
                listener.onProgress(progress, total);
            }

            @Override
            public void onBefore(Request request, int id) {
                // The base class's onBefore runs first, then the listener learns that the download
                // has started.
                super.onBefore(request, id);
                listener.onStart();
            }

            @Override
            public void onError(Call call, Exception e, int id) {
                listener.onError(e);
            }

            @Override
            public void onResponse(File response, int id) {
                listener.onSuccess(response);
            }
        });
    }

    @Override
    public void asyncGet(@NonNull String url, @NonNull Map<String, Object> params, final @NonNull Callback callback) {
        OkHttpUtils.get()
                .url(url)
                .params(convertToStringMap(params))
                .build()
                .execute(new StringCallback() {
                    @Override
                    public void onError(Call call, Exception e, int id) {
                        callback.onError(e);
                    }

                    @Override
                    public void onResponse(String response, int id) {
                        callback.onSuccess(response);
                    }
                });
    }

    @Override
    public void cancelDownload(@NonNull String url) {
        // Cancels every request with this tag; only downloads get a tag, so posts and gets are
        // untouched.
        OkHttpUtils.getInstance().cancelTag(url);
    }

    /**
     * 数据类型转换
     */
    private Map<String, String> convertToStringMap(Map<String, Object> map) {
        // TreeMap orders the parameters by key, so {b=2, a=1} is sent as a then b. Every value
        // must be non-null, because toString is called on each.
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

}
