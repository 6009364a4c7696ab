package com.ralvavan.dp.kioskkit.model;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.ralvavan.dp.connection.model.FeaturedItemInfo;
import com.ralvavan.utils.JSONUtils;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stored by ORMLite in the "FeaturedItem" table. The lists parsed from the id strings are caches,
 * not columns.
 */
@DatabaseTable(tableName = FeaturedItem.DB_TABLE_NAME)
public class FeaturedItem implements Serializable
{

    private static final long serialVersionUID = 1L;

    public static final String DB_TABLE_NAME = "FeaturedItem";

    public static final String ID_FIELD_NAME = "id";

    public static final String DATA_FIELD_NAME = "data";

    public static final String IMAGE_PHONE_LD_SOURCE_FIELD_NAME = "image_phone_ld_source";

    public static final String IMAGE_PHONE_HD_SOURCE_FIELD_NAME = "image_phone_hd_source";

    public static final String IMAGE_TABLET_LD_SOURCE_FIELD_NAME = "image_tablet_ld_source";

    public static final String IMAGE_TABLET_HD_SOURCE_FIELD_NAME = "image_tablet_hd_source";

    /**
     * The featured item identifier.
     */
    @DatabaseField(columnName = ID_FIELD_NAME, dataType = DataType.STRING, id = true)
    protected String _id;

    /**
     * The featured item informations.
     */
    @DatabaseField(columnName = DATA_FIELD_NAME, dataType = DataType.SERIALIZABLE)
    private InfoSerializable _infos;

    public static final String KEY_FIELD_NAME = "key";

    /**
     * The featured item key.
     */
    @DatabaseField(columnName = KEY_FIELD_NAME, dataType = DataType.STRING)
    protected String _key;

    public static final String ITEM_ID_FIELD_NAME = "item_id";

    /**
     * The featured item item identifier.
     */
    @DatabaseField(columnName = ITEM_ID_FIELD_NAME, dataType = DataType.STRING)
    protected String _itemId;

    /**
     * This column name contains a space, so any raw SQL must quote it.
     */
    public static final String PUBLIC_IDENTIFIER_FIELD_NAME = "public identifier";

    /**
     * The featured item public identifier.
     */
    @DatabaseField(columnName = PUBLIC_IDENTIFIER_FIELD_NAME, dataType = DataType.STRING)
    protected String _publicIdentifier;

    public static final String START_DATE_FIELD_NAME = "start_date";

    /**
     * The featured item start date.
     */
    @DatabaseField(columnName = START_DATE_FIELD_NAME, dataType = DataType.DATE)
    protected Date _startDate;

    public static final String END_DATE_FIELD_NAME = "end_date";

    /**
     * The featured item end date.
     */
    @DatabaseField(columnName = END_DATE_FIELD_NAME, dataType = DataType.DATE)
    protected Date _endDate;

    /**
     * "index" is an SQL keyword, so raw SQL must quote this column.
     */
    public static final String INDEX_FIELD_NAME = "index";

    /**
     * The featured item index.
     */
    @DatabaseField(columnName = INDEX_FIELD_NAME, dataType = DataType.INTEGER)
    protected int _index;

    public static final String ENABLED_FIELD_NAME = "enabled";

    /**
     * Indicates if the featured item is enabled or not.
     */
    @DatabaseField(columnName = ENABLED_FIELD_NAME, dataType = DataType.BOOLEAN)
    protected boolean _isEnabled;

    public static final String LINK_TYPE_FIELD_NAME = "link_type";

