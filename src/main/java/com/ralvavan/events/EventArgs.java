package com.ralvavan.events;

/**
 * Holds the single value an event carries.
 */
public class EventArgs<V1> {

    private V1 _v1;

    public EventArgs(V1 v1) {
        _v1 = v1;
    }

    public V1 getValue1() {
        return _v1;
    }
}
