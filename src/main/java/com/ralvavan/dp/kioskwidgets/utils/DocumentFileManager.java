package com.ralvavan.dp.kioskwidgets.utils;

import android.content.Context;
import android.text.TextUtils;

import com.ralvavan.dp.kioskwidgets.model.DocumentFileItem;
import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;
import com.ralvavan.utils.os.Task;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Downloads document files into the external cache directory and tracks which identifiers are
 * still downloading.
 */
public class DocumentFileManager
{

// Attributes
//----------------------
    private List<String> _pendingIdentifiers;
    private Task<DocumentFileItem, Void> _task;
    /**
     * Static single-thread executor: downloads run one at a time, in request order.
     */
    private static IExecutor _executor = new SingleThreadExecutor();
    private Context _context;

    private static DocumentFileManager _instance;
    public static String DOCUMENT_PATH_DIR;

//----------------------
// Constructors
//----------------------

    private DocumentFileManager(Context context)
    {
        _pendingIdentifiers = new ArrayList<String>();

        if (context != null)
        {
            _context = context;
            // Set once, from the first non-null context. Later instances or contexts do not change
            // it.
            if (DOCUMENT_PATH_DIR == null)
            {
                DOCUMENT_PATH_DIR = _context.getExternalCacheDir().getAbsolutePath() + File.separator;
            }
        }
    }

    /**
     * Manage the download of the given object asynchronously
     *
     * @param identifier : identifier of the download
     * @param url : URL of the file to load
     * @param fileName : name of the file to write
     */
    private void downloadFileInTask(final String identifier, final String url, final String fileName)
    {
        if (TextUtils.isEmpty(identifier) || TextUtils.isEmpty(url) || TextUtils.isEmpty(fileName))
        {
            return;
        }
        DocumentFileItem item = new DocumentFileItem(identifier, url, fileName);

        // Marked pending before the task is queued, so downloadFile rejects repeat requests until
        // postExecute releases the identifier.
        _pendingIdentifiers.add(item.getIdentifier());

        _task = new Task<DocumentFileItem, Void>(item)
        {
            @Override
            public Void doInBackground()
            {

                try
                {
                    URL aURL = new URL(_data.getURL());
                    File file = new File(DOCUMENT_PATH_DIR + _data.getFileName());
                    // A file already on disk is not downloaded again, but the identifier is still
                    // released in postExecute.
                    if (!file.exists())
                    {
                        URLConnection conn = aURL.openConnection();
                        BufferedInputStream in = null;
                        FileOutputStream out = null;
                        try
                        {
                            in = new BufferedInputStream(conn.getInputStream());
                            out = new FileOutputStream(file);
                            IOUtils.copy(in, out);
                        }
                        catch (IOException e)
                        {
                            // Errors are only logged and the caller gets no failure signal.
                            // doInBackground still returns normally.
                            e.printStackTrace();
                            IOUtils.closeQuietly(out);
                            file.delete();
                        } finally
                        {
                            IOUtils.closeQuietly(in);
                            IOUtils.closeQuietly(out);
                        }
                    }
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }

                return null;
            }

            @Override
            public void postExecute(Void result)
            {
                _pendingIdentifiers.remove(_data.getIdentifier());
            }
        };

        // Queued on the shared executor. _task keeps only the most recent request.
        _task.executeOnExecutor(_executor);
    }

//----------------------
// Public Methods
//----------------------

    public static DocumentFileManager getInstance(Context context)
    {
        if (_instance == null)
        {
            _instance = new DocumentFileManager(context);
        }
        return _instance;
    }

    /**
     * Check if a document file exist in the document directory
     *
     * @param fileName : Document File name
     * @return : True if a document file exist
     */
    public boolean documentFileExist(String fileName)
    {
        if (TextUtils.isEmpty(fileName))
        {
            return false;
        }

        String path = documentFilePath(fileName);
        File file = new File(path);
        if (file.exists())
        {
            return true;
        }

        return false;
    }

    /**
     * Return the path of the given document file in the document directory
     *
     * @param fileName : document file name
     * @return : The path of the file, or empty string if the name is empty
     */
    public String documentFilePath(String fileName)
    {
        if (!TextUtils.isEmpty(fileName))
        {
            return DOCUMENT_PATH_DIR + fileName;
        }
        else
        {
            return "";
        }
    }

    /**
     * Start the download of the given file asynchronously
     *
     * @param identifier : identifier of the download
     * @return : True if a download of the file has been requested
     */
    public boolean downloadFile(String identifier, String url, String fileName)
    {
        // Returns true even when the URL or file name is empty and no task gets queued.
        if (TextUtils.isEmpty(identifier) || _pendingIdentifiers.contains(identifier))
        {
            return false;
        }
        downloadFileInTask(identifier, url, fileName);
        return true;
    }

    /**
     * Return true if a file is downloading or if the identifier is empty
     *
     * @param identifier : DocumentFile identifier
     * @return : True or false according to the current downloading of the file
     */
    public boolean isPendingDownload(String identifier)
    {
        return (TextUtils.isEmpty(identifier) || _pendingIdentifiers.contains(identifier));
    }
}
