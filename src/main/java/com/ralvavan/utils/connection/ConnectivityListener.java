/*
 * Receives connectivity broadcasts, decides whether the active network is both available and
 * connected, and passes that flag to each listener in a static list. The list is static, so
 * registrations made through the static add and remove methods apply to every receiver instance
 * the system creates. Null listeners are refused on add and skipped on notify.
 */
package com.ralvavan.utils.connection;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityListener extends BroadcastReceiver{

    //-----------------------------------------------------------------------------
    // Attributes
    //-----------------------------------------------------------------------------
	private static List<OnConnectivityChangedListener> _onConnectivityChangedListener;	
	
    //-----------------------------------------------------------------------------
    // Static initialization
    //-----------------------------------------------------------------------------
	static {
		// Created in the static initializer so the list exists before any add, remove or
		// broadcast.
		_onConnectivityChangedListener = new ArrayList<OnConnectivityChangedListener>();
	}
	
    //-----------------------------------------------------------------------------
    // Methods
    //-----------------------------------------------------------------------------
	public static void addOnConnectivityChangedListener(OnConnectivityChangedListener oConnectivityChangedListener) {
		if (oConnectivityChangedListener != null) {
			// Duplicates are allowed, so a listener added twice is notified twice.
			_onConnectivityChangedListener.add(oConnectivityChangedListener);
		}
	}
	
	/**
	 * Runs on every broadcast, and listeners get the flag even when it has not changed. A listener
	 * that adds or removes listeners inside its callback makes the for-each iterator throw
	 * ConcurrentModificationException.
	 */
	private void performOnConnectivityChanged(boolean blnConnected) {		
		if (_onConnectivityChangedListener != null) {
			for (OnConnectivityChangedListener oConnectivityChangedListener : _onConnectivityChangedListener) {
				if (oConnectivityChangedListener != null) {
					oConnectivityChangedListener.onConnectivityChanged(blnConnected);
				}
			}			
		}
	}
	
	public static void removeOnConnectivityChangedListener(OnConnectivityChangedListener oConnectivityChangedListener) {
		if (oConnectivityChangedListener != null) {
			// ArrayList.remove drops only the first equal entry.
			_onConnectivityChangedListener.remove(oConnectivityChangedListener);
		}
	}
	
	@Override
    public void onReceive(Context context, Intent intent) {
        
		ConnectivityManager cm = (ConnectivityManager) context
        .getSystemService(Context.CONNECTIVITY_SERVICE);
		
		if (cm != null) {
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// No active network counts as disconnected.
			boolean isConnected = (activeNetwork != null) && (activeNetwork.isAvailable()) && (activeNetwork.isConnected());		
			performOnConnectivityChanged(isConnected);
		}
    }
	
    //-----------------------------------------------------------------------------
    // Interface
    //-----------------------------------------------------------------------------

	public interface OnConnectivityChangedListener {		
		public void onConnectivityChanged(boolean isConnected);
	}
}
