/*
 * Feeds two CONNECTIVITY_ACTION broadcasts straight to new ConnectivityListener receivers and
 * checks that a registered static listener hears connected, then disconnected. The first call sees
 * Robolectric's default active network. The second sees none, after the shadow's active network
 * info is cleared. The listener is removed in finally because the registration is static and would
 * otherwise reach later tests.
 */
package com.ralvavan.utils.connection;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Connectivity changes reach the listeners of the ConnectivityListener receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectivityJobsTest {

    @Test
    public void connectivityChangesReachTheListeners() {
        Application app = RuntimeEnvironment.getApplication();
        final List<Boolean> states = new ArrayList<Boolean>();
        ConnectivityListener.OnConnectivityChangedListener listener = new ConnectivityListener.OnConnectivityChangedListener() {
            @Override
            public void onConnectivityChanged(boolean isConnected) {
                states.add(isConnected);
            }
        };
        ConnectivityListener.addOnConnectivityChangedListener(listener);
        try {
            Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
            new ConnectivityListener().onReceive(app, change);
            ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            // With no active network info the receiver is expected to report false.
            shadowOf(manager).setActiveNetworkInfo(null);
            new ConnectivityListener().onReceive(app, change);
        } finally {
            ConnectivityListener.removeOnConnectivityChangedListener(listener);
        }
        assertEquals("[true, false]", states.toString());
    }
}
