/*
 * Counts activities that are started but not yet stopped, using only the onActivityStarted and
 * onActivityStopped callbacks, and tells every registered listener when that count rises to one
 * (foreground) or falls to zero (background). The other lifecycle callbacks do nothing. The count
 * only moves once the tracker is registered with the application as its activity lifecycle
 * callbacks.
 */
package app.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Associated with a custom application class enables invoking a callback for when the app goes
 * into background or foreground.
 */
public class ForegroundTracker implements Application.ActivityLifecycleCallbacks {

    /**
     * Copy-on-write, so the notify loops iterate a snapshot and a listener added during a
     * notification does not disturb the loop.
     */
    private CopyOnWriteArrayList<ForegroundListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * When the app moves from one activity to the next, the next one starts before the previous
     * one stops, so the count goes 1, 2, 1 and no transition fires.
     */
    private int startedCount = 0;

    public interface ForegroundListener {
        void onBecameForeground();
        void onBecameBackground();
    }

    public void addListener(@NonNull ForegroundListener listener) {
        // A listener that is already present is not added again, so it gets one call per
        // transition.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(Activity activity) {
        this.startedCount++;
        if (isFirstStarted()) {
            notifyBecameForeground();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {

    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
        this.startedCount--;
        if (isInBackground()) {
            notifyBecameBackground();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }

    private boolean isInBackground() {
        return this.startedCount == 0;
    }

    private boolean isFirstStarted() {
        return startedCount == 1;
    }

    private void notifyBecameBackground() {
        for (ForegroundListener listener : listeners) {
            listener.onBecameBackground();
        }
    }

    private void notifyBecameForeground() {
        for (ForegroundListener listener : listeners) {
            listener.onBecameForeground();
        }
    }
}
