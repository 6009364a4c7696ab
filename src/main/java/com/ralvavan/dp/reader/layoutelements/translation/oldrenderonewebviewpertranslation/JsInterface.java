/*
 * Relays calls from page JavaScript to Java listeners. The WebView exposes an instance of this
 * class to script, and each call to onMutation notifies every registered MutationListener in the
 * order they were added.
 */
package com.ralvavan.dp.reader.layoutelements.translation.oldrenderonewebviewpertranslation;

import android.webkit.JavascriptInterface;

import java.util.concurrent.CopyOnWriteArrayList;

public class JsInterface {
    public interface MutationListener {
        public void onMutation();
    }

    protected CopyOnWriteArrayList<MutationListener> _mutationsListeners = new CopyOnWriteArrayList<MutationListener>();

    public void addMutationListener(MutationListener mutationListener) {
        _mutationsListeners.add(mutationListener);
    }

    /**
     * This annotation is what makes the method callable from page script.
     */
    @JavascriptInterface
    public void onMutation() {
        for (MutationListener mutationListener : _mutationsListeners) {
            mutationListener.onMutation();
        }
    }

    public void removeMutationListener(MutationListener mutationListener) {
        _mutationsListeners.remove(mutationListener);
    }
}
