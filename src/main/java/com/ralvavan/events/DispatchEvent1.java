package com.ralvavan.events;

/**
 * Event class, generic, used in {@link DispatchListenersManager}
 * Dispatch one event to each listeners
 *
 * @param <T> the class type
 * @param <Param1> first param
 */
public abstract class DispatchEvent1<T, Param1> {

    private Class<T> _genericClass;

    /**
     * genericClass must be the exact Class used in addListener; perform finds listeners by that
     * key only, not by subclass or interface.
     */
    public DispatchEvent1(Class<T> genericClass) {
        _genericClass = genericClass;
    }

    /**
     * Call the functions inside the disptach (inside the listener)
     * @param lInterface the listener
     */
    public void dispatch(T lInterface, Param1 p1) {

    }

    public Class<T> getGenericClass() {
        return _genericClass;
    }
}
