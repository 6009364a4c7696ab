/*
 * Central event hub for the reader. Components register listeners for configuration changes,
 * release, web links, page jumps inside an article and the end of a container animation, and each
 * perform method calls every registered listener of the matching type. Those five kinds share one
 * typed EventListenerList. Media and sub-layout listeners go into plain lists that are only
 * exposed through getters, so callers notify them themselves. release swaps in an empty
 * EventListenerList but leaves the two plain lists untouched.
 */
package com.ralvavan.dp.reader.engine;

import android.content.res.Configuration;

import com.ralvavan.dp.reader.engine.navigation.LayoutContainer;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.utils.EventListenerList;

import java.util.ArrayList;
import java.util.EventListener;

public class ReaderGlobalListener {
    public interface OnConfigurationChangedListener extends EventListener {
        public void onConfigurationChanged(Configuration newConfig);
    }

    public interface OnReleasedListener extends EventListener {
        public void onReleased(Object container);
    }

    public interface OnGoToWebListener extends EventListener {
        public void onGoToWeb(LayoutElement<?> layoutElement, AveActionGoToWeb actionGoToWeb);
    }

    public interface OnGoToPageInArticleListener extends EventListener {
        public void onGoToPageInArticle(LayoutContainer source, int destAID, int destPage);
    }

    public interface OnLayoutContainerAnimationEndedListener extends EventListener {
        public void onAnimationEnded(LayoutContainer source);
    }

    /**
     * These are plain lists: duplicates are allowed, and nothing in this class removes entries,
     * not even release.
     */
    private ArrayList<LayoutElementMedia.MediaEventListener> _mediaListeners = new ArrayList<LayoutElementMedia.MediaEventListener>();
    private ArrayList<LESubLayout.SubLayoutEventListener> _subLayoutListeners = new ArrayList<LESubLayout.SubLayoutEventListener>();

    /**
     * Per-type listener registry, replaced wholesale by release.
     */
    private EventListenerList _events = new EventListenerList();

    /**
     * Null is ignored; adding the same listener twice stores it twice.
     */
    public void addMediaListener(LayoutElementMedia.MediaEventListener listener) {
        if (listener != null) {
            _mediaListeners.add(listener);
        }
    }

    public void addOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        if (listener != null) {
            // Unlike the go-to-page and animation adders, this one does not remove before adding.
            _events.add(OnConfigurationChangedListener.class, listener);
        }
    }

    public void addOnGoToPageInArticleListener(OnGoToPageInArticleListener listener) {
        if (listener != null) {
            // Removes any existing registration of the same listener before adding it, so repeated
            // calls do not stack duplicate entries.
            _events.remove(OnGoToPageInArticleListener.class, listener);
            _events.add(OnGoToPageInArticleListener.class, listener);
        }
    }

    /**
     * Registers a listener notified by {@link #performGoToWeb(LayoutElement, AveActionGoToWeb)}.
     *
     * @param listener   {@link OnGoToWebListener}
     */
    public void addOnGoToWebListener(OnGoToWebListener listener) {
        if (listener != null) {
            _events.add(OnGoToWebListener.class, listener);
        }
    }

    public void addOnLayoutContainerAnimationEnded(OnLayoutContainerAnimationEndedListener listener) {
        if (listener != null) {
            // Uses the same remove-then-add pattern as addOnGoToPageInArticleListener.
            _events.remove(OnLayoutContainerAnimationEndedListener.class, listener);
            _events.add(OnLayoutContainerAnimationEndedListener.class, listener);
        }
    }

    public void addOnReleasedListener(OnReleasedListener listener) {
        if (listener != null) {
            // There is no matching remove method, so these listeners stay until release.
            _events.add(OnReleasedListener.class, listener);
        }
    }

    public void addSubLayoutListener(LESubLayout.SubLayoutEventListener listener) {
        if (listener != null) {
            _subLayoutListeners.add(listener);
        }
    }

    public ArrayList<LayoutElementMedia.MediaEventListener> getMediaListeners() {
        // Returns the live list, so callers iterate over or edit the same instance this hub holds.
        return _mediaListeners;
    }

    public ArrayList<LESubLayout.SubLayoutEventListener> getSubLayoutListeners() {
        return _subLayoutListeners;
    }

    public void performConfigurationChanged(Configuration newConfig) {
        // This is the only perform method that catches ClassCastException. It prints the exception
        // and skips the listeners after the one that failed.
        try {
            OnConfigurationChangedListener[] listeners = _events.getListeners(OnConfigurationChangedListener.class);
            for (OnConfigurationChangedListener listener : listeners) {
                listener.onConfigurationChanged(newConfig);
            }
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public void performGoToPageInArticle(LayoutContainer source, int destAID, int destPage) {
        // There is no catch here, so an exception thrown by a listener stops the loop and
        // propagates to the caller.
        OnGoToPageInArticleListener[] listeners = _events.getListeners(OnGoToPageInArticleListener.class);
        for (OnGoToPageInArticleListener listener : listeners) {
            listener.onGoToPageInArticle(source, destAID, destPage);
        }
    }

    public void performGoToWeb(LayoutElement<?> layoutElement, AveActionGoToWeb actionGoToWeb) {
        OnGoToWebListener[] listeners = _events.getListeners(OnGoToWebListener.class);
        for (OnGoToWebListener listener : listeners) {
            listener.onGoToWeb(layoutElement, actionGoToWeb);
        }
    }

    public void performLayoutContainerAnimationEnded(LayoutContainer source) {
        OnLayoutContainerAnimationEndedListener[] listeners = _events.getListeners(OnLayoutContainerAnimationEndedListener.class);
        for (OnLayoutContainerAnimationEndedListener listener : listeners) {
            listener.onAnimationEnded(source);
        }
    }

    /**
     * The source is typed Object, so any container can announce its release.
     */
    public void performOnReleased(Object source) {
        OnReleasedListener[] listeners = _events.getListeners(OnReleasedListener.class);
        for (OnReleasedListener listener : listeners) {
            listener.onReleased(source);
        }
    }

    public void release() {
        // Because the registry is replaced rather than cleared, later add calls go to a fresh,
        // empty registry.
        _events = new EventListenerList();
    }

    public void removeOnConfigurationChangedListener(OnConfigurationChangedListener listener) {
        if (listener != null) {
            _events.remove(OnConfigurationChangedListener.class, listener);
        }
    }

    public void removeOnGoToPageInArticleListener(OnGoToPageInArticleListener listener) {
        if (listener != null) {
            _events.remove(OnGoToPageInArticleListener.class, listener);
        }
    }

    /**
     * Null is ignored, matching the add methods.
     */
    public void removeOnGoToWebListener(OnGoToWebListener listener) {
        if (listener != null) {
            _events.remove(OnGoToWebListener.class, listener);
        }
    }

    public void removeOnLayoutContainerAnimationEnded(OnLayoutContainerAnimationEndedListener listener) {
        if (listener != null) {
            _events.remove(OnLayoutContainerAnimationEndedListener.class, listener);
        }
    }
}
