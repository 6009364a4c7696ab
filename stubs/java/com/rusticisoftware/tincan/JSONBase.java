/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Base of the objects of a statement: each writes itself as a JSON object.
 */
public abstract class JSONBase {

    abstract JSONObject toJSONObject(TCAPIVersion version) throws JSONException;

    public String toJSON(TCAPIVersion version, Boolean pretty) {
        try {
            JSONObject json = toJSONObject(version);
            return pretty != null && pretty ? json.toString(2) : json.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    static void putOpt(JSONObject json, String key, JSONBase value, TCAPIVersion version) throws JSONException {
        if (value != null) {
            json.put(key, value.toJSONObject(version));
        }
    }

    static void putOpt(JSONObject json, String key, List<? extends JSONBase> values, TCAPIVersion version) throws JSONException {
        if (values != null) {
            JSONArray array = new JSONArray();
            for (JSONBase value : values) {
                array.put(value.toJSONObject(version));
            }
            json.put(key, array);
        }
    }
}
