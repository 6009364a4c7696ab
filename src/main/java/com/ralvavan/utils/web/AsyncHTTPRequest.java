/*
 * Runs one HTTPRequest off the main thread through AsyncTask and reports the outcome to listeners.
 * doInBackground builds the request from the url, method and args, and sets the default HTTPS
 * hostname verifier when asked. It connects and returns the request, and onPostExecute sends it
 * either to the succeed callbacks or to the failed callbacks along with the stored tag. The single
 * settable listener is notified before each listener in the added list.
 */
package com.ralvavan.utils.web;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class AsyncHTTPRequest extends AsyncTask<Void, Void, HTTPRequest> {

    public static enum HTTPRequestMethodType {
        GET, POST
    }

    public static interface AsyncHTTPRequestListener {
        public void onHTTPRequestSucceed(Object tag, HTTPRequest result);

        public void onHTTPRequestFailed(Object tag, HTTPRequest result);
    }

    protected String                                          _url;

    protected HTTPRequestMethodType                           _methodType;

    protected HashMap<String, ? extends Object>               _args;

    /**
     * Two notification slots: one listener set through the setter, and a list filled by add; each
     * gets every callback.
     */
    protected AsyncHTTPRequestListener                        _asyncHTTPRequestListener;
    protected List<AsyncHTTPRequestListener>                  _asyncHTTPRequestListeners;
    /**
     * Handed to each listener callback so callers can tell requests apart.
     */
    protected Object                                          _tag;

    /**
     * When true, the request gets the platform default hostname verifier before it connects.
     */
    protected boolean                                         _isHTTPS;

    public AsyncHTTPRequest(String url, HTTPRequestMethodType methodType, HashMap<String, ? extends Object> args, Object tag) {
        // Uses the HTTP form, with isHTTPS false.
        this(url, methodType, args, tag, false);
    }

    public AsyncHTTPRequest(String url, HTTPRequestMethodType methodType, HashMap<String, ? extends Object> args, Object tag, boolean isHTTPS) {
        _url = url;
        _methodType = methodType;
        _args = args;
        _tag = tag;
        _isHTTPS = isHTTPS;
    }

    @Override
    protected HTTPRequest doInBackground(Void... params) {
        // Runs on the background thread, so connect can block here; the returned request reaches
        // onPostExecute on the main thread.
        final HTTPRequest request = new HTTPRequest(_url, _methodType, _args);
        if (_isHTTPS) {
            request.setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier());
        }
        request.connect();
        return request;
    }

    @Override
    protected void onPostExecute(HTTPRequest result) {
        super.onPostExecute(result);
        // The tag is read at this point, so a setTag call made before completion changes what
        // listeners receive.
        if (result.isSuccess()) {
            performHTTPRequestSucceed(_tag, result);
        } else {
            performHTTPRequestFailed(_tag, result);
        }
    }

    public void performHTTPRequestFailed(final Object tag, final HTTPRequest result) {
        if (_asyncHTTPRequestListener != null) {
            _asyncHTTPRequestListener.onHTTPRequestFailed(tag, result);
        }

        // A null list means add was never called with a non-null listener.
        if (_asyncHTTPRequestListeners != null && !_asyncHTTPRequestListeners.isEmpty()) {
            for (AsyncHTTPRequestListener currentListener : _asyncHTTPRequestListeners) {
                currentListener.onHTTPRequestFailed(tag, result);
            }
        }
    }

    public void performHTTPRequestSucceed(final Object tag, final HTTPRequest result) {
        if (_asyncHTTPRequestListener != null) {
            _asyncHTTPRequestListener.onHTTPRequestSucceed(tag, result);
        }

        // Listeners are notified in the order they were added.
        if (_asyncHTTPRequestListeners != null && !_asyncHTTPRequestListeners.isEmpty()) {
            for (AsyncHTTPRequestListener currentListener : _asyncHTTPRequestListeners) {
                currentListener.onHTTPRequestSucceed(tag, result);
            }
        }
    }

    public String getURLRequest() {
        String urlRequest = _url;
        if (_args != null && !_args.isEmpty()) {
            urlRequest += "?";
            int index = 0;
            for (String key : _args.keySet()) {
                // The index only keeps '&' off the first pair.
                if (index != 0) {
                    urlRequest += "&";
                }
                urlRequest += key + "=" + _args.get(key);
                index++;
            }
        }
        return urlRequest;
    }

    public AsyncHTTPRequestListener getAsyncHTTPRequestListener() {
        return _asyncHTTPRequestListener;
    }

    public void setAsyncHTTPRequestListener(AsyncHTTPRequestListener asyncHTTPRequestListener) {
        _asyncHTTPRequestListener = asyncHTTPRequestListener;
    }

    public Object getTag() {
        return _tag;
    }

    public void setTag(Object tag) {
        _tag = tag;
    }

    public void addAsyncHTTPRequestListener(AsyncHTTPRequestListener asyncHTTPRequestListener) {
        // Null listeners are ignored; adding the same listener twice keeps both entries, so it is
        // called twice.
        if (asyncHTTPRequestListener != null) {
            if (_asyncHTTPRequestListeners == null) {
                _asyncHTTPRequestListeners = new ArrayList<>();
            }

            _asyncHTTPRequestListeners.add(asyncHTTPRequestListener);
        }
    }

    public void removeAsyncHTTPRequestListener(AsyncHTTPRequestListener asyncHTTPRequestListener) {
        // Removes only the first matching entry from the list; the single listener slot is left
        // alone.
        if (asyncHTTPRequestListener != null && _asyncHTTPRequestListeners != null) {

            _asyncHTTPRequestListeners.remove(asyncHTTPRequestListener);
        }
    }
}
