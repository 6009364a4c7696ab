// Stand-in for okhttputils' FileCallBack (com.zhy:okhttputils, not served): saves the body to a
// file, reporting the progress.
package com.zhy.http.okhttp.callback;

import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import okhttp3.Response;

public abstract class FileCallBack extends Callback<File> {

    private final String destFileDir;
    private final String destFileName;

    public FileCallBack(String destFileDir, String destFileName) {
        this.destFileDir = destFileDir;
        this.destFileName = destFileName;
    }

    @Override
    public File parseNetworkResponse(Response response, final int id) throws Exception {
        final long total = response.body().contentLength();
        File dir = new File(destFileDir);
        dir.mkdirs();
        File file = new File(dir, destFileName);
        Handler h = new Handler(Looper.getMainLooper());
        try (InputStream in = response.body().byteStream(); FileOutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[2048];
            long sum = 0;
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                sum += len;
                // When the body length is unknown (contentLength() gives -1), this stub reports
                // progress 0, unlike okhttputils, which divides the bytes read by that total as
                // given.
                final float progress = total > 0 ? sum * 1.0f / total : 0f;
                h.post(() -> inProgress(progress, total, id));
            }
        }
        return file;
    }
}
