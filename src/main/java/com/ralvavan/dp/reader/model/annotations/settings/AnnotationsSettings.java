package com.ralvavan.dp.reader.model.annotations.settings;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Represents the settings for
 * the annotations service factory.
 */
public class AnnotationsSettings implements Serializable {

    /**
     * These maps are held by reference. The getters return them and the setters store the caller's
     * instance, so a change on either side shows on the other.
     */
    protected HashMap<String, Object> _distantSettings;
    protected HashMap<String, Object> _localSettings;
    /**
     * Holds a class name, not an instance, and stays null until setSynchServiceClassName is
     * called.
     */
    protected String _synchServiceFactory;

    /**
     * Returns the settings for a distant datastore.
     *
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getDistantSettings() {
        return _distantSettings;
    }

    /**
     * Returns the settings for a local datastore.
     *
     * @return HashMap<String, Object>
     */
    public HashMap<String, Object> getLocalSettings() {
        return _localSettings;
    }

    /**
     * Returns the class name for the SynchroServiceFactory.
     *
     * @return String className
     */
    public String getSynchServiceClassName() {
        return _synchServiceFactory;
    }

    /**
     * Sets the settings for a distant datastore.
     *
     * @param distantSettings HashMap<String, Object>
     */
    public void setDistantSettings(HashMap<String, Object> distantSettings) {
        _distantSettings = distantSettings;
    }

    /**
     * Sets the settings for a local datastore.
     *
     * @param localSettings HashMap<String, Object>
     */
    public void setLocalSettings(HashMap<String, Object> localSettings) {
        _localSettings = localSettings;
    }

    /**
     * Sets the class name of the SynchroServiceFactory.
     *
     * @param className String
     */
    public void setSynchServiceClassName(String className) {
        _synchServiceFactory = className;
    }
}
