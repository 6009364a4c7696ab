package com.ralvavan.dp.reader.parser;

import android.util.Log;

import com.ralvavan.dp.reader.model.json.tocnextgen.JsonTocNextgen;
import com.ralvavan.dp.reader.model.json.tocnextgen.JsonTocNextgenNavigation;
import com.ralvavan.dp.reader.parser.util.JsonTocNextgenNavigationDeserializer;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

/**
 * Parse the JSON toc file and return the corresponding {@link JsonTocNextgen}.
 */
public abstract class JSONTocNextgenParser {

    private static final String LOG_TAG = "JSONTocParser";

    /**
     * Parse the given JSON toc file.
     * @param folderPath  The path of the toc file.
     * @return The {@link JsonTocNextgen} parsed, or <code>null</code> if the file could not be read
     */
    public static JsonTocNextgen parseFile(String folderPath) {
        // Stays null when the file is missing or cannot be read, so callers must handle a null
        // result.
        JsonTocNextgen jsonToc = null;
        try (BufferedReader bufferedReader = new BufferedReader(new FileReader(folderPath))) {
            GsonBuilder builder = new GsonBuilder();
            // Add custom deserializer for specific JsonTocNextgen elements
            builder.registerTypeAdapter(new TypeToken<JsonTocNextgenNavigation>(){}.getType(), new JsonTocNextgenNavigationDeserializer());
            // Parse the file using the specific deserializers
            jsonToc = builder.create().fromJson(bufferedReader, JsonTocNextgen.class);
        } catch (FileNotFoundException e) {
            // A missing file is only logged as a warning, and the method then returns null.
            Log.w(LOG_TAG, "parseFile::File not found : " + folderPath);
        } catch (IOException e) {
            // Other read errors are printed and also lead to a null result.
            e.printStackTrace();
        } catch (JsonParseException e) {
            Log.w(LOG_TAG, "parseFile::Invalid JSON : " + folderPath, e);
        }
        return jsonToc;
    }

}
