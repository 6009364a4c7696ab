/*
 * Contract shared by the downloaders. A listener gets onStart once with the expected length after
 * the stream opens, then throttled onProgress calls, then onFinish with a done flag.
 * NotEnoughSpaceDiskException is unchecked, so the space check can throw it from
 * writeDistantStream without declaring it.
 */
package com.ralvavan.framework.utils.net;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.IOException;
import java.io.InputStream;

public interface IHttpDownloadUtils {

    void addProgressListener(@NonNull ProgressListener progressListener);

    void cancel();

    void downloadFile(@NonNull String urlString, @NonNull String destDirectory, @Nullable String distFileName) throws IOException;

    boolean isCanceled();

    InputStream openInputStream(@NonNull String urlString) throws IOException;

    void removeProgressListener(@NonNull ProgressListener progressListener);

    void setFileSize(long fileSize);

    boolean writeDistantStream(@NonNull InputStream in, @NonNull String destDirectory, @Nullable String distFileName) throws IOException;

    public static interface ProgressListener {
        void onStart(long downloadSize);

        void onProgress(int downloadLoaded, int downloadSize, float percentage);

        void onFinish(int downloadLoaded, int downloadSize, boolean done);
    }

    public class NotEnoughSpaceDiskException extends RuntimeException {
    }
}
