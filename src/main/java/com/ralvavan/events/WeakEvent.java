package com.ralvavan.events;

import java.lang.ref.WeakReference;

/**
 * Holds a listener by a weak reference, so registering it does not keep it alive.
 */
public class WeakEvent<T> {

    private final WeakReference<T> _ref;

    public WeakEvent(T listener) {
        _ref = new WeakReference<T>(listener);
    }

    public T getRef() {
        return _ref.get();
    }
}
