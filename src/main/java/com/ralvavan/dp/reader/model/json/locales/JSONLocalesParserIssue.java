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
        BufferedReader bufferedReader = null;
        try {
            bufferedReader = new BufferedReader(new FileReader(filePath));
            model = new Gson().fromJson(bufferedReader, LocalesModelIssue.class);
        } catch (Exception e) {
            Log.w(LOG_TAG, "parseFile::Failed for " + filePath + " : " + e);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (Exception ignored) {
                }
            }
        }
        return model;
    }
}
