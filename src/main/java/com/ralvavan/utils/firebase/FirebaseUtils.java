/*
 * Gets a push token for a named Firebase app off the main thread and hands it to a listener on the
 * main thread. getToken reuses an app registered under JsonGoogleServices.APP_NAME. When none
 * exists, it initializes one from values JsonGoogleServices reads out of google-services.json,
 * then requests a token for that app's sender ID. PushType classifies an incoming push payload by
 * its keys.
 */
package com.ralvavan.utils.firebase;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class FirebaseUtils
{

	private static final String TAG = "FirebaseUtils";
	
	public static final String PUSH_INTENT_RECEIVED = "PUSH_INTENT_RECEIVED";
	public static final String PUSH_INTENT_DATA = "PUSH_INTENT_DATA";
	
	// REGISTRATION
	// errors
	public static final int PUSH_SERVICE_ERROR = 1;
	public static final int PUSH_SERVICE_MISSING = 2;
	public static final int PUSH_SERVICE_VERSION_UPDATE_REQUIRED = 3;
	public static final int PUSH_SERVICE_DISABLED = 4;
	public static final int PUSH_SERVICE_INVALID = 5;

	/**
	 * Called on the main thread; both arguments can be null when no app was found or built,
	 * because that case is not treated as an error.
	 */
	public interface FirebaseListener
	{
		void onTokenReceived(String token, @Nullable FirebaseApp firebaseApp);
	}

	public static void registerToPush(Context context, FirebaseListener listener)
	{
		getToken(context, listener);
	}

	public static void getToken(final Context context, FirebaseListener listener)
	{
		// Fields set in doInBackground are read in onPostExecute once the background work has
		// finished.
		new AsyncTask<Void, Void, Void>()
		{
			String error = null;
			String token = null;
			FirebaseApp app = null;

			@Override
			protected Void doInBackground(Void... voids)
			{
				try
				{
					String senderId = null;

					app = getApp(context, JsonGoogleServices.APP_NAME);
					if (app == null)
					{
						JsonGoogleServices services = new JsonGoogleServices(context);
						// An empty API key, from a missing asset or from no client matching this
						// package, skips initialization and leaves app null.
						if (!TextUtils.isEmpty(services.getApiKey()))
						{
							FirebaseOptions options = new FirebaseOptions.Builder()
									.setApiKey(services.getApiKey())
									.setApplicationId(services.getAppId())
									.setGcmSenderId(services.getSenderId())
									.setStorageBucket(services.getStorageBucket())
									.setDatabaseUrl(services.getFirebaseUrl())
									.build();

							// Registering under APP_NAME lets later calls find the app through
							// getApp instead of initializing it again.
							app = FirebaseApp.initializeApp(context.getApplicationContext(), options, JsonGoogleServices.APP_NAME);
						}
					}

					if (app != null)
					{
						senderId = app.getOptions().getGcmSenderId();
						// The token request blocks, which is why it runs in the background; an
						// IOException from it takes the "Firebase error" path.
						token = FirebaseInstanceId.getInstance(app).getToken(senderId, "FCM");

						Log.d(TAG, "Firebase senderId=" + senderId);
						Log.d(TAG, "Registered token received");
					}
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					error = "!! Error : can't parse google-services.json";
				}
				catch (IOException e)
				{
					e.printStackTrace();
					error = "Firebase error";
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid)
			{
				super.onPostExecute(aVoid);
				// On error only a log line is written, and the listener is never called.
				if (!TextUtils.isEmpty(error))
				{
					Log.e(TAG, error);
				}
				else if (listener != null)
				{
					listener.onTokenReceived(token, app);
				}
			}
		}.execute();
	}

	/**
	 * Linear search for an exact name match; returns null when no initialized app has that name.
	 */
	public static @Nullable FirebaseApp getApp(Context context, @NonNull String appName)
	{
		List<FirebaseApp> firebaseApps = FirebaseApp.getApps(context);
		for (FirebaseApp app : firebaseApps)
		{
			if (appName.equals(app.getName()))
			{
				return app;
			}
		}

		return null;
	}

	public enum PushType
	{
		RALVAVAN,
		LOCALYTICS,
		NONE;

		/**
		 * An "ll" key marks LOCALYTICS, and any other non-empty data counts as RALVAVAN.
		 */
		public static PushType fromPushData(Map<String, String> pushData)
		{
			// Null and empty maps both yield NONE.
			if(pushData == null || pushData.isEmpty())
			{
				return NONE;
			}
			else if(pushData.containsKey("ll"))
			{
				return LOCALYTICS;
			}
			else
			{
				return RALVAVAN;
			}
		}
	}
}
