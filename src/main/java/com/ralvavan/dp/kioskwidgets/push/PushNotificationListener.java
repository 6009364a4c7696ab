package com.ralvavan.dp.kioskwidgets.push;

import java.util.Map;

/**
 * Handles the data of a push message; answers whether it was taken.
 */
public interface PushNotificationListener {

    boolean onPushNotificationReceived(Map<String, String> extras);
}
