/*
 * Shows images in a Fresco drawee view and, when InputStreamFactory reports encrypted content,
 * routes each image path through a content provider that decrypts the file on request. The view
 * rewrites the file path into a content URI carrying the key as a query parameter. Fresco opens
 * that URI, and ZaveResourcesProvider reads the key back, decrypts the file with AESUtils and
 * serves the plaintext through a pipe. pipeFrom and TransferThread do the copying: the caller gets
 * the read end at once while a daemon thread fills the write end.
 */
package com.ralvavan.utils.crypto;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.Log;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.view.SimpleDraweeView;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLEncoder;

import org.apache.commons.io.IOUtils;


public class AESSimpleDraweeView extends SimpleDraweeView {
    private String _urlEncodedKey;
    private String _contentPrefix;
    private AsyncTask _bitmapLoader;
    private ControllerListener _controllerListener;

    public AESSimpleDraweeView(Context context, GenericDraweeHierarchy hierarchy) {
        super(context, hierarchy);
        init();
    }

    public AESSimpleDraweeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AESSimpleDraweeView(Context context) {
        super(context);
        init();
    }

    public AESSimpleDraweeView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public void init() {
        // Prefix and key are set only when encryption is on; otherwise they stay null and
        // setImageURI passes the uri through unchanged.
        if (_contentPrefix == null && InputStreamFactory.getInstance().isZaveCrypted()) {
            // Authority and "resources/" match what ZaveResourcesProvider registers in onCreate.
            _contentPrefix = "content://" + getContext().getApplicationContext().getPackageName() + ".resources_provider/resources/";
            try {
                // URL-encoding lets the key travel in a query string; getQueryParameter in
                // openFile decodes it back.
                _urlEncodedKey = URLEncoder.encode(InputStreamFactory.getInstance().getKey(), "UTF-8");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public void setImageURI(Uri uri, @Nullable Object callerContext) {
        // An empty or null path leaves the current controller as it is; a null uri throws before
        // the try.
        if (!TextUtils.isEmpty(uri.getPath())) {
            try {
                final Uri uriToUse = InputStreamFactory.getInstance().isZaveCrypted() ? Uri.parse(_contentPrefix + uri.getPath() + "?key=" + _urlEncodedKey) : uri;
                // Passing the old controller lets Fresco reuse it. Only a listener set through
                // setListener before this call gets attached.
                setController(Fresco.newDraweeControllerBuilder().setControllerListener(_controllerListener).setCallerContext(callerContext) //
                        .setUri(uriToUse).setOldController(getController()) //
                        .build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setListener(ControllerListener controllerListener) {
        _controllerListener = controllerListener;
    }

    static class LoadTask extends android.os.AsyncTask<String, Void, Bitmap> {
        private Uri _uri;

        @Override
        protected Bitmap doInBackground(String... params) {
            // params[0] is the path handed to the factory's image stream.
            InputStream is = InputStreamFactory.getInstance().createImageInputStream(params[0]);
            Bitmap result = BitmapFactory.decodeStream(is);
            // If the AsyncTask was cancelled
            // It should not pass to onPostExecute method
            if (isCancelled()) {
                // A cancelled task yields null instead of the decoded bitmap.
                result = null;
            }
            return result;
        }
    }

    public static class ZaveResourcesProvider extends ContentProvider {
        private final UriMatcher _uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        private String _providerName;

        private static final int IMAGE_PATH = 1;

        @Override
        public boolean onCreate() {
            _providerName = getContext().getApplicationContext().getPackageName() + ".resources_provider";
            // getType is the only method that consults this matcher; openFile does not.
            _uriMatcher.addURI(_providerName, "resources/*", IMAGE_PATH);
            return true;
        }

        @Override
        public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }

        @Nullable
        @Override
        public String getType(@NonNull Uri uri) {
            switch (_uriMatcher.match(uri)) {
                case IMAGE_PATH:
                    return "vnd.android.cursor.item/vnd.com.ralvavan.resources_provider.resource";
                default:
                    return "";
            }
        }

        @Nullable
        @Override
        public Uri insert(@NonNull Uri uri, ContentValues values) {
            throw new UnsupportedOperationException("read only");
        }

        @Override
        public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            throw new UnsupportedOperationException("read only");
        }

        @Nullable
        @Override
        public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            throw new UnsupportedOperationException("not implemented, meant to be used by Fresco only");
        }

        @Nullable
        @Override
        public ParcelFileDescriptor openFile(@NonNull Uri uri, @NonNull String mode) throws FileNotFoundException {
            // Any mode other than "r" gets null rather than an exception.
            if (!mode.equals("r")) {
                return null;
            }
            try {
                // "/resources/" is 11 characters, so "/resources//data/img.png" becomes
                // "/data/img.png", the path the view started with.
                String path = uri.getPath().substring(11);
                // The query value arrives URL-decoded and is Base64-decoded into raw key bytes. A
                // missing parameter raises NullPointerException, which the IOException handler
                // does not catch.
                byte[] key = Base64.decode(uri.getQueryParameter("key").getBytes(), Base64.NO_WRAP);
                // Decrypts from offset 0 for the length getDecryptSize returns, and pipes the
                // stream out with no listener.
                return pipeFrom(AESUtils.decryptFile(path, 0, InputStreamFactory.getDecryptSize(528, path), key), null);
            } catch (IOException ex) {
                Log.e(getClass().getSimpleName(), "Exception opening pipe", ex);
                // openFile may only throw FileNotFoundException, so pipe failures are converted to
                // it.
                throw new FileNotFoundException("Could not open pipe for: " + uri.toString());
            }
        }
    }

    /**
     * @param listener Optional.
     */
    public static ParcelFileDescriptor pipeFrom(InputStream in, IThreadListener listener) throws IOException {
        // createPipe returns the read end first and the write end second.
        ParcelFileDescriptor[] pipeDescs = ParcelFileDescriptor.createPipe();
        ParcelFileDescriptor readDesc = pipeDescs[0];
        ParcelFileDescriptor writeDesc = pipeDescs[1];
        // AutoCloseOutputStream closes the write descriptor when the thread closes the stream,
        // which gives the reader end-of-file.
        TransferThread thread = new TransferThread(in, new ParcelFileDescriptor.AutoCloseOutputStream(writeDesc), listener);
        thread.start();
        // Returns before any data is copied, and the caller owns the read descriptor.
        return readDesc;
    }

    public interface IThreadListener {
        /**
         * Thread finished callback.
         */
        void onThreadFinished(@NonNull TransferThread thread);
    }

    /**
     * A thread to read from an InputStream and write it to an OutputStream.
     */
    static class TransferThread extends Thread {
        final InputStream mIn;
        final OutputStream mOut;
        final IThreadListener mListener;

        TransferThread(InputStream in, OutputStream out, IThreadListener listener) {
            super("ParcelFileDescriptor Transfer Thread");
            mIn = in;
            mOut = out;
            mListener = listener;
            // As a daemon, a stalled copy does not keep the JVM from exiting.
            setDaemon(true);
        }

        @Override
        public void run() {
            byte[] buf = new byte[4096];
            int len;
            try {
                if (mIn != null && mOut != null) {
                    // Copies in 4096-byte chunks until read returns -1 or 0.
                    while ((len = mIn.read(buf)) > 0) {
                        mOut.write(buf, 0, len);
                    }
                    mOut.flush();
                }
            } catch (Exception e) {
                Log.e("TransferThread", "writing failed");
                e.printStackTrace();
            } finally {
                // Both streams are closed whether the copy succeeded or failed.
                IOUtils.closeQuietly(mIn);
                IOUtils.closeQuietly(mOut);
            }
            // The listener is called after the streams are closed, also after a failed copy.
            if (mListener != null) {
                mListener.onThreadFinished(this);
            }
        }
    }
}
