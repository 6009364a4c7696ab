package com.ralvavan.dp.connection.model.search;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A field of the search service with the value it must match.
 */
public class SearchField {

    private final String _name;
    private final Object _value;

    public SearchField(String name, Object value) {
        _name = name;
        _value = value;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(_name, _value);
        } catch (JSONException e) {
            // a field name is never null
        }
        return json;
    }
}
