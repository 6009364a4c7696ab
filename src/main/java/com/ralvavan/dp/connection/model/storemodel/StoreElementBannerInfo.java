/*
 * Builds a banner element's parallax settings from the store metadata map, after the base
 * constructor has read the shared fields such as id, type and render. The constructor reads the
 * hasParallax flag and then looks at the nested parallaxedElement map. An image type fills the id
 * list and its string form, and a text/html type fills the html string. Any parallax field still
 * null then gets an empty default. With null metadata, every field keeps its Java default.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StoreElementBannerInfo extends StoreElementInfo {

    /**
     * Read from the hasParallax key, but set to true whenever parallaxedElement is non-empty, even
     * when its type is neither image nor text/html.
     */
    private boolean _hasParallax;
    private List<String> _parallaxedElementIds;
    private String _parallaxedElementIdsString;
    private String _parallaxedElementHtml;

    /**
     * Constructor using metadata
     *
     * @param metadata Metadata
     */
    public StoreElementBannerInfo(Context appContext, Map<String, Object> metadata) {
        super(appContext, metadata);

        if (metadata != null) {

            _hasParallax = CollectionsUtils.optBooleanFromMap(metadata, "hasParallax", false);

            Map<String, Object> parallaxedElement = CollectionsUtils.optHashMapFromMap(metadata, "parallaxedElement", new HashMap<String, Object>());

            if (!parallaxedElement.isEmpty()) {

                String key = "type";
                String defaultValue = "";
                String elementType = CollectionsUtils.optStringFromMap(parallaxedElement, key, defaultValue);

                if (elementType.equals("image")) {

                    // The same value key is read twice, once as a string list for the ids and once
                    // as a plain string, so both fields describe one metadata entry.
                    key = "value";
                    List<String> listDefaultValue = new ArrayList<>();
                    _parallaxedElementIds = CollectionsUtils.optStringListFromMap(parallaxedElement, key, listDefaultValue);

                    key = "value";
                    defaultValue = "";
                    _parallaxedElementIdsString = CollectionsUtils.optStringFromMap(parallaxedElement, key, defaultValue);
                }

                if (elementType.equals("text/html")) {

                    key = "value";
                    defaultValue = "";
                    _parallaxedElementHtml = CollectionsUtils.optStringFromMap(parallaxedElement, key, defaultValue);
                }

                // A non-empty parallaxedElement overrides the hasParallax key: with hasParallax
                // false and type image, the flag still ends up true.
                _hasParallax = true;
            }

            // A text/html or unknown type leaves both id fields unassigned, so here they become an
            // empty list and an empty string. Resetting the string together with the list keeps
            // the two forms paired.
            if (_parallaxedElementIds == null) {

                _parallaxedElementIds = new ArrayList<>();
                _parallaxedElementIdsString = "";
            }

            if (_parallaxedElementHtml == null) {

                _parallaxedElementHtml = "";
            }
        }
    }

    /**
     * @return the _parallaxedElementHtml
     */
    public String getParallaxedElementHtml() {
        return _parallaxedElementHtml;
    }

    /**
     * @return the _parallaxedElementIds
     */
    public List<String> getParallaxedElementIds() {
        return _parallaxedElementIds;
    }

    /**
     * @return the _parallaxedElementIdsString
     */
    public String getParallaxedElementIdsString() {
        return _parallaxedElementIdsString;
    }

    /**
     * @return the hasParallax
     */
    public boolean hasParallax() {
        return _hasParallax;
    }

    /**
     * @param hasParallax value
     */
    public void setHasParallax(boolean hasParallax) {

        this._hasParallax = hasParallax;
    }

    /**
     * @param _parallaxedElementHtml value
     */
    public void setParallaxedElementHtml(String _parallaxedElementHtml) {
        this._parallaxedElementHtml = _parallaxedElementHtml;
    }

    /**
     * @param _parallaxedElementIds value
     */
    public void setParallaxedElementIds(List<String> _parallaxedElementIds) {
        this._parallaxedElementIds = _parallaxedElementIds;
    }

    /**
     * @param _parallaxedElementIdsString value
     */
    public void setParallaxedElementIdsString(String _parallaxedElementIdsString) {
        this._parallaxedElementIdsString = _parallaxedElementIdsString;
    }

}
