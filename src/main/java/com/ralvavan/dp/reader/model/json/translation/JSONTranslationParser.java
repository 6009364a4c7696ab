package com.ralvavan.dp.reader.model.json.translation;

import android.util.Log;

import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Parse the JSON translation file and return the corresponding {@link TranslationModel}.
 */
public abstract class JSONTranslationParser {

    private static final String LOG_TAG = "JSONTranslationParser";

    /**
     * @return the model, or <code>null</code> if the file could not be read or parsed
     */
    public static TranslationModel parseFile(String filePath) {
        TranslationModel model = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath))) {
            GsonBuilder builder = new GsonBuilder();
            builder.registerTypeAdapter(TranslationSpread.class, new JSONTranslationSpreadDeserializer());
            model = builder.create().fromJson(bufferedReader, TranslationModel.class);
            bufferedReader.close();
        } catch (Exception e) {
            Log.w(LOG_TAG, "parseFile::Failed for " + filePath + " : " + e);
        }
        return model;
    }
}
