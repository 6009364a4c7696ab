/*
 * Sends remote user data requests through the shared connection manager: store, remove, fetch all
 * (paged or with a "since" value) and fetch by keys. Each public method builds an anonymous
 * controller. Its buildData puts the type and the method arguments into the default encryptable
 * map, encodes that map, and wraps the result under "data" in the default outer map for one
 * CCService. The request then goes to the certificate's core URL with a session required.
 * Responses become RemoteUserDataInfo lists through one shared parser, and every error passes
 * through the base class's handleError before reaching the caller's callback.
 */
package com.ralvavan.dp.connection.request.manager;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.ralvavan.dp.connection.CCService;
import com.ralvavan.dp.connection.ConnectionManager;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.RemoteUserDataInfo;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCRequestBuilder;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Holds no state of its own; the connection manager, JSON encoding, default maps and error
 * handling all come from RequestManager.
 */
public class RemoteUserDataRequestManager extends RequestManager {

    private static final String TAG = "UserDataRequestManager";

    public RemoteUserDataRequestManager(@NonNull ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Reads the "issues" list from a response map and converts its entries with
     * RemoteUserDataInfo.fromJSONCollection. It returns null for a null map, for an empty list, or
     * when any exception is thrown while casting or converting (that exception is logged), so
     * callers cannot tell these cases apart from the result alone. A missing "issues" key also
     * gives null, because isEmpty on null throws inside the try.
     */
    @Nullable
    private static List<RemoteUserDataInfo> parseRemoteUserDataInfoList(Map<String, Object> data) {
        List<RemoteUserDataInfo> userDataInfoList = null;

        try {
            if (data != null) {
                List<Map<String, Object>> dataInfo = (List<Map<String, Object>>) data.get("issues");
                if (!dataInfo.isEmpty()) {
                    userDataInfoList = new ArrayList<>();
                    RemoteUserDataInfo.fromJSONCollection(userDataInfoList, dataInfo);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Error while decoding data: ", e);
        }

        return userDataInfoList;
    }

    /**
     * Sends an already serialised JSON payload under "dataForKey". It uses fixed flags 2 and sets
     * no cache key or tag, unlike the fetch methods, so callers cannot pass their own flags.
     */
    private void putRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, @NonNull final String formattedJSON, @NonNull final Callback<Void> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // Filling request data
                Map<String, Object> info = getDefaultDataToEncrypt();

                info.put("type", type.getCCKey());

                // Parses the string back into a Gson JsonElement so the payload sits in the
                // encrypted JSON as a nested structure rather than as a quoted string; malformed
                // JSON throws here, inside buildData.
                info.put("dataForKey", new JsonParser().parse(formattedJSON));

                // Encoding data
                String encodedString = encodeStringWithInfo(info);

                // Filling request
                Map<String, Object> data = getDefaultDataMap(CCService.REMOTE_USER_DATA_ADD);

                data.put("data", encodedString);
                return data;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                // The response body is ignored; success is reported with null data.
                callback.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                // Runs the shared error handling (session invalidation, local broadcast) before
                // the caller sees the error.
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String routingBaseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The debug name embeds the full JSON payload.
        String debugName = join("putRemoteUserData", type, formattedJSON);
        CCRequestBuilder dictParametersBuilder = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(routingBaseUrl)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(true)
                .setFlags(2);

        CCRequest request = dictParametersBuilder.build();
        _connectionManager.add(request);
    }

    /**
     * Removes the entries with the given keys for one data type. Although the callback is typed
     * for RemoteUserDataInfo, both success and error deliver null data.
     */
    public void deleteRemoteUserData(@NonNull final RemoteUserDataInfo.Types type, @NonNull final Collection<String> keys, @NonNull final Callback<RemoteUserDataInfo> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // Filling request data
                Map<String, Object> info = getDefaultDataToEncrypt();

                info.put("type", type.getCCKey());

                // toArray turns the collection into an array, which Gson writes as a JSON array;
                // an empty collection sends an empty array.
                info.put("keys", keys.toArray());

                // Encoding data
                String encodedString = encodeStringWithInfo(info);

                //Filling request
                Map<String, Object> data = getDefaultDataMap(CCService.REMOTE_USER_DATA_REMOVE);

                data.put("data", encodedString);
                return data;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                callback.callback(null, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String routingBaseUrl = _connectionManager.getCertificate().getCoreUrl();
        String debugName = join("deleteRemoteUserData", type, keys);
        CCRequestBuilder dictParametersBuilder = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(routingBaseUrl)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(true)
                .setFlags(2);

        CCRequest request = dictParametersBuilder.build();
        _connectionManager.add(request);
    }

    /**
     * Fetches one page of a type's entries. limit and offset go through putLimitOffset, so values
     * of zero or below may be omitted. The caller's flags and tag are attached, and the cache key
     * holds type, limit, offset and the user's account, so each page for each user is cached
     * separately.
     */
    public void getAllRemoteUserData(int flags, @Nullable Object tag, @NonNull final RemoteUserDataInfo.Types type, final int limit, final int offset, @NonNull final Callback<List<RemoteUserDataInfo>> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // Filling request data
                Map<String, Object> info = getDefaultDataToEncrypt();

                info.put("type", type.getCCKey());

                putLimitOffset(info, limit, offset);

                // Encoding data
                String encodedString = encodeStringWithInfo(info);

                // Filling request
                Map<String, Object> data = getDefaultDataMap(CCService.REMOTE_USER_DATA_GET_ALL);

                data.put("data", encodedString);
                return data;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                List<RemoteUserDataInfo> localUserDataInfoList = parseRemoteUserDataInfoList(response);

                // Flag that more data can be loaded
                if (response.containsKey("moreToLoad") && ((boolean) response.get("moreToLoad"))) {
                    flags |= 0x20000;
                }

                callback.callback(localUserDataInfoList, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String routingBaseUrl = _connectionManager.getCertificate().getCoreUrl();
        String debugName = join("getAllRemoteUserData", type, limit, offset);
        final String uniqueKey = getUserCacheKey(debugName);
        CCRequestBuilder dictParametersBuilder = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(routingBaseUrl)
                .setController(controller)
                .setCacheKey(uniqueKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag);

        CCRequest request = dictParametersBuilder.build();
        _connectionManager.add(request);
    }

    /**
     * Fetches a type's entries with the same GET_ALL service as getAllRemoteUserData, but sends
     * "since" instead of limit and offset. The response's "moreToLoad" is not checked here, so no
     * extra flag bit is set.
     */
    public void getAllRemoteUserDataSince(int flags, @Nullable Object tag, @NonNull final RemoteUserDataInfo.Types type, final long since, @NonNull final Callback<List<RemoteUserDataInfo>> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // Filling request data
                Map<String, Object> info = getDefaultDataToEncrypt();

                info.put("type", type.getCCKey());

                info.put("since", since);

                // Encoding data
                String encodedString = encodeStringWithInfo(info);

                // Filling request
                Map<String, Object> data = getDefaultDataMap(CCService.REMOTE_USER_DATA_GET_ALL);

                data.put("data", encodedString);
                return data;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                List<RemoteUserDataInfo> localUserDataInfoList = parseRemoteUserDataInfoList(response);

                callback.callback(localUserDataInfoList, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String routingBaseUrl = _connectionManager.getCertificate().getCoreUrl();
        String debugName = join("getAllRemoteUserDataSince", type, since);
        // Calls with the same type and since share one cache key per user.
        final String uniqueKey = getUserCacheKey(debugName);
        CCRequestBuilder dictParametersBuilder = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(routingBaseUrl)
                .setController(controller)
                .setCacheKey(uniqueKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag);

        CCRequest request = dictParametersBuilder.build();
        _connectionManager.add(request);
    }

    /**
     * Fetches specific entries by key with the GET service. The keys travel as a JSON array, and
     * the keys collection is also passed into the debug name and so into the cache key.
     */
    public void getRemoteUserDataByKeys(int flags, @Nullable Object tag, @NonNull final RemoteUserDataInfo.Types type, @NonNull final Collection<String> keys, @NonNull final Callback<List<RemoteUserDataInfo>> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> info = getDefaultDataToEncrypt();

                info.put("type", type.getCCKey());

                info.put("keys", keys.toArray());

                // Encoding data
                String encodedString = encodeStringWithInfo(info);

                // Filling request
                Map<String, Object> data = getDefaultDataMap(CCService.REMOTE_USER_DATA_GET);

                data.put("data", encodedString);
                return data;
            }

            @Override
            public void onResponse(int flags, Map<String, Object> response) {
                List<RemoteUserDataInfo> localUserDataInfoList = parseRemoteUserDataInfoList(response);

                callback.callback(localUserDataInfoList, flags, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int flags, ConnectionError error) {
                handleError(error);
                callback.callback(null, flags, error);
            }
        };

        String routingBaseUrl = _connectionManager.getCertificate().getCoreUrl();
        String debugName = join("getRemoteUserDataByKeys", type, keys);
        final String uniqueKey = getUserCacheKey(debugName);
        CCRequestBuilder dictParametersBuilder = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(routingBaseUrl)
                .setController(controller)
                .setCacheKey(uniqueKey)
                .setSessionRequired(true)
                .setFlags(flags)
                .setTag(tag);

        CCRequest request = dictParametersBuilder.build();
        _connectionManager.add(request);
    }

    /**
     * Public entry point for storing entries: it serialises the collection with
     * RemoteUserDataInfo.toJSONCollection and hands the string to the private overload. If
     * serialisation throws, the stack trace is printed, no request is sent and the callback is
     * never called.
     */
    public void putRemoteUserData(@NonNull RemoteUserDataInfo.Types type, @NonNull Collection<RemoteUserDataInfo> remoteUserDataInfoList, @NonNull Callback<Void> callback) {
        try {
            String formattedJSON = RemoteUserDataInfo.toJSONCollection(remoteUserDataInfoList);
            putRemoteUserData(type, formattedJSON, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
