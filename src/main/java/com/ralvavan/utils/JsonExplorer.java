package com.ralvavan.utils;

import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

/**
 * Null-safe walk through a gson tree: each find step gives an explorer on the child, or on
 * nothing when the child is missing or of another kind; the opt readers then give the default.
 */
public class JsonExplorer {

    private final JsonElement _current;

    /**
     * @param json JSON text; null or unparsable text gives an explorer on nothing
     */
    public JsonExplorer(String json) {
        this(parse(json));
    }

    public JsonExplorer(JsonElement element) {
        _current = element;
    }

    private static JsonElement parse(String json) {
        if (json == null) {
            return null;
        }
        try {
            return new JsonParser().parse(json);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public JsonElement getCurrentJsonElement() {
        return _current;
    }

    /**
     * @return an explorer on the value of key when it is an array
     */
    public JsonExplorer findArray(String key) {
        JsonElement child = child(key);
        return new JsonExplorer(child != null && child.isJsonArray() ? child : null);
    }

    /**
     * @return an explorer on the element at index of the current array
     */
    public JsonExplorer find(int index) {
        if (_current != null && _current.isJsonArray() && index >= 0 && index < _current.getAsJsonArray().size()) {
            return new JsonExplorer(_current.getAsJsonArray().get(index));
        }
        return new JsonExplorer((JsonElement) null);
    }

    public String optString(String key, String defaultValue) {
        JsonElement child = child(key);
        if (child == null || !child.isJsonPrimitive()) {
            return defaultValue;
        }
        return child.getAsString();
    }

    public boolean optBoolean(String key, boolean defaultValue) {
        JsonElement child = child(key);
        if (child == null || !child.isJsonPrimitive()) {
            return defaultValue;
        }
        if (child.getAsJsonPrimitive().isBoolean()) {
            return child.getAsBoolean();
        }
        if (child.getAsJsonPrimitive().isNumber()) {
            return child.getAsInt() != 0;
        }
        return Boolean.parseBoolean(child.getAsString());
    }

    private JsonElement child(String key) {
        if (_current == null || !_current.isJsonObject()) {
            return null;
        }
        JsonElement child = _current.getAsJsonObject().get(key);
        return child == null || child.isJsonNull() ? null : child;
    }
}
