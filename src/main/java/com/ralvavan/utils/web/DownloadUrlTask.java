/*
 * Downloads one URL to a destination file path as a Task, publishing progress and returning the
 * path. The constructor picks a downloader: the one passed in, else a class named by a string
 * resource, else HttpDownloadUtils. It also registers a listener that turns downloader events into
 * SimpleProgress updates. process checks that an available connection type is allowed, runs the
 * download, turns HttpException into a plain Exception carrying the status, and deletes a newly
 * created file when cancelled. Any failure is rethrown unchecked, and cancel stops both the task
 * and the downloader.
 */
package com.ralvavan.utils.web;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.exceptions.NoActiveNetworkException;
import com.ralvavan.exceptions.NoNetworkException;
import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.framework.utils.net.HttpDownloadUtils;
import com.ralvavan.framework.utils.net.IHttpDownloadUtils;
import com.ralvavan.framework.utils.net.exceptions.HttpException;
import com.ralvavan.tasks.Debug;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.utils.net.ConnectionType;
import com.ralvavan.utils.net.NetworkUtils;

import java.io.File;
import java.util.EnumSet;

public class DownloadUrlTask extends Task<String, SimpleProgress, String> {

    /**
     * Default HttpDownloaderClass to use
     */
    protected static        Class              _defaultHttpDownloaderClass;
    /**
     * Application context, taken in the constructor so the task does not hold on to the caller's
     * context.
     */
    protected               Context            _context;

    /**
     * Allowed connection types; process fails unless at least one available connection is in this
     * set. The four-argument constructor replaces it.
     */
    protected EnumSet<ConnectionType>          _type                 = EnumSet.of(ConnectionType.WIFI, ConnectionType.MOBILE,
                                                                             ConnectionType.ETHERNET, ConnectionType.WIMAX);
    protected IHttpDownloadUtils               _defaultHttpDownloader;
    /**
     * url
     */
    protected String                           _url;

    /**
     * destination path
     */
    protected String                           _destPath;

