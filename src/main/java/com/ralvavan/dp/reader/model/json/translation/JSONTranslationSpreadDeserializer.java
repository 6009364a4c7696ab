/*
 * Gson deserializer that turns a spread's JSON object into a TranslationSpread. It builds one
 * TranslationBubble from each member value and keys the result by each bubble's own id, not by the
 * member name.
 */
package com.ralvavan.dp.reader.model.json.translation;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Deserializer for the {@link TranslationSpread}
 */
public class JSONTranslationSpreadDeserializer implements JsonDeserializer<TranslationSpread> {
    private static final String LOG_TAG = "JSONTranslationSpreadDeserializer";

    @Override
    public TranslationSpread deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        // The element must be a JSON object; Gson's getAsJsonObject throws for arrays, primitives
        // or null.
        JsonObject jsonObj = json.getAsJsonObject();
        Map<String, TranslationBubble> bubbles = null;

        // An empty object leaves bubbles null rather than an empty map, so getBubbles returns null
        // for such a spread.
        if (jsonObj.entrySet().size() > 0) {
            Set<Map.Entry<String, JsonElement>> entries = jsonObj.entrySet();
            bubbles = new HashMap<String, TranslationBubble>();
            for (Map.Entry<String, JsonElement> entry : entries) {
                JsonElement element = entry.getValue();
                TranslationBubble translationBubble = new TranslationBubble(element);
                // A bubble without an id goes under the null key, and when two bubbles share an id
                // only the one iterated later is kept.
                bubbles.put(translationBubble.getId(), translationBubble);
            }
        }

        return new TranslationSpread(bubbles);
    }
}
