/*
 * Builds AmazonData from the object under amazon-dynamo in the annotation JSON. It returns null
 * for empty text, for the literal null, or when that key is absent.
 */
package com.ralvavan.dp.connection.annotation.model;

import android.text.TextUtils;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.Map;

public class AnnotationDataFactory {

    //KEYS
    private static final String AMAZON_DYNAMO_KEY = "amazon-dynamo";

    public static AnnotationData createAnnotationData(String json) {

        AnnotationData result = null;

        if (!TextUtils.isEmpty(json) && !json.equals("null")) {

            JsonParser jsonParser = new JsonParser();
            Map<String, Object> valuesMap = JSONUtils.createMapFromJsonObject(jsonParser.parse(json).getAsJsonObject());

            if (valuesMap != null && valuesMap.get(AMAZON_DYNAMO_KEY) != null){
                // The nested value must be a HashMap, else the cast throws ClassCastException.
                result = new AmazonData((HashMap) valuesMap.get(AMAZON_DYNAMO_KEY));
            }
        }
        return result;
    }
}
