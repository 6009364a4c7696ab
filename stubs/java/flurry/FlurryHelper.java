/*
 * Stand-in for the Flurry analytics helper, which is not served for this build: only the members
 * the app calls. Nothing is sent anywhere; a session keeps its page views and events in memory
 * (and in the log when logging is enabled).
 */
package flurry;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FlurryHelper {

    private static final String TAG = "FlurryHelper";

    private static boolean sLoggingEnabled;
    private static int sLogLevel = Log.WARN;
    private static String sApiKey;
    private static final List<String> sRecords = new ArrayList<String>();

    public static void setLoggingEnabled(boolean enabled) {
        sLoggingEnabled = enabled;
    }

    public static void setCaptureUncaughtExceptions(boolean capture) {
    }

    public static void setIncludeBackgroundSessions(boolean include) {
    }

    public static void setSecureTransport(boolean secure) {
    }

    public static void setLogLevel(int level) {
        sLogLevel = level;
    }

    public static synchronized void startSession(Context context, String apiKey) {
        sApiKey = apiKey;
        sRecords.clear();
    }

    public static synchronized void teardown(Context context) {
        sApiKey = null;
        sRecords.clear();
    }

    public static synchronized void logPageView(String pageName) {
        record("page " + pageName);
    }

    public static synchronized void logEvent(String eventName, Map<String, String> params) {
        record("event " + eventName + " " + params);
    }

    private static void record(String text) {
        if (sApiKey == null) {
            return;
        }
        sRecords.add(text);
        if (sLoggingEnabled) {
            Log.println(sLogLevel, TAG, text);
        }
    }
}
