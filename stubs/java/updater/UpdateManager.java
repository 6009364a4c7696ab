// Stand-in for the XUpdate update library (not served): holds the update settings the
// application configures at start (request mode, parameters, failure listener, HTTP service).
package updater;

import android.app.Application;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;

public class UpdateManager {

    public interface OnUpdateFailureListener {
        void onFailure(UpdateError error);
    }

    public static class UpdateError extends Exception {
        private final int code;

        public UpdateError(int code, String message) {
            super(message);
            this.code = code;
        }

        public int getCode() {
            return code;
        }
    }

    public interface IUpdateHttpService {
        interface Callback {
            void onSuccess(String result);

            void onError(Throwable error);
        }

        interface DownloadListener {
            void onStart();

            void onProgress(float progress, long total);

            void onSuccess(File file);

            void onError(Throwable error);
        }

        void asyncGet(String url, Map<String, Object> params, Callback callback);

        void asyncPost(String url, Map<String, Object> params, Callback callback);

        void download(String url, String path, String fileName, DownloadListener listener);

        void cancelDownload(String url);
    }

    private static final UpdateManager INSTANCE = new UpdateManager();

    private Application context;
    private boolean debug;
    private boolean wifiOnly = true;
    private boolean get;
    private boolean autoMode;
    private boolean silentInstall;
    private final Map<String, Object> params = new TreeMap<>();
    private OnUpdateFailureListener failureListener;
    private IUpdateHttpService httpService;

    public static UpdateManager get() {
        return INSTANCE;
    }

    /**
     * debug, isWifiOnly, isAutoMode and supportSilentInstall only store their flag, and nothing in
     * this stub reads it; in XUpdate they turn on logging, limit checks to Wi-Fi, update without
     * prompting and install silently.
     */
    public UpdateManager debug(boolean debug) {
        this.debug = debug;
        return this;
    }

    public UpdateManager isWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
        return this;
    }

    public UpdateManager isGet(boolean get) {
        this.get = get;
        return this;
    }

    public UpdateManager isAutoMode(boolean autoMode) {
        this.autoMode = autoMode;
        return this;
    }

    public UpdateManager param(String key, Object value) {
        params.put(key, value);
        return this;
    }

    public UpdateManager setOnUpdateFailureListener(OnUpdateFailureListener listener) {
        this.failureListener = listener;
        return this;
    }

    public UpdateManager supportSilentInstall(boolean silentInstall) {
        this.silentInstall = silentInstall;
        return this;
    }

    public UpdateManager setIUpdateHttpService(IUpdateHttpService service) {
        this.httpService = service;
        return this;
    }

    public void init(Application application) {
        this.context = application;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public boolean isGet() {
        return get;
    }

    public IUpdateHttpService getHttpService() {
        return httpService;
    }

    public OnUpdateFailureListener getFailureListener() {
        return failureListener;
    }

    public Application getContext() {
        return context;
    }
}
