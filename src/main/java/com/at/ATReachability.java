/*
 * Asks the system ConnectivityManager whether Wi-Fi or mobile data is connected and reports one of
 * three states. ATTag.process calls getNetworkStatus before each send, and
 * ATParams.setConnectionFromState turns the result into a connection-type value.
 */
package com.at;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ATReachability {
	public final ConnectivityManager connectivityManager;
	private boolean reachable = false;

	public static enum NetworkStatus {
	    NotReachable(0),
	    ReachableViaWiFi(1),
	    ReachableViaWWAN(2);

	  	private int value;
	  	private NetworkStatus(int value) {
	  		this.value = value;
	  	}
	  	
	    public int getValue() { return value; }
	}
	
	
	public ATReachability(Context context) {
		connectivityManager =
         (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);             		
	}
	
	/**
	 * Wi-Fi is checked first, so it wins when both are connected; a null NetworkInfo or any state
	 * other than CONNECTED, such as CONNECTING, counts as NotReachable.
	 */
	public NetworkStatus getNetworkStatus() {
		NetworkStatus ret = NetworkStatus.NotReachable;
		NetworkInfo netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		
		if (netInfo != null && netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
			reachable = true;
			ret = NetworkStatus.ReachableViaWiFi;
		} else {
			netInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			if (netInfo != null && netInfo.getState().equals(NetworkInfo.State.CONNECTED)) {
				reachable = true;
				ret = NetworkStatus.ReachableViaWWAN;
			}
		}
		return(ret);
	}
}
