/*
 * Wraps a bubble map that may be null, since JSONTranslationSpreadDeserializer passes null for an
 * empty spread object.
 */
package com.ralvavan.dp.reader.model.json.translation;

import java.util.Map;

/**
 * The bubbles of a spread in a translation model, keyed by bubble id.
 */
public class TranslationSpread {
    private static final String LOG_TAG = "TranslationSpread";
    private Map<String, TranslationBubble> bubbles;

    /**
     * Stores the map reference without copying it.
     */
    public TranslationSpread(Map<String, TranslationBubble> bubbles) {
        this.bubbles = bubbles;
    }

    public Map<String, TranslationBubble> getBubbles() {
        return bubbles;
    }

    public void setBubbles(Map<String, TranslationBubble> bubbles) {
        this.bubbles = bubbles;
    }

    @Override
    public String toString() {
        String text = "TranslationSpread" + this.hashCode();
        // A null map, as produced for an empty spread, prints a count of 0, the same as an empty
        // map would.
        if (this.bubbles != null) {
            text += ":: bubblesCount(" + this.bubbles.size() + ")";
        } else {
            text += ":: bubblesCount(" + 0 + ")";
        }

        return text;
    }
}
