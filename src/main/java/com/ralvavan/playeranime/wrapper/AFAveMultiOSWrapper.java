/*
 * Static helpers that read a display's density in DPI and switch a view between normal and
 * low-profile system UI.
 */
package com.ralvavan.playeranime.wrapper;

import android.annotation.SuppressLint;
import android.util.DisplayMetrics;
import android.view.View;

public class AFAveMultiOSWrapper {
	
	public static int getDensityDPI(DisplayMetrics metrics)
	{
		return metrics.densityDpi;
	}
	
    @SuppressLint("NewApi")
	public static void setSystemUiStatusBarVisible(View view, boolean visible) {

        // A null view is ignored, so callers may pass a view that is not yet available.
        if (view == null) {
            return;
        }
        // 0 = SYSTEM_UI_FLAG_VISIBLE, 1 = SYSTEM_UI_FLAG_LOW_PROFILE
        view.setSystemUiVisibility(visible ? 0 : 1);
    }
}
