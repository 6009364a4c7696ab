/*
 * Holds the description of one downloadable content source: its location, hashes, type, kind,
 * format, target screen, size, image ids and parts. An instance is built in one of three ways:
 * from a string-keyed map by parseInfo, as a copy of another instance, or empty with defaults and
 * then filled through setters. The nested enums turn the map's string values into constants, and
 * each falls back to a fixed default when the value is missing or not recognised. parseInfo reads
 * the map's hash before it computes the combined content/title hash from it.
 */
package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.crypto.MD5;
import com.ralvavan.utils.zave.ZavePart;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressWarnings("UnusedDeclaration")
public class SourceInfo implements Serializable {

    private static String LOG_TAG = SourceInfo.class.getSimpleName();

    /**
     * Java serialization checks this fixed value, so changing it makes previously serialized
     * instances unreadable.
     */
    private static final long serialVersionUID = -6269226345399473104L;

    public enum SourceType {
        
        CONTENT, 
        PREVIEW;

        /**
         * Equals the number of constants, so 2 here.
         */
        public static final int Size = values().length;

        /**
         * Matching is exact and case-sensitive: only "PREVIEW" gives PREVIEW, while "preview",
         * null or any other value gives CONTENT.
         */
        public static SourceType parse(String type) {
            if ("PREVIEW".equals(type)) {
                return PREVIEW;
            }   // default value
            return CONTENT;
        }
    }

    public enum SourceKind {
        
        SINGLE_PART,
        MULTI_PART;

        public static final int Size = values().length;

        /**
         * Only the exact string "MULTI_PART" gives MULTI_PART; null, "" and any other value give
         * SINGLE_PART.
         */
        public static SourceKind parse(String type) {
            if ("MULTI_PART".equals(type)) {
                return MULTI_PART;
            }
            return SINGLE_PART;
        }
    }

    public enum SourceFormatType {

        AVEMAG, 
        AVEPDF,
        UNKNOW,
        AVECOMICS, 
        AVECOMICSANIMATED,
        AVEEPUB,
        EPUB;

        public static final int Size = values().length;

        /**
         * Matching needs the lowercase spelling, so "AVEMAG" or null give UNKNOW, which is also
         * the value the no-argument constructor sets.
         */
        public static SourceFormatType parse(String type) {
            if ("avemag".equals(type)) {
                return AVEMAG;
            } else if ("avepdf".equals(type)) {
                return AVEPDF;
            } else if ("avecomics".equals(type)) {
                return AVECOMICS;
            } else if ("avecomicsanimated".equals(type)) {
                return AVECOMICSANIMATED;
            } else if ("aveepub".equals(type)) {
                return AVEEPUB;
            } else if ("epub".equals(type)) {
                return EPUB;
            } else
                return UNKNOW;
        }
    }

    /**
     * Each constant pairs a dots-per-inch value with a scale factor equal to that value divided by
     * 160, for example 240 / 160 = 1.5 for HDPI.
     */
    public enum SourceScreenDensity {
        
        LDPI(120, 0.75f),
        MDPI(160, 1),
        HDPI(240, 1.5f),
        XHDPI(320, 2);

        public static final int Size = values().length;
        
        private int _dpiValue;
        private float _coeff;
        
        private SourceScreenDensity(int dpivalue, float coeff) {
            _dpiValue = dpivalue;
            _coeff = coeff;
        }
        
        public float getCoeff() {
            return _coeff;
        }
        
        public int getDpiValue() {
            return _dpiValue;
        }

        /**
         * Unrecognised input gives HDPI, while the no-argument constructor starts at LDPI, so a
         * map-built instance and an empty one default differently.
         */
        public static SourceScreenDensity parse(String type) {
            if ("ldpi".equals(type)) {
                return LDPI;
            } else if ("mdpi".equals(type)) {
                return MDPI;
            } else if ("hdpi".equals(type)) {
                return HDPI;
            } else if ("xhdpi".equals(type)) {
                return XHDPI;
            }
            return HDPI;    // hdpi is the default density
        }
        
    }

    public enum SourceScreenSize {
        
        SMALL,
        NORMAL,
        LARGE,
        XLARGE,
        XXLARGE;
        public static final int Size = values().length;

        /**
         * "2xlarge" maps to XXLARGE; anything unrecognised gives LARGE, whereas the no-argument
         * constructor sets NORMAL.
         */
        public static SourceScreenSize parse(String type) {
            if ("small".equals(type)) {
                return SMALL;
            }
            else if ("normal".equals(type)) {
                return NORMAL;
            }
            else if ("large".equals(type)) {
                return LARGE;
            }
            else if ("xlarge".equals(type)) {
                return XLARGE;
            }
            else if ("2xlarge".equals(type)) {
                return XXLARGE;
            }
            return LARGE;   // large is the default value
        }

    }

    protected String _id;

