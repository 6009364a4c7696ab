/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Activities a statement belongs to.
 */
public class ContextActivities extends JSONBase {

    private List<Activity> _parent;
    private List<Activity> _grouping;
    private List<Activity> _category;

    public void setParent(List<Activity> parent) {
        _parent = parent;
    }

    public void setGrouping(List<Activity> grouping) {
        _grouping = grouping;
    }

    public void setCategory(List<Activity> category) {
        _category = category;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        putOpt(json, "parent", _parent, version);
        putOpt(json, "grouping", _grouping, version);
        putOpt(json, "category", _category, version);
        return json;
    }
}
