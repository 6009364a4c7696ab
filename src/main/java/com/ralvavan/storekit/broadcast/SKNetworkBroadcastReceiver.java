/*
 * Listens for system connectivity changes and for request errors sent locally under
 * RequestManager.INTENT_NAME_ERROR, and shows or hides snackbars in the view the subclass returns
 * from getContainer. register builds the receivers and must come before unregister, which also
 * dismisses the snackbars. Regaining a connection dismisses the no-connection snackbar and calls
 * the onUpdate hook. A request error while online shows a timeout snackbar whose click calls
 * onUpdate.
 */
package com.ralvavan.storekit.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.ralvavan.dp.connection.request.manager.RequestManager;
import com.ralvavan.storekit.view.SKSnackbar;
import com.ralvavan.utils.Internet;

import java.util.concurrent.atomic.AtomicBoolean;

public abstract class SKNetworkBroadcastReceiver {

    private Context _context;

    private BroadcastReceiver _volleyErrorBroadcast;
    private BroadcastReceiver _connectivityBroadcast;

    private Snackbar _snackBarNoConnectivity;
    private Snackbar _snackBarVolleyError;

    public SKNetworkBroadcastReceiver(Context context) {
        _context = context.getApplicationContext();
    }

    private void createReceivers() {

        // Both receivers are built only once, so registering again after unregister reuses the
        // same instances.
        if (_volleyErrorBroadcast == null) {
            _volleyErrorBroadcast = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    onVolleyError(context, intent);
                }
            };
        }

        if (_connectivityBroadcast == null) {
            // The starting state is read when the receiver is built; the AtomicBoolean gives the
            // anonymous class a value it can change, since captured locals must be effectively
            // final.
            final AtomicBoolean wasConnected = new AtomicBoolean(Internet.checkInternetConnection(_context));
            _connectivityBroadcast = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    final boolean isConnected = Internet.checkInternetConnection(context);
                    // Offline broadcasts always reach the hook, and so does the first broadcast
                    // after going from offline to online; for example false then true calls
                    // onConnectivityChange with true, while true then true is ignored.
                    if (!isConnected || !wasConnected.get())
                        onConnectivityChange(context, Internet.checkInternetConnection(context));
                    wasConnected.set(isConnected);
                }
            };
        }

    }

    public abstract View getContainer();

    /**
     * Dismiss the current snackBars shown on screen.
     */
    public void dismissSnackBars() {
        // The no-connection snackbar stays up while the device is still offline.
        if (_snackBarNoConnectivity != null && Internet.checkInternetConnection(_context))
            _snackBarNoConnectivity.dismiss();

        if (_snackBarVolleyError != null)
            _snackBarVolleyError.dismiss();
    }

    /**
     * Hook method called when network has changed (WIFI/3G/NONE)
     *
     * @param isConnected TRUE if connected, FALSE otherwise.
     */
    public void onConnectivityChange(Context context, boolean isConnected) {
        if (getContainer() != null) {
            if (_snackBarNoConnectivity == null)
                _snackBarNoConnectivity = SKSnackbar.makeNoInternetSnackBar(getContainer(), null);

            if (isConnected) {
                _snackBarNoConnectivity.dismiss();
                onUpdate(context, null);
            } else {
                showSnackbarOnce(_snackBarNoConnectivity);
            }
        }
    }

    public void onUpdate(Context context, @Nullable Intent intent) {
        //Hook method, need to be implemented by children
    }

    /**
     * Hook when a Volley error occurred during an HTTP request.
     *
     * @param intent data passed that contains data's error.
     */
    public void onVolleyError(final Context context, final Intent intent) {
        if (getContainer() != null) {
            if (_snackBarVolleyError == null)
                _snackBarVolleyError = SKSnackbar.makeTimeoutSnackBar(getContainer(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onUpdate(context, intent);
                    }
                });
            // While offline, request errors show nothing here.
            if (Internet.checkInternetConnection(context)) {
                showSnackbarOnce(_snackBarVolleyError);
            }
        }
    }

    public void register() {
        //Create the broadcasts (reponsible for listening info)
        createReceivers();

        IntentFilter connectivityFilter = new IntentFilter();
        connectivityFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        _context.registerReceiver(_connectivityBroadcast, connectivityFilter);
        LocalBroadcastManager.getInstance(_context).registerReceiver(_volleyErrorBroadcast, new IntentFilter(RequestManager.INTENT_NAME_ERROR));
    }

    protected void showSnackbarOnce(Snackbar snackbar) {
        // Repeated events therefore do not queue the same snackbar twice.
        if (!snackbar.isShownOrQueued()) {
            snackbar.show();
        }
    }

    public void unregister() {
        _context.unregisterReceiver(_connectivityBroadcast);
        LocalBroadcastManager.getInstance(_context).unregisterReceiver(_volleyErrorBroadcast);
        dismissSnackBars();
    }
}
