package com.ralvavan.utils;

import com.ralvavan.framework.utils.io.IOUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * JSONUtils is a helper used to manage a JSON format.
 *
 */
public class JSONUtils {

    /**
     * Create a list of maps of object object from a JsonArray
     *
     * @param jsonArray
     * @return The List<HashMap<String, Object>>
     */
    public static List<HashMap<String, Object>> createHashMapListFromJsonArray(JsonArray jsonArray) {
        // Each element must be a JSON object, otherwise getAsJsonObject throws
        // IllegalStateException.
        List<HashMap<String, Object>> hashMapList = new ArrayList<HashMap<String, Object>>();
        for (JsonElement jsonElement : jsonArray) {
            hashMapList.add(createMapFromJsonObject(jsonElement.getAsJsonObject()));
        }
        return hashMapList;
    }

    /**
     * Create a list of maps of object object from a JSON String
     * representing a JSON array.
     *
     * @param json string representing an array JSON
     * @return The List<HashMap<String, Object>>
     */
    public static List<HashMap<String, Object>> createHashMapListFromJsonArray(String json) {
        // Valid JSON that is not an array yields an empty list. Malformed text makes parse throw
        // JsonSyntaxException.
        List<HashMap<String, Object>> hashMapList = new ArrayList<HashMap<String, Object>>();
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(json);
        if (jsonElement.isJsonArray()) {
            return createHashMapListFromJsonArray(jsonElement.getAsJsonArray());
        }
        return hashMapList;
    }

    /**
     * Create a list of string from a  JsonArray
     *
     * @param jsonArray
     * @return a List<String>
     */
    public static List<String> createListFromJsonArray(JsonArray jsonArray) {
        List<String> stringList = new ArrayList<String>();
        for (JsonElement jsonElement : jsonArray) {
            // Only primitives are kept. Nulls, nested arrays and objects are dropped, and numbers
            // and booleans are added in their string form.
            if (jsonElement.isJsonNull() || !jsonElement.isJsonPrimitive()) {
                continue;
            }
            stringList.add(jsonElement.getAsString());
        }
        return stringList;
    }

    /**
     * Create a list of string from a JSON array
     *
     * @param jsonStringArray
     * @return the List<String>
     */
    public static List<String> createListFromJsonArray(String jsonStringArray) {
        // Same contract as the JsonArray overload. A non-array document gives an empty list.
        List<String> stringList = new ArrayList<String>();
        JsonParser parser = new JsonParser();
        JsonElement jsonElement = parser.parse(jsonStringArray);
        if (jsonElement.isJsonArray()) {
            stringList = createListFromJsonArray(jsonElement.getAsJsonArray());
        }
        return stringList;
    }

    /**
     * Create a map from JSONFile
     *
     * @param fileName
     * @return
     */
    public static HashMap<String, Object> createMapFromJSONFile(String fileName) {
        FileReader fileReader = null;
        JsonElement jsonElement = null;
        JsonParser parser = new JsonParser();
        try {
            fileReader = new FileReader(fileName);
            jsonElement = parser.parse(fileReader);
        } catch (JsonIOException exc) {
            throw exc;
        } catch (JsonSyntaxException jsonException) {
            throw jsonException;
        } catch (FileNotFoundException fileNotFoundException) {
            throw new JsonIOException(fileNotFoundException);
        } finally {
            // The reader is closed on every path, whether parsing succeeded or not.
            IOUtils.closeQuietly(fileReader);
        }

        return createMapFromJsonObject(jsonElement.getAsJsonObject());
    }

    /**
     * Create a map from a JsonObject
     *
     * @param jsonObject
     * @return
     */
    public static HashMap<String, Object> createMapFromJsonObject(JsonObject jsonObject) {
        HashMap<String, Object> hashMap = new HashMap<String, Object>();
        // Nested objects and arrays are converted recursively through getValueFromJsonElement.
        for (Map.Entry<String, JsonElement> entry : jsonObject.entrySet()) {
            hashMap.put(entry.getKey(), getValueFromJsonElement(entry.getValue()));
        }
        return hashMap;
    }

    /**
     * Create an object from a JSON String.
     * Following a JSON format map contains maps, arrays or primitives values (String, int, etc ...)
     *
     * @param jsonString
     * @return the object associated with the json format
     */
    public static HashMap<String, Object> dictionaryWithJSONString(String jsonString) {
        // A top-level array or primitive gives an empty map rather than an error.
        HashMap<String, Object> map = new HashMap<String, Object>();
        JsonParser jsonParser = new JsonParser();
        JsonElement jsonElement = jsonParser.parse(jsonString);
        if (jsonElement.isJsonObject()) {
            return createMapFromJsonObject(jsonElement.getAsJsonObject());
        }
        return map;
    }

    /**
     * Convert a JSONElement to its Object representation if a string, it returns a string
     * if a number, returns a number
     * if an object, return a Map<String, Object> depending on the Object dictionaryWithJSONString method
     * if an array, return a List with same behaviour as Object.
     *
     * @param jsonElement
     * @return
     */
    public static Object getValueFromJsonElement(JsonElement jsonElement) {
        // Mapping: object to HashMap, array to List, JSON null to null, boolean to Boolean, string
        // to String, number to BigInteger or BigDecimal.
        Object value = null;
        if (jsonElement.isJsonObject()) {
            return createMapFromJsonObject(jsonElement.getAsJsonObject());
        } else if (jsonElement.isJsonArray()) {
            JsonArray jsonArray = jsonElement.getAsJsonArray();
            List<Object> objectList = new ArrayList<Object>(jsonArray.size());
            for (JsonElement arrayElement : jsonArray) {
                objectList.add(getValueFromJsonElement(arrayElement));
            }
            value = objectList;
        } else if (jsonElement.isJsonNull()) {
            return null;
        } else {
            JsonPrimitive primitive = jsonElement.getAsJsonPrimitive();
            if (primitive.isBoolean()) {
                return primitive.getAsBoolean();
            } else {
                // isString is tested first because getAsString also stringifies numbers. So "5"
                // stays a String while 5 becomes a number.
                boolean isString = primitive.isString();
                String primitivestring = primitive.getAsString();
                if (isString) {
                    return primitivestring;
                } else {
                    // Integral text becomes a BigInteger. For example, 42 becomes BigInteger 42,
                    // while 1.5, 1.0 or 1e3 fail BigInteger parsing and become BigDecimal 1.5, 1.0
                    // and 1E+3.
                    try {
                        value = new BigInteger(primitivestring);
                    } catch (NumberFormatException e) {
                        value = new BigDecimal(primitivestring);
                    }
                }
            }
        }
        return value;
    }
}
