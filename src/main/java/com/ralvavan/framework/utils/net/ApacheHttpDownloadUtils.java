/*
 * BaseHttpFileDownloader subclass that keeps the base download flow and cancel flag. It sets up
 * its own progress listener list, and its openInputStream zeroes the byte counters before the base
 * flow starts writing.
 */
package com.ralvavan.framework.utils.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApacheHttpDownloadUtils extends BaseHttpFileDownloader {

    public ApacheHttpDownloadUtils() {
        _progressListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void cancel() {
        // Sets the flag only if it is still false, which leaves the same end state as the base
        // set(true).
        _cancel.compareAndSet(false, true);
    }

    @Override
    public void downloadFile(@NonNull String urlString, @NonNull String destDirectory, @Nullable String distFileName) throws IOException {
        super.downloadFile(urlString, destDirectory, distFileName);
    }

    @Override
    public InputStream openInputStream(@NonNull String urlString) {
        _totalLoadedBytes = 0;
        _lengthOfFile = 0;
        return null;
    }
}
