/*
 * Reads a list element's see-all button flag, limit switch, limit value and label from metadata,
 * after the base constructor parses the shared fields. Missing keys give true, true, 0 and an
 * empty string respectively.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

public class StoreElementListInfo extends StoreElementInfo {

    private boolean _hasLimit;
    private int _limit;
    private boolean _hasSeeAllButton;
    private String _label;

    /***
     * Constructor using metadata
     *
     * @param metadata Metadata
     */
    public StoreElementListInfo(Context appContext, Map<String, Object> metadata) {
        super(appContext, metadata);

        // Skipped for null metadata, which leaves both flags false, the limit 0 and the label
        // null. This differs from the metadata defaults, where both flags are true.
        if (metadata != null) {

            //Retrieve the hasSeeAllButton
            String key = "hasSeeAllButton";
            boolean defaultBoolean = true;
            _hasSeeAllButton = CollectionsUtils.optBooleanFromMap(metadata, key, defaultBoolean);
            //Retrieve the hasLimit
            key = "hasLimit";
            defaultBoolean = true;
            _hasLimit = CollectionsUtils.optBooleanFromMap(metadata, key, defaultBoolean);
            //Retrieve the limit
            key = "limit";
            // With neither a hasLimit nor a limit key present, the element ends up with hasLimit
            // true together with a limit of 0.
            int defaultLimit = 0;
            _limit = CollectionsUtils.optIntFromMap(metadata, key, defaultLimit);

            key = "label";
            String defaultValue = "";
            _label = CollectionsUtils.optStringFromMap(metadata, key, defaultValue);
        }
    }

    public String getLabel() {
        return _label;
    }

    /**
     * @return the _limit
     */
    public int getLimit() {
        return _limit;
    }

    /**
     * @return the _hasLimit
     */
    public boolean hasLimit() {
        return _hasLimit;
    }

    /**
     * @return the hasSeeAllButton
     */
    public boolean hasSeeAllButton() {
        return _hasSeeAllButton;
    }

    public void setHasLimit(boolean _hasLimit) {
        this._hasLimit = _hasLimit;
    }

    public void setHasSeeAllButton(boolean hasSeeAllButton) {
        this._hasSeeAllButton = hasSeeAllButton;
    }

    public void setLabel(String _label) {
        this._label = _label;
    }

    /**
     * @param limit the _limit to set
     */
    public void setLimit(int limit) {
        this._limit = limit;
    }

}
