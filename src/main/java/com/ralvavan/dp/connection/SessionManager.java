package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the session Manager
 */
public class SessionManager
{
    private final SessionRequestManager _sessionRequestManager;
    private final Object _connectionLock = new Object();
    private final List<Callback<Void>> _pendingRequests;
    private final ConnectionManager _connectionManager;
    private boolean _connecting;

    public SessionManager(@NonNull ConnectionManager connectionManager)
    {
        _connectionManager = connectionManager;
        _sessionRequestManager = new SessionRequestManager(connectionManager);
        _pendingRequests = new ArrayList<>();
    }

    /**
     * Make and synchronize the successive requests needed to make a session.
     */
    public void connect(final Callback<Void> callback)
    {
        // Only one connect attempt runs at a time. Later callers are queued and get the same
        // result when it finishes.
        synchronized (_connectionLock)
        {
            if (isConnecting())
            {
                _pendingRequests.add(callback);
                return;
            }

            _connecting = true;
        }

        // Only a failed metadata request, made with a cached token, is retried, and only once: the
        // request clears the token before the callback runs, so the retry opens a new session.
        final boolean sessionWasOpen = hasSessionOpen();

        Callback<Void> internalCallback = new Callback<Void>()
        {
            @Override
            public void callback(@Nullable Void object, int requestId, @NonNull ConnectionError error)
            {
                // A bad login for a linked user resets the user data and tries again. Queued
                // callbacks stay queued until an attempt ends in some other way.
                if (error.getType() == ConnectionError.ConnectionErrorType.BadLoginError && _connectionManager.getUserData().isLinked())
                {
                    _connectionManager.getUserData().reset();

                    synchronized (_connectionLock)
                    {
                        _connecting = false;
                    }
                }
                else if (error.getType() == ConnectionError.ConnectionErrorType.NoServerConnectionError && sessionWasOpen)
                {
                    // Clearing the token makes the retry open a new session instead of only
                    // fetching metadata.
                    invalidateSession();

                    synchronized (_connectionLock)
                    {
                        _connecting = false;
                    }
                }
                else
                {
                    List<Callback<Void>> pendingRequests;

                    synchronized (_connectionLock)
                    {
                        _connecting = false;

                        // The queue is copied and cleared under the lock, and the callbacks run
                        // outside it. A callback that calls connect() then starts a fresh attempt
                        // instead of being queued on the finished one.
                        pendingRequests = new ArrayList<>(_pendingRequests);
                        _pendingRequests.clear();
                    }

                    // The first caller is notified first, then the queued ones in arrival order,
                    // all with the same requestId and error.
                    callback.callback(object, requestId, error);
                    for (Callback<Void> pendingRequest : pendingRequests)
                    {
                        pendingRequest.callback(object, requestId, error);
                    }

                    return;
                }

                // An error occurred, retry
                connect(callback);
            }
        };

        // With a cached token, only the application metadata is requested again.
        if (!hasSessionOpen())
        {
            // Check for saved data to know if we need to make a linking session or a simple device id session
            if (_connectionManager.getUserData().isLinked())
            {
                _sessionRequestManager.connectSavedUser(internalCallback);
            }
            else
            {
                _sessionRequestManager.connectWithDeviceId(internalCallback);
            }
        }
        else
        {
            _sessionRequestManager.requestApplicationMetadata(internalCallback);
        }
    }

    public SessionRequestManager getSessionRequestManager()
    {
        return _sessionRequestManager;
    }

    @Nullable
    public String getToken()
    {
        return _connectionManager.getUserData().getSessionToken();
    }

    /**
     * Check for existing session
     *
     * @return true if a session token exists (cached)
     */
    public boolean hasSessionOpen()
    {
        return !TextUtils.isEmpty(_connectionManager.getUserData().getSessionToken());
    }

    /**
     * Reset the session credentials, useful to force a new session.
     */
    public void invalidateSession()
    {
        // An empty token makes hasSessionOpen() false, so the next connect opens a new session.
        _connectionManager.getUserData().setSessionToken("");
        _connectionManager.getUserData().save();
    }

    public boolean isConnecting()
    {
        // Read without the lock, so outside connect() this is only a snapshot.
        return _connecting;
    }
}
