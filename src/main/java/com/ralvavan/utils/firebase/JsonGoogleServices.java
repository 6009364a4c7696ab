/*
 * Reads google-services.json from the app's assets and extracts the values FirebaseUtils needs to
 * build FirebaseOptions. Every field starts as an empty string, so a missing or unreadable asset
 * leaves all getters returning "" rather than null. If the file is present but lacks an expected
 * key, the constructor throws JSONException.
 */
package com.ralvavan.utils.firebase;

import android.content.Context;
import android.content.res.AssetManager;
import android.text.TextUtils;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonGoogleServices
{

	private static final String TAG = "JsonGoogleServices";

	public static final String APP_NAME = "AQFirebaseApp";

	private static final String GOOGLE_SERVICES_JSON_FILENAME = "google-services.json";

	private String _apiKey = "";
	private String _appId = "";
	private String _senderId = "";
	private String _storageBucket = "";
	private String _firebaseUrl = "";

	public JsonGoogleServices(Context context) throws JSONException
	{
		String json = loadJSONFromAsset(context);
		if (!TextUtils.isEmpty(json))
		{
			JSONObject jsonObject = new JSONObject(json);
			JSONObject projectInfo = jsonObject.getJSONObject("project_info");
			// Project-level values are read before the clients, so they are filled even when no
			// client matches this package.
			_senderId = projectInfo.getString("project_number");
			_firebaseUrl = projectInfo.getString("firebase_url");
			_storageBucket = projectInfo.getString("storage_bucket");

			JSONArray clientArray = jsonObject.getJSONArray("client");

			// -1 means no match; only the first client whose package_name equals this app's
			// package is used.
			int position = -1;
			for (int i = 0; i < clientArray.length(); i++)
			{
				JSONObject client = clientArray.getJSONObject(i);

				String packageName = client.getJSONObject("client_info").getJSONObject("android_client_info").getString("package_name");
				if (context.getPackageName().equals(packageName))
				{
					position = i;
					break;
				}
			}

			if (position >= 0)
			{
				JSONObject client = clientArray.getJSONObject(position);

				_appId = client.getJSONObject("client_info").getString("mobilesdk_app_id");
				// Only the first entry of the api_key array is read.
				_apiKey = client.getJSONArray("api_key").getJSONObject(0).getString("current_key");
			}
		}
	}

	/**
	 * Reads google-services.json from the assets.
	 *
	 * @return json string, or null if the file can't be read
	 */
	private String loadJSONFromAsset(Context context)
	{
		String json = null;
		try
		{
			AssetManager assetManager = context.getAssets();
			InputStream inputStream = assetManager.open(GOOGLE_SERVICES_JSON_FILENAME);

			// The whole file goes into one buffer sized by available(), filled with a single read
			// and decoded as UTF-8.
			int size = inputStream.available();
			byte[] buffer = new byte[size];

			inputStream.read(buffer);
			inputStream.close();

			json = new String(buffer, "UTF-8");
		}
		catch (IOException ex)
		{
			ex.printStackTrace();
			// A null result reaches the constructor, which treats it as empty input and keeps the
			// defaults.
			return null;
		}

		return json;
	}

	public String getApiKey()
	{
		return _apiKey;
	}

	public String getAppId()
	{
		return _appId;
	}

	public String getFirebaseUrl()
	{
		return _firebaseUrl;
	}

	public String getSenderId()
	{
		return _senderId;
	}

	public String getStorageBucket()
	{
		return _storageBucket;
	}
}
