package com.android.volley;

import com.ralvavan.dp.connection.SessionManager;
import com.ralvavan.dp.connection.volley.SessionDispatcher;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Request queue that opens the connection session before the requests needing one: added
 * requests go to a session queue, which a {@link SessionDispatcher} drains into the network
 * queue once the session is open; the requests of the network queue are then run by the Volley
 * queue as usual.
 */
public class NetworkRequestQueue extends RequestQueue {

    private final BlockingQueue<Request<?>> _sessionQueue = new LinkedBlockingQueue<Request<?>>();
    private final BlockingQueue<Request<?>> _networkQueue = new LinkedBlockingQueue<Request<?>>();
    private final SessionManager _sessionManager;
    private SessionDispatcher _sessionDispatcher;
    private Thread _networkForwarder;

    public NetworkRequestQueue(SessionManager sessionManager, Cache cache, Network network) {
        super(cache, network);
        _sessionManager = sessionManager;
    }

    @Override
    public void start() {
        stop();
        super.start();
        _sessionDispatcher = new SessionDispatcher(_sessionQueue, _networkQueue, _sessionManager);
        _sessionDispatcher.start();
        _networkForwarder = new Thread("NetworkRequestQueue") {
            @Override
            public void run() {
                while (!isInterrupted()) {
                    try {
                        NetworkRequestQueue.super.add(_networkQueue.take());
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        _networkForwarder.start();
    }

    @Override
    public void stop() {
        super.stop();
        if (_sessionDispatcher != null) {
            _sessionDispatcher.quit();
        }
        if (_networkForwarder != null) {
            _networkForwarder.interrupt();
        }
    }

    @Override
    public <T> Request<T> add(Request<T> request) {
        _sessionQueue.add(request);
        return request;
    }
}
