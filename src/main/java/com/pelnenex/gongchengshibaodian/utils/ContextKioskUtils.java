/*
 * Lazily built process-wide KioskUtils that keeps the application context and sets its _helper to
 * the ResourceHelper singleton by hand.
 */
package com.pelnenex.gongchengshibaodian.utils;

import android.content.Context;

public final class ContextKioskUtils extends KioskUtils {

    private static ContextKioskUtils instance;

    private Context context;

    public static ContextKioskUtils getInstance(Context context) {
        if (instance == null) {
            // The current view notifier is replaced with null during construction and restored
            // afterwards, so building the instance does not register with whatever notifier was
            // active.
            org.androidannotations.api.view.OnViewChangedNotifier parent = org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(null);
            // The application context keeps the static instance from holding on to the caller's
            // Activity.
            instance = new ContextKioskUtils(context.getApplicationContext());
            instance.initHelper();
            org.androidannotations.api.view.OnViewChangedNotifier.replaceNotifier(parent);
        }

        return instance;
    }

    private ContextKioskUtils(Context context) {
        this.context = context;
    }

    private void initHelper() {
        _helper = ResourceHelper.getInstance(context);
    }
}
