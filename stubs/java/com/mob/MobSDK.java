// Stand-in for MobSDK (the Mob share SDK, a vendor SDK): keeps the context and the user's
// privacy-policy answer that the share stand-in reads.
package com.mob;

import android.content.Context;

public class MobSDK {

    private static Context sContext;
    private static boolean sPolicyGranted;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    public static void submitPolicyGrantResult(boolean granted, Object callback) {
        sPolicyGranted = granted;
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isPolicyGranted() {
        return sPolicyGranted;
    }
}
