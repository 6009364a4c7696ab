/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Score of a result.
 */
public class Score extends JSONBase {

    private Double _raw;
    private Double _max;

    public void setRaw(double raw) {
        _raw = raw;
    }

    public void setMax(double max) {
        _max = max;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("raw", _raw);
        json.putOpt("max", _max);
        return json;
    }
}
