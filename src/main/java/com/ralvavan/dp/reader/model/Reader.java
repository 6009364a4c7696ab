package com.ralvavan.dp.reader.model;

import android.util.SparseArray;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Describe a reader configuration for a publication
 */
public class Reader
{
    /**
     * -1 marks the default size in both dimensions; the no-argument constructor uses these values.
     */
    public static final int DEFAULT_WIDTH = -1;
    public static final int DEFAULT_HEIGHT = -1;

    /**
     * Reader reflow engine type.
     */
    public static final int READER_REFLOW_ENGINE = 0;
    /**
     * ZAveReaderGenerator reflow engine type.
     */
    public static final int ZAVE_AMBDED_REFLOW_ENGINE = 1;

    private String _id;
    private String _engineName;
    private String _type;
    private Constants.Size _size;
    private boolean _isStartReader;
    private String _documentFileName;
    private String _galleryPath;
    private String _searchDatabaseFileName;
    private String _searchDatabaseUnicode61FileName;
    private String _toc;
    private String _linksRelativeFilePath;
    private String _orientation;
    private String _templateName;
    private SparseArray<String> _profiles;
    private Map<String, Map<ReaderLocation, List<ReaderLocation>>> _links;
    private Map<ReaderLocation, List<String>> _itemIds;
    /**
     * This is a plain int, and nothing checks it against the two engine constants.
     */
    private int _engineType;

    /**
     * Create a {@link Reader} with the default size
     */
    public Reader()
    {
        _size = new Constants.Size(DEFAULT_WIDTH, DEFAULT_HEIGHT);
        _profiles = new SparseArray<String>();
        _links = new HashMap<String, Map<ReaderLocation,List<ReaderLocation>>>();
        _itemIds = new HashMap<ReaderLocation, List<String>>();
        // New readers default to the embedded engine (1), not READER_REFLOW_ENGINE (0).
        _engineType = ZAVE_AMBDED_REFLOW_ENGINE;
    }

    /**
     * Add a list of links associated with a reflow engine
     */
    public void addLinks(String engineType, Map<ReaderLocation, List<ReaderLocation>> links)
    {
        // Replaces any map already stored under the same engine key. The map is kept by reference,
        // so later changes by the caller show through getLinks.
        _links.put(engineType, links);
    }

    /**
     * Add a profile to current configuration
     *
     * @param id
     *            Profile identifier
     * @param file
     *            Profile file path
     */
    public void addProfile(int id, String file)
    {
        // Adding an id that is already present replaces its file path.
        _profiles.put(id, file);
    }

    /**
     * Get Document file name
     */
    public String getDocumentFileName()
    {
        return _documentFileName;
    }

    /**
     * Get engineName
     */
    public String getEngineName()
    {
        return _engineName;
    }

    /**
     * Get engineType
     */
    public int getEngineType()
    {
        return _engineType;
    }

    public String getGallery()
    {
        return _galleryPath;
    }

    /**
     * Get reader identifier
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Returns null when no entry exists for the location. The lookup relies on ReaderLocation's
     * equals and hashCode.
     */
    public List<String> getItemIds(ReaderLocation readerLocation)
    {
        return _itemIds.get(readerLocation);
    }

    /**
     * Returns the internal map, so changes made through it alter this reader.
     */
    public Map<ReaderLocation, List<String>> getItemIds()
    {
        return _itemIds;
    }

    /**
     * Get all list of links associated with their engine.
     */
    public Map<String, Map<ReaderLocation, List<ReaderLocation>>> getLinks()
    {
        return _links;
    }

    /**
     * Get the links associated with the given engine.
     */
    public Map<ReaderLocation, List<ReaderLocation>> getLinks(String engineType)
    {
        // Returns null when no links were added under this engine key.
        return _links.get(engineType);
    }

    /**
     * Get the links file path
     */
    public String getLinksRelativeFilePath()
    {
        return _linksRelativeFilePath;
    }

    /**
     * Get the preferred orientation
     */
    public String getOrientation()
    {
        return _orientation;
    }

    /**
     * Get the search index database file name
     */
    public String getSearchDatabaseFileName()
    {
        return _searchDatabaseFileName;
    }

    public String getSearchDatabaseUnicode61FileName()
    {
        return _searchDatabaseUnicode61FileName;
    }

    /**
     * Get size definition
     */
    public Constants.Size getSize()
    {
        return _size;
    }

    /**
     * Get Template name
     */
    public String getTemplateName()
    {
        return _templateName;
    }

    /**
     * Get located table of contents definition
     */
    public String getToc()
    {
        return _toc;
    }

    /**
     * Get the reader type
     */
    public String getType()
    {
        return _type;
    }

    /**
     * Is reader is the first one
     * @return true if the default one false otherwise
     */
    public boolean isStartReader()
    {
        return _isStartReader;
    }

    public void setDocumentFileName(String fileName)
    {
        this._documentFileName = fileName;
    }

    public void setEngineName(String engineName)
    {
        this._engineName = engineName;
    }

    public void setEngineType(int engineType)
    {
        this._engineType = engineType;
    }

    public void setGallery(String galleryPath)
    {
        this._galleryPath = galleryPath;
    }

    /**
     * Set the reader id
     */
    public void setId(String id)
    {
        this._id = id;
    }

    /**
     * Stores the map by reference. Passing null makes getItemIds(location) throw
     * NullPointerException.
     */
    public void setItemIds(Map<ReaderLocation, List<String>> itemIds)
    {
        this._itemIds = itemIds;
    }

    /**
     * Set the links relative file path
     */
    public void setLinksRelativeFilePath(String linksPath)
    {
        this._linksRelativeFilePath = linksPath;
    }

    public void setOrientation(String orientation)
    {
        this._orientation = orientation;
    }

    public void setSearchDatabaseFileName(String searchDatabaseFileName)
    {
        this._searchDatabaseFileName = searchDatabaseFileName;
    }

    public void setSearchDatabaseUnicode61FileName(String searchDatabaseUnicode61FileName)
    {
        this._searchDatabaseUnicode61FileName = searchDatabaseUnicode61FileName;
    }
    /**
     * Set the reader size
     */
    public void setSize(Constants.Size size)
    {
        // Null is accepted and is returned as is by getSize.
        this._size = size;
    }

    public void setStartReader(boolean isStartReader)
    {
        this._isStartReader = isStartReader;
    }

    public void setTemplateName(String templateName)
    {
        this._templateName = templateName;
    }
    /**
     * Set the toc file path
     */
    public void setToc(String toc)
    {
        this._toc = toc;
    }

    /**
     * Set the reader type
     */
    public void setType(String type)
    {
        this._type = type;
    }

}
