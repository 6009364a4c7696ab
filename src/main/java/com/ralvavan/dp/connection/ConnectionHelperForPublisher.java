/*
 * Talks to a publishing server over HTTP POST on behalf of a publisher account. connectWithUser
 * first fetches a salt, then sends a salted, hashed password and stores the returned session token
 * in _token. The other public calls (adding or removing this device as a tester, listing owned
 * assets by category, purging purchases) each check that token first; when it is absent they
 * report NoSessionError through their listener and send nothing. Every successful HTTP reply goes
 * through parseResponse, which turns the server's result/status/message/data envelope into a
 * ConnectionResponse and notifies the shared request-sent listener. Results reach callers only
 * through listener callbacks, never as return values.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.ralvavan.dp.connection.error.ConnectionErrorFactory;
import com.ralvavan.dp.connection.listener.OnConnectionEstablishedListener;
import com.ralvavan.dp.connection.listener.OnRequestSentListener;
import com.ralvavan.dp.connection.listener.publisher.OnAllPurchasesResetListener;
import com.ralvavan.dp.connection.listener.publisher.OnAssetsRetrievedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceAddedListener;
import com.ralvavan.dp.connection.listener.publisher.OnTestDeviceRemovedListener;
import com.ralvavan.dp.connection.model.AssetInfo;
import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.crypto.CryptoUtils;
import com.ralvavan.utils.web.AsyncHTTPRequest;
import com.ralvavan.utils.web.AsyncHTTPRequest.AsyncHTTPRequestListener;
import com.ralvavan.utils.web.AsyncHTTPRequest.HTTPRequestMethodType;
import com.ralvavan.utils.web.HTTPRequest;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * To Connect to service with credential of user under servicetype 1
 *
 */
public class ConnectionHelperForPublisher {

    /**
     * Endpoint for every request this class sends; the constructor rejects a null value.
     */
    protected String _avePublishingURL;
    protected Context _context;
    private Gson _jsonParser;
    /**
     * Session token from a successful connect reply; null means no session, which is exactly what
     * isUserConnected tests. Every service call made after login sends it as the "token"
     * parameter.
     */
    protected String _token;

    /**
     * A null URL fails at once with IllegalArgumentException. ctx is not checked here, but it is
     * used later for the device id and the error factory.
     */
    public ConnectionHelperForPublisher(Context ctx, String publishingURL) {
        if (publishingURL == null) {
            throw new IllegalArgumentException("Null publishing URL, ffs.");
        }

        _context = ctx;
        _jsonParser = new Gson();
        _token = null;   //the token that allow to us be connected
        _avePublishingURL = publishingURL;

        // Writes a process-wide static, not an instance field, so each new instance resets the
        // shared market type id that the device and asset requests send. The value defaults to "2"
        // and becomes "4" when the manufacturer string contains the literal checked on the next
        // line.
        ConnectionGlobals.MARKET_TYPE_ID = "2";
        if (Build.MANUFACTURER.contains("Amazon")) {
            ConnectionGlobals.MARKET_TYPE_ID = "4";
        }
    }

    /**
     * Utilitary function to transform a JsonArray to a Map with value String or Integer or another Map or another List<String>
     */
    private static HashMap<String, Object> createMapFromJsonArray(JsonArray dicoArray) {

        HashMap<String, Object> returnHash = new HashMap<String, Object>();
        // The whole array is converted into one value and stored under the single key "data", so
        // an array reply becomes {"data": [...]}.
        Object obj = JSONUtils.getValueFromJsonElement(dicoArray);

        returnHash.put("data", obj);

        return returnHash;
    }

    /**
     * Utilitary function to transform a JsonObject to a Map with value String or Integer or another Map or another List<String>
     */
    private static HashMap<String, Object> createMapFromJsonObject(JsonObject mainObject) {
        HashMap<String, Object> jsonHash = new HashMap<String, Object>();
        Object aValue;
        // for all elements in the JSONObject
        // get the name/value pair
        for (Map.Entry<String, JsonElement> element : mainObject.entrySet()) {
            // Each top-level member becomes one map entry, and JSONUtils.getValueFromJsonElement
            // converts any nested objects and arrays.
            aValue = JSONUtils.getValueFromJsonElement(element.getValue());
            jsonHash.put(element.getKey(), aValue);
        }

        return jsonHash;
    }

