/*
 * Sends the two core-server session requests, the connect handshake and the application metadata
 * fetch, and writes their results into the connection manager's user data, device info and
 * application data. Each request is built by CCDictRequestBuilder around an anonymous Controller:
 * buildData supplies the payload, and onResponse or onError updates shared state before calling
 * the caller's callback. The finished request is then queued with the connection manager's add.
 * Every public connect variant ends in connect with fallback enabled, and both responses pass
 * their settings map through parseApplicationData.
 */
package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.model.IdentityProviderData;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.builder.CCRequestBuilder;
import com.ralvavan.dp.connection.request.manager.RequestManager;
import com.ralvavan.framework.utils.datetime.DateTimeUtils;
import com.ralvavan.utils.CollectionsUtils;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

public class SessionRequestManager extends RequestManager {
    public SessionRequestManager(@NonNull ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Copies the metadata string and the entity id of one identity provider into application data,
     * then persists it. A null map leaves application data untouched and unsaved. A missing
     * "metadata" key sets null, and a non-String value throws ClassCastException at the cast.
     */
    private void parseApplicationData(HashMap<String, Object> applicationSettings) {
        if (applicationSettings != null) {
            final String metadata = (String) applicationSettings.get("metadata");
            _connectionManager.getApplicationData().setMetadata(metadata);

            HashMap<String, Object> identityProviders = CollectionsUtils.optHashMapFromMap(applicationSettings, "identityProviders", null);
            if (identityProviders != null && !identityProviders.isEmpty()) {
                // Only the first identity provider is used
                HashMap<String, Object> idpSettings = (HashMap<String, Object>) identityProviders.values().iterator().next();
                // An empty identity provider map, or a null entry, keeps the previously stored
                // provider data.
                if (idpSettings != null) {
                    final String idpEntityId = CollectionsUtils.optStringFromMap(idpSettings, "entityId", null);

                    IdentityProviderData identityProviderData = new IdentityProviderData();
                    identityProviderData.setEntityId(idpEntityId);

                    _connectionManager.getApplicationData().setIdentityProviderData(identityProviderData);
                }
            }

            // Saves even when no identity provider was found, so the metadata alone is still
            // persisted.
            _connectionManager.getApplicationData().save();
        }
    }

    /**
     * Performs the handshake that creates a session, so no existing session is required.
     * withFallback only picks the retry policy. On success it stores the token, tester flag,
     * server time, account and deeplink URL in that order, then reports NO_ERROR. On failure the
     * session is invalidated first.
     */
    public void connect(final Account account, boolean withFallback, final Callback<Void> callback) {
        final CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // The whole inner payload, credentials included, is encoded by
                // encodeStringWithInfo and sent only as the "data" entry of the default outer map.
                HashMap<String, Object> payload = new HashMap<>();
                fillUDID(payload);
                payload.put("pattern", "hello");
                payload.put("deviceInformation", _connectionManager.getDeviceInfo().asMap());
                payload.put("connectionType", account.getConnectionType().getKey());
                // Null mail or password keys are left out rather than sent as null, so an account
                // without credentials sends only device fields.
                if (account.getMail() != null)
                    payload.put("email", account.getMail());
                if (account.getPassword() != null)
                    payload.put("password", account.getPassword());

                final String encodedPayload = encodeStringWithInfo(payload);
                final Map<String, Object> newPayload = getDefaultDataMap();
                newPayload.put("data", encodedPayload);
                return newPayload;
            }

            @Override
            public void onError(int code, ConnectionError error) {
                // Invalidating before the callback means the caller already sees no valid session
                // when notified.
                _connectionManager.getSessionManager().invalidateSession();
                callback.callback(null, code, error);
            }

            @Override
            public void onResponse(int rc, Map<String, Object> responseData) {

                // Runs only after a successful answer, so the deprecated identifier survives
                // failed attempts.
                _connectionManager.getDeviceInfo().clearDeprecatedUDID();

                final String sessionToken = (String) responseData.get("token");
                _connectionManager.getUserData().setSessionToken(sessionToken);
                _connectionManager.getDeviceInfo().setTester((Boolean) responseData.get("tester"));

                HashMap<String, Object> applicationSettings = CollectionsUtils.optHashMapFromMap(responseData,
                        "applicationSettings", null);
                parseApplicationData(applicationSettings);

                // The server time arrives as a BigInteger; longValue keeps only the low 64 bits if
                // it ever exceeded the long range. Both the derived offset and the raw timestamp
                // are stored.
                if (responseData.containsKey("time")) {
                    final BigInteger serverTimestamp = (BigInteger) responseData.get("time");
                    final long serverTimeOffset = DateTimeUtils.computeTimeOffset(serverTimestamp.longValue());
                    _connectionManager.setServerTimeOffset(serverTimeOffset);
                    _connectionManager.setServerTimestamp(serverTimestamp.longValue());
                }

                // Without a "metadata" key the passed account is stored as is. With one, a copy
                // carries its toString value, so non-string metadata is stringified.
                Account accountToSave = account;
                if (responseData.containsKey("metadata")) {
                    final String userMetadatas = responseData.get("metadata").toString();
                    accountToSave = new Account.Builder().setAccount(account)
                            .setMetadata(userMetadatas)
                            .build();
                }

                _connectionManager.getUserData().setAccount(accountToSave);
                // Token and account are committed together in one save.
                _connectionManager.getUserData().save();

                // A missing key stores an empty string and so clears any earlier deeplink.
                String deeplinkUrl = CollectionsUtils.optStringFromMap(responseData, "deeplinkUrl", "");
                _connectionManager.getApplicationData().setDeeplinkUrl(deeplinkUrl);

                callback.callback(null, rc, ConnectionError.NO_ERROR);
            }
        };

