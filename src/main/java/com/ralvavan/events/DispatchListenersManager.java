/*
 * Keeps one process-wide registry that maps a listener type to a copy-on-write list of listeners
 * of that type, and fans events out to them. Callers register with addListener under a Class key,
 * then call a perform overload with an event from the DispatchEvent family. The event supplies the
 * same Class key through getGenericClass, and its dispatch method decides which listener method to
 * call with the given arguments. releaseInstance swaps in a fresh, empty manager, so references
 * obtained earlier from getInstance stop seeing new registrations.
 */
package com.ralvavan.events;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manager which dispatch an event to all listeners
 */
public class DispatchListenersManager {

    /**
     * Keys are the Class passed to addListener, and each value holds only listeners of that type,
     * which is what keeps the unchecked casts on read valid.
     */
    private HashMap<Class<?>, CopyOnWriteArrayList<?>> _map;

    /**
     * The holder class is initialised on the first call, so the first manager is created lazily by
     * the class loader.
     */
    public static DispatchListenersManager getInstance() {
        return DispatchListenersManagerHolder.sInstance;
    }

    /**
     * Old registrations are wiped before the swap, so code still holding the previous instance
     * finds it empty rather than firing to stale listeners.
     */
    public static void releaseInstance() {
        if (DispatchListenersManagerHolder.sInstance != null) {
            DispatchListenersManagerHolder.sInstance._map.clear();
        }
        DispatchListenersManagerHolder.sInstance = new DispatchListenersManager();
    }

    private static class DispatchListenersManagerHolder {
        private static DispatchListenersManager sInstance = new DispatchListenersManager();
    }

    private DispatchListenersManager() {
        _map = new HashMap<Class<?>, CopyOnWriteArrayList<?>>();
    }

    @SuppressWarnings("unchecked")
    public <T> void addListener(Class<T> className, T listener) {
        // Null listeners are ignored, and a listener already present under the key (by equals) is
        // not added twice, so one removeListener call fully unregisters it.
        if (listener != null) {
            if (!_map.containsKey(className)) {
                _map.put(className, new CopyOnWriteArrayList<T>());
            }

            CopyOnWriteArrayList<T> lListeners = (CopyOnWriteArrayList<T>) _map.get(className);
            if (!lListeners.contains(listener)) {
                lListeners.add(listener);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Class<?> getGenericClass(DispatchEvent<T> event) {
        // Reads the first type argument of the event class's direct generic superclass, e.g. an
        // anonymous subclass of DispatchEvent<Foo> yields Foo; null when that superclass is not
        // parameterized.
        Class<?> clazz = null;
        Type superclass = event.getClass().getGenericSuperclass();
        if (superclass instanceof ParameterizedType) {
            Type[] parameters = ((ParameterizedType) superclass).getActualTypeArguments();
            clazz = (Class<?>) parameters[0];
        }
        return clazz;
    }

    @SuppressWarnings("unchecked")
    public <T, Param1> void perform(DispatchEvent1<T, Param1> event, Param1 param1) {
        try {
            // The key is the Class handed to the event's constructor, so it must match the Class
            // used in addListener for any listener to be reached.
            Class<T> className = event.getGenericClass();

            if (_map.containsKey(className)) {
                CopyOnWriteArrayList<T> listeners = (CopyOnWriteArrayList<T>) _map.get(className);
                if (listeners != null && listeners.size() > 0) {
                    // Iterating a CopyOnWriteArrayList walks a snapshot, so listeners added or
                    // removed during dispatch take effect from the next perform call.
                    for (T listener : listeners) {
                        if (listener != null) {
                            event.dispatch(listener, param1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // An exception from any listener ends the loop here, so the listeners after it get
            // nothing for this event; the error is only printed.
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public <T, Param1, Param2> void perform(DispatchEvent2<T, Param1, Param2> event, Param1 param1, Param2 param2) {
        try {
            Class<T> className = event.getGenericClass();

            if (_map.containsKey(className)) {
                CopyOnWriteArrayList<T> listeners = (CopyOnWriteArrayList<T>) _map.get(className);
                if (listeners != null && listeners.size() > 0) {
                    for (T listener : listeners) {
                        if (listener != null) {
                            event.dispatch(listener, param1, param2);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public <T, Param1, Param2, Param3> void perform(DispatchEvent3<T, Param1, Param2, Param3> event, Param1 param1, Param2 param2,
                                                    Param3 param3) {
        try {
            Class<T> className = event.getGenericClass();

            if (_map.containsKey(className)) {
                CopyOnWriteArrayList<T> listeners = (CopyOnWriteArrayList<T>) _map.get(className);
                if (listeners != null && listeners.size() > 0) {
                    for (T listener : listeners) {
                        if (listener != null) {
                            event.dispatch(listener, param1, param2, param3);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("unchecked")
    public <T, Param1, Param2, Param3, Param4> void perform(DispatchEvent4<T, Param1, Param2, Param3, Param4> event, Param1 param1,
                                                            Param2 param2, Param3 param3, Param4 param4) {
        try {
            Class<T> className = event.getGenericClass();

            if (_map.containsKey(className)) {
                CopyOnWriteArrayList<T> listeners = (CopyOnWriteArrayList<T>) _map.get(className);
                if (listeners != null && listeners.size() > 0) {
                    for (T listener : listeners) {
                        if (listener != null) {
                            event.dispatch(listener, param1, param2, param3, param4);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * No-argument variant with the same key lookup, snapshot iteration and stop-on-exception
     * behaviour as the overloads above.
     */
    @SuppressWarnings("unchecked")
    public <T> void perform(DispatchEvent<T> event) {
        try {
            Class<T> className = event.getGenericClass();

            if (_map.containsKey(className)) {
                CopyOnWriteArrayList<T> listeners = (CopyOnWriteArrayList<T>) _map.get(className);
                if (listeners != null && listeners.size() > 0) {
                    for (T listener : listeners) {
                        if (listener != null) {
                            event.dispatch(listener);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null listeners and unknown keys are ignored; the list stays in the map even once empty,
     * which perform treats as having no listeners.
     */
    @SuppressWarnings("unchecked")
    public <T> void removeListener(Class<?> className, T listener) {
        if (listener != null) {
            if (_map.containsKey(className)) {
                CopyOnWriteArrayList<T> lListeners = (CopyOnWriteArrayList<T>) _map.get(className);
                lListeners.remove(listener);
            }
        }
    }
}
