package com.ralvavan.playeranime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.util.Log;

/**
 * This class provide utilities methods used across the application.
 * 
 */
public class AFAppUtils {

    public static int DEVICE_TYPE_PHONE = 1;
    /**
     * Has no initializer, so its value is 0.
     */
    public static int DEVICE_TYPE_TABLET;

    /**
     * -1 means not yet computed. The first call with a Context fixes the value for the rest of the
     * process.
     */
    private static int deviceType = -1;

    /**
     * Return device type. Must call getDeviceType(Context) to set device type first. If you don't call this method with the device type, you'll always receive -1.
     */
    public static int getDeviceType() {
        if (deviceType == -1) {
            Log.w("AFAppUtils", "Warning, no call to getDeviceType(Context) has been done. Device type is unknown.");
        }

        return deviceType;
    }

    @SuppressLint("NewApi")
    public static int getDeviceType(Context context) {
        if (deviceType == -1) {
            final Configuration configuration = context.getResources().getConfiguration();
            // Uses the smallest width, so the result does not change with rotation. 600dp gives
            // tablet and 599dp gives phone.
            deviceType = configuration.smallestScreenWidthDp >= 600 ? DEVICE_TYPE_TABLET : DEVICE_TYPE_PHONE;
        }

        return deviceType;
    }
}
