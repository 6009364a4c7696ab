/*
 * Receives notifications that JavaScript in a WebView sends as a JSON array whose first element is
 * the notification name, and passes the "setCurrentArticleOk" notification on to every registered
 * ReflowListener; other names and extra elements are ignored.
 */
package com.ralvavan.dp.reader.reflownextgen;

import android.webkit.JavascriptInterface;

import com.ralvavan.utils.JSONUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsReflowInterface {

    /**
     * Interface for listenning actions on reflow.
     */
    public interface ReflowListener {
        void onSetCurrentArticleOk();
    }
    private static final String SET_CURRENT_ARTICLE_OK_NOTIFICATION_NAME = "setCurrentArticleOk";
    /**
     * Copy-on-write so listeners can be added or removed from another thread while
     * handleNotification iterates; a loop works on a snapshot, so a listener removed mid-dispatch
     * is still called in that pass.
     */
    protected CopyOnWriteArrayList<ReflowListener> _reflowListeners = new CopyOnWriteArrayList<>();

    public void addReflowListener(ReflowListener reflowListener) {
        _reflowListeners.add(reflowListener);
    }

    @JavascriptInterface
    public synchronized void handleNotification(String params) {
        List<String> strings = JSONUtils.createListFromJsonArray(params);
        if (strings.isEmpty())
            return; // Must always have a notification name.

        String notificationName = strings.get(0);
        if (SET_CURRENT_ARTICLE_OK_NOTIFICATION_NAME.equals(notificationName)) {
            for (ReflowListener reflowListener : _reflowListeners) {
                reflowListener.onSetCurrentArticleOk();
            }
        }
    }

    public void removeReflowListener(ReflowListener reflowListener) {
        _reflowListeners.remove(reflowListener);
    }
}
