package com.ralvavan.events;

/**
 * Event class, generic, used in {@link DispatchListenersManager}
 * Dispatch one event to each listeners
 *
 * @param <T> the class type
 * @param <Param1> first param
 * @param <Param2> second param...
 */
public abstract class DispatchEvent2<T, Param1, Param2> {

    private Class<T> _genericClass;

    /**
     * genericClass must be the exact Class used in addListener; perform finds listeners by that
     * key only, so a subclass or interface is not matched.
     */
    public DispatchEvent2(Class<T> genericClass) {
        _genericClass = genericClass;
    }

    /**
     * Call the functions inside the disptach (inside the listener)
     * @param lInterface the listener
     */
    public abstract void dispatch(T lInterface, Param1 p1, Param2 p2);

    public Class<T> getGenericClass() {
        return _genericClass;
    }

}
