/*
 * Base class for request managers, supplying the shared pieces of each request: the outer
 * parameter map, the inner map with device ids and session token, JSON encoding of that inner map,
 * debug and per-user cache key strings, and default error handling. Subclasses build the inner
 * map, pass it through encodeStringWithInfo, and store the result in the outer map. These helpers
 * return an empty map or null while the connection manager is not initialized.
 */
package com.ralvavan.dp.connection.request.manager;

import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionGlobals;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.DeviceInfo;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.utils.StringUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public abstract class RequestManager {

    /* ***********************************************************
     * INTENT KEYS
     *************************************************************/

    public static String INTENT_NAME_ERROR = "INTENT_NAME_ERROR";
    /**
     * Extra keys read by receivers of the error broadcast that handleError sends.
     */
    public static String INTENT_TYPE_ERROR = "INTENT_TYPE_ERROR";
    public static String INTENT_VOLLEY_ERROR = "INTENT_VOLLEY_ERROR";

    @SuppressWarnings("WeakerAccess")
    protected ConnectionManager _connectionManager;

    /**
     * Built once in the constructor with HTML escaping off, so characters such as <, > and &
     * appear literally in the JSON that gets encoded.
     */
    private Gson _jsonParser;

    public RequestManager(@NonNull ConnectionManager connectionManager) {
        _connectionManager = connectionManager;
        GsonBuilder builder = new GsonBuilder();
        builder.disableHtmlEscaping();
        _jsonParser = builder.create();
    }

    /**
     * Returns the bundle id of the first application detail of the certificate
     *
     * @return the bundle id
     */
    private String getBundleId() {
        return _connectionManager.getCertificate().getApplicationDetailInfo().get(0).getBundleId();
    }

    /**
     * Builds debug names and cache keys: Date arguments are first turned into their millisecond
     * value with an "L" suffix, then everything is joined with ":" by StringUtils.join.
     */
    protected static String join(Object... objects) {
        objects = preformatObjects(objects);
        return StringUtils.join(objects, ":");
    }

    private static Object[] preformatObjects(Object[] objects) {
        Object[] rslt = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Object o = objects[i];
            if (o instanceof Date) {
                // Example: a Date whose getTime() is 1500 becomes the string "1500L"; other
                // objects pass through unchanged.
                o = ((Date) o).getTime() + "L";
            }
            rslt[i] = o;
        }
        return rslt;
    }

    /**
     * Examples: limit 20 with offset 0 puts limit 20 and offset 0; limit 0 with offset 5 puts only
     * offset 5; both zero or negative puts nothing.
     */
    protected static void putLimitOffset(Map<String, Object> info, int limit, int offset) {
        if (limit > 0) {
            info.put("limit", limit);
        }
        // we only add the offset if it is greater than 0 or the limit is set
        Integer finalOffset = null;
        if (offset > 0) {
            finalOffset = offset;
        }
        else if (limit > 0) {
            finalOffset = 0;
        }

        if (finalOffset == null)
            return;

        info.put("offset", finalOffset);
    }

    protected String encodeStringWithInfo(Map<String, Object> info) {
        if (!_connectionManager.isInitialized()) {
            // Returns null before initialization, and the caller then stores null under "data".
            return null;
        }
        String infoString = _jsonParser.toJson(info);
        return _connectionManager.getDPConnect().encodedDataWithString(infoString);
    }

    protected void fillUDID(HashMap<String, Object> info) {
        DeviceInfo deviceInfo = _connectionManager.getDeviceInfo();
        String currentUDID = deviceInfo.getOpenUDID();
        String deprecatedUDID = deviceInfo.getDeprecatedUDID();

        // When an older id exists it stays in "uid" and the current id goes to "app_uuid";
        // otherwise the current id is the "uid".
        if (deprecatedUDID != null) {
            info.put("uid", deprecatedUDID);
            info.put("app_uuid", currentUDID);
        }
        else {
            info.put("uid", currentUDID);
        }
    }

    protected Map<String, Object> getDefaultDataMap() {
        // Passes no pattern or service, so neither key is added.
        return getDefaultDataMap((String) null, null);
    }

    protected Map<String, Object> getDefaultDataMap(@NonNull CCService ccService) {
        return getDefaultDataMap(ccService.getPattern(), ccService.getService());
    }

    protected Map<String, Object> getDefaultDataMap(String pattern, String service) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (!_connectionManager.isInitialized()) {
            return map;
        }

        // Add all the required fields
        map.put("appCertificate", getBundleId());
        map.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
        map.put("locale", Locale.getDefault().getLanguage());
        map.put("country", Locale.getDefault().getCountry());
        map.put("version", "10");

        // Conditional fields
        if (!TextUtils.isEmpty(pattern)) {
            map.put("pattern", pattern);
        }
        if (!TextUtils.isEmpty(service)) {
            map.put("service", service);
        }

        return map;
    }

    protected Map<String, Object> getDefaultDataToEncrypt() {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (!_connectionManager.isInitialized()) {
            return map;
        }

        // Add all the required fields
        fillUDID(map);

        // The literal "null_token" is sent when no session is open, so an initialized map always
        // has a "token" key.
        String token = "null_token";
        if (_connectionManager.getSessionManager().hasSessionOpen()) {
            token = _connectionManager.getSessionManager().getToken();
        }
        map.put("token", token);

        return map;
    }

    /**
     * Appends the user's crypted mail to the given key so that cached data is kept per user
     *
     * @param debugName the base key
     */
    protected String getUserCacheKey(final String debugName) {
        // Example: debug name D with crypted mail M gives "D:M", so cached responses are kept
        // apart per account.
        String userDependentCacheKey = debugName + ":" + _connectionManager.getUserData().getAccount().getCryptedMail();
        return userDependentCacheKey;
    }

    /**
     * Default error handling
     *
     * @param error the received error
     */
    protected void handleError(ConnectionError error) {
        // Only NoServerConnectionError changes state, by invalidating the session; all other types
        // fall through.
        switch (error.getType()) {
            case NoServerConnectionError:
                _connectionManager.getSessionManager().invalidateSession();
                break;
            default:
                break;
        }

        // Broadcast server errors locally
        if (error.isServerError()) {
            Intent errorIntent = new Intent(INTENT_NAME_ERROR);
            errorIntent.putExtra(INTENT_TYPE_ERROR, error.getType().getConnectionError());
            errorIntent.putExtra(INTENT_VOLLEY_ERROR, error.getVolleyError());
            LocalBroadcastManager.getInstance(_connectionManager.getApplicationContext()).sendBroadcast(errorIntent);
        }
    }
}
