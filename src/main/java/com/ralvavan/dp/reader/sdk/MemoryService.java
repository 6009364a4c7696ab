/*
 * Lets code register for low-memory notices, each giving the percentage free alongside free and
 * maximum memory.
 */
package com.ralvavan.dp.reader.sdk;

public interface MemoryService extends Service {
    void addLowMemoryListener(OnLowMemoryListener listener);
    void removeLowMemoryListener(OnLowMemoryListener listener);

    interface OnLowMemoryListener {
        void onLowMemory(float percentFree, long freeMemory, long maxMemory);
    }
}
