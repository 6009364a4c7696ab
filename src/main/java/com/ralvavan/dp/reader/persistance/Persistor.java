package com.ralvavan.dp.reader.persistance;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

/**
 * This class is used to manage persistance of entries. It uses Json and is
 * meant to be used only to persist small amount of data.
 */
public class Persistor {

    /**
     * Turns stored text into T and returns defaultValue when the text cannot be parsed.
     */
    public interface StringConverter<T> {
        public T convert(String value, T defaultValue);
    }

    /*
     * Static fields
     */
    private static Persistor _instance;
    /**
     * Filled by the static block for Integer, Float, Double and Boolean only.
     */
    private static HashMap<Class<?>, StringConverter<?>> _converterMap;

    /*
     * Instance fields
     */
    private String _filePath;
    /**
     * Entry name to a flat map of string values, one level deep. This is the whole content of the
     * .readerpersistence file.
     */
    private Map<String, Map<String, String>> _entries = new HashMap<String, Map<String, String>>();


    /**
     * Single access allows only one Persistor, so that every class can use it.
     *
     * @return the shared Persistor
     */
    public static Persistor getInstance() {
        // The shared instance has no file path, so save() writes nothing until initialize is
        // called on it.
        if (_instance == null) {
            _instance = new Persistor();
        }
        return _instance;
    }


    /**
     * @param filePath directory of the persistance file
     */
    public Persistor(String filePath) {
        this();
        initialize(filePath);
    }


    /**
     * Create a Persistor without file path.
     */
    public Persistor() {
    }


    /**
     * Get the right StringConverter for T.
     *
     * @param c the class of T.
     * @return The converter that can convert object to T, returns null if none
     * was found.
     */
    @SuppressWarnings("unchecked")
    public static <T> StringConverter<T> getStringConverter(Class<T> c) {
        // Null for any class outside the four registered ones, for example Long.
        return _converterMap.containsKey(c) ? (StringConverter<T>) _converterMap.get(c) : null;
    }


    /**
     * Save entries to the system before release the instance.
     */
    public static void releaseInstance() {
        // Saves before dropping the instance so pending entries are written.
        if (_instance != null) {
            _instance.save();
        }
        _instance = null;
    }


    /**
     * Add data to the, in memory, entry map.
     *
     * @param pKey Key to the entry
     * @param pMap data map.
     */
    public void addEntry(String pKey, Map<String, String> pMap) {
        // The map is stored by reference, so later puts into it by the caller are written on save
        // without calling addEntry again.
        _entries.put(pKey, pMap);
    }


    /**
     * Get a preference in database. This works only on primitives or preference
     * extractable while calling toString().
     *
     * @param <T>          Type of the extracted preference.
     * @param pEntry       Entry to search.
     * @param pPref        Pref name to search from
     * @param pDefaultPref Default value if there is none.
     * @return the stored value, or the default one
     */
    @SuppressWarnings("unchecked")
    public <T> T getEntry(String pEntry, String pPref, T pDefaultPref) {
        // pDefaultPref must not be null: its runtime class picks the converter. For example, a
        // default of 1.0f selects the Float converter, which turns "2.5" into 2.5f. With no
        // converter the default is returned.
        T value = pDefaultPref;
        Map<String, String> entry = getEntry(pEntry);

        if (entry != null) {
            String strValue = entry.get(pPref);

            if (strValue != null) {
                Class<T> c = (Class<T>) value.getClass();
                if (!c.equals(String.class)) {
                    StringConverter<T> converter = getStringConverter(c);
                    if (converter != null) {
                        value = converter.convert(strValue, value);
                    }
                } else {
                    value = (T) strValue;
                }
            }
        }

        return value;
    }


    /**
     * Get an entry Map of preference associated to the given entry name. Only
     * one level of depth.
     *
     * @param pEntry
     * @return the entry map, or null
     */
    public Map<String, String> getEntry(String pEntry) {
        return _entries.get(pEntry);
    }


    /**
     * Get the current .AFDPPersistance directory path. If the directory does
     * not exists, it will be created.
     *
     * @return the directory path
     */
    public String getPersistanceFolderPath() {
        // mkdir creates only the last level, and the path is returned even if creation failed.
        File folder = new File(_filePath + File.separator + ".AFDPPersistance" + File.separator);

        if (!folder.exists()) {
            folder.mkdir();
        }

        return folder.getAbsolutePath();
    }


