/*
 * Persists user data records keyed by key, each holding a type, a timestamp and a JSON metadata
 * string, together with static helpers that build, read and merge reading-history metadata. That
 * JSON has a root carrying issue_id, start_date, end_date, time_spent, progress and
 * cross_location, plus a "sources" array with one object per source_id.
 * mergeReadingHistoryMetaData builds the entry for the current session, folds in any existing
 * entry with the same source_id, then recomputes the root totals from all sources. The reader
 * helpers parse the whole string again on every call.
 */
package com.ralvavan.dp.kioskkit.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.framework.model.ReadingHistoryData;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Iterator;

@DatabaseTable(tableName = RemoteUserData.DB_TABLE_NAME)
public class RemoteUserData implements Serializable
{
	public final static String DB_TABLE_NAME = "UserData";

	public static final String DATA_TIMESTAMP_FIELD_NAME = "timestamp";
	public static final String DATA_METADATA_FIELD_NAME = "metadata";
	public static final String DATA_TYPE_FIELD_NAME = "type";
	public static final String DATA_KEY_FIELD_NAME = "key";
	private static final long serialVersionUID = 1L;

	public RemoteUserData()
	{
	}

	/**
	 * Copies key, timestamp and metadata from the transfer object; the type is passed separately
	 * rather than read from the info.
	 */
	public RemoteUserData(RemoteUserDataInfo.Types type, RemoteUserDataInfo remoteUserDataInfo)
	{
		_type = type;
		_key = remoteUserDataInfo.getKey();
		_timestamp = remoteUserDataInfo.getTimestamp();
		_metadata = remoteUserDataInfo.getMetaData();
	}

	/**
	 * time_spent is derived as end minus start: pReadStart 1000 and pReadEnd 4000 give 3000. The
	 * three location fields are copied from pLocationInfos as they are.
	 */
	public static JsonObject createReadingHistoryMetaDataForSource(@NonNull String sourceId, float pProgress, long pReadStart, long pReadEnd, @NonNull ReadingHistoryData.LocationInfos pLocationInfos)
	{
		JsonObject jsonSourceObject = new JsonObject();
		jsonSourceObject.addProperty("source_id", sourceId);
		jsonSourceObject.addProperty("start_date", pReadStart);
		jsonSourceObject.addProperty("end_date", pReadEnd);
		jsonSourceObject.addProperty("time_spent", pReadEnd - pReadStart);
		jsonSourceObject.addProperty("progress", pProgress);
		jsonSourceObject.addProperty("location", pLocationInfos._location);
		jsonSourceObject.addProperty("location_type", pLocationInfos._type);
		jsonSourceObject.addProperty("reader_id", pLocationInfos._reader);

		return jsonSourceObject;
	}

	@Nullable
	public static String getLastCrossLocationFromMetadata(@NonNull String pMetadata)
	{
		// Returns cross_location as a string, or null when the root has no such key.
		JsonObject jsonRootObject = new JsonParser().parse(pMetadata).getAsJsonObject();

		if (jsonRootObject != null)
		{
			JsonElement jsonCrossLocation = jsonRootObject.get("cross_location");
			if (jsonCrossLocation != null)
			{
				String lastCrossLocation = jsonCrossLocation.getAsString();

				return lastCrossLocation;
			}
		}

		return null;
	}

	@Nullable
	public static ReadingHistoryData.LocationInfos getLastSourceLocationFromMetadata(@NonNull String pMetadata, @NonNull String pSourceId)
	{
		JsonObject jsonRootObject = new JsonParser().parse(pMetadata).getAsJsonObject();

		if (jsonRootObject != null)
		{
			JsonArray jsonSources = jsonRootObject.getAsJsonArray("sources");

			if (jsonSources != null)
			{
				ReadingHistoryData.LocationInfos locationInfos;
				for (JsonElement jsonSourceElement : jsonSources)
				{
					JsonObject jsonSourceObject = jsonSourceElement.getAsJsonObject();
					JsonElement jsonSourceId = jsonSourceObject.get("source_id");
					if (jsonSourceId != null)
					{
						if (pSourceId.equals(jsonSourceId.getAsString()))
						{
							locationInfos = new ReadingHistoryData.LocationInfos();

							JsonElement jsonLocation = jsonSourceObject.get("location");
							if (jsonLocation != null)
							{
								locationInfos._location = jsonLocation.getAsString();
							}
							JsonElement jsonLocationType = jsonSourceObject.get("location_type");
							if (jsonLocationType != null)
							{
								locationInfos._type = jsonLocationType.getAsString();
							}
							JsonElement jsonReader = jsonSourceObject.get("reader_id");
							if (jsonReader != null)
							{
								locationInfos._reader = jsonReader.getAsString();
							}

							return locationInfos;
						}
					}
				}
			}
		}

		return null;
	}

