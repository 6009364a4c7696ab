package com.ralvavan.utils.wrapper;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Calls whose form depends on the OS version.
 */
public class AFMultiOSWrapper {

    public static boolean deviceHasPersistantMenuKey(Context context) {
        return ViewConfiguration.get(context).hasPermanentMenuKey();
    }

    public static int getScreenOrientationLandscapeSensor() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
    }

    public static int getScreenOrientationPortraitSensor() {
        return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
    }

    /**
     * Shows or hides the status bar while the view is shown.
     */
    public static void setSystemUiStatusBarVisible(View view, boolean visible) {
        if (view != null) {
            view.setSystemUiVisibility(visible ? View.SYSTEM_UI_FLAG_VISIBLE : View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
