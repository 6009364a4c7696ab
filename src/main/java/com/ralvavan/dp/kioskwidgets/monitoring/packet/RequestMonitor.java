/*
 * Records HTTP requests sent through ConnectionHelper as MonitoredPacket objects and renders them
 * as HTML. When the boolean preference under PREF_REQUEST_MONITOR is true, the singleton registers
 * itself with ConnectionHelper. Each onRequestSent is forwarded to the current listener, whose
 * default flattens the request and response into a string map and passes it to monitor. monitor
 * builds a packet with buildPacket and appends it to an in-memory list. getReport renders that
 * list as a table file and toHTML renders one packet. The application context must be set, through
 * bindToDPConnection or setApplicationContext, before preference handling, profile lookup or
 * reporting, since all of them dereference it.
 */
package com.ralvavan.dp.kioskwidgets.monitoring.packet;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.connection.ConnectionHelper;
import com.ralvavan.dp.connection.ConnectionResponse;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.kioskkit.KioskKitController;
import com.ralvavan.dp.kioskkit.listener.OnKioskKitInitializedListener;
import com.ralvavan.dp.kioskwidgets.monitoring.ProfiledAccess;
import com.ralvavan.dp.kioskwidgets.monitoring.ProfiledMonitor;
import com.ralvavan.utils.web.HTTPRequest;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Allows the developer to monitor requests in your application
 *
 */
