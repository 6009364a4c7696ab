/*
 * Lazily created, process-wide MemoryCache that keeps the application context and, on first use,
 * fills the client from SingletonEBClient_.
 */
package com.pelnenex.gongchengshibaodian.ui.model;

import android.content.Context;

import com.pelnenex.gongchengshibaodian.net.SingletonEBClient_;

import org.androidannotations.api.view.OnViewChangedNotifier;

public final class AppMemoryCache extends MemoryCache {

    private static AppMemoryCache instance = null;
    private Context context;

    private AppMemoryCache(Context context) {
        this.context = context;
    }

    /**
     * Not synchronized. The context from the first call decides which context is stored, and later
     * contexts are ignored; storing the application context keeps no activity alive.
     */
    public static AppMemoryCache getInstance(Context context) {
        if (instance == null) {
            // The notifier is cleared while the client is created, so any view-listener
            // registration made then does not attach to a fragment's active notifier; the previous
            // notifier is restored afterwards.
            OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(null);
            instance = new AppMemoryCache(context.getApplicationContext());
            instance.initClient();
            OnViewChangedNotifier.replaceNotifier(previousNotifier);
        }
        return instance;
    }

    private void initClient() {
        _client = SingletonEBClient_.getInstance_(context);
    }
}
