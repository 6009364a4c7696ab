/*
 * Receives notifications from the JavaScript page and forwards them to every registered listener.
 * The page sends a JSON array text whose first element names the event: onload, ready, or
 * spreadDisplayed with the spread index as the second element. Listeners sit in a copy-on-write
 * list, so adding or removing one during dispatch does not disturb the loop.
 */
package com.ralvavan.dp.reader.layoutelements.translation.render;

import android.webkit.JavascriptInterface;

import com.ralvavan.utils.JSONUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class JsTranslationRenderInterface {

    private static final String SPREAD_DISPLAYED_NOTIFICATION_NAME = "spreadDisplayed";
    private static final String READY_NOTIFICATION_NAME = "ready";
    private static final String ONLOAD_NOTIFICATION_NAME = "onload";
    protected CopyOnWriteArrayList<TranslationRenderListener> _translationRenders;

    public JsTranslationRenderInterface() {
        _translationRenders = new CopyOnWriteArrayList<TranslationRenderListener>();
    }

    public void addTranslationRenderListener(TranslationRenderListener translationRenderListener) {
        _translationRenders.add(translationRenderListener);
    }
    public void removeTranslationRenderListener(TranslationRenderListener translationRenderListener) {
        _translationRenders.remove(translationRenderListener);
    }

    /**
     * Page script calls this as Android.handleNotification; synchronized so notifications are
     * handled one at a time.
     */
    @JavascriptInterface
    public synchronized void handleNotification(String notificationName) {
        // The parameter holds JSON array text, not a bare name; an array with items
        // spreadDisplayed and 4 calls spreadDisplayed(4) on every listener.
        List<String> notificationList = JSONUtils.createListFromJsonArray(notificationName);

        // Empty arrays and unknown names are ignored.
        if (!notificationList.isEmpty()) {
            String notificationNameValue = notificationList.get(0);
            if (ONLOAD_NOTIFICATION_NAME.equals(notificationNameValue)) {
                for (TranslationRenderListener renderListener : _translationRenders) {
                    renderListener.onLoad();
                }
            } else if (READY_NOTIFICATION_NAME.equals(notificationNameValue)) {
                for (TranslationRenderListener renderListener : _translationRenders) {
                    renderListener.ready();
                }
            } else if (SPREAD_DISPLAYED_NOTIFICATION_NAME.equals(notificationNameValue)) {
                // A missing or non-numeric second element throws here before any listener is
                // called.
                int spreadDisplayedIndex = Integer.parseInt(notificationList.get(1));
                for (TranslationRenderListener renderListener : _translationRenders) {
                    renderListener.spreadDisplayed(spreadDisplayedIndex);
                }
            }
        }
    }

    public interface TranslationRenderListener {
        public void spreadDisplayed(int spreadIndex);
        public void ready();
        public void onLoad();
    }

}