    /**
     * Utilitary function to transform a String to a Map
     */
    private static HashMap<String, Object> createMapFromNotJsonObject(String jsonString) {
        HashMap<String, Object> returnHash = new HashMap<String, Object>();

        // The text is kept verbatim under "data", the same key used for arrays.
        returnHash.put("data", jsonString);

        return returnHash;
    }

    /**
     * Utilitary function to create a map from all type of data conteneur, JSONObject, JSONArray, or plain String
     */
    private HashMap<String, Object> dictionaryWithJSONString(String jsonString) {

        JsonParser jparser = new JsonParser();

        // Gson's parse throws on malformed text rather than returning null, so a bad reply
        // surfaces as an exception, not as an empty map.
        JsonElement je = jparser.parse(jsonString);

        if (je.isJsonObject())
            return createMapFromJsonObject(je.getAsJsonObject());
        if (je.isJsonArray())
            return createMapFromJsonArray(je.getAsJsonArray());
        // Reached for JSON primitives and JSON null. The raw input text is stored rather than the
        // parsed value, so a quoted string reply such as "abc" keeps its quotes.
        return createMapFromNotJsonObject(jsonString);

    }

    /**
     * Is there user connected ?
     */
    private boolean isUserConnected() {
        // True only after the second request in connectWithUser has succeeded and set _token.
        return (_token != null);
    }

    /**
     * Utilitary Function to convert the server response
     */
    @SuppressWarnings("unchecked")
    private static HashMap<String, Object> parseJsonServerResponse(String jsonResponse) {
        // These defaults give a reply with no usable envelope a status of -1 and a null message
        // and data. They survive any exception below because the three puts come after the try
        // block.
        HashMap<String, Object> returnHashMap = new HashMap<String, Object>();
        String mesage = null;
        int statue = -1;
        HashMap<String, String> resultSetMap = null;
        Object oData = null;

        try {

            HashMap<String, Object> mainMap = JSONUtils.dictionaryWithJSONString(jsonResponse);
            // The "result" member is expected to be an object of string values. If it is missing,
            // the status stays -1; if it has another shape, the cast can throw, and the catch
            // below handles it.
            resultSetMap = (HashMap<String, String>) mainMap.get("result");

            // data is read before the status is parsed, so a reply whose status cannot be parsed
            // still carries its data.
            oData = mainMap.get("data");
            if (resultSetMap != null) {

                String status = resultSetMap.get("status");
                // A missing status makes Integer.valueOf throw, so -1 is kept and the message
                // stays null. Example: {"result":{"status":"7","message":"x"}} gives status 7 and
                // message "x".
                statue = Integer.valueOf(status);
                mesage = resultSetMap.get("message");
            }


        } catch (Exception e) {
            e.printStackTrace();

        }
        // The status is always stored as a String, even the -1 default, and a String is the first
        // form parseResponse checks for.
        returnHashMap.put("status", String.valueOf(statue));
        returnHashMap.put("message", mesage);
        returnHashMap.put("data", oData);

        return returnHashMap;
    }

