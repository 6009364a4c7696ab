/*
 * Reads boolean app flags from Android resources. Each call looks the value up again through the
 * given context, so a flag can differ by resource configuration.
 */
package com.ralvavan.storekit.util;

import android.content.Context;

import com.ralvavan.kiosk.R;

public class StoreKitParams {

    public static boolean isLoginForced(Context context) {
        return context.getResources().getBoolean(R.bool.app_is_login_forced);
    }

    public static boolean canSkipLogin(Context context) {
        return context.getResources().getBoolean(R.bool.app_skip_force_login_enable);
    }

    public static boolean isSearchEnable(Context context) {
        return context.getResources().getBoolean(R.bool.activate_search);
    }

}
