package com.ralvavan.events;

import android.annotation.SuppressLint;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Class handling an event. The event must be dispatched by hand when needed to each listeners Set of listeners is a
 * COWArrayList To be used : Event<M> E
 * - register : E.add(listener), unregister : E.remove(listener);
 * - dispatch : E.dispatch(this, msg)
 *
 * @param <M> the type of the data transfer object passed to each listener
 */
public class Event<M> {

    /**
     * Created on the first add; dispatch and remove check for null until then.
     */
    private CopyOnWriteArrayList<EventListener<M>> listeners;

    /**
     * register the listener
     */
    @SuppressLint("NewApi")
    public void add(EventListener<M> listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<EventListener<M>>();
        }
        // Duplicates are kept here, so a listener added twice is notified twice per dispatch.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * dispatch the event to each listener registered
     * @param sender : the object who fired the event
     * @param param : the data transfer object
     */
    public void dispatch(Object sender, M param) {
        if (listeners != null) {
            // Iterates a snapshot, so adds or removes made inside onNotify apply from the next
            // dispatch. An exception from a listener propagates and skips the remaining ones.
            for (EventListener<M> listener : listeners) {
                listener.onNotify(sender, param);
            }
        }
    }

    /**
     * remove listener reference of the set
     */
    public void remove(EventListener<?> listener) {
        if (listeners != null && listener != null) {
            listeners.remove(listener);
        }
    }

}
