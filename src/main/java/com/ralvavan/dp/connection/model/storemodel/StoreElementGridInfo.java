/*
 * Reads a grid element's autofill flag, minimum element count, see-all button flag and label from
 * metadata, on top of the shared fields the base constructor parses. Missing keys fall back to
 * false, 10, true and an empty string respectively.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

public class StoreElementGridInfo extends StoreElementInfo {

    private boolean _autofill;
    private int _minNumberOfElements;
    private boolean _hasSeeAllButton;
    private String _label;

    /***
     * Constructor using metadata
     *
     * @param metadata Metadata
     */
    public StoreElementGridInfo(Context appContext, Map<String, Object> metadata) {
        super(appContext, metadata);

        // With null metadata this block is skipped, so the fields keep Java defaults that differ
        // from the metadata defaults. For example, minNumberOfElements is 0 rather than 10,
        // hasSeeAllButton is false rather than true, and the label is null.
        if (metadata != null) {

            String key = "autofill";
            boolean defaultValue = false;
            _autofill = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);

            key = "minNumberOfElements";
            int defaultIntValue = 10;
            _minNumberOfElements = CollectionsUtils.optIntFromMap(metadata, key, defaultIntValue);

            key = "hasSeeAllButton";
            // Unlike autofill, a missing hasSeeAllButton key means the button is shown.
            defaultValue = true;
            _hasSeeAllButton = CollectionsUtils.optBooleanFromMap(metadata, key, defaultValue);

            key = "label";
            String defaultStringValue = "";
            _label = CollectionsUtils.optStringFromMap(metadata, key, defaultStringValue);
        }
    }

    public String getLabel() {
        return _label;
    }

    public int getMinNumberOfElements() {
        return _minNumberOfElements;
    }

    /**
     * @return the _hasSeeAllButton
     */
    public boolean hasSeeAllButton() {
        return _hasSeeAllButton;
    }

    /**
     * @return the autofill
     */
    public boolean isAutofill() {
        return _autofill;
    }

    /**
     * @param autofill - the autofill to set
     */
    public void setAutofill(boolean autofill) {
        this._autofill = autofill;
    }

    /**
     * @param _hasSeeAllButton the _hasSeeAllButton to set
     */
    public void setHasSeeAllButton(boolean _hasSeeAllButton) {
        this._hasSeeAllButton = _hasSeeAllButton;
    }

    public void setLabel(String _label) {
        this._label = _label;
    }

    public void setMinNumberOfElements(int _minNumberOfElements) {
        this._minNumberOfElements = _minNumberOfElements;
    }
}
