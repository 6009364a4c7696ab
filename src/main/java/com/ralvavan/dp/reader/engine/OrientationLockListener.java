/*
 * Paired no-argument callbacks for when orientation gets locked and then unlocked.
 */
package com.ralvavan.dp.reader.engine;

public interface OrientationLockListener {
    void onOrientationLocked();

    void onOrientationUnlocked();
}