    /**
     * Initialize the Persistor file path. Load the .readerpersistence if the
     * file path changed. Otherwise, it just do not reload the database.
     *
     * @param filePath New file path.
     */
    public void initialize(String filePath) {
        boolean diffFile = true;
        // When both paths are set, they are compared as File objects. When either is empty, a load
        // happens only if no path was ever set.
        if (!TextUtils.isEmpty(_filePath) && !TextUtils.isEmpty(filePath)) {
            diffFile = !new File(_filePath).equals(new File(filePath));
        } else {
            diffFile = _filePath == null;
        }

        if (diffFile) {
            _filePath = filePath;
            load();
        }
    }


    /**
     * Load the whole persistent data on the system, under .readerpersistence
     * file.
     */
    @SuppressWarnings("unchecked")
    protected void load() {
        File file = new File(_filePath + File.separator + ".readerpersistence");

        if (file.exists()) {
            StringBuilder buffer = new StringBuilder();
            FileInputStream fis = null;

            try {
                fis = new FileInputStream(file);
                BufferedReader in = new BufferedReader(new InputStreamReader(fis, "UTF8"));

              /*
               * Get all characters on the file.
               */
                String line;
                // readLine drops line breaks. JSON allows no raw newline inside a string, so the
                // parsed content is unchanged.
                while ((line = in.readLine()) != null) {
                    buffer.append(line);
                }
                in.close();

                // Nested objects come back as whatever Map type Gson chooses, not necessarily
                // HashMap.
                HashMap entries = new Gson().fromJson(buffer.toString(), HashMap.class);

                // An empty file makes Gson return null, which leaves _entries as it was.
                if (entries != null) {
                    _entries = entries;
                }
            } catch (Exception e) {
                // An unreadable file is deleted and the entries reset to empty, so the next save
                // writes a fresh file.
                file.delete();
                e.printStackTrace();
                Log.w("EntriesPersistor", "Problem when load JSON in .readerpersistence file.");
                _entries = new HashMap<String, Map<String, String>>();
            } finally {
                if (fis != null) {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } else {
            _entries = new HashMap<String, Map<String, String>>();
        }
    }


    /**
     * Save the current entries in a .readerpersistence file in the _filePath
     * directory.
     */
    public void save() {
        // The whole entry map is serialised on every save, and the file is overwritten, not
        // appended to.
        String json = new Gson().toJson(_entries);
        if (!TextUtils.isEmpty(_filePath)) {
            File file = new File(_filePath + File.separator + ".readerpersistence");
            File dir = new File(_filePath + File.separator);
            // A plain file sitting at the directory path is removed so mkdirs can create the
            // directory.
            if (!dir.isDirectory()) {
                dir.delete();
            }
            dir.mkdirs();
            FileOutputStream fos = null;
            try {
                if (!file.exists()) {
                    file.createNewFile();
                }

                fos = new FileOutputStream(file, false);
                OutputStreamWriter osw = new OutputStreamWriter(fos, "UTF8");

                osw.write(json);
                fos.flush();
                osw.flush();

                fos.close();
                osw.close();

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fos != null) {
                    try {
                        fos.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    static {
        _converterMap = new HashMap<Class<?>, StringConverter<?>>() {
            {
                put(Integer.class, new StringConverter<Integer>() {

                    @Override
                    public Integer convert(String value, Integer defaultValue) {
                        try {
                            // If parsing fails, defaultValue is returned unchanged.
                            defaultValue = Integer.parseInt(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        return defaultValue;
                    }


                });
                put(Float.class, new StringConverter<Float>() {
                    @Override
                    public Float convert(String value, Float defaultValue) {
                        try {
                            defaultValue = Float.parseFloat(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        return defaultValue;
                    }


                });
                put(Double.class, new StringConverter<Double>() {
                    @Override
                    public Double convert(String value, Double defaultValue) {
                        try {
                            defaultValue = Double.parseDouble(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        return defaultValue;
                    }


                });
                put(Boolean.class, new StringConverter<Boolean>() {
                    @Override
                    public Boolean convert(String value, Boolean defaultValue) {
                        try {
                            // parseBoolean never throws: any text other than "true", ignoring
                            // case, gives false rather than the default.
                            defaultValue = Boolean.parseBoolean(value);
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                        return defaultValue;
                    }
                });
            }
        };
    }
}
