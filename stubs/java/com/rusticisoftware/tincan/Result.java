/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Outcome of a statement.
 */
public class Result extends JSONBase {

    private String _response;
    private Boolean _completion;
    private Boolean _success;
    private Score _score;
    private Extensions _extensions;

    public void setResponse(String response) {
        _response = response;
    }

    public void setCompletion(Boolean completion) {
        _completion = completion;
    }

    public void setSuccess(Boolean success) {
        _success = success;
    }

    public void setScore(Score score) {
        _score = score;
    }

    public void setExtensions(Extensions extensions) {
        _extensions = extensions;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        json.putOpt("response", _response);
        json.putOpt("completion", _completion);
        json.putOpt("success", _success);
        putOpt(json, "score", _score, version);
        putOpt(json, "extensions", _extensions, version);
        return json;
    }
}
