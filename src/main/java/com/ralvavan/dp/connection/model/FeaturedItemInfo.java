package com.ralvavan.dp.connection.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Model of a featured item parsed from a map stored under a given key. Compared with the
 * deprecated FeaturedItem, it adds parallax and web media, a category link and image ids, and it
 * parses link and media types strictly.
 */
public class FeaturedItemInfo {

    /**
     * Type of media.
     */
    public enum FeaturedItemMediaType {
        video, parallax, web, none
    }

    /**
     * Type of link.
     */
    public enum FeaturedItemLinkType {
        unknown, url, video, title, issue, category, custom, ave, none
    }

    /**
     * Id of the featured item
     */
    private String _id;

    /**
     * Public identifier.
     */
    private String _publicIdentifier;

    /**
     * Is featured item enabled ?
     */
    private boolean _isEnabled;

    /**
     * Infos of the featured item.
     */
    private Map<String, Object> _info;

    /**
     * The key of this featured item.
     */
    private String _key;

    /**
     * Id of the linked item
     */
    private String _itemId;

    /**
     * Index of the featured item.
     */
    private int _index;

    // Image data

    /**
     * Image element source.
     */
    private String _imageSource;

    /**
     * Image ids list when images are included.
     */
    private List<String> _imageIdsList;

    /**
     * Image ids string when images are included.
     */
    private String _imageIdsString;

    /**
     * Phone LD image element source.
     */
    private String _imagePhoneLdSource;

    /**
     * Phone HD image element source.
     */
    private String _imagePhoneHdSource;

    /**
     * Tablet LD image element source.
     */
    private String _imageTabletLdSource;

    /**
     * Tablet HD image element source.
     */
    private String _imageTabletHdSource;

    // Media

    /**
     * Media type.
     */
    private FeaturedItemMediaType _mediaType;

    /**
     * Media source.
     */
    private String _mediaSrc;

    // Parallax

    /**
     * Element ids list for a parallax.
     */
    private List<String> _parallaxedElementIdsList;
    /**
     * Element ids string for a parallax.
     */
    private String _parallaxedElementIdsString;
    /**
     * Parallax background image list.
     */
    private List<String> _parallaxBackgroundImageList;

    /**
     * Parallax background image string.
     */
    private String _parallaxBackgroundImageString;
    /**
     * Parallax element html for a parallax.
     */
    private String _parallaxedElementHtml;

    // Link

    /**
     * Link type.
     */
    private FeaturedItemLinkType _linkType;

    /**
     * Link source.
     */
    private String _linkSrc;

    // Dates

    /**
     * Featured item start date.
     */
    private Date _startDate;

    /**
     * Featured item end date.
     */
    private Date _endDate;

