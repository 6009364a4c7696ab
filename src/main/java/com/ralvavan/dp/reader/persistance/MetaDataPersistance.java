/*
 * Keeps one metadata map per directory path in static maps keyed by that path, and binds each
 * instance to one path. The constructor registers a Persistor for the path, creates an
 * insertion-ordered map, and loads stored values over null defaults. addMetaData and setData
 * change only memory. save merges the non-null values into the Persistor's metadata entry and
 * writes its file. The no-argument getInstance returns whichever instance was last requested by
 * path.
 */
package com.ralvavan.dp.reader.persistance;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Persistance class for Metadata.
 */
public class MetaDataPersistance {

    public static final String TITLE = "Title";
    public static final String COLLECTION = "Collection";
    public static final String PUBLISHER = "Publisher";
    public static final String DESCRIPTION = "Description";
    public static final String AUTHOR = "Author";
    public static final String DOWNLOAD_ZAVE_URL = "ZaveUrl";
    public static final String DECRYPT_KEY = "Key";

    /**
     * Name of the single entry in each path's Persistor file that holds the metadata map.
     */
    private static final String ENTRY_KEY_METADATA = "com.ralvavan.dp.reader.persistance.ReaderPersistance.metadata";

    /**
     * Set by every getInstance(path) call; release does not clear it.
     */
    private static MetaDataPersistance _lastInstance;
    /**
     * These three static maps are keyed by bound path and are shared by all instances; release
     * clears _instances and _metaDatas but leaves _persistors.
     */
    private static Map<String, MetaDataPersistance> _instances = new ConcurrentHashMap<String, MetaDataPersistance>();
    private static Map<String, Persistor> _persistors = new ConcurrentHashMap<String, Persistor>();
    private static Map<String, Map<String, String>> _metaDatas = new ConcurrentHashMap<String, Map<String, String>>();
    private String _boundPath;


    /**
     * Private constructor, cannot make one of those
     */
    private MetaDataPersistance(String path) {
        _boundPath = path;
        _persistors.put(path, new Persistor(path));
        _metaDatas.put(path, new LinkedHashMap<String, String>());
        load();
    }


    public static MetaDataPersistance getInstance() {
        // After release has emptied _instances, the remembered instance is stale, so a fresh one
        // is built for the same path; that replaces its Persistor and reloads the file. If no path
        // was ever requested, this returns null.
        if (_lastInstance != null && !_instances.containsKey(_lastInstance._boundPath)) {
            return getInstance(_lastInstance._boundPath);
        }
        return _lastInstance;
    }


    /**
     * Get the instance bound to the given path, creating it if needed.
     *
     * @param path the path of the directory where to find the persistance file
     * @return the instance bound to the path
     */
    public static MetaDataPersistance getInstance(String path) {
        // Each path gets exactly one constructed instance until release; later calls reuse it and
        // only update _lastInstance.
        if (!_instances.containsKey(path)) {
            _instances.put(path, new MetaDataPersistance(path));
        }

        _lastInstance = _instances.get(path);
        return _lastInstance;
    }


    /**
     * Seeds the standard keys with null so getData lists them even when nothing is stored; the
     * LinkedHashMap keeps this order.
     */
    private void initMetaDataMap() {
        final Map<String, String> map = _metaDatas.get(_boundPath);
        map.put(TITLE, null);
        map.put(AUTHOR, null);
        map.put(COLLECTION, null);
        map.put(PUBLISHER, null);
        map.put(DESCRIPTION, null);
        map.put(DECRYPT_KEY, null);
        map.put(DOWNLOAD_ZAVE_URL, null);
    }


    /**
     * Load persisted data of the bound path.
     */
    private void load() {
        final Map<String, String> map = _metaDatas.get(_boundPath);
        final Persistor _persistor = _persistors.get(_boundPath);
        // Defaults go in first and stored values overwrite them, so stored standard keys keep
        // their seeded position and any extra stored keys are appended after them.
        initMetaDataMap();
        if (_persistor != null) {
            // Null when the file has no metadata entry yet, in which case only the null defaults
            // remain.
            Map<String, String> wrapperMap = _persistor.getEntry(ENTRY_KEY_METADATA);

            if (wrapperMap != null) {
                for (String mapKey : wrapperMap.keySet()) {
                    map.put(mapKey, wrapperMap.get(mapKey));
                }
            }
        }
    }


    public static void release() {
        _metaDatas.clear();
        _instances.clear();
    }


    /**
     * Save all instances.
     */
    private static void saveAll() {
        for (Map.Entry<String, MetaDataPersistance> entry : _instances.entrySet()) {
            entry.getValue().save(entry.getKey());
        }
    }


    /**
     * Add a new data in memory. The programmer must call save to persist it.
     *
     * @param key
     * @param value
     */
    public void addMetaData(String key, String value) {
        Map<String, String> metaDatas = _metaDatas.get(_boundPath);
        metaDatas.put(key, value);
    }


    /**
     * Joins the list with " - ", for example ["A", "B", "C"] becomes "A - B - C". A null list
     * stores an empty string, and a null key stores nothing.
     */
    public void addMetaData(String key, List<String> value) {
        Map<String, String> metaDatas = _metaDatas.get(_boundPath);
        if (key != null) {
            StringBuilder buff = new StringBuilder();
            if (value != null) {
                for (int i = 0; i < value.size(); i++) {
                    buff.append((i > 0) ? " - " + value.get(i) : value.get(i));
                }
            }

            metaDatas.put(key, buff.toString());
        }
    }


    /**
     * Get the data of the persistor.
     *
     * @return the data map
     */
    public Map<String, String> getData() {
        // Returns the live map, so callers' changes go straight into the in-memory metadata.
        return _metaDatas.get(_boundPath);
    }


    /**
     * Save the data of the bound path.
     */
    public void save() {
        save(_boundPath);
    }


    /**
     * Saves the map registered for the given path, which need not be this instance's bound path.
     * Nothing is written when that path has no Persistor or no map.
     */
    public void save(String path) {
        Persistor p = _persistors.get(path);
        Map<String, String> currentMap = _metaDatas.get(path);
        if (p != null) {
            // Merging into the already stored map keeps keys that are absent from memory.
            Map<String, String> readerMap = p.getEntry(ENTRY_KEY_METADATA);
            if (readerMap == null) {
                readerMap = new HashMap<String, String>();
            }

            if (currentMap != null) {
                for (String mapKey : currentMap.keySet()) {
                    // Null values are skipped, so a key reset to null keeps its previously stored
                    // value on disk.
                    if (currentMap.get(mapKey) != null) {
                        readerMap.put(mapKey, currentMap.get(mapKey));
                    }
                }
                p.addEntry(ENTRY_KEY_METADATA, readerMap);
                p.save();
            }
        }
    }


    /**
     * Set the data of the persistor.
     *
     * @param data the data map to set
     */
    public void setData(Map<String, String> data) {
        // Merges rather than replaces: keys missing from data keep their current values, and a
        // null data map changes nothing.
        Map<String, String> metaDatas = _metaDatas.get(_boundPath);
        if (data != null) {
            for (String key : data.keySet()) {
                metaDatas.put(key, data.get(key));
            }
        }
    }

}
