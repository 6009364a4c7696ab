package com.ralvavan.events;

/**
 * Listener of an event carrying one value.
 */
public interface GenericEvent<V1> {

    void performed(Object sender, EventArgs<V1> args);
}
