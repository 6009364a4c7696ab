/*
 * Translation frame type built from a single Gson JsonElement.
 */
package com.ralvavan.dp.reader.model.json.translation;

import com.google.gson.JsonElement;

public class TranslationFrame {
    public TranslationFrame(JsonElement jsonElement) {
    }
}
