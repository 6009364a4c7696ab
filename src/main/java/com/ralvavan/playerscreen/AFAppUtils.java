/*
 * Works out once whether the device is a phone or a tablet and caches the answer in a static field
 * shared by both getters.
 */
package com.ralvavan.playerscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

public class AFAppUtils {

	private static int deviceType = -1;
	
	public static int DEVICE_TYPE_PHONE = 1;
	public static int DEVICE_TYPE_TABLET;
	
	public static int getDeviceType() {
		
		if (deviceType == -1) {
			Log.w("AFAppUtils", "Warning, no call to getDeviceType(Context) has been done. Device type is unknown.");
		}
		
		return deviceType;
	}
	
	@SuppressLint("NewApi")
	public static int getDeviceType(Context context) {
		
		if (deviceType == -1) {
			// A smallest screen width of 600 dp or more counts as tablet: 720 dp gives
			// DEVICE_TYPE_TABLET, 360 dp gives DEVICE_TYPE_PHONE.
			deviceType = (context.getResources().getConfiguration().smallestScreenWidthDp >= 600) ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
		}
		
		return deviceType;
	}
}
