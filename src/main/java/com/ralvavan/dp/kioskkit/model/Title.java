/*
 * Persists a publication title as an ORMLite row in the Title table, and getTitleFromTitleInfo
 * builds one from a TitleInfo. Its issues come from a lazy foreign collection that getIssues
 * copies into a plain list. Metadata and header image ids are stored as serialized byte arrays
 * with caches filled on demand. The map and list setters serialize only non-empty values, and
 * hideMoreIssues reads one flag from the metadata map.
 */
package com.ralvavan.dp.kioskkit.model;

import com.ralvavan.dp.connection.model.TitleInfo;
import com.ralvavan.framework.utils.HashcodeUtils;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

@DatabaseTable(tableName = Title.DB_TABLE_NAME)
public final class Title implements Serializable
{

    /**
     * Version of the class for serialization.
     */
    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "Title";

    public static final String ISSUES_FIELD_NAME = "issues";
    public static final String ID_FIELD_NAME = "id";
    public static final String VERSION_FIELD_NAME = "version";
    public static final String CREATION_DATE_FIELD_NAME = "creationDate";
    public static final String DESCRIPTION_FIELD_NAME = "description";
    public static final String ENABLE_FIELD_NAME = "enable";
    public static final String LANGUAGE_CODE_FIELD_NAME = "languageCode";
    public static final String NAME_FIELD_NAME = "name";
    public static final String PERIODICITY_FIELD_NAME = "periodicity";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String ICON_ID_FIELD_NAME = "iconId";
    public static final String METADATA_FIELD_NAME = "metadata";
    public static final String PRODUCTS_FIELD_NAME = "products";
    public static final String HEADER_IMAGES = "headerImages";
    public static final String HIDE_MORE_ISSUES = "hideMoreIssues";

    /**
     * With eager = false, ORMLite queries the issue rows when the collection is iterated, not when
     * the title is loaded.
     */
    @ForeignCollectionField(columnName = ISSUES_FIELD_NAME, eager = false)
    private ForeignCollection<Issue> _issues;