    /**
     * The featured item link type.
     */
    @DatabaseField(columnName = LINK_TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected FeaturedItemInfo.FeaturedItemLinkType _linkType;

    public static final String LINK_SOURCE_FIELD_NAME = "link_source";

    /**
     * The featured item link source.
     */
    @DatabaseField(columnName = LINK_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _linkSrc;

    public static final String MEDIA_TYPE_FIELD_NAME = "media_type";

    /**
     * The featured item media type.
     */
    @DatabaseField(columnName = MEDIA_TYPE_FIELD_NAME, dataType = DataType.ENUM_STRING)
    protected FeaturedItemInfo.FeaturedItemMediaType _mediaType;

    public static final String MEDIA_SOURCE_FIELD_NAME = "media_source";

    /**
     * The featured item media source.
     */
    @DatabaseField(columnName = MEDIA_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _mediaSrc;

    /**
     * This is a cache for _imageIdsString. A non-null list takes precedence over the string.
     */
    private List<String> _imageIdsList = null;

    public static final String IMAGE_IDS_FIELD_NAME = "imageIds";

    /**
     * The featured item image ids.
     */
    @DatabaseField(columnName = IMAGE_IDS_FIELD_NAME, dataType = DataType.STRING)
    private String _imageIdsString;

    /**
     * Holds a JSON array of ids, parsed on demand into _parallaxedBackgroundIdList.
     */
    public static final String PARALLAX_BACKGROUND_FIELD_NAME = "parallaxedBackgroundIds";

    @DatabaseField(columnName = PARALLAX_BACKGROUND_FIELD_NAME, dataType = DataType.STRING)
    private String _parallaxedBackgroundIdsString;

    private List<String> _parallaxedBackgroundIdList = null;

    public static final String PARALLAX_ELEMENT_FIELD_NAME = "parallaxElementIds";

    @DatabaseField(columnName = PARALLAX_ELEMENT_FIELD_NAME, dataType = DataType.STRING)
    private String _parallaxedElementIdsString;

    private List<String> _parallaxedElementIdsList;

    public static final String PARALLAX_ELEMENT_HTML_FIELD_NAME = "parallaxElementHtml";

    @DatabaseField(columnName = PARALLAX_ELEMENT_HTML_FIELD_NAME, dataType = DataType.STRING)
    private String _parallaxedElementHtml;

    public static final String IMAGE_SOURCE_FIELD_NAME = "image_source";

    /**
     * The featured item image source.
     */
    @DatabaseField(columnName = IMAGE_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imageSource;

    /**
     * The featured item image phone LD source.
     */
    @DatabaseField(columnName = IMAGE_PHONE_LD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imagePhoneLdSource;

    /**
     * The featured item image phone HD source.
     */
    @DatabaseField(columnName = IMAGE_PHONE_HD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imagePhoneHdSource;

    /**
     * The featured item image tablet LD source.
     */
    @DatabaseField(columnName = IMAGE_TABLET_LD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imageTabletLdSource;

    /**
     * The featured item image tablet HD source.
     */
    @DatabaseField(columnName = IMAGE_TABLET_HD_SOURCE_FIELD_NAME, dataType = DataType.STRING)
    protected String _imageTabletHdSource;

    public FeaturedItem()
    {
        // Used by ORMLite before it sets column values. The empty id and the empty info map mean a
        // new instance never has null here.
        _id = "";
        _infos = new InfoSerializable();
    }

    public FeaturedItem(@NonNull FeaturedItemInfo featuredItemInfo)
    {
        this._id = featuredItemInfo.getId();
        this._key = featuredItemInfo.getKey();
        this._itemId = featuredItemInfo.getItemId();
        this._publicIdentifier = featuredItemInfo.getPublicIdentifier();
        this._startDate = featuredItemInfo.getStartDate();
        this._endDate = featuredItemInfo.getEndDate();
        this._index = featuredItemInfo.getIndex();
        this._isEnabled = featuredItemInfo.isEnabled();
        this._linkType = featuredItemInfo.getLinkType();
        this._linkSrc = featuredItemInfo.getLinkSource();
        this._mediaType = featuredItemInfo.getMediaType();
        this._mediaSrc = featuredItemInfo.getMediaSrc();
        // Both the list and the string are copied. When the list is non-null, the getters use it
        // and the string is never parsed.
        this._imageIdsList = featuredItemInfo.getImageIdsList();
        this._imageIdsString = featuredItemInfo.getImageIdsString();
        this._parallaxedBackgroundIdList = featuredItemInfo.getParallaxBackgroundImageList();
        this._parallaxedBackgroundIdsString = featuredItemInfo.getParallaxBackgroundImageString();
        this._parallaxedElementIdsList = featuredItemInfo.getParallaxedElementIdsList();
        this._parallaxedElementIdsString = featuredItemInfo.getParallaxedElementIdsString();
        this._parallaxedElementHtml = featuredItemInfo.getParallaxedElementHtml();
        this._imageSource = featuredItemInfo.getImageSource();
        this._imagePhoneLdSource = featuredItemInfo.getPhoneLdImageSource();
        this._imagePhoneHdSource = featuredItemInfo.getPhoneHdImageSource();
        this._imageTabletLdSource = featuredItemInfo.getTabletLdImageSource();
        this._imageTabletHdSource = featuredItemInfo.getTabletHdImageSource();

        _infos = new InfoSerializable();
        // The info map is stored as given. If it is null, _infos.getData() returns null.
        _infos.setData(featuredItemInfo.getInfo());
    }

    /**
     * Gets the background image list of the featured item
     * <p>Returns the image source if available</p>
     * <p>Otherwise returns the image ids list</p>
     *
     * @return the background image list of the feature item
     */
    public List<String> getBackgroundImageList()
    {
        // A non-empty image source takes precedence and is returned as a one-element list; the
        // image id list is used only when there is none.
        if (!TextUtils.isEmpty(_imageSource))
        {
            List<String> imageSrcs = new ArrayList<>();
            imageSrcs.add(_imageSource);
            return imageSrcs;
        }
        else
        {
            return getImageIdsList();
        }
    }

    /**
     * The featured item end date
     */
    public Date getEndDate()
    {
        return _endDate;
    }

    /**
     * The featured item identifier
     */
    public String getId()
    {
        return _id;
    }

    /**
     * Gets the image id from the image source by parsing it with uri "id" parameter
     */
    public String getImageIdFromImageSource()
    {
        // Reads the "id" query parameter: a source whose query holds id=42 gives "42". A source
        // without that parameter, or an empty or null source, gives null.
        return !TextUtils.isEmpty(_imageSource) ? Uri.parse(_imageSource).getQueryParameter("id") : null;
    }

    /**
     * The featured item image ids list
     */
    public List<String> getImageIdsList()
    {
        if (_imageIdsList == null)
        {
            // Unlike Category, an empty string also gives an empty list, and so does "null" in any
            // case.
            _imageIdsList = !TextUtils.isEmpty(_imageIdsString) && !_imageIdsString.equalsIgnoreCase("null") ? JSONUtils.createListFromJsonArray(_imageIdsString) : new ArrayList<String>();
        }
        return _imageIdsList;
    }

    /**
     * The featured item source image
     */
    @Deprecated
    public String getImageSource()
    {
        return _imageSource;
    }

    /**
     * The featured item index
     */
    public int getIndex()
    {
        return _index;
    }

    /**
     * The featured item item identifier
     */
    public String getItemId()
    {
        return _itemId;
    }

    /**
     * The featured item link source
     */
    public String getLinkSource()
    {
        return _linkSrc;
    }

    /**
     * The featured item link type
     */
    public FeaturedItemInfo.FeaturedItemLinkType getLinkType()
    {
        return _linkType;
    }

    /**
     * Gets the featured item media source
     */
    public String getMediaSrc()
    {
        return _mediaSrc;
    }

    /**
     * Gets the featured item media type
     */
    public FeaturedItemInfo.FeaturedItemMediaType getMediaType()
    {
        return _mediaType;
    }

    public List<String> getParallaxedBackgroundIdList()
    {
        if (_parallaxedBackgroundIdList == null)
        {
            // The string is kept after parsing, so this column is still written when the object is
            // saved.
            _parallaxedBackgroundIdList = (!TextUtils.isEmpty(_parallaxedBackgroundIdsString) && !_parallaxedBackgroundIdsString.equalsIgnoreCase("null")) ? JSONUtils.createListFromJsonArray(_parallaxedBackgroundIdsString) : new ArrayList<>();
        }
        return _parallaxedBackgroundIdList;
    }

    public String getParallaxedElementHtml()
    {
        return _parallaxedElementHtml;
    }

    public List<String> getParallaxedElementIdsList()
    {
        if (_parallaxedElementIdsList == null)
        {
            _parallaxedElementIdsList = (!TextUtils.isEmpty(_parallaxedElementIdsString) && !_parallaxedElementIdsString.equalsIgnoreCase("null")) ? JSONUtils.createListFromJsonArray(_parallaxedElementIdsString) : new ArrayList<>();
        }
        return _parallaxedElementIdsList;
    }

    /**
     * Gets the featured item phone HD image source
     */
    public String getPhoneHdImageSource()
    {
        return _imagePhoneHdSource;
    }

    /**
     * Gets the featured item phone LD image source
     */
    public String getPhoneLdImageSource()
    {
        return _imagePhoneLdSource;
    }

    /**
     * The featured item public identifier
     */
    public String getPublicIdentifier()
    {
        return _publicIdentifier;
    }

    /**
     * The featured item start date
     */
    public Date getStartDate()
    {
        return _startDate;
    }

    /**
     * Gets the featured item tablet HD image source
     */
    public String getTabletHdImageSource()
    {
        return _imageTabletHdSource;
    }

    /**
     * Gets the featured item tablet LD image source
     */
    public String getTabletLdImageSource()
    {
        return _imageTabletLdSource;
    }

    /**
     * Indicates if the featured item is enabled
     */
    public boolean isEnabled()
    {
        return _isEnabled;
    }

    //-- SETTERS

    /**
     * Sets the featured item enable state
     */
    public void setEnabled(boolean enabled)
    {
        _isEnabled = enabled;
    }

    /**
     * Sets the featured item source image
     */
    @Deprecated
    public void setImageSource(String _imageSrc)
    {
        this._imageSource = _imageSrc;
    }

    /**
     * Sets the featured item index
     */
    public void setIndex(int index)
    {
        this._index = index;
    }

    /**
     * Sets the featured item link type
     */
    public void setLinkType(FeaturedItemInfo.FeaturedItemLinkType linkType)
    {
        this._linkType = linkType;
    }

    /**
     * Sets the featured item media type
     */
    public void setMediaType(FeaturedItemInfo.FeaturedItemMediaType mediaType)
    {
        _mediaType = mediaType;
    }

    @Override
    public String toString()
    {
        return "{FeaturedItem - id:" + this._id + "}";
    }

    //-- INNER CLASS

    protected static class InfoSerializable implements Serializable
    {

        private static final long serialVersionUID = 1L;

        /**
         * Starts empty, but setData can replace it with null.
         */
        private Map<String, Object> _data = new HashMap<String, Object>();

        public InfoSerializable()
        {
        }

        public Map<String, Object> getData()
        {
            return _data;
        }

        public void setData(Map<String, Object> data)
        {
            this._data = data;
        }
    }

}
