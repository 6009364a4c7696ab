/*
 * Registered with Gson, this deserializer reads a JSON object whose member names map to
 * table-of-contents data records. It turns the object into a Map<String, JsonTocNextgenData>
 * through the Gson context and wraps that map in a new navigation object.
 */
package com.ralvavan.dp.reader.parser.util;

import com.ralvavan.dp.reader.model.json.tocnextgen.JsonTocNextgenData;
import com.ralvavan.dp.reader.model.json.tocnextgen.JsonTocNextgenNavigation;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

public class JsonTocNextgenNavigationDeserializer implements JsonDeserializer<JsonTocNextgenNavigation> {

    /**
     * The anonymous TypeToken subclass keeps the generic key and value types, which a plain
     * Map.class would lose to erasure.
     */
    private static final Type JSON_TOC_NEXTGEN_DATA_TYPE = new TypeToken<Map<String, JsonTocNextgenData>>() {
    }.getType();

    @Override
    public JsonTocNextgenNavigation deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {

        // Delegating to the context lets any adapters registered on the same Gson build each
        // JsonTocNextgenData value.
        Map<String, JsonTocNextgenData> tocNextgenDatas = context.deserialize(json, JSON_TOC_NEXTGEN_DATA_TYPE);

        JsonTocNextgenNavigation tocNextgenNavigation = new JsonTocNextgenNavigation();
        tocNextgenNavigation.setTocs(tocNextgenDatas);

        return tocNextgenNavigation;
    }

}