    /**
     * Title id, also the primary key.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, id = true)
    private String _id;

    @DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.INTEGER)
    private int _version;

    @DatabaseField(columnName = CREATION_DATE_FIELD_NAME, dataType = DataType.DATE_LONG)
    private Date _creationDate;

    @DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
    private String _description;

    @DatabaseField(columnName = ENABLE_FIELD_NAME)
    private boolean _enable;

    @DatabaseField(columnName = LANGUAGE_CODE_FIELD_NAME)
    private String _languageCode;

    @DatabaseField(columnName = NAME_FIELD_NAME)
    private String _name;

    @DatabaseField(columnName = PERIODICITY_FIELD_NAME)
    private String _periodicity;

    @DatabaseField(columnName = TYPE_FIELD_NAME)
    private String _type;

    @DatabaseField(columnName = ICON_ID_FIELD_NAME)
    private String _iconId;

    /**
     * Serialized metadata map; getMetaDatas deserializes it into _metadatas.
     */
    @DatabaseField(columnName = METADATA_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _metadata;

    /**
     * Not a column; cache of _metadata. It is public, so it can be replaced without updating the
     * bytes.
     */
    public HashMap<String, Object> _metadatas;

    /**
     * Not a column; cache of _headerImagesBin.
     */
    protected List<String> _headerImages;

    @DatabaseField(columnName = HEADER_IMAGES, dataType = DataType.BYTE_ARRAY)
    private byte[] _headerImagesBin;

    public Title()
    {
        super();
    }

    public static long getSerialversionuid()
    {
        return serialVersionUID;
    }

    /**
     * Copies the fields of TitleInfo except version and issues, so _version stays 0 and _issues
     * stays null. The metadata is cast to HashMap, so TitleInfo must return that type or a
     * ClassCastException is thrown.
     */
    @SuppressWarnings("unchecked")
    public static Title getTitleFromTitleInfo(TitleInfo titleInfo)
    {
        Title title = new Title();
        title.setCreationDate(titleInfo.getCreationDate());
        title.setDescription(titleInfo.getDescription());
        title.setEnable(titleInfo.isEnable());
        title.setId(titleInfo.getId());

        title.setName(titleInfo.getName());
        title.setLanguageCode(titleInfo.getLanguageCode());
        title.setPeriodicity(titleInfo.getPeriodicity());
        title.setMetadatas((HashMap<String, Object>) titleInfo.getMetadata());

        title.setType(titleInfo.getType());
        title.setHeaderImages(titleInfo.getHeaderImages());
        title.setIconId(titleInfo.getIconId());

        return title;

    }

    public Date getCreationDate()
    {
        return _creationDate;
    }

    public String getDescription()
    {
        return _description;
    }

    @SuppressWarnings("unchecked")
    public List<String> getHeaderImages()
    {
        // Deserializes on first use, and a null result becomes an empty list, so this never
        // returns null.
        if (_headerImages == null)
        {
            _headerImages = (List<String>) FastSerializer.fromByteArray(_headerImagesBin);

            if (_headerImages == null)
            {
                _headerImages = new ArrayList<String>();
            }
        }

        return _headerImages;
    }

    public String getIconId()
    {
        return _iconId;
    }

    public String getId()
    {
        return _id;
    }

    public List<Issue> getIssues()
    {
        // Starts with an empty list, so a null collection gives an empty result. Copying iterates
        // the lazy collection, which queries the database; if that throws IllegalStateException,
        // the trace is printed and the empty list is returned.
        ArrayList<Issue> issues = new ArrayList<Issue>();

        try
        {
            if (_issues != null)
            {
                issues = new ArrayList<Issue>(_issues);
            }
        } catch (IllegalStateException e)
        {
            e.printStackTrace();
        }

        return issues;
    }

    public String getLanguageCode()
    {
        return _languageCode;
    }

    public byte[] getMetaData()
    {
        return _metadata;
    }

    @SuppressWarnings("unchecked")
    public HashMap<String, Object> getMetaDatas()
    {
        // Unlike getHeaderImages, this can return null when deserialization yields null, and it
        // tries again on each call.
        if (_metadatas == null)
        {
            _metadatas = (HashMap<String, Object>) FastSerializer.fromByteArray(_metadata);
        }

        return _metadatas;
    }

    public String getName()
    {
        return _name;
    }

    public String getPeriodicity()
    {
        return _periodicity;
    }

    public String getType()
    {
        return _type;
    }

    public int getVersion()
    {
        return _version;
    }

    @Override
    public int hashCode()
    {
        // Hashes the class hash together with _id, so titles with the same id hash alike.
        return HashcodeUtils.hashcode(Title.class.hashCode(), _id);
    }

    public boolean hideMoreIssues()
    {
        HashMap<String, Object> metaDatas = getMetaDatas();

        // Reads the hideMoreIssues metadata key: metadata {hideMoreIssues=true} gives true, and a
        // missing map or key gives false. A stored value of another type fails the cast to
        // Boolean.
        Boolean value = Boolean.FALSE;

        if (metaDatas != null)
        {
            Boolean paramValue = (Boolean) metaDatas.get(HIDE_MORE_ISSUES);

            if (paramValue != null)
            {
                value = paramValue;
            }
        }

        return value.booleanValue();
    }

    public boolean isEnable()
    {
        return _enable;
    }

    /**
     * @param creationDate the _creationDate to set
     */
    public void setCreationDate(Date creationDate)
    {
        this._creationDate = creationDate;
    }

    /**
     * @param description the _description to set
     */
    public void setDescription(String description)
    {
        this._description = description;
    }

    /**
     * @param enable the _enable to set
     */
    public void setEnable(boolean enable)
    {
        this._enable = enable;
    }

    public void setHeaderImages(List<String> headerImages)
    {
        // The cache always takes the new value, but only a non-empty list is serialized. A null or
        // empty list leaves _headerImagesBin as it was, so the cache and the column can differ.
        _headerImages = headerImages;

        if (headerImages != null && !headerImages.isEmpty())
        {
            _headerImagesBin = FastSerializer.toByteArray(headerImages);
        }
    }

    /**
     * Sets the bytes directly without touching _headerImages, so getHeaderImages keeps returning a
     * cache that is already filled.
     */
    public void setHeaderImagesBin(byte[] _headerImagesBin)
    {
        this._headerImagesBin = _headerImagesBin;
    }

    /**
     * @param iconId the _iconId to set
     */
    public void setIconId(String iconId)
    {
        this._iconId = iconId;
    }

    /**
     * @param id the _id to set
     */
    public void setId(String id)
    {
        this._id = id;
    }

    /**
     * @param issues the _issues to set
     */
    public void setIssues(ForeignCollection<Issue> issues)
    {
        this._issues = issues;
    }

    /**
     * @param languageCode the _languageCode to set
     */
    public void setLanguageCode(String languageCode)
    {
        this._languageCode = languageCode;
    }

    public void setMetadatas(HashMap<String, Object> metadatas)
    {
        // As in setHeaderImages, a null or empty map leaves _metadata unchanged while the cache
        // takes the new value.
        this._metadatas = metadatas;

        if (metadatas != null && !metadatas.isEmpty())
        {
            this._metadata = FastSerializer.toByteArray(metadatas);
        }
    }

    public void setMetadatas(byte[] metadata)
    {
        // Replaces only the bytes, so getMetaDatas keeps returning a _metadatas map that is
        // already cached.
        this._metadata = metadata;
    }

    /**
     * @param name the _name to set
     */
    public void setName(String name)
    {
        this._name = name;
    }

    /**
     * @param periodicity the _periodicity to set
     */
    public void setPeriodicity(String periodicity)
    {
        this._periodicity = periodicity;
    }

    /**
     * @param type the _type to set
     */
    public void setType(String type)
    {
        this._type = type;
    }

    /**
     * @param version the _version to set
     */
    public void setVersion(int version)
    {
        this._version = version;
    }

    @Override
    public String toString()
    {
        return "{Title id:" + _id + " name:" + _name + "}";
    }

}
