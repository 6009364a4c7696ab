/*
 * Builds TincanData from the object under tincan-lrs in the JSON. Empty text, the literal null, or
 * a missing key give null.
 */
package com.ralvavan.dp.connection.education.model;

import android.text.TextUtils;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.Map;

public class EducationDataFactory {

    public static EducationData createEducationData(String appLinkEducationData) {

        EducationData result = null;

        if (!TextUtils.isEmpty(appLinkEducationData) && !appLinkEducationData.equals("null")) {

            JsonParser jsonParser = new JsonParser();
            Map<String, Object> valuesMap = JSONUtils.createMapFromJsonObject(jsonParser.parse(appLinkEducationData).getAsJsonObject());

            if (valuesMap != null && valuesMap.get("tincan-lrs") != null){
                // The nested value must be a Map, else the raw cast throws ClassCastException.
                result = new TincanData((Map)valuesMap.get("tincan-lrs"));
            }
        }
        return result;
    }
}
