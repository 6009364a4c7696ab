package com.ralvavan.dp.connection.utils;

import android.net.Uri;
import android.support.annotation.NonNull;

import com.ralvavan.utils.JSONUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConnectionUtils {

    /**
     * Private constructor to avoid instantiation
     */
    private ConnectionUtils() {
    }

    /**
     * Create data structure from JsonArray
     * Call by {@link #dictionaryWithJSONString(String)}
     * It returns a HashMap taking the issues.
     *
     * @param jsonArray The jsonArray to create the dictionary from
     * @return A map within the JsonArray
     */
    @NonNull
    private static HashMap<String, Object> createMapFromJsonArray(@NonNull JsonArray jsonArray) {
        HashMap<String, Object> dataDictionary = new HashMap<>();
        dataDictionary.put("issues", JSONUtils.getValueFromJsonElement(jsonArray));

        return dataDictionary;
    }

    /**
     * Create data structure from JsonObject
     * Call by {@link #dictionaryWithJSONString(String)}
     *
     * @param jsonObject The JsonObject to create the dictionary from
     * @return A map within the {@link JsonObject}
     */
    @NonNull
    private static HashMap<String, Object> createMapFromJsonObject(@NonNull JsonObject jsonObject) {
        HashMap<String, Object> dataDictionary = new HashMap<>();
        Set<Map.Entry<String, JsonElement>> jsonElement = jsonObject.entrySet();
        for (Map.Entry<String, JsonElement> entry : jsonElement) {
            dataDictionary.put(entry.getKey(), JSONUtils.getValueFromJsonElement(entry.getValue()));
        }

        return dataDictionary;
    }

    /**
     * Create data structure when the json data is not an Array or a Dictionary (like a "Ok" string)
     * Call by {@link #dictionaryWithJSONString(String)}
     *
     * @param jsonData The data of from the web service
     * @return A map with the json data
     */
    @NonNull
    private static HashMap<String, Object> createMapFromNotJsonObject(@NonNull String jsonData) {
        HashMap<String, Object> dataDictionary = new HashMap<>();
        dataDictionary.put("data", jsonData);

        return dataDictionary;
    }

    /**
     * Creates a dictionary from JSON string
     *
     * @param jsonString The JSON string
     * @return Data dictionary
     */
    @NonNull
    public static HashMap<String, Object> dictionaryWithJSONString(@NonNull String jsonString) {
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(jsonString);
        if (jsonElement.isJsonObject()) {
            return createMapFromJsonObject(jsonElement.getAsJsonObject());
        }
        if (jsonElement.isJsonArray()) {
            return createMapFromJsonArray(jsonElement.getAsJsonArray());
        }

        return createMapFromNotJsonObject(jsonString);
    }

    /**
     * Return the query string.<br>
     * <pre>
     * <code>
     * ?v=3&format%5B%5D=jpg&format%5B%5D=png&id=1234
     * </code>
     * </pre>
     *
     * @param dataDictionary The data dictionary
     * @param flat           If true then don't replace the leading '&' with a '?'
     * @return The query in string format
     */
    @NonNull
    public static String queryStringFromDataDictionary(@NonNull Map<String, Object> dataDictionary, boolean flat) {
        StringBuilder queryStringBuilder = new StringBuilder();
        for (String key : dataDictionary.keySet()) {
            Object value = dataDictionary.get(key);
            if (value != null) {
                if (value instanceof List<?>) {
                    List<String> listValue = (List<String>) value;
                    for (String subValue : listValue) {
                        queryStringBuilder.append("&").append(key).append("%5B%5D").append("=").append(Uri.encode(subValue));
                    }
                }
                else {
                    queryStringBuilder.append("&").append(key).append("=").append(Uri.encode(String.valueOf(value)));
                }
            }
        }

        if (!flat && queryStringBuilder.length() > 0) {
            queryStringBuilder.replace(0, 1, "?");
        }

        return queryStringBuilder.toString();
    }
}
