package com.pelnenex.gongchengshibaodian.utils;

import android.support.annotation.NonNull;

import com.google.gson.Gson;

import e5.e_2;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;

public class NetworkClient implements e_2 {

    /**
     * true sends params as a Gson JSON body. false sends them as a map of strings.
     */
    private boolean useJson;

    public NetworkClient(boolean useJson) {
        this.useJson = useJson;
    }

    /**
     * Defaults to string-map mode.
     */
    public NetworkClient() {
        this(false);
    }

    @Override
    public void a(final @NonNull String tag, @NonNull Map<String, Object> params, final @NonNull e_2.a_2 callback) {
        (useJson
                ? i5.a_2.i().b(tag).d(new Gson().toJson(params)).e(MediaType.parse("application/json; charset=utf-8")).c()
                : i5.a_2.h().b(tag).d(convertToStringMap(params)).c()).b(new k5.c_2() {

            @Override
            public void d(Call call, Exception e, int id) {
                callback.onError(e);
            }

            @Override
            public void e(String response, int id) {
                callback.onSuccess(response);
            }
        });

    }

    @Override
    public void b(@NonNull String url, @NonNull String saveDir, @NonNull String fileName, final @NonNull e_2.b_2 listener) {

        i5.a_2.c().b(url)
                .a(url).d().b(new k5.b_2(saveDir, fileName) {
            @Override
            public void a(float progress, long total, int id) {
                listener.a(progress, total);
            }

            @Override
            public void c(Request request, int id) {
                // Base handling runs before listener.onStart.
                super.c(request, id);
                listener.onStart();
            }

            @Override
            public void d(Call call, Exception e, int id) {
                listener.onError(e);
            }

            @Override
            public void e(File response, int id) {
                listener.b(response);
            }
        });
    }

    /**
     * Params are converted to strings before sending.
     */
    @Override
    public void c(@NonNull String url, @NonNull Map<String, Object> params, final @NonNull e_2.a_2 callback) {
        i5.a_2.c()
                .b(url)
                .e(convertToStringMap(params))
                .d()
                .b(new k5.c_2() {
                    @Override
                    public void d(Call call, Exception e, int id) {
                        callback.onError(e);
                    }

                    @Override
                    public void e(String response, int id) {
                        callback.onSuccess(response);
                    }
                });
    }

    @Override
    public void d(@NonNull String url) {
        i5.a_2.e().a(url);
    }

    /**
     * 数据类型转换
     */
    private Map<String, String> convertToStringMap(Map<String, Object> map) {
        // TreeMap sorts by key, so parameters always go out in key order.
        Map<String, String> result = new TreeMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            result.put(entry.getKey(), entry.getValue().toString());
        }
        return result;
    }

}