public class RequestMonitor
    extends ProfiledMonitor<MonitoredPacket>
    implements SharedPreferences.OnSharedPreferenceChangeListener, OnRequestSentListener
{
    /**
     * Key of the boolean preference that switches request capture; manageSharedPreference reads it
     * with false as the default, and onSharedPreferenceChanged ignores every other key.
     */
    public static final String PREF_REQUEST_MONITOR = "pref_request_monitor";
    /**
     * Static counter behind getVolatileId; it is pre-incremented, so the first packet gets id 1
     * and ids keep rising for the life of the process.
     */
    private static int lastId = 0;
    
    /**
     * One ProfiledAccess is shared by all packets built here. It starts on RALVAVAN and is reset
     * each time getMonitoringProfile() runs.
     */
    private static final ProfiledAccess _monitoredPacketProfiledAccess = new ProfiledAccess(MonitoredPacket.class, MonitoringProfile.RALVAVAN);
    
    /**
     * Held weakly so the monitor does not keep the context alive; it stays null until
     * setApplicationContext runs, and get() can return null after the context is collected.
     */
    private WeakReference<Context> _applicationContext = null;
    
    /**
     * Every monitored packet in arrival order; only monitor adds to it here, and getMonitored and
     * getReport expose and render this same list.
     */
    private ArrayList<MonitoredPacket> _requests = new ArrayList<MonitoredPacket>();
    
    /**
     * Receiver of forwarded request events; setRequestListener may replace it or set it to null,
     * and while it is null onRequestSent drops events.
     */
    private OnRequestSentListener _requestSentListener = new RequestSentListener();

    //**************
    // Static
    //**************
    
    private static class RequestMonitorLazyHolder
    {
        /**
         * Created when getInstance first loads this holder class, which the JVM initialises once,
         * so every caller gets the same monitor.
         */
        public static RequestMonitor _instance = new RequestMonitor();
    }
    
    public static void initWhenKioskControllerIsReady(final KioskKitController kioskKitController)
    {
        kioskKitController.isInitialized(new OnKioskKitInitializedListener()
        {
            @Override
            public void onKioskKitInitialized(boolean isInit)
            {
                // The isInit flag is not checked, so both bindings run whenever the callback
                // fires. Preferences are bound first, then the context is stored and the current
                // preference value applied.
                RequestMonitor.bindToPreferences(kioskKitController.getContex());
                RequestMonitor.bindToDPConnection(kioskKitController.getContex());
            }
        });
    }
    
    /**
     * Bind the RequestMonitor to the DP Preferences.
     * <br>It will automaticly hang and release data dp connection listener
     * @param applicationContext
     */
    public static void bindToDPConnection(Context applicationContext)
    {
        if (applicationContext == null)
        {
            Log.e("monitoring", "Can't bind monitoring listener with a null context.");
            return;
        }
        
        RequestMonitor monitor = getInstance();
        if (monitor == null)
            return;
        // The context must be stored before manageSharedPreference, which fetches the
        // ConnectionHelper through it.
        monitor.setApplicationContext(applicationContext);
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
        // Applies the current preference value at once instead of waiting for a change.
        monitor.manageSharedPreference(sharedPreferences);
    }
    
    /**
     * Bind the RequestMonitor to some SharedPreference
     * @param context
     */
    public static void bindToPreferences(Context context)
    {
        if (context == null)
        {
            Log.e("monitoring", "Can't bind monitoring listener with a null context.");
            return;
        }
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // Registers the singleton so later changes reach onSharedPreferenceChanged; that handler
        // needs the context stored by bindToDPConnection.
        sharedPref.registerOnSharedPreferenceChangeListener(RequestMonitor.getInstance());
    }
    
    private RequestMonitor()
    {
    }
    
    public static String getDataAsString(HashMap<String, Object> map, String key)
    {
        // Same output as getStringFromMap, exposed for callers holding a HashMap;
        // RequestSentListener uses it for response data.
        return RequestMonitor.getStringFromMap(map, key);
    }
    
    /**
     * Returns the singleton of the RequestMonitor class.<br />
     * It manages every HTTP data-packet in the app.<br />
     * Use {@link #bindToDPConnection} to detect the Dp Connection preference<br />
     * Use {@link #bindToPreferences} to detect preferences changes
     * @return The RequestMonitor singleton
     */
    public static RequestMonitor getInstance()
    {
        return RequestMonitorLazyHolder._instance;
    }
    
    /**
     * Joins each entry as key, separator, value and newline. A null or empty separator becomes ':'
     * and entries with null values are skipped. For example, {a=1, b=null} with "=" gives a=1
     * followed by a newline, and a null map gives an empty string.
     */
    private static String getStringFromMap(Map<String, Object> map, String key)
    {
        String res = "";
        if (map == null)
        {
            return "";
        }
        if (key == null || key.equals(""))
        {
            key = ":";
        }
        for (Map.Entry<String, Object> e : map.entrySet())
        {
            if (e.getValue() == null)
                continue;
            res += e.getKey() + key + e.getValue().toString() + "\n";
        }
        return res;
    }
    
    /**
     * Like getStringFromMap, but only a null separator falls back to ':', so an empty one joins
     * key and value directly. Entries with a null key are skipped too. For example, {k=v} with ':'
     * yields k:v followed by a newline.
     */
    public static String mapToFormatedString(Map<String, Object> map, String key)
    {
        if (key == null)
            key = ":";
        String res = "";
        if (map == null)
            return res;
        
        for (Map.Entry<String, Object> e : map.entrySet())
        {
            if (e.getKey() == null || e.getValue() == null)
                continue;
            res += e.getKey() + key + e.getValue() + "\n";
        }
        return res;
    }
    
    //**************
    // Public
    //**************
    
    public MonitoredPacket buildPacket(Map<String, String> data)
    {
        // Every packet shares the static ProfiledAccess, so the profile last set by
        // getMonitoringProfile() governs all of them.
        MonitoredPacket monitoredPacket = new MonitoredPacket(_monitoredPacketProfiledAccess);
        
        // Ids rise by one for each packet built, from the static counter.
        monitoredPacket.setRequestId(getVolatileId());
        
        // Each missing or null-valued key yields an empty string, so none of these setters
        // receives null.
        monitoredPacket.setUrl(getInfo(data, "url", ""));
        monitoredPacket.setData(getInfo(data, "data", ""));
        monitoredPacket.setRawData(getInfo(data, "rawData", ""));
        monitoredPacket.setMethod(getInfo(data, "method", ""));
        monitoredPacket.setTarget(getInfo(data, "target", ""));
        monitoredPacket.setCode(getInfo(data, "code", ""));
        monitoredPacket.setSource(getInfo(data, "source", ""));
        
        monitoredPacket.setResponse(getInfo(data, "responseData", ""));
        monitoredPacket.setErrorMessage(getInfo(data, "errorMessage", ""));
        monitoredPacket.setErrorCode(getInfo(data, "errorCode", ""));

        // The timestamp is read as epoch milliseconds; when it is absent or not a valid long, the
        // packet gets the current time. For example, "1500" gives Date(1500), while "abc" prints a
        // stack trace and falls back to now.
        String timestamp = getInfo(data, "timestamp", null);
        long lTimestamp = System.currentTimeMillis();
        if (timestamp != null)
        {
            try
            {
                lTimestamp = Long.parseLong(timestamp);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        monitoredPacket.setTime(new Date(lTimestamp));
        return monitoredPacket;
    }
    
    @Override
    protected void clear(MonitoredPacket obj, MonitoringProfile profile)
    {
        if (profile == MonitoringProfile.FINAL_CLIENT)
        {
            // Final clients may see every field but the raw data (see MonitoredPacket's
            // DataRestriction marks).
            obj.setRawData(""); // delete the raw data
        }
        else if (profile == MonitoringProfile.TESTER)
        {
            // Testers keep every field except the raw data. The RALVAVAN profile leaves the
            // packet untouched.
            obj.setRawData(""); // delete the raw data
        }
    }
    
    /**
     * Returns the value's toString for a present, non-null key and the default otherwise; the map
     * itself must not be null, since containsKey is called on it directly.
     */
    protected String getInfo(Map<String, String> map, String key, String defaultValue)
    {
        String value = defaultValue;
        if (map.containsKey(key) && map.get(key) != null)
            value = map.get(key).toString();
        return value;
    }
    
    @Override
    public List<MonitoredPacket> getMonitored()
    {
        // Returns the live list, not a copy, so callers see later packets and any change they make
        // alters the stored history.
        return _requests;
    }
    
    @Override
    protected MonitoringProfile getMonitoringProfile()
    {
        // Reads the context through the weak reference, so setApplicationContext must have run
        // first.
        MonitoringProfile profile = getMonitoringProfile(_applicationContext.get());
        _monitoredPacketProfiledAccess.setProfile(profile);
        return profile;
    }
    
    public MonitoringProfile getMonitoringProfile(Context context)
    {
        // Checked in order: full debug mode wins, then the tester flag from ConnectionHelper, and
        // anything else is treated as a final client.
        if (isFullDebugMode())
            return MonitoringProfile.RALVAVAN;
        else if (ConnectionHelper.getInstance(context).isTester())
        {
            return MonitoringProfile.TESTER;
        }
        return MonitoringProfile.FINAL_CLIENT;
    }

    @Override
    public File getReport()
    {
        // Renders the whole list through the render method inherited from
        // ReportEmailTemplatingHelper, which receives the context and yields the report file.
        PacketHtmlHelper helper = new PacketHtmlHelper(_requests);
        File file = helper.render(_applicationContext.get());
        return file;
    }

    public OnRequestSentListener getRequestListener()
    {
        return _requestSentListener;
    }

    @Override
    public MonitoredPacket monitor(Map<String, String> data, MonitoringProfile profile)
    {
        MonitoredPacket packet = buildPacket(data);
        
        // Packets are appended unfiltered, so the list grows by one per call.
        _requests.add(packet);
        return packet;
    }

    @Override
    public void onRequestSent(HTTPRequest request, ConnectionResponse connectionResponse, Map<String, Object> requestInfos, String from, String target)
    {
        // Read into a local once, so a concurrent setRequestListener(null) between the check and
        // the call cannot lead to a null dereference.
        OnRequestSentListener listener = _requestSentListener;
        if (listener == null)
            return;
        listener.onRequestSent(request, connectionResponse, requestInfos, from, target);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Other keys are ignored, so unrelated preference edits do not re-register the connection
        // listener.
        if (!PREF_REQUEST_MONITOR.equals(key))
            return;
        manageSharedPreference(sharedPreferences);
    }
    
    public void setApplicationContext(Context applicationContext)
    {
        this._applicationContext = new WeakReference<Context>(applicationContext);
    }
    
    public void setRequestListener(OnRequestSentListener requestListener)
    {
        // Passing null stops recording until manageSharedPreference sees the preference enabled
        // and reinstalls a default RequestSentListener.
        _requestSentListener = requestListener;
    }

    @Override
    public String toHTML(MonitoredPacket report)
    {
        StringBuilder infoBuilder = new StringBuilder();
        // Each info entry becomes a bold key, " : ", two line breaks, the value as it is and two
        // more breaks; getSimpleDoc then wraps the body into a document.
        for (Map.Entry<String, String> e : report.getInfos().entrySet())
        {
            infoBuilder.append(ReportEmailTemplatingHelper.open("strong")).append(e.getKey()).append(ReportEmailTemplatingHelper.close("strong"));
            infoBuilder.append(" : ");
            infoBuilder.append(ReportEmailTemplatingHelper.multiAppend(
                    ReportEmailTemplatingHelper.open("br", true), 2));
            infoBuilder.append(e.getValue());
            infoBuilder.append(ReportEmailTemplatingHelper.multiAppend(
                    ReportEmailTemplatingHelper.open("br", true), 2));
        }
        String res = ReportEmailTemplatingHelper.getSimpleDoc(infoBuilder);
        return res;
    }
    
    //**************
    // Private
    //**************

    private boolean isFullDebugMode()
    {
        return true;
    }
    
    private void manageSharedPreference(SharedPreferences sp)
    {
        // When enabled, the monitor itself is registered rather than the inner listener, so events
        // pass through onRequestSent and follow any later setRequestListener. When disabled,
        // clearing the ConnectionHelper listener stops capture entirely.
        if(sp.getBoolean(PREF_REQUEST_MONITOR, false))
        {
            if (_requestSentListener == null)
            {
                _requestSentListener = new RequestSentListener();
            }
            ConnectionHelper.getInstance(_applicationContext.get()).setOnRequestSentListener(this);
        }
        else
        {
            ConnectionHelper.getInstance(_applicationContext.get()).setOnRequestSentListener(null);
        }
    }
    
    private int getVolatileId()
    {
        return ++lastId;
    }
    
    //**************
    // Private inner class
    //**************
    
    private static class PacketHtmlHelper
        extends ReportEmailTemplatingHelper
    {
        /**
         * Cell values longer than this are cut to this many characters, and the full text is kept
         * in a data-full-value attribute.
         */
        public static final int MAX_INFO_LENGTH = 100;
        private ArrayList<MonitoredPacket> _requests;
        /**
         * Column titles in display order; they double as the keys looked up in each packet's
         * getInfos map, so a title must match the key MonitoredPacket uses.
         */
        private LinkedList<String> headers;
        
        PacketHtmlHelper(ArrayList<MonitoredPacket> requests)
        {
            super();
            _requests = requests;
            headers = new LinkedList<String>();
            buildHeaders();
        }
        
        private void buildHeaders()
        {
            headers.add("Id");
            headers.add("Date");
            headers.add("Url");
            headers.add("Method");
            headers.add("Source");
            headers.add("Target");
            headers.add("Raw data");
            headers.add("Data");
            headers.add("Request code");
            headers.add("Response");
            headers.add("Error code");
            headers.add("Error message");
            headers.add("Debug");
        }
        
        private String getColumnValue(String value, String key, MonitoredPacket packet)
        {
            // A null value still yields an empty cell, so the row keeps its column count.
            if (value == null)
                return ReportEmailTemplatingHelper.open("td") + ReportEmailTemplatingHelper.close("td");
            // The Debug value is rendered as a link labelled view rather than as text.
            if (key.equals("Debug"))
            {
                return ReportEmailTemplatingHelper.open("td") + getDebugLink(value) + ReportEmailTemplatingHelper.close("td");
            }
            if (value.length() > MAX_INFO_LENGTH)
            {
                AttributeCreator creator = new AttributeCreator();
                // The id ties the more link to its cell, with spaces turned into underscores. For
                // example, key Raw data on packet 7 gives td-Raw_data-packets-7.
                String idGenerated = "td-" + key.replace(" ", "_") + "-packets-" + packet.getRequestId();
                // Only the first 100 characters are shown, HTML-encoded. A 150-character value
                // shows characters 0 to 99, plus a more link pointing at the cell id.
                return ReportEmailTemplatingHelper.open("td", false, creator.add("id", idGenerated).add("data-full-value", value).add("class", "big").getAttributes()) +
                        TextUtils.htmlEncode(value.substring(0, MAX_INFO_LENGTH)) + getMoreLink("#" + idGenerated) + ReportEmailTemplatingHelper.close("td");
            }
            return ReportEmailTemplatingHelper.open("td") + TextUtils.htmlEncode(value) + ReportEmailTemplatingHelper.close("td");
        }
        
        private String getDebugLink(String value)
        {
            return getLink(value, "view");
        }

        @Override
        public String renderHeaders()
        {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append(ReportEmailTemplatingHelper.open("tr"));
            for (String header : headers)
            {
                strBuilder.append(ReportEmailTemplatingHelper.open("th"));
                strBuilder.append(header);
                strBuilder.append(ReportEmailTemplatingHelper.close("th"));
            }
            strBuilder.append(ReportEmailTemplatingHelper.close("tr"));
            return strBuilder.toString();
        }

        @Override
        public String renderRows()
        {
            StringBuilder strBuilder = new StringBuilder();
            for (MonitoredPacket request : _requests)
            {
                strBuilder.append(ReportEmailTemplatingHelper.open("tr"));
                for (String key : headers)
                {
                    // A cell is written only for keys the packet's info map contains, so a missing
                    // key leaves no cell and shifts the following values one column left.
                    if (request.getInfos().containsKey(key))
                    {
                        strBuilder.append(getColumnValue(request.getInfos().get(key), key, request));
                    }
                }
                strBuilder.append(ReportEmailTemplatingHelper.close("tr"));
            }
            return strBuilder.toString();
        }
    }
    
    private static class RequestSentListener
        implements OnRequestSentListener
    {
        @Override
        public void onRequestSent(HTTPRequest request, ConnectionResponse connectionResponse, Map<String, Object> requestInfos, String from, String target)
        {
            HashMap<String, String> map = new HashMap<String, String>();
            try
            {
                // The target shown becomes pattern, " : ", service when requestInfos holds both as
                // non-null values. For pattern p and service s it reads p : s; otherwise the given
                // target stays.
                String target_value = target;
                if (requestInfos != null && requestInfos.containsKey("pattern") && requestInfos.containsKey("service"))
                {
                    if (requestInfos.get("pattern") != null && requestInfos.get("service") != null)
                        target_value = requestInfos.get("pattern").toString() + " : " + requestInfos.get("service").toString();
                }
                map.put("url", request.getURL());
                map.put("data", request.getRequestData());
                map.put("method", request.getMethod());
                map.put("source", from);
                map.put("target", target_value);
                // String concatenation turns the error value into text, whatever its type.
                map.put("code", request.getError() + "");

                map.put("responseData", getDataAsString(connectionResponse.getDataMap(), ":"));
                // rawData holds all request infos, one entry per line; the final-client and tester
                // profiles blank it in clear.
                map.put("rawData", mapToFormatedString(requestInfos, ":"));
                map.put("errorMessage", connectionResponse.getConnectionError().getMessage());
                map.put("errorCode", connectionResponse.getConnectionError().getType() + "");
                // URLConnection.getDate returns 0 when the response carries no date. In that case
                // no timestamp is stored and buildPacket uses the current time.
                long date = request.getURLConnection().getDate();
                if (date != 0)
                    map.put("timestamp", date + "");
                // The one-argument monitor comes from ProfiledMonitor; recording goes through the
                // singleton because this listener class is static.
                getInstance().monitor(map);
            }
            catch (Exception e)
            {
                // Any exception, such as one from a null response or connection, is printed and
                // that request is not recorded.
                e.printStackTrace();
            }
        }
    }
}
