/*
 * Holds a card element's label, read from the label key with an empty-string default after the
 * base constructor parses the shared fields. With null metadata the label stays null instead of
 * empty, so callers get null from getLabel in that case.
 */
package com.ralvavan.dp.connection.model.storemodel;

import android.content.Context;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Map;

public class StoreElementCardInfo extends StoreElementInfo {

    private String _label;

    /***
     * Constructor using metadata
     * 
     * @param metadata - Metadata
     */
    public StoreElementCardInfo(Context appContext, Map<String, Object> metadata){
        super(appContext, metadata);
        
        if (metadata != null) {

            String key = "label";
            String defaultValue = "";
            _label = CollectionsUtils.optStringFromMap(metadata, key, defaultValue);
        }
    }
    
    /***
     * @return the _label
     */
    public String getLabel() {
        return _label;
    }

    /***
     * @param _label - the _label to set
     */
    public void setLabel(String _label) {
        this._label = _label;
    }
}
