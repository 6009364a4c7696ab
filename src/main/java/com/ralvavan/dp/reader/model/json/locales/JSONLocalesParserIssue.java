package com.ralvavan.dp.reader.model.json.locales;

import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * Parse the JSON locales file of an issue and return the corresponding {@link LocalesModelIssue}.
 */
public abstract class JSONLocalesParserIssue {

    private static final String LOG_TAG = "JSONLocalesParserIssue";

    /**
     * @return the model, or <code>null</code> if the file could not be read or parsed
     */
    public static LocalesModelIssue parseFile(String filePath) {
        LocalesModelIssue model = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(filePath))) {
            model = new Gson().fromJson(bufferedReader, LocalesModelIssue.class);
        } catch (Exception e) {
            Log.w(LOG_TAG, "parseFile::Failed for " + filePath + " : " + e);
        }
        return model;
    }
}
