/*
 * Checks on a background thread whether a package directory matches an expected hash, then reports
 * the boolean to a listener on the UI thread. doInBackground calls generatePackageHash, which MD5s
 * each file and builds two package digests. For .proj and .xml files the whole file is hashed; for
 * other files only the first MAX_SIZE bytes are. One digest joins the per-file hashes in sorted
 * path order, and the other joins the per-file hashes after sorting them. Each digest goes through
 * androidHash, together with the app package name and the issue id, and is compared with the
 * expected string. A match on either one passes.
 */
package com.ralvavan.dp.reader;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvavan.framework.utils.io.FileUtils;
import com.ralvavan.utils.crypto.CryptoUtils;
import com.ralvavan.utils.crypto.InputStreamFactory;
import com.ralvavan.utils.crypto.MD5;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;

final class CheckHashAsyncTask extends AsyncTask<Void, Integer, Boolean> {

    /**
     * Only the first 40960 bytes of files without a listed extension feed the hash, so bytes past
     * that offset do not affect the result.
     */
    private static final int MAX_SIZE = 40 * 1024;

    private static final String LOG_TAG = "CheckHashAsyncTask";
    private static final List<String> EXTENSIONS = new ArrayList<String>(Arrays.asList(".proj", ".xml"));

    private Context _context;
    private OnHashCheckedListener _onHashCheckedListener;
    private String _documentPath;

    private String _issueID;

    private String _hashAndroid;

    /**
     * @param context Context
     * @param onHashCheckedListener Callback on end of hash check
     * @param documentPath Path of package
     * @param issueId ID of the issue
     * @param hashAndroid hash to check
     */
    public CheckHashAsyncTask(Context context, OnHashCheckedListener onHashCheckedListener, String documentPath, String issueId, String hashAndroid) {
        this._context = context;
        this._onHashCheckedListener = onHashCheckedListener;
        this._documentPath = documentPath;
        this._issueID = issueId;
        this._hashAndroid = hashAndroid;
    }


    private String androidHash(Context context, String issueId, String packageHash)
    {
        // Package name, issue id and package digest are concatenated with no separator before
        // hashing, so the expected value depends on all three.
        return MD5.getHashString(context.getPackageName() + issueId + packageHash);
    }


    private List<String> generatePackageHash(final String projectDirectory, List<String> ignoredFileList) {
        List<String> md5List = new ArrayList<String>();
        List<String> fileHashList = new ArrayList<String>();
        File projectDirectoryFile = new File(projectDirectory);
        // Shared buffer for files whose first MAX_SIZE bytes are hashed
        byte[] buffer = new byte[MAX_SIZE];
        InputStream is = null;

        try {
            // If the path is not a directory, md5List stays empty and doInBackground returns
            // false.
            if (projectDirectoryFile.isDirectory()) {
                // The FileFilter passed here accepts only directories whose names do not start
                // with a dot.
                List<File> fileList = FileUtils.listFiles(projectDirectoryFile, null, new FileFilter() {

                    @Override
                    public boolean accept(File pathname) {
                        return pathname.isDirectory() && !pathname.getName().startsWith(".");
                    }
                }, true);

                // Sorting by path makes the first digest independent of the order in which the
                // file system lists entries.
                Collections.sort(fileList);
                StringBuilder sbMD5IndividualToString = new StringBuilder();
                StringBuilder sbMD5IndividualList = new StringBuilder();

                for (File file : fileList) {
                    // Ignored names are compared with the bare file name, so an ignored name is
                    // skipped in any subdirectory.
                    if (ignoredFileList != null && ignoredFileList.contains(file.getName())) {
                        continue;
                    }
                    sbMD5IndividualToString.setLength(0);
                    is = null;
                    try {
                        is = InputStreamFactory.getInstance().createInputStream(file.getAbsolutePath());
                        byte[] bytesIn;
                        if (EXTENSIONS.contains(FileUtils.getExtension(file))) {
                            bytesIn = new byte[(int) file.length()];
                            IOUtils.read(is, bytesIn);
                        } else {
                            int size = Math.min((int) file.length(), MAX_SIZE);
                            // Example: a 10000-byte file gets a fresh 10000-byte array, while a
                            // 100000-byte file reuses the 40960-byte buffer and only its first
                            // 40960 bytes are read. An exact-size array keeps leftover bytes of
                            // the shared buffer out of smaller files' hashes.
                            bytesIn = size < MAX_SIZE ? new byte[size] : buffer;
                            IOUtils.read(is, bytesIn);
                        }

                        sbMD5IndividualToString.append(CryptoUtils.md5(bytesIn));
                        sbMD5IndividualList.append(sbMD5IndividualToString.toString());
                        fileHashList.add(sbMD5IndividualToString.toString());
                    } finally {
                        // An IOException from any single file still reaches the outer catch, which
                        // abandons the whole listing and returns an empty list, so validation
                        // fails.
                        IOUtils.closeQuietly(is);
                    }
                }

                // Sorting the hash strings themselves makes the second digest depend only on file
                // contents, not on their paths or listing order.
                Collections.sort(fileHashList);
                StringBuilder sbPackageToHash = new StringBuilder();
                for (String singleHash : fileHashList) {
                    sbPackageToHash.append(singleHash);
                }

                // Index 0 holds the path-ordered digest and index 1 the content-sorted one;
                // doInBackground accepts either.
                md5List.add(MD5.getHashString(sbMD5IndividualList.toString()));
                md5List.add(MD5.getHashString(sbPackageToHash.toString()));
            }
        } catch (IOException e) {
            Log.e("Manifest","Error when create Package hash : " + e.getMessage());
        }
        return md5List;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        List<String> _hashIgnoredFileList = new ArrayList<String>();
        _hashIgnoredFileList.add(".nomedia");
        _hashIgnoredFileList.add(".readerpersistence");

        List<String> generatedHashes = generatePackageHash(_documentPath, _hashIgnoredFileList);

        boolean validate = false;
        for (String hash : generatedHashes) {
            // The length check keeps an empty expected hash from ever validating; the loop stops
            // at the first match.
            validate = androidHash(_context, _issueID, hash).equals(_hashAndroid) && (_hashAndroid.length() > 0);
            if (validate) {
                break;
            }
        }

        return validate;
    }

    @Override
    protected void onPostExecute(Boolean isValidated) {
        super.onPostExecute(isValidated);

        performHashChecked(isValidated.booleanValue());
    }

    /**
     * A null listener means the result is dropped.
     */
    public void performHashChecked(boolean isValidated) {
        if(_onHashCheckedListener != null)
        {
            _onHashCheckedListener.onHashChecked(isValidated);
        }
    }

    public static interface OnHashCheckedListener{
        public void onHashChecked(boolean isValidated);
    }
}
