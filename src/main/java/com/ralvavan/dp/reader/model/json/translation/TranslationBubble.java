/*
 * One bubble of a translation spread, with id, text, text style and frame, each of them optional.
 * The JsonElement constructor reads only the keys it finds and leaves the rest null. It hands
 * textStyle and frame to the JSONTextStyle and TranslationFrame constructors.
 */
package com.ralvavan.dp.reader.model.json.translation;

import com.ralvavan.dp.reader.model.json.global.JSONTextStyle;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Object representing a bubble in a spread of a translation model.
 */
public class TranslationBubble {
    private static final String LOG_TAG = "TranslationBubble";
    private String id = null;
    private String text = null;
    private JSONTextStyle textStyle = null;
    private TranslationFrame frame = null;

    /**
     * Leaves every field null, for filling through the setters.
     */
    public TranslationBubble() {

    }

    public TranslationBubble(JsonElement elem) {
        // Throws if the element is not a JSON object.
        JsonObject jsonObject = elem.getAsJsonObject();

        // The has check leaves absent keys null, but a key that is present with an explicit JSON
        // null makes getAsString throw.
        if (jsonObject.has("id")) {
            id = jsonObject.get("id").getAsString();
        }

        if (jsonObject.has("text")) {
            text = jsonObject.get("text").getAsString();
        }

        if (jsonObject.has("textStyle")) {
            // The raw subtree is passed on unparsed; its format is checked only by JSONTextStyle.
            textStyle = new JSONTextStyle(jsonObject.get("textStyle"));
        }

        if (jsonObject.has("frame")) {
            frame = new TranslationFrame(jsonObject.get("frame"));
        }
    }

    public TranslationFrame getFrame() {
        return frame;
    }

    public String getId() {
        return id;
    }

    public String getText() {
        return text;
    }

    public JSONTextStyle getTextStyle() {
        return textStyle;
    }

    public void setFrame(TranslationFrame frame) {
        this.frame = frame;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setTextStyle(JSONTextStyle textStyle) {
        this.textStyle = textStyle;
    }
}
