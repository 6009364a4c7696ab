package com.ralvavan.dp.reader.model;

import java.util.HashMap;
import java.util.Map;

/**
 * Media describes a media file and its paths for each locale.
 */
public class Media {

    /**
     * _id is the unique key id of the media.
     */
    private String _id;

    /**
     * _mediaType is the type of media.
     */
    private Constants.MediaType _mediaType;

    /**
     * _size holds the Media original's size.
     */
    private Constants.Size _size;

    /**
     * _defaultLocale is the locale used by default.
     */
    private String _defaultLocale;

    /**
     * _locales maps each locale to the path of its file.
     */
    private Map<String, String> _locales;

    /**
     * Constructor
     */
    public Media() {
        super();
        _locales = new HashMap<String, String>();
    }

    /**
     * @return The default locale of the Media
     */
    public String getDefaultLocale() {
        return _defaultLocale;
    }

    /**
     * Returns the path to the file of the default locale.
     */
    public String getFileForDefaultLocale() {
        // Returns null when no default locale is set or no path is registered for it.
        return getFileForLocal(_defaultLocale);
    }

    public String getFileForLocal(String localeRootDirectory) {
        // Returns null for a locale with no registered path.
        if (_locales.containsKey(localeRootDirectory)) {
            return _locales.get(localeRootDirectory);
        }
        return null;
    }

    public String getId() {
        return _id;
    }

    public Constants.MediaType getMediaType() {
        return _mediaType;
    }

    public Constants.Size getSize() {
        return _size;
    }

    public void setDefaultLocale(String defaultLocale) {
        _defaultLocale = defaultLocale;
    }

    public void setFileForLocal(String path, String localeRootDirectory) {
        // The path comes first and the locale key second. Each locale holds one path, and a later
        // call replaces it.
        _locales.put(localeRootDirectory, path);
    }

    public void setId(String id) {
        this._id = id;
    }

    public void setMediaType(Constants.MediaType mediaType) {
        _mediaType = mediaType;
    }

    public void setSize(Constants.Size size) {
        _size = size;
    }

    @Override
    public String toString() {
        return "Media [id=" + _id + ", mediaType=" + _mediaType + ", size=" + _size + ", defaultLocale=" + _defaultLocale + ", locales=" + _locales + "]";
    }
}
