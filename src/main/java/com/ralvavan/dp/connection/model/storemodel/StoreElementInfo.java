package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.view.StoreModelUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Common model for one store element built from a metadata map. Subclasses call the metadata
 * constructor first, then read their own keys from the same map, and some then overwrite _render.
 */
public abstract class StoreElementInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Used to identify this item in a static way.
     */
    protected String _id;

    /**
     * Height of the element.
     */
    protected int _height;

    /**
     * The background color of the store element.
     */
    protected String _backgroundColor;

    /**
     * The extra fields data.
     */
    protected HashMap<String, Object> _extraFields;


    /**
     * The extra fields data as a string.
     */
    protected String _extraFieldsString;

    /**
     * True if the store element is hidden.
     */
    protected boolean _hidden;

    /**
     * Store element type.
     */
    protected StoreElementType _type;

    /**
     * Reference of the element.
     */
    protected String _reference;

    /**
     * List of reference for an item.
     */
    protected List<String> _references;

    /**
     * Reference string for an item.
     */
    protected String _referencesString;

    /**
     * Target of the element.
     */
    protected StoreElementTarget _target;

    /**
     * List of image.
     */
    protected List<String> _images;

    /**
     * Images
     */
    protected String _imagesString;

    /**
     * The position of the element.
     */
    private int _order;

    /**
     * True if the element is sticky.
     */
    protected boolean _sticky;


    /**
     * Metadata's true background color
     */
    protected boolean _hasBackgroundColor;


    /**
     * The content (useful for the banner such as image, video dimensions)
     */
    protected Content _content;

    /**
     * Content render
     */
    protected StoreElementRender _render;


    /**
     * unknown = 0; store = 1; category = 2; featured-item = 3; html-web = 4; video = 5; view = 6; issue = 7; title = 8; subscription = 9
     */
    public enum StoreElementType {

        /** Unknown type - default. **/
        UNKNOWN,
        /** Include a new store. **/
        STORE_MODEL,
        /** Include a CategoryItem. **/
        CATEGORY,
        /** Include an IssueItem. **/
        FEATURED_ITEM,
        /** Include an HTML Content. **/
        HTML_WEB,
        /** Include a video. **/
        VIDEO,
        /** Include a view. **/
        VIEW,
        /** Include an issue. **/
        ISSUE,
        /** Include a Title. **/
        TITLE,
        /** Include a subscription card. **/
        SUBSCRIPTION
    }

    /**
     * Store element target.
     */
    public enum StoreElementTarget {

        /** The link will be opened in the same window. **/
        _self,
        /** The link will be opened in a new window. **/
        _blank
    }

    /**
     * Store element render.
     */
    public enum StoreElementRender {

        /**
         * Constant names are matched exactly against the "render" string by valueOf, so renaming
         * one breaks parsing of existing data. "Banner" is the default when the key is missing.
         */
        List,
        Grid,
        Card,
        Banner,
        Pager,
        Native,
        Container
    }

    // ========================================================================== //
    // ================================== LOGS ================================== //
    // ========================================================================== //

    private static String LOG_TAG = "StoreElementInfo";

    // ========================================================================== //
    // ================================ OVERRIDES =============================== //
    // ========================================================================== //

    @Override
    public String toString() {
        // Reports the extra field count, or "null" when that map is unset.
        return "{" + LOG_TAG + " - id:" + _id + " height:" + _height + " type:" + _type + " metadata size:"
                + ((_extraFields == null) ? "null" : _extraFields.size()) + "}";
    }

    // =========================================================================
    // ====================================== CONSTRUCTORS
    // ======================================
    // =========================================================================

    /**
     * Simple Constructor.
     */
    protected StoreElementInfo() {

        // Sets only id and height. Every other field stays null, false or 0 until a setter is
        // called.
        _id = "";
        _height = 0;
    }

    /**
     * Constructor using metadata.
     * 
     * @param context - the application context
     * @param metadata
     *            - metadata
     */
    protected StoreElementInfo(Context context, Map<String, Object> metadata) {

        // With null metadata nothing is parsed, so all fields keep Java defaults, including a null
        // id.
        if (metadata != null) {

            String key = "id";
            String defaultValue = "";
            _id = CollectionsUtils.optStringFromMap(metadata, key, defaultValue);

            boolean hasGroundColorDefaultValue = false;
            _hasBackgroundColor = CollectionsUtils.optBooleanFromMap(metadata, "hasBackgroundColor",
                    hasGroundColorDefaultValue);

            String defaultColor = null;
            // The colour is read only when "hasBackgroundColor" is true. Otherwise it is null even
            // if "backgroundColor" is present.
            if (_hasBackgroundColor)
                _backgroundColor = getValidBackgroundColor(CollectionsUtils.optStringFromMap(metadata, "backgroundColor", defaultColor));
            else
                _backgroundColor = defaultColor;

            // The parsed height is in dips and is stored converted to pixels, so getHeight and
            // setHeight work in pixels.
            _height = Pixels.convertDipsToPixels(StoreModelUtils.parseHeights(context, metadata));
            // A zero height is only logged, not rejected.
            if(_height == 0){
                Log.d("Debug", "Warning " + LOG_TAG + ": Store element height is 0");
            }

            HashMap<String, Object> defaultMap = new HashMap<String, Object>();
            // "extraFields" is read twice, as a map and as its raw string, and both forms are
            // kept.
            _extraFields = CollectionsUtils.optHashMapFromMap(metadata, "extraFields", defaultMap);
            defaultValue = "";
            _extraFieldsString = CollectionsUtils.optStringFromMap(metadata, "extraFields", defaultValue);

            boolean defaultRDBoolean = false;
            _hidden = CollectionsUtils.optBooleanFromMap(metadata, "hidden", defaultRDBoolean);

            boolean defaultRDStBoolean = false;
            _sticky = CollectionsUtils.optBooleanFromMap(metadata, "sticky", defaultRDStBoolean);

            key = "type";
            defaultValue = "UNKNOWN";
            // valueOf needs the exact constant name, e.g. "FEATURED_ITEM". Any other string throws
            // IllegalArgumentException and aborts construction. A missing key gives UNKNOWN.
            _type = StoreElementType.valueOf(CollectionsUtils.optStringFromMap(metadata, key, defaultValue));

            key = "reference";
            defaultValue = "";
            _reference = CollectionsUtils.optStringFromMap(metadata, key, defaultValue);

            List<String> defaultRDList = new ArrayList<String>();
            // Like "extraFields", "references" is kept both as a list and as its raw string.
            _references = CollectionsUtils.optStringListFromMap(metadata, "references", defaultRDList);

            _referencesString = CollectionsUtils.optStringFromMap(metadata, "references", "");

            key = "target";
            defaultValue = "_self";
            // Accepts only the literal "_self" or "_blank", matching the constant names. Anything
            // else throws IllegalArgumentException.
            _target = StoreElementTarget.valueOf(CollectionsUtils.optStringFromMap(metadata, key, defaultValue));

            key = "images";
            List<String> defaultList = new ArrayList<String>();
            _images = CollectionsUtils.optStringListFromMap(metadata, key, defaultList);

            // "images" is likewise kept both as a list and as its raw string.
            _imagesString = CollectionsUtils.optStringFromMap(metadata, "images", "");

            // Content field
            _content = new Content();

            // Content is always created once metadata exists, so a missing "content" map still
            // yields a 0×0 Content rather than null.
            HashMap<String, Object> contentMap = new HashMap<String, Object>();

            key = "content";
            contentMap = CollectionsUtils.optHashMapFromMap(metadata, key, contentMap);

            // Width and height arrive in dips and are stored in pixels. Missing keys give 0.
            if(!contentMap.isEmpty()){

                int oieValue = 0;

                key = "width";
                oieValue = CollectionsUtils.optIntFromMap(contentMap, key, oieValue);
                _content.setWidth((Pixels.convertDipsToPixels(oieValue)));

                key = "height";
                // Reset so that a missing "height" defaults to 0 rather than to the width just
                // read.
                oieValue = 0;
                oieValue = CollectionsUtils.optIntFromMap(contentMap, key, oieValue);
                _content.setHeight((Pixels.convertDipsToPixels(oieValue)));
            }

            // Render field
            key = "render";
            defaultValue = "Banner";
            // Parsed by exact constant name; unknown strings throw IllegalArgumentException.
            // Container, native and pager subclasses replace this value afterwards.
            _render = StoreElementRender.valueOf(CollectionsUtils.optStringFromMap(metadata, key, defaultValue));
        }
    }

    // =========================================================================
    // ====================================== METHODS ======================================
    // =========================================================================

    private String getValidBackgroundColor(String color) {
        // Null or empty input is returned unchanged, so an absent colour stays null.
        if (!TextUtils.isEmpty(color)) {
            // A missing '#' is added before validation, e.g. "FF0000" becomes "#FF0000".
            String validColor = ((color.charAt(0) == '#') ? color : "#" + color);
            try {
                Color.parseColor(validColor);
                return validColor;
            } catch (IllegalArgumentException ex) {
                // Any string Color.parseColor rejects, such as one with the wrong number of hex
                // digits, falls back to white.
                return "#FFFFFF";
            }
        } else {
            return color;
        }
    }

    /**
     * Get the background color.
     * 
     * @return the background color
     */
    public String getBackgroundColor() {

        return _backgroundColor;
    }

    /**
     * @return content for banner view
     */
    public Content getContent() {

        return _content;
    }

    /**
     * Get the metadata extra fields.
     * 
     * @return extra fields
     */
    public HashMap<String, Object> getExtraFields() {

        return _extraFields;
    }

    /**
     * Get the metadata extra fields.
     *
     * @return extra fields
     */
    public String getExtraFieldsString() {

        return _extraFieldsString;
    }

    /**
     * Specifies a suggested height for the view.<br/>
     * 
     * @return height (in pixels)
     */
    public int getHeight() {

        return _height;
    }

    /**
     * Get the id.
     * 
     * @return the id
     */
    public String getId() {

        return _id;
    }

    /**
     * Get the images.
     * 
     * @return the images
     */
    public List<String> getImages() {

        return _images;
    }

    /**
     * Get the images as String.
     *
     * @return the images as String
     */
    public String getImagesString() {

        return _imagesString;
    }

    /**
     * @return the _order
     */
    public int getOrder() {

        // Never read from metadata. It stays 0 until setOrder is called.
        return _order;
    }

    /**
     * Get reference.
     *
     * @return the reference
     */
    public String getReference() {

        return _reference;
    }

    /**
     * Get reference.
     * 
     * @return the reference list
     */
    public List<String> getReferences() {

        return _references;
    }

    /**
     * Get reference as String.
     *
     * @return the references String
     */
    public String getReferencesString() {

        return _referencesString;
    }

    /**
     * Render of the store element.
     * 
     * @return the render
     */
    public StoreElementRender getRender() {

        return _render;
    }

    /**
     * Get the target.
     * 
     * @return the target
     */
    public StoreElementTarget getTarget() {

        return _target;
    }

    /**
     * Get the type.
     * 
     * @return the type
     */
    public StoreElementType getType() {

        return _type;
    }


    /**
     * Is there a background color ? (default false)
     *
     * @return boolean
     */
    public boolean hasBackgroundColor() {

        return _hasBackgroundColor;
    }

    /**
     * True if the store element is hidden (false by default).
     * 
     * @return false if the store element should be shown
     */
    public boolean isHidden() {

        return _hidden;
    }

    /**
     * Is the store element sticky ?
     * 
     * @return boolean
     */
    public boolean isSticky() {

        return _sticky;
    }

    /**
     * Sets the background color
     * 
     * @param backgroundColor
     *            the background of the elememt
     */
    public void setBackgroundColor(String backgroundColor) {

        this._backgroundColor = backgroundColor;
    }

    /**
     * Content for the view
     * 
     * @param content
     *            sizes for the view
     */
    public void setContent(Content content) {

        this._content = content;
    }

    /**
     * Set the extra fields
     * 
     * @param extraFields
     *            comes from the metadata
     */
    public void setExtraFields(HashMap<String, Object> extraFields) {

        this._extraFields = extraFields;
    }

    /**
     * Set the extra fields
     *
     * @param _extraFieldsString comes from the metadata
     */
    public void setExtraFieldsString(String _extraFieldsString) {

        this._extraFieldsString = _extraFieldsString;
    }

    /**
     * Sets the background color
     * 
     * @param hasBackgroundColor
     *            metdata's hasBackgroundColor value
     */
    public void setHasBackgroundColor(boolean hasBackgroundColor) {

        this._hasBackgroundColor = hasBackgroundColor;
    }

    /**
     * Set the height of this view.
     * 
     * @param height
     *            the height in pixels
     */
    public void setHeight(int height) {

        // Expects pixels, the same unit the metadata constructor stores.
        this._height = height;
    }

    /**
     * True to hide the store element.
     * 
     * @param hidden
     *            true to hide the store element
     */
    public void setHidden(boolean hidden) {

        this._hidden = hidden;
    }

    /**
     * Set the id.
     * 
     * @param id
     *            the id
     */
    public void setId(String id) {

        this._id = id;
    }

    /**
     * Set the images list.
     * 
     * @param images
     *            the images list
     */
    public void setImages(List<String> images) {

        this._images = images;
    }

    /**
     * Set the images String.
     *
     * @param _imagesString the images String
     */
    public void setImagesString(String _imagesString) {
        this._imagesString = _imagesString;
    }

    /**
     * Set the store element to be sticky.
     * 
     * @param sticky
     *            true to make the element sticky, false unless
     */
    public void setIsSticky(boolean sticky) {

        this._sticky = sticky;
    }

    /**
     * Set the affiliated store element order
     * 
     * @param order
     *            the order
     */
    public void setOrder(int order) {

        this._order = order;
    }

    /**
     * Set the reference.
     * 
     * @param reference
     *            the reference
     */
    public void setReference(String reference) {

        this._reference = reference;
    }

    /**
     * Set the relationships reference.
     * 
     * @param references
     *            the reference list
     */
    public void setReferences(List<String> references) {

        this._references = references;
    }

    /**
     * Set the relationships reference.
     *
     * @param referencesString the reference list
     */
    public void setReferencesString(String referencesString) {

        this._referencesString = referencesString;
    }

    /**
     * Render of the store element.
     * 
     * @param render
     *            The render of the store element
     */
    public void setRender(StoreElementRender render) {

        this._render = render;
    }

    public void setSticky(boolean sticky) {

        // Writes the same field as setIsSticky.
        this._sticky = sticky;
    }

    /**
     * Set the target.
     * 
     * @param target
     *            the target
     */
    public void setTarget(StoreElementTarget target) {

        this._target = target;
    }

    /**
     * Set the type.
     * 
     * @param type
     *            the type
     */
    public void setType(StoreElementType type) {

        this._type = type;
    }


    /**
     * Contains width and height of the content
     */
    public static class Content implements Serializable {

        private static final long serialVersionUID = 1L;

        /**
         * Holds pixels when filled by the metadata constructor. This class itself does no unit
         * conversion.
         */
        private int _width = 0;
        private int _height = 0;

        /**
         * Must be initialized with 0 value
         */
        public Content() {

            _width = 0;
            _height = 0;
        }

        /**
         * @param width value
         * @param height value
         */
        public Content(int width, int height) {

            _width = width;
            _height = height;
        }

        /**
         * @return height
         */
        public int getHeight() {

            return _height;
        }

        /**
         * @return width
         */
        public int getWidth() {

            return _width;
        }

        /**
         * @param height to set
         */
        public void setHeight(int height) {
            this._height = height;
        }

        /**
         * @param width to set
         */
        public void setWidth(int width) {

            this._width = width;
        }


    }
}
