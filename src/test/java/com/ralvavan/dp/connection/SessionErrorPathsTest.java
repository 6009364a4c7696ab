/*
 * Checks how ConnectionHelper handles a session token the server has forgotten, in one test that
 * starts the connection itself instead of in a setup method. A first title request succeeds with a
 * session. Clearing the server's sessions map then makes the next request fail and close that
 * session, and a third request must open a new session with a different token. requestTitle asks
 * for title t1 and waits for the callback before returning the filled reference.
 */
package com.ralvavan.dp.connection;

import android.app.Application;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.listener.title.TitleListener;
import com.ralvavan.dp.connection.model.TitleInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.atomic.AtomicReference;

import static host.Await.await;
import static com.ralvavan.dp.connection.ConnectionTestSupport.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class SessionErrorPathsTest {

    /**
     * A session the server no longer knows is reported as NoServerConnectionError and dropped, and
     * the next request opens a new one by itself.
     */
    @Test
    public void expiredSessionIsDroppedThenReopened() throws Exception {
        // The token is read only after the first request succeeds, so it is the token that request
        // worked with.
        ConnectionHelper helper = ConnectionTestSupport.startConnection();
        assertTrue(ConnectionError.isSuccess(requestTitle(helper).get()));
        String oldToken = helper.getUserData().getSessionToken();

        // Clearing the map makes the helper's token unknown to the server without touching
        // anything on the client side.
        server.sessions.clear();
        AtomicReference<ConnectionError> expired = requestTitle(helper);
        assertEquals(ConnectionError.ConnectionErrorType.NoServerConnectionError, expired.get().getType());
        assertFalse(helper.hasSessionOpen());

        assertTrue(ConnectionError.isSuccess(requestTitle(helper).get()));
        // A different token shows that the helper got a new session instead of reusing the dropped
        // one.
        assertNotEquals(oldToken, helper.getUserData().getSessionToken());
    }

    private static AtomicReference<ConnectionError> requestTitle(ConnectionHelper helper) throws Exception {
        final AtomicReference<ConnectionError> result = new AtomicReference<>();
        helper.getTitleById("t1", new TitleListener() {
            @Override
            public void onTitleFinished(TitleInfo titleInfo, ConnectionError error) {
                result.set(error);
            }
        });
        // The reference is returned only after await, so callers can call get() without waiting
        // again.
        await(result);
        return result;
    }
}
