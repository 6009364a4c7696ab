/*
 * Checks two dispatch paths. Event keeps EventListener objects and calls onNotify on each in the
 * order they were added, skipping one after it is removed. The weak path wraps each SimpleEvent
 * with WeakEventUtils.create, stores the wrapper in an EventListenerList under the WeakEvent class
 * key, and fireWeakEvent hands every registered listener to a FireListener, which here calls
 * performed.
 */
package com.ralvavan.events;

import static org.junit.Assert.assertEquals;

import com.ralvavan.utils.EventListenerList;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/**
 * Dispatch rules of the framework's events.
 */
public class EventsRulesTest {

    @Test
    public void eventNotifiesListenersInAddOrderAndStopsAfterRemove() {
        // Listeners record into a shared list, so its string form shows both the order and the
        // number of notifications.
        final List<String> calls = new ArrayList<String>();
        Event<String> event = new Event<String>();
        EventListener<String> first = new EventListener<String>() {
            @Override
            public void onNotify(Object sender, String param) {
                calls.add("first " + param);
            }
        };
        EventListener<String> second = new EventListener<String>() {
            @Override
            public void onNotify(Object sender, String param) {
                calls.add("second " + param);
            }
        };
        event.add(first);
        event.add(second);
        // The first dispatch reaches both listeners; after first is removed the second dispatch
        // reaches only second.
        event.dispatch(this, "a");
        event.remove(first);
        event.dispatch(this, "b");

        assertEquals("[first a, second a, second b]", calls.toString());
    }

    @Test
    public void weakEventsFireInRegistrationOrderUntilRemoved() {
        final List<String> calls = new ArrayList<String>();
        EventListenerList listeners = new EventListenerList();
        SimpleEvent first = new SimpleEvent() {
            @Override
            public void performed(Object sender) {
                calls.add("first");
            }
        };
        SimpleEvent second = new SimpleEvent() {
            @Override
            public void performed(Object sender) {
                calls.add("second");
            }
        };
        // The FireListener decides what firing means for each listener; fireWeakEvent gives it the
        // sender, the listener and an args value.
        FireListener<SimpleEvent, Object> fire = new FireListener<SimpleEvent, Object>() {
            @Override
            public void process(Object sender, SimpleEvent listener, Object args) {
                listener.performed(sender);
            }
        };
        listeners.add(WeakEvent.class, WeakEventUtils.create(first));
        listeners.add(WeakEvent.class, WeakEventUtils.create(second));
        WeakEventUtils.fireWeakEvent(this, listeners, fire);
        // Removal passes the original SimpleEvent, not the wrapper create returned, so the utility
        // has to find the wrapper that holds it.
        WeakEventUtils.removeWeakEvent(listeners, first);
        WeakEventUtils.fireWeakEvent(this, listeners, fire);

        assertEquals("[first, second, second]", calls.toString());
    }
}