    @SuppressWarnings("unchecked")
    public FeaturedItemInfo(@NonNull Context context, @NonNull String key, @NonNull Map<String, Object> info) {
        super();

        this._info = info;
        this._key = key;

        // Parse common attributes
        this._id = CollectionsUtils.optStringFromMap(info, "id", null);
        this._publicIdentifier = CollectionsUtils.optStringFromMap(this._info, "publicIdentifier", null);
        this._isEnabled = CollectionsUtils.optBooleanFromMap(this._info, "enable", false);
        this._itemId = CollectionsUtils.optStringFromMap(this._info, "itemId", null);
        this._index = CollectionsUtils.optIntFromMap(this._info, "index", 0);

        // Parse link
        HashMap<String, Object> link = CollectionsUtils.optHashMapFromMap(this._info, "link", new HashMap<String, Object>());
        // valueOf is case-sensitive and throws IllegalArgumentException for text that is not a
        // constant name, such as "URL" or "". An unexpected link type therefore aborts
        // construction, while a missing type gives none.
        this._linkType = FeaturedItemLinkType.valueOf(CollectionsUtils.optStringFromMap(link, "type", FeaturedItemLinkType.none.toString()));
        this._linkSrc = CollectionsUtils.optStringFromMap(link, "src", null);

        // Parse media
        HashMap<String, Object> media = CollectionsUtils.optHashMapFromMap(this._info, "media", new HashMap<String, Object>());
        // Parsed just as strictly. There is no unknown media type, so any text other than video,
        // parallax, web or none throws.
        this._mediaType = FeaturedItemMediaType.valueOf(CollectionsUtils.optStringFromMap(media, "type", FeaturedItemMediaType.none.toString()));

        // A parallax needs at least two src entries: the first is the background and the second is
        // the parallaxed element. With fewer entries, every parallax field stays null.
        if (_mediaType.equals(FeaturedItemMediaType.parallax)) {
            List<HashMap<String, Object>> mediaSrc = CollectionsUtils.optHashMapListFromMap(media, "src", new ArrayList<HashMap<String, Object>>());

            if (mediaSrc.size() >= 2) {
                HashMap<String, Object> mediaSrcImage = mediaSrc.get(0);
                HashMap<String, Object> mediaSrcElement = mediaSrc.get(1);

                String mediaSrcImageType = CollectionsUtils.optStringFromMap(mediaSrcImage, "type", "");

                // The background is used only when its type is "image". The same value is read
                // both as a list and as a string.
                if (mediaSrcImageType.equals("image")) {
                    this._parallaxBackgroundImageList = CollectionsUtils.optStringListFromMap(mediaSrcImage, "value", new ArrayList<String>());
                    this._parallaxBackgroundImageString = CollectionsUtils.optStringFromMap(mediaSrcImage, "value", null);
                }

                String mediaSrcElementType = CollectionsUtils.optStringFromMap(mediaSrcElement, "type", "");

                if (mediaSrcElementType.equals("image")) {
                    this._parallaxedElementIdsList = CollectionsUtils.optStringListFromMap(mediaSrcElement, "value", new ArrayList<String>());
                    this._parallaxedElementIdsString = CollectionsUtils.optStringFromMap(mediaSrcElement, "value", null);
                }

                // The element may be image ids or HTML; any other type leaves both unset. HTML
                // defaults to an empty string when its value is missing.
                if (mediaSrcElementType.equals("text/html")) {
                    this._parallaxedElementHtml = CollectionsUtils.optStringFromMap(mediaSrcElement, "value", "");
                }
            }
        }

        // A missing or empty src leaves _mediaSrc null rather than empty.
        if (this._mediaType.equals(FeaturedItemMediaType.video) || this._mediaType.equals(FeaturedItemMediaType.web)) {
            String src = CollectionsUtils.optStringFromMap(media, "src", "");
            if (!src.isEmpty()) {
                this._mediaSrc = src;
            }
        }

        // Parse images, given either as ids or as typed sources
        List images = CollectionsUtils.optListFromMap(this._info, "images", new ArrayList<Object>());
        // The first entry decides the format for the whole list: strings mean image ids, and maps
        // mean typed sources. Later entries are not checked against it; in the map branch, a
        // non-map entry throws ClassCastException. With ids, no typed source is set, so the
        // selection below has only nulls to choose from.
        if (!images.isEmpty()) {
            Object imageObject = images.get(0);
            if (imageObject instanceof String) {
                this._imageIdsList = (List<String>) images;
                this._imageIdsString = CollectionsUtils.optStringFromMap(this._info, "images", null);
            } else if (imageObject instanceof Map) {
                for (Object object : images) {
                    Map<String, Object> image = (Map<String, Object>) object;
                    String src = CollectionsUtils.optStringFromMap(image, "src", null);
                    // A repeated type overwrites earlier ones, so the last one wins. An entry
                    // without src clears that type's source, and unrecognised types are ignored.
                    if (image.containsKey("type")) {
                        String type = CollectionsUtils.optStringFromMap(image, "type", "");
                        if (type.contentEquals("phone-LD")) {
                            this._imagePhoneLdSource = src;
                        } else if (type.contentEquals("phone-HD")) {
                            this._imagePhoneHdSource = src;
                        } else if (type.contentEquals("tablet-LD")) {
                            this._imageTabletLdSource = src;
                        } else if (type.contentEquals("tablet-HD")) {
                            this._imageTabletHdSource = src;
                        }
                    }
                }
            }
        }

        // Own form factor first, and HD first at DENSITY_HIGH (240) or more. For example, a tablet
        // at 160 with only phone images gets phone HD before phone LD.
        int density = DeviceUtils.getDensity(context);
        if (DeviceUtils.getDeviceType(context) == DeviceUtils.DeviceType.PHONE) {
            if (density >= DisplayMetrics.DENSITY_HIGH) {
                this._imageSource = StringUtils.firstNonNullOrEmpty(this._imagePhoneHdSource,
                        this._imagePhoneLdSource, this._imageTabletLdSource, this._imageTabletHdSource);
            } else {
                this._imageSource = StringUtils.firstNonNullOrEmpty(this._imagePhoneLdSource,
                        this._imagePhoneHdSource, this._imageTabletLdSource, this._imageTabletHdSource);
            }
        } else {
            if (density >= DisplayMetrics.DENSITY_HIGH) {
                this._imageSource = StringUtils.firstNonNullOrEmpty(this._imageTabletHdSource,
                        this._imageTabletLdSource, this._imagePhoneHdSource, this._imagePhoneLdSource);
            } else {
                this._imageSource = StringUtils.firstNonNullOrEmpty(this._imageTabletLdSource,
                        this._imageTabletHdSource, this._imagePhoneHdSource, this._imagePhoneLdSource);
            }
        }

        // Parse dates
        long startDate = CollectionsUtils.optLongFromMap(this._info, "startDate", -1L);
        // -1 marks an absent timestamp, so a stored value of exactly -1 ms also leaves the date
        // null. Values are milliseconds since the epoch.
        if (startDate != -1) {
            this._startDate = new Date(startDate);
        }

        long endDate = CollectionsUtils.optLongFromMap(this._info, "endDate", -1L);
        if (endDate != -1) {
            this._endDate = new Date(endDate);
        }
    }

