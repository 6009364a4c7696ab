/*
 * Called when the account is remotely disconnected, and must return a boolean.
 */
package com.ralvavan.dp.kioskkit.listener;

public interface KioskKitResumeListener {
    boolean onAccountRemotelyDisconnected();
}
