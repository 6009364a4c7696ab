/*
 * Persists one downloadable source of an issue as an ORMLite row in the Source table and builds it
 * from the connection-layer SourceInfo. Its primary key is the internal id, made from the issue id
 * and the source id. Equality and hashing use only the source id. The DRM string is stored
 * encrypted and Base64-encoded, and getDRM decodes it again on each call. Image ids and parts are
 * kept twice, as serialized byte-array columns and as list caches filled on demand, and
 * setImageList and setParts update both together.
 */
package com.ralvavan.dp.kioskkit.model;

import android.text.TextUtils;

import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.connection.model.SourceInfo.SourceFormatType;
import com.ralvavan.dp.connection.model.SourceInfo.SourceKind;
import com.ralvavan.dp.connection.model.SourceInfo.SourceScreenDensity;
import com.ralvavan.dp.connection.model.SourceInfo.SourceScreenSize;
import com.ralvavan.dp.connection.model.SourceInfo.SourceType;
import com.ralvavan.framework.utils.security.CipherUtils;
import com.ralvavan.utils.zave.ZavePart;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@DatabaseTable(tableName = "Source")
public class Source implements Serializable
{

    /**
     * Version of the class for serialization.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Same value as the tableName literal in the annotation above, so the two must be changed
     * together.
     */
    public static final String DB_TABLE_NAME = "Source";

    /**
     * Column names used by the annotations below. ID_FIELD_NAME is the source id column, not the
     * primary key, which is INTERNAL_ID_FIELD_NAME.
     */
    public static final String ID_FIELD_NAME = "id";
    public static final String VERSION_FIELD_NAME = "zave_version";
    public static final String URL_FIELD_NAME = "url";
    public static final String TEST_FIELD_NAME = "test";
    public static final String HASH_FIELD_NAME = "hash";
    public static final String HASH_UBIH_FIELD_NAME = "hash_ubih";
    public static final String TYPE_FIELD_NAME = "type";
    public static final String KIND_FIELD_NAME = "kind";
    public static final String FORMAT_TYPE_FIELD_NAME = "format_type";
    public static final String SCREEN_DENSITY_FIELD_NAME = "screen_density";
    public static final String SCREEN_SIZE_FIELD_NAME = "screen_size";
    public static final String SCREEN_DIAGONAL_FIELD_NAME = "screen_diagonal";
    public static final String RESOLUTION_FIELD_NAME = "resolution";
    public static final String FILE_SIZE_FIELD_NAME = "file_size";
    public static final String MANIFEST_ID_FIELD_NAME = "manifest_id";
    public static final String DRM_FIELD_NAME = "drm";
    public static final String IMAGE_IDS_FIELD_NAME = "image_ids";
    public static final String ZAVE_PARTS_JSON_FIELD_NAME = "zave_parts_json";
    public static final String ZAVE_PARTS_BYTE_ARRAY_FIELD_NAME = "zave_parts_byte_array";
    /**
     * Same value as the literal columnName of the _issue foreign field.
     */
    public static final String ISSUE_ID_FIELD_NAME = "issue_id";

    /**
     * Source id as given by SourceInfo; equals and hashCode depend only on this value.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _id;

    @DatabaseField(columnName = VERSION_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _version;

    @DatabaseField(columnName = URL_FIELD_NAME, dataType = DataType.STRING)
    protected String _url;

    @DatabaseField(columnName = TEST_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _test;

    @DatabaseField(columnName = HASH_FIELD_NAME, dataType = DataType.STRING)
    protected String _hash;

    @DatabaseField(columnName = HASH_UBIH_FIELD_NAME, dataType = DataType.STRING)
    protected String _hashUBIH;

    @DatabaseField(columnName = TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceType _type;

    @DatabaseField(columnName = KIND_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceKind _kind;

    @DatabaseField(columnName = FORMAT_TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceFormatType _formatType;

    @DatabaseField(columnName = SCREEN_DENSITY_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceScreenDensity _screenDensity;

    @DatabaseField(columnName = SCREEN_SIZE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected SourceInfo.SourceScreenSize _screenSize;

    @DatabaseField(columnName = SCREEN_DIAGONAL_FIELD_NAME, dataType = DataType.FLOAT)
    protected float _screenDiagonal;

    @DatabaseField(columnName = RESOLUTION_FIELD_NAME, dataType = DataType.STRING)
    protected String _resolution;

    @DatabaseField(columnName = FILE_SIZE_FIELD_NAME, dataType = DataType.LONG)
    protected long _fileSize;

    @DatabaseField(columnName = MANIFEST_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _manifestId;

    /**
     * Holds the DRM value encrypted and Base64-encoded by setDRM, or null; read it through getDRM
     * to get the decoded value.
     */
    @DatabaseField(columnName = DRM_FIELD_NAME, dataType = DataType.STRING)
    protected String _drm;

