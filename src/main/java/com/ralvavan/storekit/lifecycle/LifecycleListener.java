package com.ralvavan.storekit.lifecycle;

import android.app.Activity;

/**
 * Told when the application goes to the background and when it comes back
 */
public interface LifecycleListener {

    void onApplicationInBackground(Activity activity);

    void onApplicationBackInForeground(Activity activity);
}
