/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The person a statement is about.
 */
public class Agent extends JSONBase {

    private String _name;
    private String _mbox;

    public void setName(String name) {
        _name = name;
    }

    public void setMbox(String mbox) {
        _mbox = mbox;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("objectType", "Agent");
        json.putOpt("name", _name);
        json.putOpt("mbox", _mbox);
        return json;
    }
}