    /**
     * Serialized image id list; setImageList sets it to null when the list is null or empty.
     */
    @DatabaseField(columnName = IMAGE_IDS_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _imageIdsBin;

    public static final String INTERNAL_ID_FIELD_NAME = "internal_id";
    /**
     * Primary key: the issue id and source id joined by an underscore, so one source id can have a
     * row for each issue.
     */
    @DatabaseField(columnName = INTERNAL_ID_FIELD_NAME, dataType = DataType.STRING, id = true)
    protected String _internalId;

    /**
     * Foreign key to Issue in the indexed issue_id column; foreignAutoRefresh makes ORMLite load
     * the issue's fields whenever a Source is read.
     */
    @DatabaseField(foreign = true, columnName = "issue_id", foreignAutoRefresh = true, index = true)
    private Issue _issue;

    /**
     * Serialized parts list; setParts sets it to null when the list is null or empty.
     */
    @DatabaseField(columnName = ZAVE_PARTS_BYTE_ARRAY_FIELD_NAME, dataType = DataType.BYTE_ARRAY)
    protected byte[] _zavePartsBin;


    /**
     * Not a column; cache of _imageIdsBin filled by getImageList or setImageList.
     */
    protected List<String> _imageList;

    /**
     * Not a column; a cache of _zavePartsBin filled by getParts or setParts.
     */
    protected List<ZavePart> _parts;

    /**
     * Used by ORMLite to build rows before it fills the columns. It sets empty strings and default
     * enums, with -1 for version and file size. _internalId and _issue stay null, and the empty
     * _drm makes getDRM return null.
     */
    public Source()
    {
        super();

        _id = "";
        _url = "";
        _test = false;
        _hash = "";
        _hashUBIH = "";
        _version = -1;
        _type = SourceInfo.SourceType.CONTENT;
        _kind = SourceInfo.SourceKind.SINGLE_PART;
        _formatType = SourceInfo.SourceFormatType.UNKNOW;
        _screenDensity = SourceInfo.SourceScreenDensity.LDPI;
        _screenSize = SourceInfo.SourceScreenSize.NORMAL;
        _screenDiagonal = 0f;
        _resolution = "";
        _fileSize = -1;
        _manifestId = "";
        _drm = "";
    }

    /**
     * Constructor of {@link Source}.
     * 
     * @param source information of the source
     */
    public Source(Issue issue, SourceInfo source)
    {
        super();

        // issue must be non-null; for issue id T1 and source id S9 the key is T1_S9.
        _internalId = getInternalId(issue.getId(), source.getId());
        _issue = issue;
        _id = source.getId();
        _version = source.getVersion();
        _url = source.getUrl();
        _test = source.isTest();
        _hash = source.getHash();
        _hashUBIH = source.getHashUBIH();
        _type = source.getType();
        _kind = source.getKind();
        _formatType = source.getFormatType();
        _screenDensity = source.getScreenDensity();
        _screenSize = source.getScreenSize();
        _screenDiagonal = source.getScreenDiagonal();
        _resolution = source.getResolution();
        _fileSize = source.getFileSize();
        _manifestId = source.getManifestId();

        // These go through the setters so the DRM is encrypted and the lists are serialized into
        // their columns instead of being assigned raw.
        setDRM(source.getDRM());
        setImageList(source.getImageIds());
        setParts(source.getParts());
    }

    /**
     * Copy constructor; updateSource describes which values end up shared with the original.
     */
    public Source(Source source)
    {
        super();

        updateSource(source);
    }

    /**
     * Builds the primary key. In this class the parameter named titleId always receives an issue
     * id.
     */
    public static String getInternalId(String titleId, String id)
    {
        return titleId + "_" + id;
    }

    @Override
    public boolean equals(Object o)
    {
        // Two sources are equal when they share _id, even if they belong to different issues and
        // so have different internal ids.
        boolean isEqual = (this == o);

        if (!isEqual && o instanceof Source)
        {
            Source source = ((Source) o);

            isEqual = source._id.equals(this._id);
        }

        return isEqual;
    }

    @Override
    public int hashCode()
    {
        // Matches equals by hashing _id alone, with 0 for a null id.
        return _id != null ? _id.hashCode() : 0;
    }

    public String getDRM()
    {
        String drmNotSerialized = null;

        // A null or empty stored value returns null without decrypting. If decryption throws, the
        // stack trace is printed and null is returned, the same result as for a missing DRM.
        if (!TextUtils.isEmpty(_drm))
        {
            try
            {
                drmNotSerialized = CipherUtils.decodeB64AndDecryptString(_drm);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return drmNotSerialized;
    }

    /**
     * @return the _fileSize
     */
    public long getFileSize()
    {
        return _fileSize;
    }

    /**
     * @return the _formatType
     */
    public SourceFormatType getFormatType()
    {
        return _formatType;
    }

    /**
     * @return the _hash
     */
    public String getHash()
    {
        return _hash;
    }

    /**
     * @return the _hashUBIH
     */
    public String getHashUBIH()
    {
        return _hashUBIH;
    }

    /**
     * @return the _id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @return the _imageList
     */
    @SuppressWarnings("unchecked")
    public List<String> getImageList()
    {
        // Deserializes on first use, and a null result becomes an empty list, so this never
        // returns null. The returned list is the cache itself, so changes to it reach _imageIdsBin
        // only through setImageList.
        if (_imageList == null)
        {
            _imageList = (List<String>) FastSerializer.fromByteArray(_imageIdsBin);

            if (_imageList == null)
            {
                _imageList = new ArrayList<String>();
            }
        }

        return _imageList;
    }

    /**
     * @return the _internalId
     */
    public String getInternalId()
    {
        return _internalId;
    }

    public Issue getIssue()
    {
        return _issue;
    }

    /**
     * @return the _kind
     */
    public SourceKind getKind()
    {
        return _kind;
    }

    /**
     * @return the _manifestId
     */
    public String getManifestId()
    {
        return _manifestId;
    }

    @SuppressWarnings("unchecked")
    public List<ZavePart> getParts()
    {
        // Unlike getImageList, this returns null when neither the cache nor _zavePartsBin holds
        // parts. A null deserialization result is tried again on the next call.
        if (_parts == null && _zavePartsBin != null)
        {
            _parts = (List<ZavePart>) FastSerializer.fromByteArray(_zavePartsBin);
        }

        return _parts;
    }

    /**
     * @return the _resolution
     */
    public String getResolution()
    {
        return _resolution;
    }

    /**
     * @return the _screenDensity
     */
    public SourceScreenDensity getScreenDensity()
    {
        return _screenDensity;
    }

    /**
     * @return the _screenDiagonal
     */
    public float getScreenDiagonal()
    {
        return _screenDiagonal;
    }

    /**
     * @return the _screenSize
     */
    public SourceScreenSize getScreenSize()
    {
        return _screenSize;
    }

    /**
     * @return the _type
     */
    public SourceType getType()
    {
        return _type;
    }

    /**
     * @return the _url
     */
    public String getUrl()
    {
        return _url;
    }

    /**
     * @return the _version
     */
    public int getVersion()
    {
        return _version;
    }

    public boolean isTest()
    {
        return _test;
    }

    /**
     * @param drm the _drm to set
     */
    public void setDRM(String drm)
    {
        // A null or empty argument clears the column. If encryption throws, the stack trace is
        // printed and _drm keeps its previous value.
        if (!TextUtils.isEmpty(drm))
        {
            try
            {
                this._drm = CipherUtils.encryptAndB64EncodeString(drm);
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        } else
        {
            this._drm = null;
        }
    }

    /**
     * @param fileSize the _fileSize to set
     */
    public void setFileSize(long fileSize)
    {
        this._fileSize = fileSize;
    }

    /**
     * @param formatType the _formatType to set
     */
    public void setFormatType(SourceFormatType formatType)
    {
        this._formatType = formatType;
    }

    /**
     * @param hash the _hash to set
     */
    public void setHash(String hash)
    {
        this._hash = hash;
    }

    /**
     * @param id the _id to set
     */
    public void setId(String id)
    {
        this._id = id;
    }

    /**
     * @param imageList the _imageList to set
     */
    public void setImageList(List<String> imageList)
    {
        _imageList = imageList;

        // Only a non-empty list is serialized. For a null or empty list, the cache takes the new
        // value and _imageIdsBin is cleared.
        if (imageList != null && !imageList.isEmpty())
        {
            // Passes Object.class as the second argument, while setParts uses the one-argument
            // overload.
            _imageIdsBin = FastSerializer.toByteArray(imageList, Object.class);
        }
        else
        {
            _imageIdsBin = null;
        }

    }

    public void setIssue(Issue issue)
    {
        _issue = issue;
    }

    /**
     * @param kind the _kind to set
     */
    public void setKind(SourceKind kind)
    {
        this._kind = kind;
    }

    /**
     * @param manifestId the _manifestId to set
     */
    public void setManifestId(String manifestId)
    {
        this._manifestId = manifestId;
    }

    public void setParts(List<ZavePart> _parts)
    {
        // The _parts cache takes the new value. A null or empty argument clears _zavePartsBin.
        this._parts = _parts;
        if (_parts != null && !_parts.isEmpty())
        {
            this._zavePartsBin = FastSerializer.toByteArray(_parts);
        }
        else
        {
            this._zavePartsBin = null;
        }
    }

    /**
     * @param resolution the _resolution to set
     */
    public void setResolution(String resolution)
    {
        this._resolution = resolution;
    }

    /**
     * @param screenDensity the _screenDensity to set
     */
    public void setScreenDensity(SourceScreenDensity screenDensity)
    {
        this._screenDensity = screenDensity;
    }

    /**
     * @param screenDiagonal the _screenDiagonal to set
     */
    public void setScreenDiagonal(float screenDiagonal)
    {
        this._screenDiagonal = screenDiagonal;
    }

    /**
     * @param screenSize the _screenSize to set
     */
    public void setScreenSize(SourceScreenSize screenSize)
    {
        this._screenSize = screenSize;
    }

    public void setTest(boolean test)
    {
        this._test = test;
    }

    /**
     * @param type the _type to set
     */
    public void setType(SourceType type)
    {
        this._type = type;
    }

    /**
     * @param url the _url to set
     */
    public void setUrl(String url)
    {
        this._url = url;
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
        return "{Source - id:" + _id + " version:" + _version + " url:" + _url + " type:" + _type + " kind:" + _kind + "}";
    }

    /**
     * Update the current source information with another {@link Source}.
     * 
     * @param source where to get information.
     */
    public void updateSource(Source source)
    {
        // source must have a non-null issue, because the internal id is rebuilt from its issue id
        // rather than copied.
        _internalId = getInternalId(source.getIssue().getId(), source.getId());
        _issue = source.getIssue();
        _id = source.getId();
        _version = source.getVersion();
        _url = source.getUrl();
        _test = source.isTest();
        _hash = source.getHash();
        _hashUBIH = source.getHashUBIH();
        _type = source.getType();
        _kind = source.getKind();
        _formatType = source.getFormatType();
        _screenDensity = source.getScreenDensity();
        _screenSize = source.getScreenSize();
        _screenDiagonal = source.getScreenDiagonal();
        _resolution = source.getResolution();
        _fileSize = source.getFileSize();
        _manifestId = source.getManifestId();
        // Raw fields are copied instead of going through getters and setters. The encrypted DRM is
        // therefore not encrypted a second time, and no serialization runs. The byte arrays and
        // list caches become shared with source, so changing a list in one changes it in the
        // other.
        _drm = source._drm;
        _imageIdsBin = source._imageIdsBin;
        _imageList = source._imageList;
        _zavePartsBin = source._zavePartsBin;
        _parts = source._parts;
    }

    /**
     * Serializable holder for a list of parts; it starts with an empty list, and setZaveParts
     * replaces the list reference as given.
     */
    protected static class ZavePartsSerializable implements Serializable
    {
        /**
         * Version of the class for serialization.
         */
        private static final long serialVersionUID = 1L;

        private List<ZavePart> _zaveParts = new ArrayList<ZavePart>();

        public ZavePartsSerializable()
        {
        }

        public List<ZavePart> getZaveParts()
        {
            return _zaveParts;
        }

        public void setZaveParts(List<ZavePart> _zaveParts)
        {
            this._zaveParts = _zaveParts;
        }
    }

}