    protected String _url;
    
    protected boolean _test;

    protected String _hash;
    
    /**
     * Empty unless parseInfo had a non-empty content id, title id and hash to build it from.
     */
    protected String _hashUBIH;

    protected SourceType _type;

    protected SourceKind _kind;

    protected SourceFormatType _formatType;

    protected SourceScreenDensity _screenDensity;

    protected SourceScreenSize _screenSize;
    
    protected float _screenDiagonal;

    /**
     * -1 when the map has no "filesize" entry or the no-argument constructor was used.
     */
    protected long _fileSize;
    
    protected List<String> _imageIds;

    protected String _manifestId;

    protected String _drm;

    protected String _resolution;

    /**
     * When built by parseInfo, index 0 holds the part made from the whole source map and the parts
     * from "resources" follow it.
     */
    protected List<ZavePart> _parts;

    protected int _version;

    /**
     * Constructor SourceInfo
     */
    public SourceInfo() {
        // _resolution stays null and _version stays 0 here, while parseInfo would set "" and -1
        // when their keys are absent.
        _id = "";
        _url = "";
        _test = false;
        _hash = "";
        _hashUBIH = "";
        _type = SourceType.CONTENT;
        _kind = SourceKind.SINGLE_PART;
        _formatType = SourceFormatType.UNKNOW;
        _screenDensity = SourceScreenDensity.LDPI;
        _screenSize = SourceScreenSize.NORMAL;
        _imageIds = new ArrayList<>();
        _screenDiagonal = 0;
        _fileSize = -1;
        _manifestId = "";
        _drm = "";
        _parts = new ArrayList<>();
    }

    /**
     * The image ids go into a new list, but the parts list is taken as getParts returns it, which
     * for this class is the origin's own list, so adding or removing parts shows in both
     * instances.
     */
    public SourceInfo(SourceInfo originSource) {
        _id = originSource.getId();
        _url = originSource.getUrl();
        _test = originSource.isTest();
        _hash = originSource.getHash();
        _hashUBIH = originSource.getHashUBIH();
        _type = originSource.getType();
        _kind = originSource.getKind();
        _formatType = originSource.getFormatType();
        _screenDensity = originSource.getScreenDensity();
        _screenSize = originSource.getScreenSize();
        _screenDiagonal = originSource.getScreenDiagonal();
        _fileSize = originSource.getFileSize();
        _manifestId = originSource.getManifestId();
        _drm = originSource.getDRM();
        _resolution = originSource.getResolution();
        _parts = originSource.getParts();
        _imageIds = new ArrayList<>(originSource.getImageIds());
        _version = originSource.getVersion();
    }

    /**
     * Constructor SourceInfo
     * 
     * @param sourceInfo
     *            source info
     * @param contentId
     *            content id
     * @param titleId
     *            title id to generate hash id
     */
    public SourceInfo(Map<String, Object> sourceInfo, String contentId, String titleId) {
        // This calls Object's constructor, not the no-argument constructor above, so every field
        // value comes from parseInfo.
        super();
        parseInfo(sourceInfo, contentId, titleId);
    }

    public String getDRM() {
        return _drm;
    }

    public long getFileSize() {
        return _fileSize;
    }

    public SourceFormatType getFormatType() {
        return _formatType;
    }

    public String getHash() {
        return _hash;
    }
    /** Hash generated from content id + title id + hash. */
    public String getHashUBIH() {
        return _hashUBIH;
    }

    public String getId() {
        return _id;
    }

    /**
     * Returns the stored list itself, so changes made by callers change this instance.
     */
    public List<String> getImageIds() {
        return _imageIds;
    }

    public SourceKind getKind() {
        return _kind;
    }

    public String getManifestId() {
        return _manifestId;
    }

    public List<ZavePart> getParts() {
        return _parts;
    }

    public String getResolution() {
        return _resolution;
    }

    public SourceScreenDensity getScreenDensity() {
        return _screenDensity;
    }

    public float getScreenDiagonal() {
        return _screenDiagonal;
    }

    public SourceScreenSize getScreenSize() {
        return _screenSize;
    }

    public SourceType getType() {
        return _type;
    }

    public String getUrl() {
        return _url;
    }

    public int getVersion() {
        return _version;
    }
    
    public boolean isTest() {
        return _test;
    }

