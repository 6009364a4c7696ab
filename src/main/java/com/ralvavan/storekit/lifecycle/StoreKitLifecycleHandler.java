/*
 * Tracks whether the app's activities are on screen by counting lifecycle callbacks, and tells an
 * optional listener when the app goes to the background and when it comes back. A pause posts a
 * delayed task on a shared handler. A resume within the delay cancels that task. If the task
 * already ran, the resume reports a return to the foreground. The visibility and foreground checks
 * only compare counters, so they reflect reality only if this object is registered before any
 * activity starts.
 */
package com.ralvavan.storekit.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;

/**
 * Handles the lifecycle of an Android application.
 * It provides callbacks for monitoring when the app is brought into the foreground, or sent to the background.
 */
@Deprecated
public class StoreKitLifecycleHandler implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    /**
     * Static, so every instance shares this handler and the pending runnable; removeCallbacks in
     * onActivityResumed cancels only the runnable most recently stored by startTimer.
     */
    private static final Handler _handler = new Handler();
    private static Runnable _runnable;

    /**
     * Milliseconds a pause must last without a resume before the app counts as backgrounded; for
     * example, activity A pausing and activity B resuming 200 ms later cancels the task and no
     * callback fires.
     */
    private static int BACKGROUND_DELAY = 3000;

    private int _resumed;
    private int _paused;
    private int _started;
    private int _stopped;

    private boolean _wasInBackground = false;
    private LifecycleListener _lifecycleListener;

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++_started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++_resumed;
        // Cancelling here is what keeps an activity-to-activity switch from being reported as
        // leaving the app.
        _handler.removeCallbacks(_runnable);

        //if resumedAction from background, then invoke callback
        if (_wasInBackground) {
            // Cleared before notifying, so only the first resume after a background period reports
            // a return to the foreground.
            _wasInBackground = false;
            if (_lifecycleListener != null) {
                _lifecycleListener.onApplicationBackInForeground(activity);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++_paused;
        startTimer(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++_stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    private void startTimer(final Activity activity) {
        _runnable = new Runnable() {
            public void run() {
                // Set when the delay passes with no resume; onActivityResumed reads this flag to
                // decide whether to report a return to the foreground.
                _wasInBackground = true;
                if (_lifecycleListener != null) {
                    _lifecycleListener.onApplicationInBackground(activity);
                }
            }
        };

        _handler.postDelayed(_runnable, BACKGROUND_DELAY);
    }

    public boolean isApplicationVisible() {
        // True while more activities have started than stopped; for example, 3 started and 2
        // stopped gives true.
        return _started > _stopped;
    }

    public boolean isApplicationInForeground() {
        return _resumed > _paused;
    }

    public boolean isApplicationInBackground() {
        // The exact complement of isApplicationInForeground, so it is already true when both
        // counters are zero before the first resume.
        return _paused >= _resumed;
    }

    public void setLifecycleListener(LifecycleListener lifecycleListener) {
        _lifecycleListener = lifecycleListener;
    }

    public LifecycleListener getLifecycleListener() {
        return _lifecycleListener;
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }

    @Override
    public void onLowMemory() {
    }
}
