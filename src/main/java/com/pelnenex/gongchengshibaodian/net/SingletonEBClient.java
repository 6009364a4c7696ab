/*
 * Hand-built singleton EBClient. getInstance creates it once from the application context and sets
 * its preferences, CCClient, memory cache and context fields directly.
 */
package com.pelnenex.gongchengshibaodian.net;

import android.content.Context;

import com.pelnenex.gongchengshibaodian.ui.model.AppMemoryCache;
import com.pelnenex.gongchengshibaodian.utils.AppPrefs;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class SingletonEBClient extends EBClient {
    private static SingletonEBClient instance;

    private Context appContext;

    private SingletonEBClient(Context context) {
        appContext = context;
    }

    public static SingletonEBClient getInstance(Context context) {
        if (instance == null) {
            // Same notifier swap as in SingletonCCClient, restoring the previous notifier once the
            // fields are set.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new SingletonEBClient(context.getApplicationContext());
            instance.initDependencies();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }

        return instance;
    }

    private void initDependencies() {
        _prefs = new AppPrefs(appContext);
        // Reuses the CCClient singleton, so EBClient works with the same CCClient instance,
        // including its user id and token, as every other caller of SingletonCCClient.getInstance.
        _ccClient = SingletonCCClient.getInstance(appContext);
        _mc = AppMemoryCache.getInstance(appContext);
        _context = appContext;
    }
}
