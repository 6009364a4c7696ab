/*
 * Turns one featured-item entry, given as a string-keyed map, into typed fields: ids, an enabled
 * flag, an index, a link, a media reference, four per-resolution image sources and start and end
 * dates. All parsing happens once in the constructor, which also picks one image source for the
 * running device from its type and screen density. Parsing is forgiving: a missing key, a wrong
 * type or an unparsable number leaves a default rather than failing. After construction, callers
 * may override a few fields and push visibility changes, which are relayed to one registered
 * listener.
 */
package com.ralvavan.dp.connection.model;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.StringUtils;

import java.util.Date;
import java.util.List;
import java.util.Map;

@Deprecated
public class FeaturedItem {

    private String _id;
    private String _publicIdentifier;
    private boolean _isEnabled;
    /**
     * Keeps the same map reference the constructor received; getInfos returns it as is.
     */
    private Map<String, Object> _infos;
    /**
     * Never read from the map; it stays false until setIsVisible is called.
     */
    private boolean _isVisible;
    private FeaturedItemListener _featuredItemListener;

    private String _itemId;
    private int _index;

    private FeaturedItemLinkType _linkType;
    private String _linkSrc;

    private FeaturedItemMediaType _mediaType;
    private String _mediaSrc;

    private String _imageSource;
    private String _imagePhoneLdSource;
    private String _imagePhoneHdSource;
    private String _imageTabletLdSource;
    private String _imageTabletHdSource;

    /**
     * Both stay null unless the map holds a parsable timestamp other than -1.
     */
    private Date _startDate;
    private Date _endDate;

    private static String LOG_TAG = "FeaturedItem";

    /**
     * Map keys the constructor reads from the top-level map and from the nested link, media and
     * image maps.
     */
    private static String ID_KEY = "id";
    private static String PUBLIC_ID_KEY = "publicIdentifier";
    private static String ENABLE_KEY = "enable";
    private static String ITEM_ID_KEY = "itemId";
    private static String IMAGES_KEY = "images";
    private static String START_DATE_KEY = "startDate";
    private static String END_DATE_KEY = "endDate";
    private static String INDEX_KEY = "index";
    private static String LINK_KEY = "link";
    private static String MEDIA_KEY = "media";
    private static String SRC_KEY = "src";
    private static String TYPE_KEY = "type";

    private static String LINK_TYPE_URL = "url";
    private static String LINK_TYPE_VIDEO = "video";
    private static String LINK_TYPE_TITLE = "title";
    private static String LINK_TYPE_ISSUE = "issue";
    private static String LINK_TYPE_CUSTOM = "custom";
    private static String LINK_TYPE_AVE = "ave";
    private static String LINK_TYPE_NONE = "none";

    private static String MEDIA_TYPE_VIDEO = "video";

    /**
     * Image "type" tags that route each image's src into one of the four per-resolution fields.
     */
    private static String RES_PHONE_LD = "phone-LD";
    private static String RES_PHONE_HD = "phone-HD";
    private static String RES_TABLET_LD = "tablet-LD";
    private static String RES_TABLET_HD = "tablet-HD";

    /**
     * Receives the new visibility flag each time setIsVisible is called on the item it is
     * registered with.
     */
    public interface FeaturedItemListener {
        void onFeaturedItemVisible(boolean visible);
    }

    @Deprecated
    public enum FeaturedItemLinkType {
        unknown, url, video, title, issue, custom, ave, none
    }

    @Deprecated
    public enum FeaturedItemMediaType {
        unknown, video, none
    }


