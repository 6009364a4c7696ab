/*
 * Reports whether the user's rights were updated, as a boolean.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitUpdateUserRightsListener {
    void onUserRightsUpdated(boolean isUpdated);
}