	public static String mergeReadingHistoryMetaData(@Nullable String pMetadata, @NonNull ReadingHistoryData readingHistoryData, long readEnd)
	{
		JsonObject jsonRootObject = null;
		// The current session's source entry is built first; in both branches below it is the
		// object that finally goes into "sources".
		JsonObject jsonSourceObject = createReadingHistoryMetaDataForSource(readingHistoryData.getSourceID(), readingHistoryData.getProgress(), readingHistoryData.getReadStart(), readEnd, readingHistoryData.getLocation());

		if (pMetadata != null)
		{
			jsonRootObject = new JsonParser().parse(pMetadata).getAsJsonObject();

			// At most one existing entry is merged: the first with the same source_id is folded
			// into the new entry and removed, then the merged entry is appended, which moves that
			// source to the end of the array.
			JsonArray jsonSources = jsonRootObject.getAsJsonArray("sources");
			Iterator<JsonElement> iterator = jsonSources.iterator();
			while (iterator.hasNext())
			{
				JsonObject jsonSourceObjectTmp = iterator.next().getAsJsonObject();
				String sourceId = jsonSourceObjectTmp.get("source_id").getAsString();
				if (sourceId.equals(readingHistoryData.getSourceID()))
				{
					mergeReadingHistoryMetaDataForSource(jsonSourceObject, jsonSourceObjectTmp);
					iterator.remove();
					break;
				}
			}
			jsonSources.add(jsonSourceObject);
		}
		else
		{
			// With no prior metadata, the root is seeded from this session, so the min and max
			// steps in updateReadingHistoryRootMetaDataFromSources have starting values to compare
			// against.
			jsonRootObject = new JsonObject();
			JsonArray jsonSources = new JsonArray();
			jsonSources.add(jsonSourceObject);

			jsonRootObject.addProperty("issue_id", readingHistoryData.getIssueID());
			jsonRootObject.addProperty("start_date", readingHistoryData.getReadStart());
			jsonRootObject.addProperty("end_date", readEnd);
			jsonRootObject.addProperty("time_spent", readEnd - readingHistoryData.getReadStart());
			jsonRootObject.addProperty("progress", readingHistoryData.getProgress());
			jsonRootObject.addProperty("cross_location", readingHistoryData.getCrossLocation());
			jsonRootObject.add("sources", jsonSources);
		}

		updateReadingHistoryRootMetaDataFromSources(jsonRootObject);
		// Set again after the recompute, so the newest cross location is stored whether or not
		// metadata already existed.
		jsonRootObject.addProperty("cross_location", readingHistoryData.getCrossLocation());

		return new Gson().toJson(jsonRootObject);
	}

	/**
	 * Folds an older entry (jsonSourceObjectTmp) into a newer one: it keeps the older start_date,
	 * the higher progress and the sum of both time_spent values. The newer end_date and location
	 * are kept. For example, old progress 0.4 with 300 spent and new 0.2 with 120 spent give 0.4
	 * and 420.
	 */
	public static void mergeReadingHistoryMetaDataForSource(JsonObject jsonSourceObject, JsonObject jsonSourceObjectTmp)
	{
		jsonSourceObject.add("start_date", jsonSourceObjectTmp.get("start_date"));
		jsonSourceObject.addProperty("progress", Math.max(jsonSourceObjectTmp.get("progress").getAsFloat(), jsonSourceObject.get("progress").getAsFloat()));
		jsonSourceObject.addProperty("time_spent", jsonSourceObjectTmp.get("time_spent").getAsLong() + jsonSourceObject.get("time_spent").getAsLong());
	}

	/**
	 * Root start_date only moves earlier and end_date only moves later, and progress takes the
	 * highest value among the root and all sources. time_spent is replaced by the sum over
	 * sources, not end minus start: sources with 300 and 120 give 420 even if the date span is
	 * longer.
	 */
	public static void updateReadingHistoryRootMetaDataFromSources(JsonObject jsonRootObject)
	{
		long timeSpent = 0l;
		JsonObject jsonSourceObjectTmp;
		JsonArray jsonSources = jsonRootObject.getAsJsonArray("sources");

		for (JsonElement jsonSourceElement : jsonSources)
		{
			jsonSourceObjectTmp = jsonSourceElement.getAsJsonObject();
			jsonRootObject.addProperty("start_date", Math.min(jsonRootObject.get("start_date").getAsLong(), jsonSourceObjectTmp.get("start_date").getAsLong()));
			jsonRootObject.addProperty("end_date", Math.max(jsonRootObject.get("end_date").getAsLong(), jsonSourceObjectTmp.get("end_date").getAsLong()));
			jsonRootObject.addProperty("progress", Math.max(jsonRootObject.get("progress").getAsFloat(), jsonSourceObjectTmp.get("progress").getAsFloat()));
			timeSpent += jsonSourceObjectTmp.get("time_spent").getAsLong();
		}

		jsonRootObject.addProperty("time_spent", timeSpent);
	}

	@DatabaseField(columnName = DATA_TYPE_FIELD_NAME)
	private RemoteUserDataInfo.Types _type;

	/**
	 * Primary key, so a row with an existing key replaces the stored data for that key.
	 */
	@DatabaseField(columnName = DATA_KEY_FIELD_NAME, id = true)
	private String _key;

	@DatabaseField(columnName = DATA_TIMESTAMP_FIELD_NAME)
	private long _timestamp;

	@DatabaseField(columnName = DATA_METADATA_FIELD_NAME)
	private String _metadata;

	public String getKey()
	{
		return _key;
	}

	public String getMetadata()
	{
		return _metadata;
	}

	public long getTimestamp()
	{
		return _timestamp;
	}

	public RemoteUserDataInfo.Types getType()
	{
		return _type;
	}

	public void setKey(String pKey)
	{
		this._key = pKey;
	}

	public void setMetadata(String pMetadata)
	{
		this._metadata = pMetadata;
	}

	public void setTimestamp(long pTimestamp)
	{
		this._timestamp = pTimestamp;
	}

	public void setType(RemoteUserDataInfo.Types pType)
	{
		this._type = pType;
	}
}
