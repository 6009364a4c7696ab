package com.ralvavan.utils;

import java.lang.reflect.Array;

/**
 * List of listeners stored as pairs: the class a listener is registered under at each even
 * index, the listener at the next odd index. The array is replaced on each change, so a caller
 * iterating {@link #getListenerList()} is not disturbed by adds or removes.
 */
public class EventListenerList {

    private static final Object[] EMPTY = new Object[0];

    private volatile Object[] _listeners = EMPTY;

    public Object[] getListenerList() {
        return _listeners;
    }

    @SuppressWarnings("unchecked")
    public <T> T[] getListeners(Class<T> type) {
        Object[] listeners = _listeners;
        int count = 0;
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == type) {
                count++;
            }
        }
        T[] result = (T[]) Array.newInstance(type, count);
        int j = 0;
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == type) {
                result[j++] = (T) listeners[i + 1];
            }
        }
        return result;
    }

    public synchronized <T> void add(Class<T> type, T listener) {
        if (listener == null) {
            return;
        }
        Object[] listeners = new Object[_listeners.length + 2];
        System.arraycopy(_listeners, 0, listeners, 0, _listeners.length);
        listeners[listeners.length - 2] = type;
        listeners[listeners.length - 1] = listener;
        _listeners = listeners;
    }

    /**
     * Removes the last registration of this listener under this class.
     */
    public synchronized <T> void remove(Class<T> type, T listener) {
        if (listener == null) {
            return;
        }
        Object[] listeners = _listeners;
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == type && listeners[i + 1].equals(listener)) {
                Object[] copy = new Object[listeners.length - 2];
                System.arraycopy(listeners, 0, copy, 0, i);
                System.arraycopy(listeners, i + 2, copy, i, listeners.length - i - 2);
                _listeners = copy;
                return;
            }
        }
    }
}
