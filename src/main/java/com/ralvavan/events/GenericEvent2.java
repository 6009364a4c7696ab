package com.ralvavan.events;

/**
 * Listener of an event carrying two values.
 */
public interface GenericEvent2<V1, V2> {

    void performed(Object sender, EventArgs2<V1, V2> args);
}
