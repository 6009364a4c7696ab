package com.ralvavan.dp.reader.model.json.paneling;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Parse the JSON paneling file and return the corresponding {@link PanelingModel}.
 */
public abstract class JSONPanelingParser {

    private static final String LOG_TAG = "JSONPanelingParser";

    /**
     * @return the model, or <code>null</code> if the file could not be read or parsed
     */
    public static PanelingModel parseFile(String filePath) {
        PanelingModel model = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath))) {
            model = new Gson().fromJson(bufferedReader, PanelingModel.class);
        } catch (Exception e) {
            Log.w(LOG_TAG, "parseFile::Failed for " + filePath + " : " + e);
        }
        return model;
    }
}
