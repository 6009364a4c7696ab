/*
 * Builds the device parameter string for hits once per instance: screen size, language, model, OS
 * and app version, each value URL-encoded; toString returns it.
 */
package com.at;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Device details sent with each hit, as URL parameters.
 */
public class DeviceInfo {

    private final String _parameters;

    public DeviceInfo(Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Stays empty when the package lookup fails, so the app version parameter is then sent
        // with an empty value.
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            ATTag.logException("DeviceInfo", e);
        }
        // The screen size goes first and is not encoded; e.g. a 1080 by 1920 pixel display gives
        // "&r=1080x1920".
        _parameters = "&r=" + metrics.widthPixels + "x" + metrics.heightPixels
                + param(ATParams.ParamKeys.language, Locale.getDefault().getLanguage())
                + param(ATParams.ParamKeys.model, Build.MODEL)
                + param(ATParams.ParamKeys.osName, "android " + Build.VERSION.RELEASE)
                + param(ATParams.ParamKeys.appVersion, appVersion);
    }

    private static String param(String key, String value) {
        // A null value drops the whole parameter instead of sending the key with an empty value.
        return value == null ? "" : "&" + key + "=" + URLEncoder.encode(value);
    }

    @Override
    public String toString() {
        return _parameters;
    }
}
