package com.ralvavan.dp.connection.model.storemodel;

import android.text.TextUtils;

import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.StringUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * One store layout, identified by key and locale. The constructors never fill the element list,
 * which stays null until setStoreElementInfoList is called.
 */
public class StoreModelInfo {

    /**
     * The id of the store.
     */
    protected String _id;

    /**
     * The key of the store.
     */
    protected String _key;

    /**
     * The name of the display.
     */
    protected String _displayName;

    /**
     * The store locale.
     */
    protected String _locale;

    /**
     * True if the store model is default.
     */
    protected boolean _default;

    /**
     * The data
     */
    protected List<StoreElementInfo> _storeElementInfoList;

    /**
     * True if the store has the localization switch
     */
    protected boolean _hasLocalisationsSwitch;

    // ========================================================================== //
    // ================================== LOGS ================================== //
    // ========================================================================== //

    private static String LOG_TAG = "StoreModelInfo";

    // ========================================================================== //
    // ================================ OVERRIDES =============================== //
    // ========================================================================== //

    @Override
    public String toString() {

        return "{" + LOG_TAG + " - id:" + _id + " displayName:" + _displayName + " default:" + _default + " locale:"
                + _locale + "}";
    }

    // =========================================================================
    // ===================================== CONSTRUCTORS
    // ======================================
    // =========================================================================

    /**
     * Constructor with store key.
     * 
     * @param storeModelKey
     *            - key
     * @param storeModelLocale
     *            - locale
     */
    public StoreModelInfo(String storeModelKey, String storeModelLocale) {

        // Fails fast on a null or empty key. The locale is not checked and may be null.
        if (TextUtils.isEmpty(storeModelKey))
            throw new RuntimeException("StoreModelInfo: StoreModelKey is null or empty");

        this._key = storeModelKey;
        this._locale = storeModelLocale;
        // The id depends only on key and locale, so two instances with the same pair get the same
        // id.
        this._id = generateStoreModelId(storeModelKey, storeModelLocale);
        this._displayName = "";
        this._default = false;
        this._hasLocalisationsSwitch = false;
    }

    /**
     * Constructor with a metadata.
     * 
     * @param metadata
     *            - metadata
     */
    public StoreModelInfo(Map<String, Object> metadata) {

        // With null metadata every field stays null or false, including the id.
        if (metadata != null) {

            // "hasLocalizationsSwitch" lives in a nested JSON string under "metadata", not in the
            // outer map. Every other key below comes from the outer map.
            String key = "metadata";
            String defaultValue = "";
            String metadataString = CollectionsUtils.optStringFromMap(metadata, key, defaultValue);
            Map<String, Object> metadataMap = JSONUtils.dictionaryWithJSONString(metadataString);
            // The data key is spelled with "z", unlike the field and accessor names.
            key = "hasLocalizationsSwitch";
            boolean defaultRDBoolean = false;
            _hasLocalisationsSwitch = CollectionsUtils.optBooleanFromMap(metadataMap, key, defaultRDBoolean);

            key = "displayName";
            defaultValue = "";
            _displayName = CollectionsUtils.optStringFromMap(metadata, key, defaultValue);

            key = "isDefault";
            defaultRDBoolean = false;
            _default = CollectionsUtils.optBooleanFromMap(metadata, key, defaultRDBoolean);

            key = "locale";
            // A missing "locale" falls back to the device language code, e.g. "fr" on a French
            // device, so the id can differ between devices.
            Locale defaultLocale = Locale.getDefault();
            _locale = CollectionsUtils.optStringFromMap(metadata, key, defaultLocale.getLanguage());

            key = "key";
            defaultValue = "";
            // Unlike the key constructor, an empty or missing key is not rejected here. The id is
            // then built from an empty key.
            _key = CollectionsUtils.optStringFromMap(metadata, key, defaultValue);

            _id = generateStoreModelId(_key, _locale);
        }
    }

    // =========================================================================
    // ======================================= METHODS
    // =======================================
    // =========================================================================

    /**
     * Pass all objects in parameter to this method, it will generate an id
     * 
     * @param objects
     *            - all string use to construct the storeModelId
     * @return store model id
     */
    private String generateStoreModelId(Object... objects) {

        // Passes a single space as the separator, with the values in argument order.
        return StringUtils.join(objects, " ");
    }

    /**
     * True if the store model is default.
     * 
     * @return true/false
     */
    public boolean getDefault() {

        return _default;
    }

    /**
     * Get the displayName.
     * 
     * @return the name
     */
    public String getDisplayName() {

        return _displayName;
    }

    /**
     * Get id of the store.
     * 
     * @return the id
     */
    public String getId() {

        return _id;
    }

    /**
     * Get the key.
     * 
     * @return the key
     */
    public String getKey() {

        return _key;
    }

    /**
     * Get the locale.
     * 
     * @return the locale
     */
    public String getLocale() {

        return _locale;
    }
    
    /**
     * Get the element info list
     * 
     * @return the {@link StoreElementInfo}
     */
    public List<StoreElementInfo> getStoreElementInfoList() {

        return _storeElementInfoList;
    }


    /**
     * @return the hasLocalisationsSwitch
     */
    public boolean hasLocalisationsSwitch() {

        return _hasLocalisationsSwitch;
    }

    /**
     * @param hasLocalisationsSwitch
     *            - the hasLocalisationsSwitch to set
     */
    public void setHasLocalisationsSwitch(boolean hasLocalisationsSwitch) {

        this._hasLocalisationsSwitch = hasLocalisationsSwitch;
    }

    /**
     * Set the store model info list
     * 
     * @param storeElementInfoList
     *            - the store model info list
     */
    public void setStoreElementInfoList(List<StoreElementInfo> storeElementInfoList) {

        this._storeElementInfoList = storeElementInfoList;
    }
}