        // Targets the core URL from the certificate. setFlags and the retry policy are passed
        // through to the builder unchanged.
        final String url = _connectionManager.getCertificate().getCoreUrl();
        final String debugName = RequestManager.join("connect", account.toSimpleString());
        final CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(false)
                .setFlags(2)
                .setRetryPolicy(CCRequestBuilder.getConnectRetryPolicy(withFallback))
                .build();
        _connectionManager.add(request);
    }

    /**
     * Reconnects with whatever account UserData loaded. When persistence was off, that is the
     * empty account built in load.
     */
    public void connectSavedUser(final Callback<Void> callback) {
        connectWithUser(_connectionManager.getUserData().getAccount(), callback);
    }

    /**
     * Builds an account with null mail and password, so connect sends no credential keys.
     */
    public void connectWithDeviceId(final Callback<Void> callback) {
        connectWithUser(null, null, callback);
    }

    public void connectWithUser(final Account account, final Callback<Void> callback) {
        connect(account, true, callback);
    }

    public void connectWithUser(String mail,
                                String password,
                                final Callback<Void> callback) {
        connectWithUser(new Account(mail, password), callback);
    }

    public void connectWithUser(String mail,
                                String password,
                                Account.ConnectionType connectionType,
                                final Callback<Void> callback) {
        connectWithUser(new Account(mail, password, connectionType), callback);
    }

    /**
     * Fetches application and user metadata for the current session, which must already exist. The
     * request goes to the APP_METADATA_GET service.
     */
    public void requestApplicationMetadata(final Callback<Void> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {
                // Starts from the default encrypted fields and adds device info. Encoding keeps
                // the header fields, and the result is wrapped in the service's outer map.
                final Map<String, Object> payload = getDefaultDataToEncrypt();

                payload.put("deviceInformation", _connectionManager.getDeviceInfo().asMap());

                // Encrypt (while keeping the header informations)
                final String encodedPayload = encodeStringWithInfo(payload);
                final Map<String, Object> newPayload = getDefaultDataMap(CCService.APP_METADATA_GET);
                newPayload.put("data", encodedPayload);
                return newPayload;
            }

            @Override
            public void onError(int code, ConnectionError error) {
                // Delegates to the shared handleError instead of invalidating the session as
                // connect does, then forwards the original code and error.
                handleError(error);
                callback.callback(null, code, error);
            }

            @Override
            public void onResponse(int code, Map<String, Object> response) {
                HashMap<String, Object> user = CollectionsUtils.optHashMapFromMap(response,
                        "user", null);
                // Tester flag, metadata, application settings and deeplink are processed only when
                // a "user" map is present. Otherwise only the NO_ERROR callback runs.
                if (user != null) {
                    _connectionManager.getDeviceInfo().setTester(
                            CollectionsUtils.optBooleanFromMap(user, "isTester", false));

                    final String metadata = CollectionsUtils.optStringFromMap(user, "metadata", null);
                    // The stored account is replaced only when metadata is present. The copy is
                    // built from the currently saved account, so the credentials are kept.
                    if (metadata != null) {
                        Account account = new Account.Builder().setAccount(_connectionManager.getUserData().getAccount())
                                .setMetadata(metadata)
                                .build();
                        _connectionManager.getUserData().setAccount(account);
                        _connectionManager.getUserData().save();
                    }

                    // Application settings are read from the top-level "application" key here, not
                    // "applicationSettings" as in connect.
                    HashMap<String, Object> application = CollectionsUtils.optHashMapFromMap(response,
                            "application", null);
                    parseApplicationData(application);

                    String deeplinkUrl = CollectionsUtils.optStringFromMap(response, "deeplinkUrl", "");
                    _connectionManager.getApplicationData().setDeeplinkUrl(deeplinkUrl);
                }

                callback.callback(null, code, ConnectionError.NO_ERROR);
            }
        };

        final String url = _connectionManager.getCertificate().getCoreUrl();
        final String debugName = RequestManager.join("requestAppMetadata");
        final CCRequest request = new CCDictRequestBuilder(_connectionManager)
                .setBaseUrl(url)
                .setController(controller)
                .setDebugName(debugName)
                .setSessionRequired(true)
                .setFlags(2)
                .build();
        _connectionManager.add(request);
    }
}
