package com.ralvavan.events;

/**
 * Calls one listener when a weak event is fired, see {@link WeakEventUtils}.
 */
public interface FireListener<Listener, Args> {

    void process(Object sender, Listener listener, Args args);
}