    /**
     * The class looked up from the resource is cached in the static field, but a new instance is
     * made on every call. An empty resource, a missing class or a failed instantiation all end
     * with a new HttpDownloadUtils.
     */
    private IHttpDownloadUtils createHttpDownloader(Context context) {
        IHttpDownloadUtils defaultHttpDownloader =null;
        // While the lookup keeps failing the field stays null, so each new task tries the lookup
        // again.
        if(_defaultHttpDownloaderClass == null) {
            try {
                final String httpDownloaderClassName = context.getString(R.string.default_http_downloader);
                if(!TextUtils.isEmpty(httpDownloaderClassName)) {
                    _defaultHttpDownloaderClass = Class.forName(httpDownloaderClassName);
                }
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
        }
        try {
            defaultHttpDownloader = (IHttpDownloadUtils) (_defaultHttpDownloaderClass!=null?_defaultHttpDownloaderClass.newInstance():null);
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if(defaultHttpDownloader == null) {
            defaultHttpDownloader = new HttpDownloadUtils();
        }

        return defaultHttpDownloader;
    }

    public DownloadUrlTask(final Context context, final String url, final String destPath, final IHttpDownloadUtils httpDownloader) {
        // This must run before addProgressListener below, which calls the downloader.
        this._defaultHttpDownloader = httpDownloader==null?createHttpDownloader(context):httpDownloader;
        _url = url;
        _destPath = destPath;
        _context = context.getApplicationContext();

        _defaultHttpDownloader.addProgressListener(new IHttpDownloadUtils.ProgressListener() {

            @Override
            public void onStart(long fileSize) {
                // A size of -1 from the downloader marks the size as unknown, and the
                // indeterminate flag is set from it.
                _isIndeterminateProgress = (fileSize == -1);
                publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), "", 0));
            }

            @Override
            public void onProgress(int downloadedSize, int fileSize, float progress) {
                // The float progress is cast to int, which truncates it, e.g. 42.9 becomes 42.
                publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_downloading), FileUtils.byteCountToDisplaySize(downloadedSize) + " / "
                        + FileUtils.byteCountToDisplaySize(fileSize), (int) progress));
            }

            @Override
            public void onFinish(int downloadedSize, int fileSize, boolean isFinish) {
                _isIndeterminateProgress = false;
                // The finished label at 100 is published only when neither the downloader nor the
                // task was cancelled.
                if (!_defaultHttpDownloader.isCanceled() && !isCancelled()) {
                    publishProgress(new SimpleProgress(_context.getString(R.string.download_task_label_download_finished), "", 100));
                }
                // The listener removes itself, so a downloader passed in and reused elsewhere
                // stops notifying this task.
                _defaultHttpDownloader.removeProgressListener(this);
            }

        });
    }

    public DownloadUrlTask(final Context context, final String url, final String destPath, final EnumSet<ConnectionType> type) {
        // The three-argument constructor builds the default downloader; only the allowed types are
        // swapped afterwards.
        this(context, url, destPath);
        _type = type;
    }

    public DownloadUrlTask(Context context, String url, String destPath) {
        // The cast selects the IHttpDownloadUtils overload, since a bare null would match both
        // four-argument constructors.
        this(context, url, destPath, (IHttpDownloadUtils) null);

    }

    @Override
    public void cancel(boolean mayInterruptIfRunning) {
        // Also cancels the downloader, so a running download is stopped and not only the task's
        // flag.
        super.cancel(mayInterruptIfRunning);
        if(_defaultHttpDownloader != null) {
            _defaultHttpDownloader.cancel();
        }
    }

    /**
     * <p>
     * Get Url
     * </p>
     *
     * @return un string
     */
    public String getUrl() {
        return _url;
    }

    @Override
    protected String process(String nothing) {
        try {
            long timeBegin = SystemClock.uptimeMillis();
            // check for network type
            EnumSet<ConnectionType> types = NetworkUtils.getAvailableConnection(_context);
            // Tells "no network at all" apart from "networks exist but none is allowed". Example:
            // only MOBILE is available and _type is {WIFI}, so retainAll empties the set and
            // NoActiveNetworkException is thrown.
            if (types.size() == 0) {
                throw new NoNetworkException(_context);
            }
            else {
                types.retainAll(_type);
                if (types.size() == 0) {
                    throw new NoActiveNetworkException(_context);
                }
            }

            // Recorded before the download so the cleanup can tell a file that was already there
            // from one this run wrote.
            boolean destExisted = new File(_destPath).exists();
            try {

                File destFile = new File(_destPath);
                // The downloader takes the directory and the file name separately, so the path is
                // split here.
                _defaultHttpDownloader.downloadFile(_url, destFile.getParent(), destFile.getName());
            } catch (IHttpDownloadUtils.NotEnoughSpaceDiskException e) {
                // Rethrown as is, so callers still see this exception type, unlike HttpException,
                // which is wrapped below.
                throw e;
            } catch (final HttpException ex) {
                String messageError = _context.getString(R.string.download_error);
                int httpStatusCode = ex.getStatusCode();
                // Example: status 404 adds "\nHTTP Response Error : 404" to the message; codes
                // outside 300..600 get only the resource text.
                if (httpStatusCode >= 300 && httpStatusCode <= 600) {
                    messageError += "\nHTTP Response Error : " + httpStatusCode;
                }

                throw new Exception(messageError);

            } finally {
                // This runs on both success and failure. The file is deleted only when the task was
                // cancelled and no earlier download was there.
                if (isCancelled() && !destExisted) {
                    new File(_destPath).delete();
                }
                // Reset so the progress is not left indeterminate after the download ends, whether
                // it succeeded or failed.
                _isIndeterminateProgress = false;
            }
            long timeEnd = SystemClock.uptimeMillis();

            if (Debug.LOGENABLED) {
                Log.e("DownloadUrlTask", "Time : " + ((timeEnd - timeBegin) / 1000f));
            }
            // On success the result is the destination path that was passed in.
            return _destPath;
        } catch (Throwable thrown) {
            // Every failure, checked or not, leaves process through sneakyThrow; the throw keyword
            // is only there for the compiler, since sneakyThrow never returns normally.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Passes a known file size on to the downloader.
     */
    public void setFileSize(long fileSize) {
        if(_defaultHttpDownloader!=null) {
            _defaultHttpDownloader.setFileSize(fileSize);
        }
    }

    @Override
    public String toString() {
        return "[downloadUrlTask url:" + _url + " destPath:" + _destPath + " id:" + getId() + " + tag:" + getTag() + "]";
    }

    /**
     * Rethrows any throwable, checked ones included, without declaring it.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // At the call site T is inferred as RuntimeException, so no throws clause is needed. The
        // cast is unchecked at runtime, so the original throwable propagates unchanged.
        throw (T) thrown;
    }
}
