/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Context of a statement.
 */
public class Context extends JSONBase {

    private Extensions _extensions;
    private ContextActivities _contextActivities;
    private String _platform;

    public void setExtensions(Extensions extensions) {
        _extensions = extensions;
    }

    public void setContextActivities(ContextActivities contextActivities) {
        _contextActivities = contextActivities;
    }

    public void setPlatform(String platform) {
        _platform = platform;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        putOpt(json, "extensions", _extensions, version);
        putOpt(json, "contextActivities", _contextActivities, version);
        json.putOpt("platform", _platform);
        return json;
    }
}
