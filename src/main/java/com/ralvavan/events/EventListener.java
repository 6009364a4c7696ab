package com.ralvavan.events;

/**
 * Listener registered on an {@link Event}.
 */
public interface EventListener<M> {

    void onNotify(Object sender, M param);
}