    /**
     * With a null map every field keeps its Java default, so the link and media types stay null
     * rather than none, the index is 0 and the item is disabled.
     */
    @SuppressWarnings("unchecked")
    public FeaturedItem(Context context, Map<String, Object> infos) {
        super();

        this._infos = infos;

        if (this._infos != null) {

            // A key that is present but mapped to null gives the text "null" here, because
            // String.valueOf is applied to the object.
            if (this._infos.containsKey(ID_KEY)) {
                this._id = String.valueOf(this._infos.get(ID_KEY));
            }

            if (this._infos.containsKey(PUBLIC_ID_KEY)) {
                this._publicIdentifier = String.valueOf(this._infos.get(PUBLIC_ID_KEY));
            }

            if (this._infos.containsKey(ENABLE_KEY)) {
                // Parsed from the value's text form, so only a case-insensitive "true" enables the
                // item; "yes", "1" or null all give false.
                this._isEnabled = Boolean.valueOf(String.valueOf(this._infos.get(ENABLE_KEY)));
            }

            if (this._infos.containsKey(ITEM_ID_KEY)) {
                this._itemId = String.valueOf(this._infos.get(ITEM_ID_KEY));
            }

            // Parse failures, including a null value, fall back to 0; for example "3" gives 3 and
            // "abc" gives 0.
            this._index = 0;
            if (this._infos.containsKey(INDEX_KEY)) {
                try {
                    this._index = Integer.valueOf(String.valueOf(this._infos.get(INDEX_KEY)));
                } catch (Exception e) {
                    this._index = 0;
                }
            }

            Map<String, Object> link = null;
            // A link value that is not a Map fails the cast; it is logged and then handled as if
            // the key were absent.
            try {
                if (this._infos.containsKey(LINK_KEY)) {
                    link = (Map<String, Object>) this._infos.get(LINK_KEY);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "error on link parse (" + this._infos.get(LINK_KEY) + ") : " + e.getMessage());
                link = null;
            }

            // An absent or unreadable link gives type none, but a link map without a "type" key
            // leaves the type null, and a null type value maps to unknown.
            if (link != null) {

                if (link.containsKey(TYPE_KEY)) {
                    this._linkType = determineLinkType(link.get(TYPE_KEY) != null ? link.get(TYPE_KEY).toString() : null);
                }

                if (link.containsKey(SRC_KEY)) {
                    this._linkSrc = link.get(SRC_KEY).toString();
                }

            } else {
                this._linkType = FeaturedItemLinkType.none;
            }

            Map<String, Object> media = null;
            try {
                if (this._infos.containsKey(MEDIA_KEY)) {
                    media = (Map<String, Object>) this._infos.get(MEDIA_KEY);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "error on media parse (" + this._infos.get(MEDIA_KEY) + ") : " + e.getMessage());
                media = null;
            }

            if (media != null) {

                if (media.containsKey(TYPE_KEY)) {
                    // Same three outcomes as the link: no media map gives none, no "type" key
                    // leaves null, and any type other than "video" gives unknown.
                    this._mediaType = determineMediaType((String) media.get(TYPE_KEY));
                }

                if (media.containsKey(SRC_KEY)) {
                    this._mediaSrc = (String) media.get(SRC_KEY);
                }

            } else {
                this._mediaType = FeaturedItemMediaType.none;
            }

            // Each image entry with a String type matching one of the four tags sets that field; a
            // later entry with the same tag overwrites an earlier one, and an entry without src
            // sets its field to null.
            List<Map<String, Object>> images = null;
            try {
                if (this._infos.containsKey(IMAGES_KEY)) {
                    images = (List<Map<String, Object>>) this._infos.get(IMAGES_KEY);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "error on images parse (" + this._infos.get(IMAGES_KEY) + ") : " + e.getMessage());
                images = null;
            }

            if (images != null && images.size() > 0) {

                for (Map<String, Object> image : images) {

                    if (image != null) {
                        String src = null;
                        if (image.containsKey(SRC_KEY)) {
                            src = (String) image.get(SRC_KEY);
                        }

                        if (image.get(TYPE_KEY) instanceof String) {
                            if (((String) image.get(TYPE_KEY)).contentEquals(RES_PHONE_LD)) {
                                this._imagePhoneLdSource = src;
                            }

                            if (((String) image.get(TYPE_KEY)).contentEquals(RES_PHONE_HD)) {
                                this._imagePhoneHdSource = src;
                            }

                            if (((String) image.get(TYPE_KEY)).contentEquals(RES_TABLET_LD)) {
                                this._imageTabletLdSource = src;
                            }

                            if (((String) image.get(TYPE_KEY)).contentEquals(RES_TABLET_HD)) {
                                this._imageTabletHdSource = src;
                            }
                        }
                    }
                }
            }

            // Candidates are passed to StringUtils.firstNonNullOrEmpty in an order set by device
            // type and density: a phone at DENSITY_HIGH or above tries phone-HD, phone-LD,
            // tablet-LD, tablet-HD, while a lower-density phone starts with phone-LD. Tablets
            // start with their own two sizes instead. For example, a low-density phone whose item
            // has only a tablet-HD image reaches it as the last candidate.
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

            // Values are taken as milliseconds for java.util.Date; -1 doubles as the "absent"
            // marker, so a stored value of exactly -1 also yields no date.
            long startDate = -1;
            if (this._infos.containsKey(START_DATE_KEY)) {
                try {
                    startDate = Long.valueOf(String.valueOf(this._infos.get(START_DATE_KEY)));
                } catch (Exception e) {
                    startDate = -1;
                }
            }
            if (startDate != -1) {
                this._startDate = new Date(startDate);
            }

            long endDate = -1;
            if (this._infos.containsKey(END_DATE_KEY)) {
                try {
                    endDate = Long.valueOf(String.valueOf(this._infos.get(END_DATE_KEY)));
                } catch (Exception e) {
                    endDate = -1;
                }
            }
            if (endDate != -1) {
                this._endDate = new Date(endDate);
            }
        }
    }

