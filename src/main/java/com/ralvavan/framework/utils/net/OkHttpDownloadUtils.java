/*
 * Downloads through OkHttp, using one client shared by all instances. openInputStream runs a
 * blocking call, checks the response and keeps its body in a field. downloadFile closes that body
 * once the base flow has finished with the stream.
 */
package com.ralvavan.framework.utils.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.framework.utils.io.IOUtils;
import com.ralvavan.framework.utils.net.exceptions.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class OkHttpDownloadUtils extends BaseHttpFileDownloader {

    /**
     * Created once in the static block with 20-second connect and read timeouts, and shared by
     * every instance.
     */
    static OkHttpClient _client;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(20, TimeUnit.SECONDS);
        builder.readTimeout(20, TimeUnit.SECONDS);
        _client = builder.build();
    }

    public static OkHttpClient getOkHttpClient() {
        return _client;
    }

    /**
     * Kept between openInputStream and downloadFile so the body can be closed after the base flow
     * is done reading.
     */
    ResponseBody _responseBody;

    public OkHttpDownloadUtils() {
        _progressListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void cancel() {
        _cancel.compareAndSet(false, true);
    }

    @Override
    public void downloadFile(@NonNull String urlString, @NonNull String destDirectory, @Nullable String distFileName) throws IOException {
        try {
            super.downloadFile(urlString, destDirectory, distFileName);
        } finally {
            if (_responseBody != null) {
                _responseBody.close();
                // Cleared so a later download on this instance does not close the same body again.
                _responseBody = null;
            }
        }
    }

    @Override
    public InputStream openInputStream(@NonNull String urlString) throws IOException {
        InputStream inputStream = null;
        _totalLoadedBytes = 0;
        Response response = null;
        try {
            Request request = new Request.Builder()
                    .url(urlString)
                    .build();

            response = _client.newCall(request).execute();
            _responseBody = response.body();
            // A missing body or any code other than 200 throws with the response code.
            if (_responseBody == null || response.code() != HttpURLConnection.HTTP_OK) {
                throw new HttpException(response.code());
            } else {
                long contentLength = _responseBody.contentLength();
                if (contentLength > 0) {
                    // Unlike HttpDownloadUtils, _lengthOfFile is not reset first. It keeps its
                    // earlier value, -1 on a fresh instance, when no positive length is reported.
                    _lengthOfFile = contentLength;
                }

                inputStream = _responseBody.byteStream();
            }
        } catch (Exception e) {
            // Any failure closes the response, releasing its connection, before the exception is
            // rethrown.
            IOUtils.closeQuietly(response);
            throw e;
        }
        return inputStream;
    }
}
