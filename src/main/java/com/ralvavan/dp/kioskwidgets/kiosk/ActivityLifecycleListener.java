package com.ralvavan.dp.kioskwidgets.kiosk;

/**
 * Lifecycle steps of the screen a controller belongs to.
 */
public interface ActivityLifecycleListener {

    void onStart();

    /**
     * Does nothing unless the controller needs the step.
     */
    default void onResume() {
    }

    void onPause();

    void onStop();
}
