package com.ralvavan.events;

/**
 * Event class, generic, used in {@link DispatchListenersManager}
 * Dispatch one event to each listeners
 *
 * @param <T> the class type
 */
public abstract class DispatchEvent<T> {

    private Class<T> _genericClass;

    /**
     * genericClass is the key DispatchListenersManager looks listeners up by, so it must equal the
     * Class passed to addListener.
     */
    public DispatchEvent(Class<T> genericClass) {
        _genericClass = genericClass;
    }

    /**
     * Call the functions inside the disptach (inside the listener)
     * @param lInterface the listener
     */
    public abstract void dispatch(T lInterface);

    public Class<T> getGenericClass() {
        return _genericClass;
    }
}