    private static FeaturedItemLinkType determineLinkType(String linkType) {

        // Each comparison is case-sensitive and runs in turn with no early exit; the constants are
        // distinct, so at most one matches. Any other non-empty text, such as "URL", yields
        // unknown, and null or empty also yields unknown.
        FeaturedItemLinkType linkTypeEnum = FeaturedItemLinkType.unknown;

        if (!TextUtils.isEmpty(linkType)) {

            if (linkType.contentEquals(LINK_TYPE_URL)) {
                linkTypeEnum = FeaturedItemLinkType.url;
            }

            if (linkType.contentEquals(LINK_TYPE_VIDEO)) {
                linkTypeEnum = FeaturedItemLinkType.video;
            }

            if (linkType.contentEquals(LINK_TYPE_TITLE)) {
                linkTypeEnum = FeaturedItemLinkType.title;
            }

            if (linkType.contentEquals(LINK_TYPE_ISSUE)) {
                linkTypeEnum = FeaturedItemLinkType.issue;
            }

            if (linkType.contentEquals(LINK_TYPE_CUSTOM)) {
                linkTypeEnum = FeaturedItemLinkType.custom;
            }

            if (linkType.contentEquals(LINK_TYPE_AVE)) {
                linkTypeEnum = FeaturedItemLinkType.ave;
            }

            if (linkType.contentEquals(LINK_TYPE_NONE)) {
                linkTypeEnum = FeaturedItemLinkType.none;
            }
        }

        return linkTypeEnum;
    }

    /**
     * Only the exact text "video" maps to video; every other value, including null, empty or
     * "none", yields unknown.
     */
    private static FeaturedItemMediaType determineMediaType(String mediaType) {

        FeaturedItemMediaType mediaTypeEnum = FeaturedItemMediaType.unknown;

        if (!TextUtils.isEmpty(mediaType)) {

            if (mediaType.contentEquals(MEDIA_TYPE_VIDEO)) {
                mediaTypeEnum = FeaturedItemMediaType.video;
            }
        }

        return mediaTypeEnum;
    }

    /**
     * Does nothing when no listener is set; setting a listener later does not replay the current
     * flag.
     */
    private void performIsVisible() {
        if (this._featuredItemListener != null) {
            this._featuredItemListener.onFeaturedItemVisible(this._isVisible);
        }
    }

    public Date getEndDate() {
        return this._endDate;
    }

    public String getId() {
        return this._id;
    }

    public String getImageSource() {
        return this._imageSource;
    }

    public int getIndex() {
        return this._index;
    }

    public Map<String, Object> getInfos() {
        return this._infos;
    }

    public String getItemId() {
        return this._itemId;
    }

    public String getLinkSource() {
        return this._linkSrc;
    }

    public FeaturedItemLinkType getLinkType() {
        return this._linkType;
    }

    public String getMediaSrc() {
        return this._mediaSrc;
    }

    public FeaturedItemMediaType getMediaType() {
        return this._mediaType;
    }

    public String getPhoneHdImageSource() {
        return this._imagePhoneHdSource;
    }

    public String getPhoneLdImageSource() {
        return this._imagePhoneLdSource;
    }

    public String getPublicIdentifier() {
        return this._publicIdentifier;
    }

    public Date getStartDate() {
        return this._startDate;
    }

    public String getTabletHdImageSource() {
        return this._imageTabletHdSource;
    }

    public String getTabletLdImageSource() {
        return this._imageTabletLdSource;
    }

    public boolean isEnabled() {
        return this._isEnabled;
    }

    public boolean isVisible() {
        return this._isVisible;
    }

    public void setEnabled(boolean enabled) {
        this._isEnabled = enabled;
    }

    public void setFeaturedItemListener(FeaturedItemListener featuredItemListener) {
        this._featuredItemListener = featuredItemListener;
    }

    /**
     * Replaces the density-based choice made in the constructor; the four per-resolution fields
     * keep their parsed values.
     */
    public void setImageSource(String imageSource) {
        this._imageSource = imageSource;
    }

    public void setIndex(int index) {
        this._index = index;
    }

    /**
     * Notifies the listener on every call, even when the flag does not change.
     */
    public void setIsVisible(boolean isVisible) {
        this._isVisible = isVisible;
        this.performIsVisible();
    }

    public void setLinkType(FeaturedItemLinkType linkType) {
        this._linkType = linkType;
    }

    public void setMediaType(FeaturedItemMediaType mediaType) {
        this._mediaType = mediaType;
    }

}