    @SuppressWarnings("unchecked")
    private ConnectionResponse parseResponse(HTTPRequest httpReq, HashMap<String, String> mapParams) {
        // The data map of this response stays null unless the status matches NoError and the reply
        // has data.
        ConnectionResponse result = new ConnectionResponse();
        String jsonResponse = httpReq.getResponseResult();
        // A null response body is reported as ServerError without any parsing.
        if (jsonResponse != null) {
            HashMap<String, Object> jsonHash = parseJsonServerResponse(jsonResponse);
            ConnectionError error;

            // -1 remains when the status cannot be read, and it is then mapped to an error type
            // like any other code.
            int status = -1;

            try {
                Object dataObj = jsonHash.get("status");
                if (dataObj instanceof String) {
                    status = Integer.valueOf((String) jsonHash.get("status"));
                } else if (dataObj instanceof BigInteger) {
                    status = ((BigInteger) dataObj).intValue();
                } else {
                    // The exception is only created and printed, not thrown, so control continues
                    // with status -1.
                    new RuntimeException("Status in server response cannot be parsed in "
                            + ConnectionHelper.class).printStackTrace();
                }
                // The numeric code picks the error type. Success is itself an error object of type
                // NoError, and callers test for success by checking that type.
                error = ConnectionErrorFactory.getInstance(_context).getError(
                        ConnectionErrorType.getConnectionErrorType(status));

            } catch (Exception e) {
                // Any failure while reading or mapping the status is reported as ServerError, and
                // status keeps whatever value was already read.
                error = ConnectionErrorFactory.getInstance(_context).getError(
                        ConnectionErrorType.ServerError);
                e.printStackTrace();
            }

            // The server message and the HTTP code are attached to whichever error was chosen,
            // NoError included.
            error.setAditionalMessage((String) jsonHash.get("message"));

            error.setHttpResponseCode(httpReq.getHttpResponseCode());

            result.setConnectionError(error);

            Object data = jsonHash.get("data");

            // Data is unwrapped by its shape. A map becomes the data map itself. A list leaves the
            // whole envelope in place, so callers read the list under "data": a {"data":[...]}
            // reply yields a map with the keys status, message and data. A non-empty string is
            // wrapped as {"data": text}. Anything else, including an empty string, gives null.
            if (status == ConnectionErrorType.NoError.getConnectionError() && data != null) {
                if (data instanceof HashMap<?, ?>) {
                    jsonHash = (HashMap<String, Object>) jsonHash.get("data");
                } else if (!(data instanceof ArrayList<?>)) {
                    if (data instanceof String && !TextUtils.isEmpty((String) data)) {
                        HashMap<String, Object> dataMap = new HashMap<String, Object>();
                        dataMap.put("data", data);
                        jsonHash = dataMap;
                    } else {
                        jsonHash = null;
                    }
                }

                result.setDecryptedDataMap(jsonHash);
            }
        } else {
            result.setConnectionError(ConnectionErrorFactory.getInstance(_context).getError(
                    ConnectionErrorType.ServerError));

        }

        // This runs after every reply that reaches parseResponse, whether it succeeded or failed.
        // The listener registered on the shared ConnectionHelper gets the request, a copy of the
        // parameters, this class's simple name and the "pattern" value.
        OnRequestSentListener requestSentListener = ConnectionHelper.getInstance(_context).getOnRequestSentListener();
        if (requestSentListener != null) {
            requestSentListener.onRequestSent(httpReq, result, new HashMap<String, Object>(mapParams), getClass().getSimpleName(), mapParams.get("pattern"));
        }
        return result;
    }