    /**
     * Fills every field from the map, using a default for each missing key, and then sets the
     * combined hash and the URL fallback. The hash must be read before the combined hash is built,
     * because that step checks and concatenates _hash.
     */
    @SuppressWarnings("unchecked")
    public void parseInfo(@NonNull Map<String, Object> sourceInfo, @NonNull String contentId, @NonNull String titleId) {
        _id = CollectionsUtils.optStringFromMap(sourceInfo, "id", "");
        _url = CollectionsUtils.optStringFromMap(sourceInfo, "url", "");
        _test = CollectionsUtils.optBooleanFromMap(sourceInfo, "test", false);
        _hash = CollectionsUtils.optStringFromMap(sourceInfo, "hash", "");
        _manifestId = CollectionsUtils.optStringFromMap(sourceInfo, "manifestId", "");
        _drm = CollectionsUtils.optStringFromMap(sourceInfo, "drm", "");
        _resolution = CollectionsUtils.optStringFromMap(sourceInfo, "resolution", "");
        _screenDiagonal = CollectionsUtils.optFloatFromMap(sourceInfo, "diagonal", 0);
        _fileSize = CollectionsUtils.optLongFromMap(sourceInfo, "filesize", -1);
        _version = CollectionsUtils.optIntFromMap(sourceInfo, "version", -1);
        // An empty list is given as the default, so a missing "images" key leaves _imageIds empty.
        List<Object> imagesId = new ArrayList<>();
        List<Object> imagesObjects = CollectionsUtils.optListFromMap(sourceInfo, "images", imagesId);
        _imageIds = new ArrayList<>();
        // Each element is turned into text with String.valueOf, so a number 42 becomes "42" and a
        // null element becomes "null".
        for (Object id : imagesObjects) {
            _imageIds.add(String.valueOf(id));
        }
        // Passing "" as the default sends a missing key to each enum's fallback branch.
        _kind = SourceKind.parse(CollectionsUtils.optStringFromMap(sourceInfo, "kind", ""));
        _type = SourceType.parse(CollectionsUtils.optStringFromMap(sourceInfo, "type", ""));
        _formatType = SourceFormatType.parse(CollectionsUtils.optStringFromMap(sourceInfo, "format", ""));
        _screenDensity = SourceScreenDensity.parse(CollectionsUtils.optStringFromMap(sourceInfo, "screenDensity", ""));
        _screenSize = SourceScreenSize.parse(CollectionsUtils.optStringFromMap(sourceInfo, "screenSize", ""));

        // A missing "resources" key yields an empty list, which createZaveParts turns into the
        // parts list.
        _parts = ZavePart.createZaveParts(CollectionsUtils.optHashMapListFromMap(sourceInfo, "resources",
                new ArrayList<>()));

        // The insert at index 0 requires the returned list to accept additions.
        if (_parts != null) {
            _parts.add(0, ZavePart.createFirstZavePart(sourceInfo));
        }

        _hashUBIH = "";
        // The combined hash is the MD5 of the plain concatenation; for content "c", title "t" and
        // hash "h" the input is "cth".
        if (!TextUtils.isEmpty(contentId) && !TextUtils.isEmpty(titleId) && !TextUtils.isEmpty(_hash)) {
            String hashgen = contentId + titleId + _hash;
            _hashUBIH = MD5.getHashString(hashgen);
        }

        // "source" serves as a second key for the URL and is read only when "url" was missing or
        // empty; if it is also absent, _url stays "".
        if (TextUtils.isEmpty(_url)) {
            _url = CollectionsUtils.optStringFromMap(sourceInfo, "source", _url);
        }
    }

    public void setDRM(String drm) {
        this._drm = drm;
    }

    public void setFileSize(long fileSize) {
        this._fileSize = fileSize;
    }

    public void setFormatType(SourceFormatType formatType) {
        this._formatType = formatType;
    }

    public void setHash(String hash) {
        this._hash = hash;
    }

    public void setId(String id) {
        this._id = id;
    }

    /**
     * Stores the caller's list by reference without copying it.
     */
    public void setImageIds(List<String> imageIds) {
        this._imageIds = imageIds;
    }

    public void setKind(SourceKind kind) {
        this._kind = kind;
    }

    public void setManifestId(String manifestId) {
        this._manifestId = manifestId;
    }
    
    public void setParts(List<ZavePart> parts) {
        _parts = parts;
    }

    public void setResolution(String resolution) {
        this._resolution = resolution;
    }

    public void setScreenDensity(SourceScreenDensity screenDensity) {
        this._screenDensity = screenDensity;
    }

    public void setScreenDiagonal(float screenDiagonal) {
        this._screenDiagonal = screenDiagonal;
    }

    public void setScreenSize(SourceScreenSize screenSize) {
        this._screenSize = screenSize;
    }

    public void setTest(boolean isTest) {
        this._test = isTest;
    }
    
    public void setType(SourceType type) {
        this._type = type;
    }

    public void setUrl(String url) {
        this._url = url;
    }

    public void setVersion(int version) {
        this._version = version;
    }
    
    @SuppressWarnings("nls")
    @Override
    public String toString() {
        // Only id, version, url, type and kind are shown; hashes, format and parts are left out.
        return "{" + "SourceInfo - id:" + _id + " version:" + _version + " url:" + _url + " type:" + _type + " kind:" + _kind
                + "}";
    }

}
