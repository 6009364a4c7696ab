package com.ralvavan.dp.connection.model;

import android.util.Log;

import com.ralvavan.utils.CollectionsUtils;

import java.util.Date;
import java.util.Map;

/**
 * This class is a data class representing information about an asset
 */
public class AssetInfo {
    public boolean _active = false;
    public String _applicationId;
    public String _applicationIdentifier;
    public int _count = 0;
    public Date _expirationDate;
    public String _id;
    public String _key;
    public int _limit = 0;
    public String _name;
    public boolean _pending = false;
    public Date _startDate;
    public String _titleIdentifier;

    /**
     * Parses a date from a unixtime timestamp string
     *
     * @param date the date, as a unixtime timestamp
     * @return a java.util.Date representing the given date, or null if a date can't be parsed from the given string
     */
    static Date parseDate(String date) {
        try {
            // we have to multiply the unix epoch time by 1000 to get
            // the date in milliseconds
            long dateInMs = Long.parseLong(date) * 1000;
            return new Date(dateInMs);
        } catch (Exception e) {
            Log.d("AssetInfo", "Can't parse date " + date);
            e.printStackTrace();

            return null;
        }
    }

    static int parseInt(String intString) {
        try {
            // Null or non-numeric text returns 0, so a missing count cannot be told apart from a
            // real zero.
            return Integer.parseInt(intString);
        } catch (Exception e) {
            Log.d("AssetInfo", "Can't parse int " + intString);
            e.printStackTrace();

            return 0;
        }
    }

    public static AssetInfo parseJSON(Map<String, Object> assetInfoJSON) {
        // Both "id" and "key" must be present, otherwise no AssetInfo is built.
        if (assetInfoJSON == null || !assetInfoJSON.containsKey("id") || !assetInfoJSON.containsKey("key")) {
            return null;
        }

        AssetInfo assetInfo = new AssetInfo();
        assetInfo._id = CollectionsUtils.optStringFromMap(assetInfoJSON, "id", "");
        assetInfo._key = CollectionsUtils.optStringFromMap(assetInfoJSON, "key", "");
        assetInfo._name = CollectionsUtils.optStringFromMap(assetInfoJSON, "name", "");
        // These casts run before parseDate and parseInt are called. A non-string value such as a
        // JSON number throws ClassCastException out of parseJSON instead of being caught there.
        assetInfo._startDate = parseDate((String) assetInfoJSON.get("startDate"));
        assetInfo._expirationDate = parseDate((String) assetInfoJSON.get("expirationDate"));
        assetInfo._count = parseInt((String) assetInfoJSON.get("count"));
        assetInfo._limit = parseInt((String) assetInfoJSON.get("limit"));
        assetInfo._active = CollectionsUtils.optBooleanFromMap(assetInfoJSON, "active", false);
        assetInfo._applicationId = CollectionsUtils.optStringFromMap(assetInfoJSON, "applicationId", "");
        assetInfo._titleIdentifier = CollectionsUtils.optStringFromMap(assetInfoJSON, "titleIdentifier", "");
        assetInfo._applicationIdentifier = CollectionsUtils.optStringFromMap(assetInfoJSON, "applicationIdentifier", "");
        assetInfo._pending = CollectionsUtils.optBooleanFromMap(assetInfoJSON, "pending", false);

        return assetInfo;
    }
}
