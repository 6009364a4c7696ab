/*
 * Passes objects between classes through a process-wide map keyed by a class object. putExtra and
 * putExtras store values for a class, replacing any earlier entry for that class. getExtra and
 * getExtras hand the values over once by removing the entry, while getExtraWithoutDelete reads the
 * entry and leaves it in place.
 */
package com.ralvavan.utils;

import java.util.HashMap;

public class ActivityExtraReference {

    private HashMap<Class<?>, Object[]> _references = new HashMap<Class<?>, Object[]>();

    private ActivityExtraReference() {
    }

    public static ActivityExtraReference getInstance() {
        return ActivityExtraReferenceHolder.sInstance;
    }

    public void putExtra(Class<?> caller, Object object) {
        // Wraps the single object in a one-element array, so getExtra can read it at index 0.
        _references.put(caller, new Object[]{object});
    }

    public void putExtras(Class<?> caller, Object... objects) {
        _references.put(caller, objects);
    }

    /**
     * Returns the first extra stored for the caller and removes the entry.
     */
    public Object getExtra(Class<?> caller) {
        Object extra = null;
        Object[] objects = _references.remove(caller);
        if (objects != null) {
            // Only the first stored value is returned; any other values stored by putExtras are
            // discarded with the entry.
            extra = objects[0];
        }
        return extra;
    }

    public Object[] getExtras(Class<?> caller) {
        return _references.remove(caller);
    }

    public Object getExtraWithoutDelete(Class<?> caller) {
        Object extra = null;
        Object[] objects = _references.get(caller);
        if (objects != null) {
            extra = objects[0];
        }
        return extra;
    }

    public void deleteExtra(Class<?> caller) {
        _references.remove(caller);
    }

    /**
     * Holder-class idiom: the instance is created when getInstance first touches this class, and
     * class initialisation makes that creation happen once.
     */
    private static class ActivityExtraReferenceHolder {
        private static ActivityExtraReference sInstance = new ActivityExtraReference();
    }
}
