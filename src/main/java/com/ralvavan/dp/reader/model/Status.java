package com.ralvavan.dp.reader.model;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.Serializable;

/**
 * Serializable model state that reports changes through PropertyChangeSupport. _changeSupport is
 * never assigned here, and every listener method dereferences it, so a subclass must set it first.
 */
public abstract class Status implements Serializable {

    private static final long serialVersionUID = 1L;
    protected PropertyChangeSupport _changeSupport;

    /**
     * Status of the Spread model.
     */
    public enum LoadState {
        /**
         * Model is currently loading
         */
        Loading, /**
         * Model has been loaded
         */
        Loaded, /**
         * None
         */
        None
    }

    /**
     * Adds a property change listener for this status, unless it is already registered.
     * 
     * @see PropertyChangeSupport#addPropertyChangeListener(PropertyChangeListener)
     */
    public synchronized void addPropertyChangeListener(PropertyChangeListener oldListener) {
        // The identity check keeps a listener from being registered twice and notified twice per
        // change, because PropertyChangeSupport itself accepts duplicates. Being synchronized
        // makes the check and the add atomic against the other listener methods.
        PropertyChangeListener[] listeners = _changeSupport.getPropertyChangeListeners();
        boolean found = false;
        for (PropertyChangeListener listener : listeners) {
            if (listener == oldListener) {
                found = true;
                break;
            }
        }

        if (!found) {
            this._changeSupport.addPropertyChangeListener(oldListener);
        }
    }

    /**
     * Adds a property change listener for this status, unless it is already registered.
     * 
     * @see PropertyChangeSupport#addPropertyChangeListener(String, PropertyChangeListener)
     */
    public synchronized void addPropertyChangeListener(String property, PropertyChangeListener oldListener) {
        // Only listeners for this property are checked, so the same listener can still be
        // registered both globally and for a property.
        PropertyChangeListener[] listeners = _changeSupport.getPropertyChangeListeners(property);
        boolean found = false;
        for (PropertyChangeListener listener : listeners) {
            if (listener == oldListener) {
                found = true;
                break;
            }
        }

        if (!found) {
            this._changeSupport.addPropertyChangeListener(property.toString(), oldListener);
        }
    }

    /**
     * Removes a property change listener for this status.
     * 
     * @see PropertyChangeSupport#removePropertyChangeListener(PropertyChangeListener)
     */
    public synchronized void removePropertyChangeListener(PropertyChangeListener listener) {
        this._changeSupport.removePropertyChangeListener(listener);
    }

    /**
     * Removes a property change listener for a specific property for this status.
     * 
     * @see PropertyChangeSupport#removePropertyChangeListener(String, PropertyChangeListener)
     */
    public synchronized void removePropertyChangeListener(String property, PropertyChangeListener listener) {
        this._changeSupport.removePropertyChangeListener(property, listener);
    }
}
