/*
 * Downloads over HttpURLConnection. openInputStream opens the connection, records the content
 * length and hands the response body to the base flow. downloadFile wraps the base run and
 * disconnects afterwards. The connection is kept in a field so the wrapper can reach it.
 */
package com.ralvavan.framework.utils.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.framework.utils.net.exceptions.HttpException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class HttpDownloadUtils extends BaseHttpFileDownloader {

    HttpURLConnection _httpURLConnection;


    @Override
    public void downloadFile(@NonNull String urlString, @NonNull String destDirectory, @Nullable String distFileName) throws IOException {
        try {
            super.downloadFile(urlString, destDirectory, distFileName);
        } finally {
            // Releases the connection opened by openInputStream once the base download returns
            // or throws.
            if (_httpURLConnection != null) {
                // Runs after the base download returns or throws, so the connection opened by
                // openInputStream is released on every path.
                _httpURLConnection.disconnect();
            }
        }
    }

    @Override
    public InputStream openInputStream(@NonNull String urlString) throws IOException {
        InputStream inputStream = null;
        try {
            _totalLoadedBytes = 0;
            _lengthOfFile = 0;
            URL url = new URL(urlString);
            _httpURLConnection = (HttpURLConnection) url.openConnection();
            long contentLength = _httpURLConnection.getContentLength();
            // getContentLength gives -1 when the server sends no length, which leaves
            // _lengthOfFile at 0.
            if (contentLength > 0) {
                _lengthOfFile = contentLength;
            }

            if (_httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                inputStream = _httpURLConnection.getInputStream();
            } else {
                // Any code other than 200 throws with that code. The exception propagates out of
                // the base downloadFile unless a cancel has been requested.
                throw new HttpException(_httpURLConnection.getResponseCode());
            }
        } catch (MalformedURLException e) {
            // A malformed URL is only logged, and null is returned as the stream.
            e.printStackTrace();
        }
        return inputStream;
    }
}
