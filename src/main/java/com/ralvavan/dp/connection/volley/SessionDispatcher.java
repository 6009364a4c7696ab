package com.ralvavan.dp.connection.volley;

import android.os.Process;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.VolleyLog;
import com.ralvavan.dp.connection.SessionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.request.CCRequest;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;

/**
 * Routes requests from the session queue to the network queue, holding back those that need a
 * session until the session manager's connect call reports back.
 */
public class SessionDispatcher extends Thread {
    private static final String TAG = "SessionDispatcher";

    private final BlockingQueue<Request<?>> _sessionQueue;
    private final BlockingQueue<Request<?>> _networkQueue;
    private final Queue<CCRequest<?, ?>> _pendingRequests = new LinkedList<>();

    private final SessionManager _sessionManager;

    /**
     * Read and written only under sessionLock, together with _pendingRequests, because the connect
     * callback clears it while this thread may be adding postponed requests.
     */
    private boolean isConnecting = false;
    private final Object sessionLock = new Object();

    /** Used for telling us to die. */
    private volatile boolean mQuit = false;

    /**
     * Creates a new session dispatcher.
     *
     * @param sessionQueue Queue used to get requests.
     * @param networkQueue Queue used to put requests.
     * @param sessionManager Used to open session.
     */
    public SessionDispatcher(BlockingQueue<Request<?>> sessionQueue,
                             BlockingQueue<Request<?>> networkQueue,
                             SessionManager sessionManager) {

        this._sessionQueue = sessionQueue;
        this._networkQueue = networkQueue;
        this._sessionManager = sessionManager;
    }

    /**
     * Marks the canceled request as discarded and hands it to the network queue.
     */
    private void discardRequest(Request<?> request) {
        request.addMarker("session-discard-canceled");
        try {
            _networkQueue.put(request);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Resume all postponed requests of the queue, once the session is opened.
     *
     * Must be called when the session is completed.
     */
    private void onSessionRequestCompleted(@NonNull ConnectionError error) {
        // A failed connect is only logged; the pending requests below are still forwarded to the
        // network queue.
        if (!ConnectionError.isSuccess(error)) {
            if (VolleyLog.DEBUG) {
                Log.e(TAG, "Error while opening session: " + error.getType());
            }
        }

        // Clearing the flag and flushing the queue under the same lock the dispatcher uses to
        // postpone means no request can be added after the flush and left waiting.
        synchronized (sessionLock) {
            isConnecting = false;
            for (CCRequest<?,?> request : _pendingRequests) {
                putPostponedInNetwork(request);
            }
            _pendingRequests.clear();
        }
    }

    /**
     * Builds the request data if it is not built yet and puts the request in the network queue.
     */
    private void putInNetwork(CCRequest<?,?> request) {
        // Data is built here at most once, so a postponed request is built only after the session
        // attempt finishes.
        if (!request.hasDataBuilt()) {
            request.buildData();
        }

        try {
            _networkQueue.put(request);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Adds a marker to warn the current request as the session is now opened and puts it in the
     * network queue.
     */
    private void putPostponedInNetwork(CCRequest<?,?> request) {
        // A request may be canceled while it waits for the session; it is then discarded instead
        // of being sent.
        if (request.isCanceled()) {
            discardRequest(request);
            return;
        }

        request.addMarker("session-open-completed");
        putInNetwork(request);
    }


    /**
     * Forces this dispatcher to quit immediately. If any requests are still in
     * the queue, they are not guaranteed to be processed.
     */
    public void quit() {
        mQuit = true;
        interrupt();
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        while (true) {
            try {
                Request<?> request = _sessionQueue.take();
                request.addMarker("session-queue-take");

                // If the request has been canceled, don't dispatch it.
                if (request.isCanceled()) {
                    discardRequest(request);
                    continue;
                }

                // Requests that are not CCRequest skip all session handling.
                if (!(request instanceof CCRequest<?,?>)) {
                    request.addMarker("session-common-request");
                    _networkQueue.put(request);
                    continue;
                }

                CCRequest<?,?> ccRequest = (CCRequest<?,?>) request;

                // If the request doesn't need a session to be open, don't open session.
                if (!ccRequest.isSessionRequired()) {
                    request.addMarker("session-not-required");
                } else {
                    // We make sure there is no running session request.
                    if (!_sessionManager.hasSessionOpen()) {
                        synchronized (sessionLock) {
                            // Only the first request that finds no open session starts a connect;
                            // later ones just join the pending queue until the callback flushes
                            // it.
                            if (!isConnecting) {
                                isConnecting = true;
                                _sessionManager.connect(new Callback<Void>() {
                                    @Override
                                    public void callback(@Nullable Void value, int status, @NonNull ConnectionError error) {
                                        onSessionRequestCompleted(error);
                                    }
                                });
                            }

                            // Add postponed request in _pendingRequests.
                            _pendingRequests.add(ccRequest);
                            request.addMarker("session-postponed");

                            // Don't put the request in the network queue, as the session is opening.
                            continue;
                        }
                    }

                    // If there is already a session open, we don't open another one.
                    request.addMarker("session-already-open");
                }

                // Reached when no session is required or one is already open.
                putInNetwork(ccRequest);

            } catch (InterruptedException e) {
                // We may have been interrupted because it was time to quit.
                if (mQuit) {
                    return;
                }
                continue;
            }
        }
    }
}
