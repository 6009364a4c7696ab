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
 * The object of a statement: an activity with its id and definition.
 */
public class Activity extends JSONBase {

    private URI _id;
    private ActivityDefinition _definition;

    public Activity() {
    }

    public Activity(String id) throws URISyntaxException {
        setId(id);
    }

    /**
     * An activity whose definition holds the name and description given (in "und").
     */
    public Activity(String id, String name, String description) throws URISyntaxException {
        this(id);
        _definition = new ActivityDefinition();
        if (name != null) {
            LanguageMap names = new LanguageMap();
            names.put("und", name);
            _definition.setName(names);
        }
        if (description != null) {
            LanguageMap descriptions = new LanguageMap();
            descriptions.put("und", description);
            _definition.setDescription(descriptions);
        }
    }

    public void setId(String id) throws URISyntaxException {
        _id = new URI(id);
    }

    public void setDefinition(ActivityDefinition definition) {
        _definition = definition;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("objectType", "Activity");
        json.putOpt("id", _id == null ? null : _id.toString());
        putOpt(json, "definition", _definition, version);
        return json;
    }
}
