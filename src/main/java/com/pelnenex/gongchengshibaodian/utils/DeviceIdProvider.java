package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;
import android.provider.Settings;

public final class DeviceIdProvider {

    private DeviceIdProvider() {
    }

    /**
     * The device's Android id, or an empty string when the system has none.
     */
    public static String getDeviceId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}
