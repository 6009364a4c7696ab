/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;

/**
 * What the agent did.
 */
public class Verb extends JSONBase {

    private URI _id;
    private LanguageMap _display;

    public void setId(String id) throws URISyntaxException {
        _id = new URI(id);
    }

    public void setDisplay(LanguageMap display) {
        _display = display;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("id", _id == null ? null : _id.toString());
        putOpt(json, "display", _display, version);
        return json;
    }
}
