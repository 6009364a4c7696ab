package com.android.volley;

import com.ralvavan.dp.connection.SessionManager;
import com.ralvavan.dp.connection.volley.SessionDispatcher;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Request queue of the kiosk connection. A request first goes through the session thread
 * ({@link SessionDispatcher}), which holds back the requests that need a session until the session
 * manager has opened one, then through the cache and network dispatchers of Volley.
 */
public class NetworkRequestQueue extends RequestQueue {

    private final BlockingQueue<Request<?>> _sessionQueue = new LinkedBlockingQueue<>();

    /** The session thread's way out: into Volley's own queues. */
    private final BlockingQueue<Request<?>> _networkQueue = new LinkedBlockingQueue<Request<?>>() {
        @Override
        public void put(Request<?> request) {
            NetworkRequestQueue.super.add(request);
        }
    };

    private final SessionManager _sessionManager;
    private SessionDispatcher _sessionDispatcher;

    public NetworkRequestQueue(SessionManager sessionManager, Cache cache, Network network) {
        super(cache, network);
        _sessionManager = sessionManager;
    }

    @Override
    public void start() {
        super.start();
        _sessionDispatcher = new SessionDispatcher(_sessionQueue, _networkQueue, _sessionManager);
        _sessionDispatcher.start();
    }

    @Override
    public void stop() {
        if (_sessionDispatcher != null) {
            _sessionDispatcher.quit();
        }
        super.stop();
    }

    @Override
    public <T> Request<T> add(Request<T> request) {
        request.addMarker("add-to-session-queue");
        _sessionQueue.add(request);
        return request;
    }
}
