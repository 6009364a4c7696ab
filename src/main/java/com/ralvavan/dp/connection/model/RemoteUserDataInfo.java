/*
 * Represents one user-data record as a key, a metadata JSON text and a timestamp, converting it
 * both ways between JSON and objects. The two fromJSON factories read a record from JSON text or
 * from an already decoded map, and fromJSONCollection applies the map form to a list. toJSON
 * writes one record into a shared StringBuilder, and toJSONCollection uses it to write many
 * records as a single JSON object keyed by each record's key.
 */
package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Data Info of UserData
 */
public class RemoteUserDataInfo {

    protected String _key;
    protected String _metaData;
    protected long _timestamp;

    public RemoteUserDataInfo() {

    }

    public RemoteUserDataInfo(String key, String metaData, long timestamp) {
        _key = key;
        _metaData = metaData;
        _timestamp = timestamp;
    }

    /**
     * The text must be a JSON object containing "key", "timestamp" and an object-valued
     * "metadata"; the metadata object is stored re-serialized as a JSON string.
     */
    public static RemoteUserDataInfo fromJSON(@NonNull String json) {

        final JsonObject jsonObject = new JsonParser().parse(json).getAsJsonObject();

        // Fields are set inside an instance initializer of an anonymous subclass, so the returned
        // object's getClass() is that subclass rather than RemoteUserDataInfo itself.
        final RemoteUserDataInfo remoteUserDataInfo = new RemoteUserDataInfo() {
            {
                setKey(jsonObject.get("key").getAsString());
                setTimestamp(jsonObject.get("timestamp").getAsLong());
                setMetaData(jsonObject.get("metadata").getAsJsonObject().toString());
            }
        };

        return remoteUserDataInfo;
    }

    /**
     * In this form the timestamp must arrive as a decimal string that fits an int, because it goes
     * through Integer.parseInt; the metadata must already be a string.
     */
    public static RemoteUserDataInfo fromJSON(@NonNull final Map<String, Object> data) {
        final RemoteUserDataInfo remoteUserDataInfo = new RemoteUserDataInfo() {
            {
                setKey((String)data.get("key"));
                setTimestamp(Integer.parseInt((String)data.get("timestamp")));
                setMetaData((String)data.get("metadata"));
            }
        };

        return remoteUserDataInfo;
    }

    /**
     * Appends to the caller's collection without clearing it first, so any records already in it
     * are kept.
     */
    public static void fromJSONCollection(@NonNull Collection<RemoteUserDataInfo> remoteUserDataInfoCollection, @NonNull List<Map<String, Object>> data) {
        for (Map<String, Object> d : data) {
            remoteUserDataInfoCollection.add(fromJSON(d));
        }
    }

    /**
     * Two records with keys "a" and "b" become {"a":{...},"b":{...}}, each value written by
     * toJSON; an empty collection becomes {}.
     */
    public static String toJSONCollection(Collection<RemoteUserDataInfo> remoteUserDataInfoCollection) {
        StringBuilder builder = new StringBuilder();

        builder.append('{');

        for (RemoteUserDataInfo remoteUserDataInfo : remoteUserDataInfoCollection) {
            builder.append('"');
            builder.append(remoteUserDataInfo._key);
            builder.append("\":");
            toJSON(builder, remoteUserDataInfo);
            builder.append(',');
        }

        // drop the trailing comma, keeping the opening brace of an empty collection
        if (builder.length() > 1) {
            builder.setLength(builder.length() - 1);
        }

        builder.append('}');

        return builder.toString();
    }

    /**
     * The key is written between quotes as it stands, and the metadata is inserted verbatim, so it
     * must already be valid JSON; null or empty metadata is written as {}.
     */
    public static void toJSON(@NonNull StringBuilder builder, @NonNull RemoteUserDataInfo remoteUserDataInfo) {
        builder.append("{\"key\":\"");
        builder.append(remoteUserDataInfo._key);
        builder.append("\",\"timestamp\":");
        builder.append(remoteUserDataInfo._timestamp);
        builder.append(",\"metadata\":");
        builder.append(TextUtils.isEmpty(remoteUserDataInfo._metaData) ? "{}" : remoteUserDataInfo._metaData);
        builder.append("}");
    }

    /**
     * getCCKey returns the key text of each record type, such as "ReadingHistory".
     */
    public static enum Types {
        READING_HISTORY("ReadingHistory"),
        FAVORITE_TITLE("FavoriteTitle");

        static final long serialVersionUID = 1L;

        private String _key;

        Types(String key) {
            _key = key;
        }

        public String getCCKey() {
            return _key;
        }
    }

    public String getKey() {
        return _key;
    }

    public String getMetaData() {
        return _metaData;
    }

    public long getTimestamp() {
        return _timestamp;
    }

    public void setKey(String _key) {
        this._key = _key;
    }

    public void setMetaData(String _metaData) {
        this._metaData = _metaData;
    }

    public void setTimestamp(long _timestamp) {
        this._timestamp = _timestamp;
    }

    @Override
    public String toString() {
        return "RemoteUserDataInfo[key=" + _key + ", timestamp=" + _timestamp + "]";
    }
}
