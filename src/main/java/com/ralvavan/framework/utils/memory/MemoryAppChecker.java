/*
 * Polls the Java heap on the main looper and calls the registered listeners each time the share of
 * the maximum heap not yet allocated falls to LOW_MEMORY_THRESHOLD_PERCENT or below. The
 * constructor runs the first check at once. Each check then reposts itself, so polling goes on
 * until close removes the pending callback and clears the listeners. Listeners sit in a
 * copy-on-write list, so adding or removing one during a callback does not disturb the loop that
 * is notifying them.
 */
package com.ralvavan.framework.utils.memory;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

public class MemoryAppChecker {

    public interface OnLowMemoryListener {
        public void onLowMemory(final float usedPercent,
                                final long usedMemory,
                                final long maxMemory);
    }

    private boolean _isClosed = false;

    /**
     * Both settings are static and read again on every check, so a change applies to all instances
     * from their next check.
     */
    public static float LOW_MEMORY_THRESHOLD_PERCENT = 20f;
    public static float CHECK_MEMORY_FREQ_SECONDS = 3f;

    private CopyOnWriteArrayList<OnLowMemoryListener> _listeners;
    private Handler _memoryHandler;
    private Runnable _checkRunnable = new Runnable() {
        @Override
        public void run() {
            checkAppMemory();
        }
    };

    public MemoryAppChecker() {
        _listeners = new CopyOnWriteArrayList<OnLowMemoryListener>();
        // Bound to the main looper, so every check after the first, and the listener calls it
        // makes, run on the main thread.
        _memoryHandler = new Handler(Looper.getMainLooper());
        checkAppMemory();
    }

    private void checkAppMemory() {
        try {
            long maxMemory = Runtime.getRuntime().maxMemory();
            long totalMemory = Runtime.getRuntime().totalMemory();
            // Example: maxMemory 256 MB and totalMemory 220 MB give (1 - 0.859) * 100 ≈ 14.1,
            // which is at or below 20, so listeners are called. They receive this free percentage
            // as usedPercent and totalMemory as usedMemory.
            float percentFree = (1f - (float) totalMemory / (float) maxMemory) * 100f;
            if (percentFree <= LOW_MEMORY_THRESHOLD_PERCENT) {
                performLowMemory(percentFree, totalMemory, maxMemory);
            }
            // Reposted whether or not memory was low; 3f * 1000 gives 3000 ms. If anything above
            // throws, this line is skipped and polling stops.
            _memoryHandler.postDelayed(_checkRunnable, (int) (CHECK_MEMORY_FREQ_SECONDS * 1000f));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void performLowMemory(final float usedPercent,
                                  final long usedMemory,
                                  final long maxMemory) {
        for (OnLowMemoryListener listener : _listeners) {
            listener.onLowMemory(usedPercent, usedMemory, maxMemory);
        }
    }

    public void addLowMemoryListener(OnLowMemoryListener listener) {
        if (listener != null)
            _listeners.add(listener);
    }

    public void close() {
        _listeners.clear();
        _isClosed = true;
        _memoryHandler.removeCallbacks(_checkRunnable);
    }

    public void removeLowMemoryListener(OnLowMemoryListener listener) {
        if (listener != null)
            _listeners.remove(listener);
    }
}
