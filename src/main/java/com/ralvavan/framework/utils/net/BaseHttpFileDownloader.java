/*
 * Downloads a URL into a directory under a hidden temporary name, optionally unpacks it as a zip,
 * then renames the result into place. Subclasses supply openInputStream, which resets
 * _totalLoadedBytes and records _lengthOfFile. downloadFile then calls performStart and
 * writeDistantStream, and writeDistantStream drives writeFile, which counts bytes and sends
 * throttled progress. The counters, _zis and the cancel flag are instance fields shared by these
 * steps, so one instance tracks one download at a time. performFinish runs in the finally block on
 * every path, including errors.
 */
package com.ralvavan.framework.utils.net;

import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.framework.utils.io.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public abstract class BaseHttpFileDownloader implements IHttpDownloadUtils {


    /**
     * Minimum gap in milliseconds between progress callbacks, compared against
     * SystemClock.uptimeMillis in writeFile.
     */
    public int PROGRESS_REFRESH_MIN_DELAY = 500;

    /**
     * 0x40000 is 262144 bytes. It serves both as the copy buffer size and as the mark limit used
     * to rewind a stream that is not a zip.
     */
    protected static final int BUF_SIZE = 0x40000;
    /**
     * Polled by downloadFile before and after opening the stream, by writeDistantStream after each
     * zip entry and by writeFile after each chunk.
     */
    protected AtomicBoolean _cancel;
    protected AtomicBoolean _automaticallyExtractZIP;

    protected float _lastProgressTime;
    protected long _totalLoadedBytes = 0;
    /**
     * Stays -1 until a subclass sets it. When it is 0 or negative, the progress percentage is
     * reported as 0.
     */
    protected long _lengthOfFile = -1;
    protected ZipInputStream _zis;
    protected CopyOnWriteArrayList<ProgressListener> _progressListeners;


    public BaseHttpFileDownloader() {
        _cancel = new AtomicBoolean(false);
        _automaticallyExtractZIP = new AtomicBoolean(true);
        _lastProgressTime = SystemClock.uptimeMillis();
        _progressListeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void addProgressListener(@NonNull ProgressListener progressListener) {
        if (progressListener != null) {
            _progressListeners.add(progressListener);
        }
    }

    @Override
    public void cancel() {
        _cancel.set(true);
    }

    @Override
    public void downloadFile(@NonNull String urlString, @NonNull String destDirectory, @Nullable String distFileName) throws IOException {

        // "." plus the MD5 hex of the URL, so the same URL always maps to the same temporary path
        // inside destDirectory.
        String tmpFileName = getTmpFile(urlString);

        String tmpFilePath = destDirectory + File.separator + tmpFileName;
        File tmpFile = new File(destDirectory + File.separator + tmpFileName);

        if (TextUtils.isEmpty(distFileName)) {
            distFileName = urlString.substring(urlString.lastIndexOf("/") + 1, urlString.length());
            if (".".equals(distFileName) || "..".equals(distFileName)) {
                distFileName = null;
            }
        }
        if (TextUtils.isEmpty(distFileName)) {
            distFileName = "downloaded_file_" + System.currentTimeMillis();
        }

        String distFilePath = destDirectory + File.separator + distFileName;
        File destFile = new File(distFilePath);
        // Recorded before downloading so the finally block deletes a destination only if this run
        // created it.
        boolean destExisted = destFile.exists();

        boolean done = false;
        try {
            if (urlString != null) {
                if (destDirectory != null && !_cancel.get()) {

                    InputStream inputStream = openInputStream(urlString);

                    // If cancel happened while the stream was opening, the stream is closed
                    // without writing and done stays false.
                    if (!isCanceled()) {

                        performStart(_lengthOfFile);

                        // The temporary name is passed as distFileName, so the plain file or the
                        // extracted zip directory lands at tmpFilePath before the rename.
                        done = writeDistantStream(inputStream, destDirectory, tmpFileName);
                    } else {
                        FileUtils.closeQuietly(inputStream);
                    }

                    if (done && tmpFile.exists()) {
                        tmpFile.renameTo(destFile);
                    }
                }
            }
        } catch (Exception e) {
            // errors after a cancel are swallowed
            if (!isCanceled()) {
                // Errors raised after a cancel are dropped, but the finally block still cleans up
                // and reports onFinish.
                throw e;
            }
        } finally {
            if (tmpFile.exists()) {
                // This runs after the rename, so it finds the temporary path only when the write
                // failed, was cancelled or was not moved.
                FileUtils.deleteDirectory(tmpFilePath);
            }
            // Unless the download completed, a destination created by this run is removed, so failed
            // or cancelled runs leave no partial result there.
            if (!done && !destExisted && destFile.exists()) {
                FileUtils.deleteDirectory(distFilePath);
            }
            // Counters are cast to int for the listeners. On an error or a cancel, onFinish gets
            // done=false, and it fires even while an exception propagates.
            performFinish((int) _totalLoadedBytes, (int) _lengthOfFile, done);
        }
    }

    public String getTmpFile(@NonNull String urlString) {
        return "." + md5(urlString);
    }

    public boolean isAutomaticallyExtractZIP() {
        return _automaticallyExtractZIP.get();
    }

    @Override
    public boolean isCanceled() {
        return _cancel.get();
    }

    public void performFinish(int totalLoadedBytes, int lengthOfFile, boolean done) {
        for (ProgressListener listener : _progressListeners) {
            listener.onFinish(totalLoadedBytes, lengthOfFile, done);
        }
    }

    public void performProgress(int totalLoadedBytes, int lengthOfFile, float percentage) {
        for (ProgressListener listener : _progressListeners) {
            listener.onProgress(totalLoadedBytes, lengthOfFile, percentage);
        }
    }

    public void performStart(long lengthOfFile) {
        for (ProgressListener listener : _progressListeners) {
            listener.onStart(lengthOfFile);
        }
    }

    public void removeListener(@NonNull ProgressListener progressListener) {
        if (progressListener != null) {
            _progressListeners.remove(progressListener);
        }
    }

    @Override
    public void removeProgressListener(@NonNull ProgressListener progressListener) {
        if (progressListener != null) {
            _progressListeners.remove(progressListener);
        }
    }

    public void setAutomaticallyExtractZIP(boolean autoExtractZIP) {
        _automaticallyExtractZIP.set(autoExtractZIP);
    }

    @Override
    public void setFileSize(long fileSize) {
        _lengthOfFile = fileSize;
    }

    @Override
    public boolean writeDistantStream(@NonNull InputStream inputStream, @NonNull String destDirectory, @Nullable String distFileName) throws IOException {
        // Example: 5,500,000 bytes becomes 5 MB after integer division. A file under 1 MB, or one
        // of unknown length, always passes.
        checkAvailableSpace(destDirectory, (int) _lengthOfFile);
        ZipEntry zipEntry = null;
        // Cleared so the finally block never closes a zip stream left from an earlier download.
        _zis = null;
        try {
            if (_automaticallyExtractZIP.get()) {
                // Marked so that a stream that is not a zip is written from its start.
                inputStream = new BufferedInputStream(inputStream);
                // A marked buffer lets the bytes ZipInputStream reads while probing be replayed.
                // This works only if the probe reads no more than BUF_SIZE bytes.
                inputStream.mark(BUF_SIZE);
                _zis = new ZipInputStream(inputStream);
                // Returns null when the stream holds no zip entry, which sends the download down
                // the plain-file branch.
                zipEntry = _zis.getNextEntry();
            }

            if (zipEntry != null) {
                if (!TextUtils.isEmpty(distFileName)) {
                    // Entries go under destDirectory/distFileName, which is the temporary path
                    // that downloadFile later renames.
                    destDirectory = destDirectory + File.separator + distFileName;
                }
                File file = new File(destDirectory);
                if (!file.exists()) {
                    file.mkdirs();
                }
                while (zipEntry != null) {
                    // Checked before anything is written, so a hostile entry name throws an
                    // IOException and the finally block still closes both streams.
                    checkEntryInsideDirectory(destDirectory, zipEntry.getName());
                    writeFile(_zis, destDirectory, zipEntry.getName(), zipEntry.isDirectory(), zipEntry.getSize(), zipEntry.getCompressedSize());
                    zipEntry = _zis.getNextEntry();
                    // Checked only after a whole entry is written; writeFile itself stops
                    // mid-entry once the flag is set.
                    if (isCanceled()) {
                        return false;
                    }
                }
            } else {
                if (_zis != null) {
                    // Rewinds to the mark so the bytes consumed by the zip probe are also written
                    // to the file. It is skipped when extraction is off, because no probe read
                    // anything.
                    inputStream.reset();
                }
                writeFile(inputStream, destDirectory, distFileName, false);
            }
        } finally {
            FileUtils.closeQuietly(_zis);
            FileUtils.closeQuietly(inputStream);
        }

        // A cancel that lands after the last chunk still makes the download count as not done.
        return !isCanceled();
    }

    public void writeFile(InputStream inputStream, String destFilePath, String entryName, boolean isDir) throws IOException {
        // Passing _lengthOfFile as both sizes makes the scaling ratio 1, or counts raw bytes when
        // the length is unknown.
        writeFile(inputStream, destFilePath, entryName, isDir, _lengthOfFile, _lengthOfFile);
    }

    public void writeFile(InputStream inputStream, String destFilePath, String entryName, boolean isDir, long size, long compressedSize) throws IOException {
        String entryPath = destFilePath + File.separator + entryName;
        BufferedOutputStream bufferedOutputStream = null;
        try {

            File entryFile = new File(entryPath);
            if (isDir) {
                if (entryFile.exists()) {
                    // An existing directory at a directory entry's path is deleted and recreated
                    // empty.
                    FileUtils.deleteDirectory(entryFile.getAbsolutePath());
                }
                if (!entryFile.mkdirs()) {
                    throw new FileNotFoundException("Directory not found: " + entryFile.getAbsolutePath());
                }
            } else {
                File entryFileDir = new File(entryFile.getParent());
                if (!entryFileDir.exists()) {
                    if (!entryFileDir.mkdirs()) {
                        throw new FileNotFoundException("Directory not found: " + entryFileDir.getAbsolutePath());
                    }
                }
            }

            if (!isDir) {
                byte data[] = new byte[BUF_SIZE];
                bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(entryPath));
                int count;
                while ((count = inputStream.read(data)) > -1) {
                    bufferedOutputStream.write(data, 0, count);
                    // scale to the compressed size so progress matches the downloaded length
                    _totalLoadedBytes += size > 0 ? count * compressedSize / size : count;
                    long totalTime = SystemClock.uptimeMillis();
                    if (_lastProgressTime + PROGRESS_REFRESH_MIN_DELAY < totalTime) {
                        // Example: 300 of 1200 bytes gives 300 * 100 / 1200 = 25. Long division
                        // truncates before the value becomes the float percentage.
                        performProgress((int) _totalLoadedBytes, (int) _lengthOfFile, _lengthOfFile > 0 ? _totalLoadedBytes * 100 / _lengthOfFile : 0);
                        _lastProgressTime = SystemClock.uptimeMillis();
                    }
                    // The break comes after the write, so every chunk that was read is saved
                    // before stopping.
                    if (isCanceled()) break;
                }
            }
        } finally {
            FileUtils.closeQuietly(bufferedOutputStream);
        }
    }

    private static void checkEntryInsideDirectory(String destDirectory, String entryName) throws IOException {
        String basePath = new File(destDirectory).getCanonicalPath();
        // Canonical paths resolve ".." and links. Appending the separator in the test below stops
        // a base of /d/x from accepting /d/x2/file.
        String entryPath = new File(destDirectory + File.separator + entryName).getCanonicalPath();
        if (!entryPath.equals(basePath) && !entryPath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry outside of target directory: " + entryName);
        }
    }

    private void checkAvailableSpace(String destDirectory, int lengthOfFile) {
        float availableSpace = FileUtils.megabytesAvailable(destDirectory);
        if (lengthOfFile / (1024 * 1024) > availableSpace) {
            throw new NotEnoughSpaceDiskException();
        }
    }

    private static String md5(String s) {
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toHexString(0xFF & messageDigest[i]));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }
}
