/*
 * Helpers for listeners wrapped in WeakEvent inside an EventListenerList, whose listener array
 * these methods read as pairs: a class at an even index and its listener at the next index. create
 * wraps a listener, and the fire and remove helpers scan for pairs tagged WeakEvent.class. They
 * call back through a FireListener for entries whose reference is still set and drop entries whose
 * reference is null.
 */
package com.ralvavan.events;

import com.ralvavan.utils.EventListenerList;

public class WeakEventUtils {

    /**
     * Removes every pair tagged WeakEvent.class whether or not its reference is still set; other
     * pairs are left alone.
     */
    public static <Listener> void clearWeakEvents(EventListenerList eventListenerList) {
        Object[] listenerList = eventListenerList.getListenerList();
        for (int i = 0; i < listenerList.length; i += 2) {
            if (listenerList[i] == WeakEvent.class) {
                eventListenerList.remove(WeakEvent.class, ((WeakEvent<?>) listenerList[i + 1]));
            }
        }
    }

    public static <T> WeakEvent<T> create(T listener) {
        return new WeakEvent<T>(listener);
    }

    public static <Listener> void fireWeakEvent(Object source, EventListenerList eventListenerList, FireListener<Listener, Object> fireListener) {
        // Passes null args, so the FireListener receives null as its third argument.
        fireWeakEvent(source, eventListenerList, fireListener, null);
    }

    /**
     * Fires the event to each weak listener still referenced and removes the cleared ones.
     */
    public static <Listener, Args> void fireWeakEvent(Object source, EventListenerList eventListenerList, FireListener<Listener, Args> fireListener, Args args) {
        Object[] listenerList = eventListenerList.getListenerList();
        for (int i = 0; i < listenerList.length; i += 2) {
            if (listenerList[i] == WeakEvent.class) {
                WeakEvent<Listener> weakEvent = (WeakEvent<Listener>) listenerList[i + 1];
                Listener ref = weakEvent.getRef();
                if (ref != null) {
                    fireListener.process(source, ref, args);
                } else {
                    eventListenerList.remove(WeakEvent.class, weakEvent);
                }
            }
        }
    }

    public static <Listener> void removeWeakEvent(EventListenerList eventListenerList, Listener listener) {
        Object[] listenerList = eventListenerList.getListenerList();
        for (int i = 0; i < listenerList.length; i += 2) {
            if (listenerList[i] == WeakEvent.class) {
                WeakEvent<Listener> weakEvent = (WeakEvent<Listener>) listenerList[i + 1];
                Listener ref = weakEvent.getRef();
                // The comparison is by identity, not equals; entries with a null reference that
                // are met on the way are removed as well.
                if (ref == null || ref == listener) {
                    eventListenerList.remove(WeakEvent.class, weakEvent);
                }
            }
        }
    }

}
