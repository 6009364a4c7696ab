/*
 * Stand-in for the TinCan (xAPI) Java library, com.rusticisoftware.tincan, which is not served
 * from Maven Central for this build: only the members the app calls, written from its callers.
 */
package com.rusticisoftware.tincan;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

/**
 * Name, description, type and interaction details of an activity.
 */
public class ActivityDefinition extends JSONBase {

    private LanguageMap _name;
    private LanguageMap _description;
    private String _type;
    private Extensions _extensions;
    private InteractionType _interactionType;
    private List<InteractionComponent> _choices;
    private List<InteractionComponent> _source;
    private List<InteractionComponent> _target;
    private List<InteractionComponent> _steps;
    private List<InteractionComponent> _scale;

    public void setName(LanguageMap name) {
        _name = name;
    }

    public void setDescription(LanguageMap description) {
        _description = description;
    }

    /**
     * The type is kept as plain text and never checked in this stub, unlike the TinCan library,
     * where setType(String) parses the text into a URI and throws URISyntaxException when it is
     * not one.
     */
    public void setType(String type) {
        _type = type;
    }

    public void setExtensions(Extensions extensions) {
        _extensions = extensions;
    }

    public void setInteractionType(InteractionType interactionType) {
        _interactionType = interactionType;
    }

    public void setChoices(List<InteractionComponent> choices) {
        _choices = choices;
    }

    public void setSource(List<InteractionComponent> source) {
        _source = source;
    }

    public void setTarget(List<InteractionComponent> target) {
        _target = target;
    }

    public void setSteps(List<InteractionComponent> steps) {
        _steps = steps;
    }

    public void setScale(List<InteractionComponent> scale) {
        _scale = scale;
    }

    @Override
    JSONObject toJSONObject(TCAPIVersion version) throws JSONException {
        JSONObject json = new JSONObject();
        putOpt(json, "name", _name, version);
        putOpt(json, "description", _description, version);
        json.putOpt("type", _type);
        putOpt(json, "extensions", _extensions, version);
        json.putOpt("interactionType", _interactionType == null ? null : _interactionType.toString());
        putOpt(json, "choices", _choices, version);
        putOpt(json, "source", _source, version);
        putOpt(json, "target", _target, version);
        putOpt(json, "steps", _steps, version);
        putOpt(json, "scale", _scale, version);
        return json;
    }
}
