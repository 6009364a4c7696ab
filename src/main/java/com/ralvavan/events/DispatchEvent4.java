package com.ralvavan.events;

/**
 * Event class, generic, used in {@link DispatchListenersManager}
 * Dispatch one event to each listeners
 *
 * @param <T> the class type
 * @param <Param1> first param
 * @param <Param2> second param
 * @param <Param3> third param
 * @param <Param4> fourth param
 */
public abstract class DispatchEvent4<T, Param1, Param2, Param3, Param4> {

    private Class<T> _genericClass;

    /**
     * genericClass must be the exact Class used in addListener; perform finds listeners by that
     * key only, so a subclass or an interface of it is not matched either.
     */
    public DispatchEvent4(Class<T> genericClass) {
        _genericClass = genericClass;
    }

    /**
     * Call the functions inside the disptach (inside the listener)
     * @param lInterface the listener
     */
    public abstract void dispatch(T lInterface, Param1 p1, Param2 p2, Param3 p3, Param4 p4);

    public Class<T> getGenericClass() {
        return _genericClass;
    }

}
