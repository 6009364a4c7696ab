/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import com.rusticisoftware.tincan.json.StringOfJSON;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;

/**
 * An xAPI statement: actor, verb, object, result and context, or one read from its JSON.
 */
public class Statement extends JSONBase {

    private JSONObject _json;
    private TCAPIVersion _version;
    private DateTime _timestamp;
    private DateTime _stored;

    public Statement(Agent actor, Verb verb, Activity object, Result result, Context context) throws JSONException {
        _json = new JSONObject();
        putOpt(_json, "actor", actor, TCAPIVersion.V100);
        putOpt(_json, "verb", verb, TCAPIVersion.V100);
        putOpt(_json, "object", object, TCAPIVersion.V100);
        putOpt(_json, "result", result, TCAPIVersion.V100);
        putOpt(_json, "context", context, TCAPIVersion.V100);
    }

    /**
     * @throws IOException when the text is not a JSON object
     */
    public Statement(StringOfJSON json) throws IOException, URISyntaxException {
        try {
            _json = new JSONObject(json.toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    public void setVersion(TCAPIVersion version) {
        _version = version;
    }

    public void setTimestamp(DateTime timestamp) {
        _timestamp = timestamp;
    }

    public void setStored(DateTime stored) {
        _stored = stored;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject(_json.toString());
        if (_version != null) {
            json.put("version", _version.toString());
        }
        if (_timestamp != null) {
            json.put("timestamp", _timestamp.toString());
        }
        if (_stored != null) {
            json.put("stored", _stored.toString());
        }
        return json;
    }
}