    /**
     * Getter for {@link #_endDate}
     *
     * @return end date
     */
    public Date getEndDate() {
        return this._endDate;
    }

    /**
     * Getter for {@link #_id}
     *
     * @return id
     */
    public String getId() {
        return this._id;
    }

    /**
     * Getter for {@link #_imageIdsList}
     *
     * @return image ids
     */
    public List<String> getImageIdsList() {
        // Null unless the images were given as ids. The list is the one held in the info map, not
        // a copy.
        return this._imageIdsList;
    }

    /**
     * Getter for {@link #_imageIdsString}
     *
     * @return image ids
     */
    public String getImageIdsString() {
        return this._imageIdsString;
    }

    /**
     * Getter for {@link #_imageSource}
     *
     * @return image source
     */
    public String getImageSource() {
        return this._imageSource;
    }

    /**
     * Getter for {@link #_index}
     *
     * @return index
     */
    public int getIndex() {
        return this._index;
    }

    /**
     * Getter for {@link #_info}
     *
     * @return infos
     */
    public Map<String, Object> getInfo() {
        return this._info;
    }

    /**
     * Getter for {@link #_itemId}
     *
     * @return item id
     */
    public String getItemId() {
        return this._itemId;
    }

    /**
     * Getter for {@link #_key}
     *
     * @return the key of the featured item
     */
    public String getKey() {
        return _key;
    }

    /**
     * Getter for {@link #_linkSrc}
     *
     * @return link source
     */
    public String getLinkSource() {
        return this._linkSrc;
    }

    /**
     * Getter for {@link #_linkType}
     *
     * @return link type
     */
    public FeaturedItemLinkType getLinkType() {
        return this._linkType;
    }

    /**
     * Getter for {@link #_mediaSrc}
     *
     * @return media source
     */
    public String getMediaSrc() {
        return this._mediaSrc;
    }

    /**
     * Getter for {@link #_mediaType}
     *
     * @return media type
     */
    public FeaturedItemMediaType getMediaType() {
        return this._mediaType;
    }

    /**
     * Getter for {@link #_parallaxBackgroundImageList}
     *
     * @return parallax's background image list
     */
    public List<String> getParallaxBackgroundImageList() {
        return this._parallaxBackgroundImageList;
    }

    /**
     * Getter for {@link #_parallaxBackgroundImageString}
     *
     * @return parallax's background image string
     */
    public String getParallaxBackgroundImageString() {
        return this._parallaxBackgroundImageString;
    }

    /**
     * Getter for {@link #_parallaxedElementHtml}
     *
     * @return parallaxed element html of the parallax
     */
    public String getParallaxedElementHtml() {
        return this._parallaxedElementHtml;
    }

    /**
     * Getter for {@link #_parallaxedElementIdsList}
     *
     * @return parallaxed element ids of the parallax
     */
    public List<String> getParallaxedElementIdsList() {
        return this._parallaxedElementIdsList;
    }

    /**
     * Getter for {@link #_parallaxedElementIdsString}
     *
     * @return parallaxed element ids of the parallax
     */
    public String getParallaxedElementIdsString() {
        return this._parallaxedElementIdsString;
    }

    /**
     * Getter for {@link #_imagePhoneHdSource}
     *
     * @return phone HD image source
     */
    public String getPhoneHdImageSource() {
        return this._imagePhoneHdSource;
    }

    /**
     * Getter for {@link #_imagePhoneLdSource}
     *
     * @return phone LD image source
     */
    public String getPhoneLdImageSource() {
        return this._imagePhoneLdSource;
    }

    /**
     * Getter for {@link #_publicIdentifier}
     *
     * @return public identifier
     */
    public String getPublicIdentifier() {
        return this._publicIdentifier;
    }

    /**
     * Getter for {@link #_startDate}
     *
     * @return start date
     */
    public Date getStartDate() {
        return this._startDate;
    }

    /**
     * Getter for {@link #_imageTabletHdSource}
     *
     * @return tablet HD image source
     */
    public String getTabletHdImageSource() {
        return this._imageTabletHdSource;
    }

    /**
     * Getter for {@link #_imageTabletLdSource}
     *
     * @return tablet LD image source
     */
    public String getTabletLdImageSource() {
        return this._imageTabletLdSource;
    }

    /**
     * Getter for {@link #_isEnabled}
     *
     * @return is enabled
     */
    public boolean isEnabled() {
        return this._isEnabled;
    }

    /**
     * Setter for {@link #_isEnabled}
     *
     * @param enabled the boolean to change
     */
    public void setEnabled(boolean enabled) {
        this._isEnabled = enabled;
    }

}
