package com.ralvavan.dp.reader.layoutelements;

import com.ralvavan.dp.reader.persistance.Persistor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Singleton that stores per-element and per-group values in the shared Persistor, under IDs
 * prefixed by kind.
 */
public class LEPersistance {

    /**
     * The key for LayoutElement Scale.
     */
    public static final String SCALE_KEY = "scale";
    /**
     * The key for LayoutElement and Triggers.
     */
    public static final String TRIGGERS_KEY = "triggers_value";
    /**
     * The key for LayoutElement vertical screenshot file path.
     */
    public static final String VSCREENSHOT_PATH_KEY = "vertical_screenshot_path";
    /**
     * The key for LayoutElement horizontal screenshot file path.
     */
    public static final String HSCREENSHOT_PATH_KEY = "horizontal_screenshot_path";
    /**
     * The key for LayoutElement changeContentIndex.
     */
    public static final String CHANGECONTENTINDEX_KEY = "change_content_index";
    /**
     * The key used for LayoutElement hidden value.
     */
    public static final String HIDDEN_KEY = "hidden";

    /**
     * Private constructor.
     */
    private LEPersistance() {
        // Persistor is fetched once per instance; after releaseInstance a new instance fetches it
        // again.
        _persistor = Persistor.getInstance();
    }

    private static final String PREFIX_LAYOUTELEMENT = "AFLayoutElementID_";
    private static final String PREFIX_GROUPID = "AFGroupID_";

    private static LEPersistance _instance;

    private Persistor _persistor;

    /**
     * Returns an instance of the LEPersistance
     * 
     * @return
     */
    public static LEPersistance getInstance() {
        if (_instance == null) {
            _instance = new LEPersistance();
        }
        return _instance;
    }

    /**
     * Release the LEPersistance intance.
     */
    public static void releaseInstance() {
        // The next getInstance call builds a new instance.
        _instance = null;
    }

    private void addEntry(String generatedID, String key, Object value) {
        // One map per generated ID; it is created and registered on the first write.
        Map<String, String> entry = _persistor.getEntry(generatedID);
        if (entry == null) {
            entry = new HashMap<String, String>();
            _persistor.addEntry(generatedID, entry);
        }
        // Values are stored as their String form; a null value becomes "null".
        entry.put(key, String.valueOf(value));
    }

    private <T> T getEntry(String prefix, List<String> IDs, String key, T defaultValue) {
        T value = defaultValue;
        // Each ID that has the key overwrites the previous value, so the last ID in the list that
        // has the key decides the result. An empty list returns defaultValue.
        for (String ID : IDs) {
            String generatedID = prefix + ID;
            value = _persistor.getEntry(generatedID, key, value);
        }
        // A null lookup result falls back to defaultValue.
        return value != null ? value : defaultValue;
    }

    /**
     * Add a value into a specific LayoutElement identified by its ID.
     * 
     * @param layoutElementId The LayoutElement ID.
     * @param key The identifier of the value to add.
     * @param value The value to add.
     */
    public void addLEEntry(String layoutElementId, String key, Object value) {
        String generatedID = PREFIX_LAYOUTELEMENT + layoutElementId;
        addEntry(generatedID, key, value);
    }

    /**
     * Returns a value identified by its id and of type int in a specific LayoutElement identified by its ID.
     * 
     * @param layoutElementId the LayoutElement ID.
     * @param key the id for which to return the value.
     * @param defaultValue the default value to return.
     * @return the required value or defaultValue.
     */
    public int getLEEntry(String layoutElementId, String key, int defaultValue) {
        List<String> layoutElementIdList = new ArrayList<String>();
        layoutElementIdList.add(layoutElementId);
        // defaultValue is boxed to Integer, so T is Integer here and the result is unboxed.
        return getEntry(PREFIX_LAYOUTELEMENT, layoutElementIdList, key, defaultValue).intValue();
    }

    /**
     * Returns a value identified by its id and of type boolean in a specific LayoutElement identified by its ID.
     * 
     * @param layoutElementId the LayoutElement ID.
     * @param key
     * @param defaultValue
     * @return the found value or the defaultValue.
     */
    public boolean getLEEntry(String layoutElementId, String key, boolean defaultValue) {
        List<String> layoutElementIdList = new ArrayList<String>();
        layoutElementIdList.add(layoutElementId);

        // defaultValue is boxed to Boolean, so the result is unboxed to a boolean.
        return getEntry(PREFIX_LAYOUTELEMENT, layoutElementIdList, key, defaultValue).booleanValue();
    }

    /**
     * Returns a value identified by its id and of type T in a specific LayoutElement identified by its ID.
     * 
     * @param layoutElementId the ID of the le to access values.
     * @param key the id for which to return the value.
     * @param defaultValue the default value to return.
     * @return the required value or defaultValue.
     */
    public <T> T getLEEntry(String layoutElementId, String key, T defaultValue) {
        List<String> layoutElementIdList = new ArrayList<String>();
        layoutElementIdList.add(layoutElementId);
        return getEntry(PREFIX_LAYOUTELEMENT, layoutElementIdList, key, defaultValue);
    }

    /**
     * Add a value into a specific GroupID.
     * 
     * @param groupID The GroupID
     * @param key The identifier of the value.
     * @param value The value to add.
     */
    public void addGroupIDEntry(String groupID, String key, Object value) {
        String generatedID = PREFIX_GROUPID + groupID;
        addEntry(generatedID, key, value);
    }

    /**
     * Returns a value identified by its id and of type int.
     * 
     * @param groupIDList the list of ID wathc to access values.
     * @param key the id for which to return the value.
     * @param defaultValue the default value to return.
     * @return the required value or defaultValue.
     */
    public int getGroupIDEntry(List<String> groupIDList, String key, int defaultValue) {
        // The last group ID in the list that has the key decides the value, as in getEntry.
        return getEntry(PREFIX_GROUPID, groupIDList, key, defaultValue).intValue();
    }

    /**
     * Returns a value identified by its id and of type boolean. The search is done in order of the triggers list passed in parameter. The value returned will be the value associated to the triggers last in
     * list that will be found.
     * 
     * @param groupIDList
     * @param key
     * @param defaultValue
     * @return the found value or the defaultValue.
     */
    public boolean getGroupIDEntry(List<String> groupIDList, String key, boolean defaultValue) {
        return getEntry(PREFIX_GROUPID, groupIDList, key, defaultValue).booleanValue();
    }
}
