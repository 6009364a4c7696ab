/*
 * Hand-built singleton CCClient. getInstance creates it once from the application context, fills
 * the fields AndroidAnnotations would otherwise inject, and calls init(), so the client is ready
 * when it is returned.
 */
package com.pelnenex.gongchengshibaodian.net;

import android.content.Context;

import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingletonCCClient extends CCClient {
    private static SingletonCCClient instance;

    private Context appContext;

    private SingletonCCClient(Context context) {
        appContext = context;
    }

    public static SingletonCCClient getInstance(Context context) {
        if (instance == null) {
            // The current OnViewChangedNotifier is cleared during construction and restored
            // afterwards, so the global notifier ends up as it was.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SingletonCCClient(context.getApplicationContext());
            instance.initDependencies();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance;
    }

    private void initDependencies() {
        _mc = AppMemoryCache.getInstance(appContext);
        // _context must be set before init(), which reads it to get the device id.
        _context = appContext;
        init();
    }
}
