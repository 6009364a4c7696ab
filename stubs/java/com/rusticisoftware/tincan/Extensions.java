/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import com.rusticisoftware.tincan.json.StringOfJSON;

import org.json.JSONException;
import org.json.JSONObject;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;

/**
 * Extra values keyed by URI.
 */
public class Extensions extends JSONBase {

    private final JSONObject _map;

    /**
     * @throws URISyntaxException when a key is not a URI
     * @throws IllegalArgumentException when the text is not a JSON object
     */
    public Extensions(StringOfJSON json) throws URISyntaxException {
        try {
            _map = new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        Iterator<String> keys = _map.keys();
        while (keys.hasNext()) {
            new URI(keys.next());
        }
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) {
        return _map;
    }
}
