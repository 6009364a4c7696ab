/*
 * Runs framework setup in a fixed order: pixel cache, Fresco, global cipher, then build-dependent
 * diagnostics. The DEBUG flag is read by reflection from the BuildConfig class the caller passes
 * in. Debug builds get StrictMode logging, and all other builds get ACRA crash reporting.
 */
package com.ralvavan.framework.utils;

import android.app.Application;
import android.os.StrictMode;
import android.util.Log;

import com.ralvavan.framework.utils.fresco.FrescoSettings;
import com.ralvavan.framework.utils.security.CipherUtils;
import com.ralvavan.framework.utils.view.Pixels;

import org.acra.ACRA;
import org.acra.ACRAConfiguration;
import org.acra.sender.HttpSender;

public class AFramework {
    private static void checkExpiration() {
        // No expiration check is performed.
    }

    /**
     * Both policies only log violations on the thread and in the VM, so a debug app keeps running
     * when one is detected.
     */
    public static void enableStrictMode() {
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());
    }

    /**
     * @param application       application to initialize.
     * @param applicationBuildConfig application BuildConfig class.
     */
    public static void init(Application application, Class applicationBuildConfig) {
        checkExpiration();
        Pixels.initCache(application.getResources().getDisplayMetrics());
        FrescoSettings.initFresco(application);
        CipherUtils.initGlobalCipher(application.getApplicationContext());


        // Starts as false, so any reflection failure (missing field, wrong class, non-boolean
        // value) falls through to the release path and initializes ACRA.
        boolean debug = false;
        try {
            // A null receiver works here because BuildConfig.DEBUG is a static field.
            debug = applicationBuildConfig.getField("DEBUG").getBoolean(null);
        } catch (Exception e) {
            Log.e("AFramework", "Couldn't resolve BuildConfig.DEBUG.");
            e.printStackTrace();
        }

        if (debug) {
            enableStrictMode();
        } else {
            initAcra(application, applicationBuildConfig);
        }
    }

    public static void initAcra(Application application, final Class builConfigClass) {
        // The double braces make an anonymous subclass whose instance initializer runs the
        // setters; reports go out as JSON over HTTP PUT with basic auth.
        ACRA.init(application, new ACRAConfiguration() {{
            setBuildConfigClass(builConfigClass);
            setHttpMethod(HttpSender.Method.PUT);
            setReportType(HttpSender.Type.JSON);
            setFormUri("http://acra.example/acra-templates/_design/acra-storage/_update/report");
            setFormUriBasicAuthLogin("YOUR_ACRA_LOGIN");
            setFormUriBasicAuthPassword("YOUR_ACRA_PASSWORD");
        }});
    }
}