    /**
     * Used to register the device to publisher platform. Servicetype is 1
     * Only If the connection between the device and account was been done.
     */
    public void addAsTestDevice(final OnTestDeviceAddedListener listener) {

        // Without a token, the listener gets NoSessionError at once on the calling thread and
        // nothing is sent.
        if (isUserConnected()) {


            // Builds {"devices":[{"device":{"udid":…,"id":…}}]} with a single entry for this
            // device, whose id is the market type id set by the constructor.
            ArrayList<HashMap<String, HashMap<String, String>>> deviceListKeyMap = new ArrayList<HashMap<String, HashMap<String, String>>>();
            HashMap<String, HashMap<String, String>> deviceKeyMap = new HashMap<String, HashMap<String, String>>();
            HashMap<String, String> deviceMap = new HashMap<String, String>();

            deviceMap.put("udid", DeviceUtils.getOpenUDID(_context));
            deviceMap.put("id", ConnectionGlobals.MARKET_TYPE_ID);
            deviceKeyMap.put("device", deviceMap);
            deviceListKeyMap.add(deviceKeyMap);

            HashMap<String, ArrayList<HashMap<String, HashMap<String, String>>>> finalObjMap = new HashMap<String, ArrayList<HashMap<String, HashMap<String, String>>>>();
            finalObjMap.put("devices", deviceListKeyMap);

            // Gson serialises the nested maps into the JSON text that is sent in the "devices"
            // form field.
            String sJson = _jsonParser.toJson(finalObjMap);

            HashMap<String, String> mapParams = new HashMap<String, String>();
            mapParams.put("pattern", "publisher");
            mapParams.put("service", "addTester");
            mapParams.put("servicetype", "1");
            mapParams.put("token", _token);
            mapParams.put("devices", sJson);

            AsyncHTTPRequest connectAsyncHTTPRequest = new AsyncHTTPRequest(_avePublishingURL, HTTPRequestMethodType.POST, mapParams, null, true);

            connectAsyncHTTPRequest.setAsyncHTTPRequestListener(new AsyncHTTPRequestListener() {
                // A transport failure is always reported as ConnectionCouldNotBeEstablishedError;
                // errors from the server arrive through the succeed path instead.
                public void onHTTPRequestFailed(Object arg0, HTTPRequest arg1) {

                    if (listener != null) {
                        listener.onTestDeviceAdded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ConnectionCouldNotBeEstablishedError));
                    }

                }

                public void onHTTPRequestSucceed(Object arg0, HTTPRequest arg1) {
                    // The parameter map captured here is the one built above, and it is what the
                    // request-sent listener receives.
                    ConnectionResponse result = parseResponse(arg1, mapParams);

                    if (listener != null) {
                        listener.onTestDeviceAdded(result.getConnectionError());
                    }
                }
            });
            connectAsyncHTTPRequest.execute();
        } else {
            if (listener != null) {
                listener.onTestDeviceAdded(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoSessionError));
            }
        }
    }

    /**
     * Call to connect with user
     */
    public void connectWithUser(final String aLogin, final String aPassword,
                                final OnConnectionEstablishedListener listener) {

        // Null or empty credentials are rejected before any request is made, with the same error
        // type as a transport failure.
        if (TextUtils.isEmpty(aLogin) || TextUtils.isEmpty(aPassword)) {
            if (listener != null) {
                listener.onConnectionEtablished(ConnectionErrorFactory.getInstance(_context)
                        .getError(ConnectionErrorType.ConnectionCouldNotBeEstablishedError));
            }
        } else {
            HashMap<String, String> mapParams = new HashMap<String, String>();
            // Step one of login: the getSalt request carries only the pattern and no token.
            mapParams.put("pattern", "getSalt");
            AsyncHTTPRequest connectAsyncHTTPRequest = new AsyncHTTPRequest(
                    _avePublishingURL, HTTPRequestMethodType.POST, mapParams, null,
                    false);
            connectAsyncHTTPRequest
                    .setAsyncHTTPRequestListener(new AsyncHTTPRequestListener() {

                        public void onHTTPRequestFailed(Object arg0,
                                                        HTTPRequest httpReq) {
                            if (listener != null) {
                                listener.onConnectionEtablished(ConnectionErrorFactory
                                        .getInstance(_context).getError(
                                                ConnectionErrorType.ConnectionCouldNotBeEstablishedError));
                            }

                        }

                        public void onHTTPRequestSucceed(Object arg0,
                                                         HTTPRequest httpReq) {
                            ConnectionResponse result = parseResponse(httpReq, mapParams);

                            HashMap<String, Object> hashLocal = result.getDataMap();
                            ConnectionErrorType typeError = result.getConnectionError().getType();

                            // Only a NoError salt reply starts step two; otherwise the error type
                            // of the salt reply is passed on to the listener.
                            if (typeError == ConnectionErrorType.NoError) {
                                // Get the salt
                                String mySalt = (String) hashLocal.get("salt");

                                // The password is hashed twice, first on its own and then with the
                                // server salt appended to that result. Example: salt "s1" sends
                                // md5(md5(password) + "s1"). The salt itself is sent alongside,
                                // and the login is sent as given.
                                String password = new String(CryptoUtils.md5(aPassword));
                                String usedPassword = password;
                                // Encrypt with md5 the "pwd" field

                                usedPassword = new String(CryptoUtils.md5(usedPassword + mySalt));
                                String servicetype = "1";
                                String pattern = "connect";
                                // This map shadows the getSalt parameters, so the connect reply
                                // below is reported to the request-sent listener with the connect
                                // parameters.
                                HashMap<String, String> mapParams = new HashMap<String, String>();
                                mapParams.put("pattern", pattern);
                                mapParams.put("login", aLogin);
                                mapParams.put("password", usedPassword);
                                mapParams.put("salt", mySalt);
                                mapParams.put("servicetype", servicetype);
                                AsyncHTTPRequest lConnectAsyncHTTPRequest = new AsyncHTTPRequest(
                                        _avePublishingURL, HTTPRequestMethodType.POST,
                                        mapParams, null, true);
                                lConnectAsyncHTTPRequest
                                        .setAsyncHTTPRequestListener(new AsyncHTTPRequestListener() {

                                            public void onHTTPRequestFailed(Object o,
                                                                            HTTPRequest oHttpRequest) {

                                                if (listener != null) {
                                                    listener.onConnectionEtablished(ConnectionErrorFactory
                                                            .getInstance(_context).getError(
                                                                    ConnectionErrorType.ConnectionCouldNotBeEstablishedError));
                                                }

                                            }

                                            @SuppressWarnings("unchecked")
                                            public void onHTTPRequestSucceed(Object o,
                                                                             HTTPRequest oHttpRequest) {
                                                ConnectionResponse result = parseResponse(oHttpRequest, mapParams);
                                                HashMap<String, Object> dataMap = result.getDataMap();
                                                ConnectionErrorType error = result.getConnectionError().getType();
                                                if (error == ConnectionErrorType.NoError) {
                                                    // The token sits under the "user" object of the
                                                    // reply data. Storing it here is what allows every
                                                    // other service call to go out.
                                                    dataMap = (HashMap<String, Object>) dataMap
                                                            .get("user");
                                                    _token = (String) dataMap.get("token");
                                                }

                                                // The listener is called after _token is set, so it
                                                // can immediately make calls that need the token.
                                                if (listener != null) {
                                                    listener.onConnectionEtablished(result.getConnectionError());
                                                }
                                            }
                                        });

                                lConnectAsyncHTTPRequest.execute();

                            } else {
                                if (listener != null) {
                                    listener.onConnectionEtablished(ConnectionErrorFactory.getInstance(_context).getError(typeError));
                                }
                            }
                        }
                    });
            connectAsyncHTTPRequest.execute();
        }
    }

    /**
     * To get all assets (book!) that are owned by the user account, grouped by category
     */
    @SuppressWarnings("unchecked")
    public void getAssets(final OnAssetsRetrievedListener listener) {

        // Besides the token, the request sends this device's id and the shared market type id.
        if (isUserConnected()) {
            HashMap<String, String> mapParams = new HashMap<String, String>();
            mapParams.put("pattern", "asset");
            mapParams.put("service", "getAll");
            mapParams.put("servicetype", "1");
            mapParams.put("token", _token);
            mapParams.put("uid", DeviceUtils.getOpenUDID(_context));
            mapParams.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);   //android

            AsyncHTTPRequest connectAsyncHTTPRequest = new AsyncHTTPRequest(
                    _avePublishingURL, HTTPRequestMethodType.POST, mapParams, null,
                    true);

            connectAsyncHTTPRequest.setAsyncHTTPRequestListener(new AsyncHTTPRequestListener() {

                public void onHTTPRequestFailed(Object arg0, HTTPRequest httpReq) {
                    if (listener != null) {
                        listener.onAssetsRetrieved(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ConnectionCouldNotBeEstablishedError));
                    }
                }

                public void onHTTPRequestSucceed(Object arg0, HTTPRequest httpReq) {
                    ConnectionResponse result = parseResponse(httpReq, mapParams);

                    // On the succeed path the listener always gets a non-null map, which is empty
                    // when the status is not NoError or nothing could be parsed. Only a transport
                    // failure or a missing session gives null.
                    Map<String, List<AssetInfo>> assetsInfo_buffer = new HashMap<String, List<AssetInfo>>();

                    if (result.getConnectionError().getType() == ConnectionErrorType.NoError) {
                        HashMap<String, Object> dataMap = result.getDataMap();

                        // parseResponse leaves a list reply inside its envelope, so the categories
                        // are read from the "data" key.
                        if (dataMap != null && dataMap.containsKey("data")) {
                            ArrayList<HashMap<String, Object>> categoryList = (ArrayList<HashMap<String, Object>>) dataMap
                                    .get("data");

                            // A category is used only when it has both "assets" and "type". A
                            // later category with the same type replaces the earlier one in the
                            // map.
                            for (HashMap<String, Object> aCategory : categoryList) {
                                if (aCategory.containsKey("assets")
                                        && aCategory.containsKey("type")) {
                                    String currentCategory = (String) aCategory.get("type");
                                    ArrayList<HashMap<String, Object>> assetList = (ArrayList<HashMap<String, Object>>) aCategory
                                            .get("assets");

                                    if (assetList != null) {
                                        List<AssetInfo> categoryAssetList = new ArrayList<AssetInfo>();

                                        for (HashMap<String, Object> anAsset : assetList) {

                                            // Each list entry wraps the asset's fields under
                                            // "asset", and that inner map is what
                                            // AssetInfo.parseJSON receives.
                                            anAsset = (HashMap<String, Object>) anAsset.get("asset");
                                            AssetInfo assetInfo = AssetInfo.parseJSON(anAsset);

                                            // Assets that the parser returns as null are dropped.
                                            if (assetInfo != null)
                                                categoryAssetList.add(assetInfo);
                                        }

                                        // Categories with no accepted asset are left out, so the
                                        // map never holds an empty list.
                                        if (!categoryAssetList.isEmpty()) {
                                            assetsInfo_buffer.put(currentCategory, categoryAssetList);
                                        }
                                    }
                                }
                            }
                        }
                    }

                    if (listener != null) {
                        listener.onAssetsRetrieved(assetsInfo_buffer, result.getConnectionError());
                    }

                }
            });

            connectAsyncHTTPRequest.execute();

        } else {
            if (listener != null) {
                listener.onAssetsRetrieved(null, ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoSessionError));
            }
        }
    }

    /**
     * To unregister the device to publisher platform
     */
    public void removeAsTestDevice(final OnTestDeviceRemovedListener listener) {
        // Builds the same one-device "devices" JSON as addAsTestDevice; only the service name
        // differs.
        if (isUserConnected()) {
            ArrayList<HashMap<String, HashMap<String, String>>> deviceListKeyMap = new ArrayList<HashMap<String, HashMap<String, String>>>();
            HashMap<String, HashMap<String, String>> deviceKeyMap = new HashMap<String, HashMap<String, String>>();
            HashMap<String, String> deviceMap = new HashMap<String, String>();
            deviceMap.put("udid", DeviceUtils.getOpenUDID(_context));
            deviceMap.put("id", ConnectionGlobals.MARKET_TYPE_ID);
            deviceKeyMap.put("device", deviceMap);
            deviceListKeyMap.add(deviceKeyMap);
            HashMap<String, ArrayList<HashMap<String, HashMap<String, String>>>> finalObjMap = new HashMap<String, ArrayList<HashMap<String, HashMap<String, String>>>>();
            finalObjMap.put("devices", deviceListKeyMap);
            String sJson = _jsonParser.toJson(finalObjMap);
            HashMap<String, String> mapParams = new HashMap<String, String>();
            mapParams.put("pattern", "publisher");
            mapParams.put("service", "removeTester");
            mapParams.put("servicetype", "1");
            mapParams.put("token", _token);

            mapParams.put("devices", sJson);
            AsyncHTTPRequest connectAsyncHTTPRequest = new AsyncHTTPRequest(_avePublishingURL, HTTPRequestMethodType.POST, mapParams, null, true);
            connectAsyncHTTPRequest.setAsyncHTTPRequestListener(new AsyncHTTPRequestListener() {
                public void onHTTPRequestFailed(Object arg0, HTTPRequest arg1) {
                    if (listener != null) {
                        listener.onTestDeviceRemoved(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ConnectionCouldNotBeEstablishedError));
                    }
                }

                public void onHTTPRequestSucceed(Object arg0, HTTPRequest arg1) {
                    ConnectionResponse result = parseResponse(arg1, mapParams);
                    if (listener != null) {
                        listener.onTestDeviceRemoved(result.getConnectionError());
                    }
                }
            });
            connectAsyncHTTPRequest.execute();
        } else {
            if (listener != null) {
                listener.onTestDeviceRemoved(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoSessionError));
            }
        }
    }

    /**
     * Reset all purchases from the user account
     */
    public void resetAllPuchases(final OnAllPurchasesResetListener listener) {

        // Without a token nothing is sent, and NoSessionError is reported at once.
        if (isUserConnected()) {
            HashMap<String, String> mapParams = new HashMap<String, String>();
            mapParams.put("pattern", "publisher");
            // purgeLibrary is sent with this device's id and the market type id, as in getAssets.
            mapParams.put("service", "purgeLibrary");
            mapParams.put("servicetype", "1");
            mapParams.put("token", _token);
            mapParams.put("uid", DeviceUtils.getOpenUDID(_context));
            mapParams.put("deviceId", ConnectionGlobals.MARKET_TYPE_ID);
            AsyncHTTPRequest connectAsyncHTTPRequest = new AsyncHTTPRequest(_avePublishingURL, HTTPRequestMethodType.POST, mapParams, null, true);

            connectAsyncHTTPRequest.setAsyncHTTPRequestListener(new AsyncHTTPRequestListener() {
                public void onHTTPRequestFailed(Object arg0, HTTPRequest httpReq) {
                    if (listener != null) {
                        listener.onAllPurchasesReset(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.ConnectionCouldNotBeEstablishedError));
                    }
                }

                public void onHTTPRequestSucceed(Object arg0, HTTPRequest httpReq) {
                    ConnectionResponse result = parseResponse(httpReq, mapParams);
                    if (listener != null) {
                        listener.onAllPurchasesReset(result.getConnectionError());
                    }
                }
            });

            connectAsyncHTTPRequest.execute();
        } else {
            if (listener != null) {
                listener.onAllPurchasesReset(ConnectionErrorFactory.getInstance(_context).getError(ConnectionErrorType.NoSessionError));
            }
        }
    }
}
