/*
 * Posts one analytics event per request to the analytics URL. sendEvent takes an event and a
 * token, or reads the session token from the ConnectionManager. An AsyncTask then builds a form
 * body on a background thread, wrapping the event's JSON in a messages array, and hands the POST
 * to OkHttp's enqueue. The response arrives on an OkHttp thread, where its headers and body are
 * printed. Each send creates its own client and task, so sends share only the Gson instance.
 */
package com.ralvavan.dp.connection.analytics;

import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.ConnectionManager;
import com.google.gson.Gson;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Central access to Analytics
 */
public class AQAnalyticsManager {

    public static final String ANALYTICS_COUNT_KEY = "nb_messages";
    public static final String ANALYTICS_EVENTS_LIST_KEY = "messages";
    public static final String ANALYTICS_SOURCE_KEY = "json_source";
    public static final String ANALYTICS_TOKEN_KEY = "access_token";
    // A setting points the analytics at this machine (the catalogue server stand-in in runs).
    public static final String ANALYTICS_URL = System.getProperty("dp.connection.analyticsUrl", "http://127.0.0.1:8010/messages/");

    // Manage :
    public ConnectionManager _connectionManager;
    /**
     * Shared by every send to serialise each event's attribute map.
     */
    public Gson _gson = new Gson();

    public interface IAQEvents {
        @NonNull
        String getJsonEvent(Gson gson);

        @NonNull//Will contain the type of event as value ie Search, and then row as data as attribs
        IAQEvents setType(String type);

        @NonNull //Date start of the Event
        IAQEvents setTimestamp(long timeStamp);

        @NonNull //App Id
        IAQEvents setAppId(String id);

        //region AQEvents types

        //Generic AQ Types
        String AQ_TYPE_SESSION = "Session";
        String AQ_TYPE_READ = "Read";
        String AQ_TYPE_DOWNLOAD = "Download";
        String AQ_TYPE_FREE_CONTENT = "FreeContent";

        //Platform infos
        String AQ_TYPE_RESOLUTION = "ScreenResolution";
        String AQ_TYPE_DEVICE = "Device";
        String AQ_TYPE_OS = "Os";
        String AQ_TYPE_INSTALL = "AppInstallation";

        //Sales
        String AQ_TYPE_SALE = "Sale";
        String AQ_TYPE_SUBSCRIPTION = "Subscription";

        //Search
        String AQ_TYPE_SEARCH = "Search";

        //endregion
    }

    //region Constructor
    public AQAnalyticsManager(ConnectionManager cm) {
        this._connectionManager = cm;
    }

    //endregion

    //region URI builder
    public Uri buildFinalUri(String token) {
        // The token is added as the access_token query parameter; Uri.Builder percent-encodes it,
        // so "a b" becomes access_token=a%20b.
        return Uri.parse(ANALYTICS_URL).buildUpon()
                .appendQueryParameter(ANALYTICS_TOKEN_KEY, token)
                .build();
    }
    //endregion

    //region HTTP request
    public void sendEvent(IAQEvents toSend) {
        // The token is read here on the calling thread, before any background work starts.
        sendEvent(_connectionManager.getUserData().getSessionToken(), toSend);
    }

    public void sendEvent(final String token, final IAQEvents toSend){
        final OkHttpClient client = new OkHttpClient();

		// The event is serialised inside doInBackground, not at call time, so changes made to it
		// after sendEvent returns may still be sent.
		AsyncTask<Void, Void, Void> sendTask = new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void[] params) {

            FormBody.Builder   formBuilder = new FormBody.Builder();
            // For an event holding only action_name Search, json_source carries { "messages":
            // [{"action_name":"Search"}] }.
            formBuilder.add(ANALYTICS_SOURCE_KEY, "{ \""+ANALYTICS_EVENTS_LIST_KEY+"\": ["+toSend.getJsonEvent(_gson)+"] }");
            formBuilder.add(ANALYTICS_COUNT_KEY, "1000");//la création de nb_messages n'est pas gérée

            final Request request = new Request.Builder()
                    .url(buildFinalUri(token).toString())
                    .post(formBuilder.build())
                    .build();

            // enqueue returns at once, so doInBackground finishes before the response arrives; the
            // callbacks run later on OkHttp's thread.
            client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        response.close();
                        throw new IOException("Unexpected code " + response);
                    } else {
                        Headers responseHeaders = response.headers();
                        for (int i = 0, size = responseHeaders.size(); i < size; i++) {
                            System.out.println(responseHeaders.name(i) + ": " + responseHeaders.value(i));
                        }

                        // string() reads the whole body and closes the response.
                        System.out.println(response.body().string());
                    }
                }
            });
			return null;
			}
		};
		// AsyncTask requires execute to be called from the main thread.
		sendTask.execute();
    }
    //endregion


}
