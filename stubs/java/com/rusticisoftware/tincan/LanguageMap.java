/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Texts by language tag.
 */
public class LanguageMap extends JSONBase {

    private final Map<String, String> _map = new LinkedHashMap<String, String>();

    public String put(String language, String text) {
        return _map.put(language, text);
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        return new JSONObject(_map);
    }
}
