/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One choice, source, target, step or scale item of an interaction.
 */
public class InteractionComponent extends JSONBase {

    private String _id;
    private LanguageMap _description;

    public void setId(String id) {
        _id = id;
    }

    public void setDescription(LanguageMap description) {
        _description = description;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("id", _id);
        putOpt(json, "description", _description, version);
        return json;
    }
}
