/*
 * Sends four notification requests to the certificate's core URL: subscribe, unsubscribe, channel
 * update and location update. Each method creates an anonymous controller whose buildData adds its
 * fields to the map from getDefaultDataToEncrypt, runs that map through encodeStringWithInfo, and
 * places the result under "data" in the map from getDefaultDataMap for its CCService value. The
 * request is built with a session required and flags 2, then queued with _connectionManager.add,
 * so each method returns before any result. On error the controller calls handleError and then the
 * caller's callback. On a response it ignores the body and reports NO_ERROR with a null value.
 * Subscribing also changes and stores the DeviceInfo newsstand flag.
 */
package com.ralvavan.dp.connection;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.manager.RequestManager;

import java.util.List;
import java.util.Map;

public class NotificationRequestManager extends RequestManager
{
    private DeviceInfo _deviceInfo;

    public NotificationRequestManager(@NonNull ConnectionManager connectionManager)
    {
        super(connectionManager);
        // Taken once from the connection manager. subscribeToNotifications uses it both to update
        // the newsstand flag and to report device information.
        _deviceInfo = connectionManager.getDeviceInfo();
    }

    /**
     * Send notification token and return if the operation is successful or not, with possible titles filtering.
     */
    public void subscribeToNotifications(@NonNull final String token, @Nullable final List<String> titleIds, @NonNull final Callback<Void> callback)
    {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                // The titles value is a hand-built bracketed string, not a list: ["12", "34"]
                // gives ["12", "34"] with quotes and a comma-space between items. A null or empty
                // list gives the single "_title_filter_!NONE!" entry.
                String titles = "[";
                if (titleIds != null && !titleIds.isEmpty())
                {
                    for (int i = 0; i < titleIds.size(); ++i)
                    {
                        titles += "\"" + titleIds.get(i) + "\"";
                        if (i < titleIds.size() - 1)
                        {
                            titles += ", ";
                        }
                    }
                    titles += "]";
                    // The flag is set inside buildData, so it changes when the data is built, not
                    // on a successful response. A failed subscription does not revert it.
                    _deviceInfo.setNewsstandCompatible(true);
                }
                else
                {
                    titles += "\"_title_filter_!NONE!\"]";

                    _deviceInfo.setNewsstandCompatible(false);
                }

                // Build request data
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // Titles are put as a preformatted string, unlike the channels list in
                // updateNotificationsChannels, which is put as a List object.
                data.put("titles", titles);
                data.put("notificationToken", token);
                // asMap runs after the newsstand flag was set above, so the "newsstand_compatible"
                // value in the payload matches the titles sent in this same request.
                data.put("deviceInformation", _deviceInfo.asMap());

                String output = encodeStringWithInfo(data);

                Map<String, Object> dataMap = getDefaultDataMap(CCService.NOTIFICATION_SUBSCRIBE);
                dataMap.put("data", output);
                return dataMap;
            }

            @Override
            public void onError(int requestId, ConnectionError error)
            {
                // handleError runs before the caller is notified, so the caller sees the error
                // only after the shared error handling has run.
                handleError(error);
                callback.callback(null, requestId, error);
            }

            @Override
            public void onResponse(int requestId, Map<String, Object> object)
            {
                // The response map is not read, so success carries no data: the callback always
                // gets null and NO_ERROR.
                callback.callback(null, requestId, ConnectionError.NO_ERROR);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The debug name includes the token and the title list passed in.
        String debugName = join("subscribeToNotifs", token, titleIds);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        // The request is only queued, so the callback runs later, through the controller.
        _connectionManager.add(request);
    }

    /**
     * Send notification token unregistering.
     */
    public void unsubscribeToNotifications(@NonNull final Callback<Void> callback)
    {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                // Build request data
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // Only the default fields are sent. Unlike subscribing, unsubscribing leaves the
                // stored newsstand flag unchanged.
                String output = encodeStringWithInfo(data);

                Map<String, Object> dataMap = getDefaultDataMap(CCService.NOTIFICATION_UNSUBSCRIBE);
                dataMap.put("data", output);
                return dataMap;
            }

            @Override
            public void onError(int requestId, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, requestId, error);
            }

            @Override
            public void onResponse(int requestId, Map<String, Object> object)
            {
                callback.callback(null, requestId, ConnectionError.NO_ERROR);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        String debugName = join("unsubscribeToNotifs");
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Send notification channels, and return if the operation is successful or not.
     */
    public void updateNotificationsChannels(@Nullable final List<String> channels, @NonNull final Callback<Void> callback)
    {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                // Build request data
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // A null channels list is put as-is, so encodeStringWithInfo receives a null value
                // under "channels".
                data.put("channels", channels);
                String output = encodeStringWithInfo(data);

                Map<String, Object> dataMap = getDefaultDataMap(CCService.NOTIFICATION_CHANNELS_UPDATE);
                dataMap.put("data", output);
                return dataMap;
            }

            @Override
            public void onError(int requestId, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, requestId, error);
            }

            @Override
            public void onResponse(int requestId, Map<String, Object> object)
            {
                callback.callback(null, requestId, ConnectionError.NO_ERROR);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        String debugName = join("updateNotifsChannels", channels);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }

    /**
     * Send user location for notifications on server. If param location is null, will send empty values.
     */
    public void updateNotificationsLocation(@Nullable final Location location, @NonNull final Callback<Void> callback)
    {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller()
        {
            @Override
            public Map<String, Object> buildData()
            {
                // Build request data
                final Map<String, Object> data = getDefaultDataToEncrypt();
                // With a location, longitude and latitude go in as boxed doubles. Without one,
                // both keys are still present but hold empty strings.
                if (location != null)
                {
                    data.put("long", location.getLongitude());
                    data.put("lat", location.getLatitude());
                }
                else
                {
                    // Empty values
                    data.put("long", "");
                    data.put("lat", "");
                }

                String output = encodeStringWithInfo(data);

                Map<String, Object> dataMap = getDefaultDataMap(CCService.NOTIFICATION_LOCATION_UPDATE);
                dataMap.put("data", output);
                return dataMap;
            }

            @Override
            public void onError(int requestId, ConnectionError error)
            {
                handleError(error);
                callback.callback(null, requestId, error);
            }

            @Override
            public void onResponse(int requestId, Map<String, Object> object)
            {
                callback.callback(null, requestId, ConnectionError.NO_ERROR);
            }
        };

        String baseUrl = _connectionManager.getCertificate().getCoreUrl();
        // The Location object itself, possibly null, goes into the debug name.
        String debugName = join("updateNotifsLocation", location);
        CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(baseUrl)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(true)
                .setFlags(2)
                .build();

        _connectionManager.add(request);
    }
}
