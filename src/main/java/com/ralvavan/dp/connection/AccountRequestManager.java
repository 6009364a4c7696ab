package com.ralvavan.dp.connection;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.connection.request.CCRequest;
import com.ralvavan.dp.connection.request.builder.CCDictRequestBuilder;
import com.ralvavan.dp.connection.request.manager.RequestManager;
import com.ralvavan.utils.CollectionsUtils;
import com.ralvavan.utils.WebUtils;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * Manager that provides all request related to user account
 */
public class AccountRequestManager extends RequestManager {

    /**
     * Create a {@link com.ralvavan.dp.connection.AccountRequestManager} object
     *
     * @param connectionManager the connection manager (see
     *                          {@link com.ralvavan.dp.connection.ConnectionManager}). Cannot be {@code null}
     */
    public AccountRequestManager(@NonNull final ConnectionManager connectionManager) {
        super(connectionManager);
    }

    /**
     * Create a new user account if the mail is not already used on the same environment
     *
     * @param account  user to create.
     * @param metadata the user metadatas (can be {@code null})
     * @param verify   Validate the email format. If {@code true}, the email format is checked.
     *                 If {@code false}, will pass if not empty.
     */
    public void createAccountWithUser(@NonNull final Account account, @Nullable final Map<String, Object> metadata, final boolean verify, @NonNull final Callback<Void> callback) {
        // With verify set, the mail must pass the format check. Without it, any non-empty mail is
        // accepted. The variable name covers both cases.
        final boolean emailNotEmpty = verify ? WebUtils.validateEmail(account.getMail()) : !TextUtils.isEmpty(account.getMail());
        // Credentials fail only when the password is empty and the connection type is not OAuth,
        // so an OAuth account may be created without a password.
        final boolean credentialsNotEmpty = !(TextUtils.isEmpty(account.getPassword()) && !account.getConnectionType().isOAuth());

        // Invalid input never reaches the network. The callback runs at once with status 0 and a
        // BadParameterError built with HTTP 400.
        if (!emailNotEmpty || !credentialsNotEmpty) {
            //if parameters are not correct, return error
            callback.callback(null, 0, _connectionManager.getErrorFactory()
                    .getError(ConnectionError.ConnectionErrorType.BadParameterError, HttpURLConnection.HTTP_BAD_REQUEST));
            return;
        }

        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // The fields of this inner map are encoded together into one string, which becomes
                // the "data" entry of the outer map for the service.
                Map<String, Object> dataMap = getDefaultDataToEncrypt();
                dataMap.put("email", account.getMail());
                dataMap.put("connectionType", account.getConnectionType().getKey());
                // Metadata is sent only when given. A null map leaves the key out rather than
                // sending null.
                if (metadata != null) {
                    dataMap.put("metadatas", metadata);
                }
                // An empty password is left out, which is what lets OAuth accounts pass the check
                // above.
                if (!TextUtils.isEmpty(account.getPassword())) {
                    dataMap.put("password", account.getPassword());
                }

                final String encodedData = encodeStringWithInfo(dataMap);
                Map<String, Object> mapOubound = getDefaultDataMap(CCService.ACCOUNT_CREATE);
                mapOubound.put("data", encodedData);
                return mapOubound;
            }

            @Override
            public void onResponse(int statusCode, Map<String, Object> responseDictionary) {
                // The response body is ignored, and success is reported with no payload.
                callback.callback(null, statusCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int statusCode, ConnectionError connectionError) {
                // handleError runs before the caller is notified, so the shared error handling has
                // already happened when the callback sees the error.
                handleError(connectionError);
                callback.callback(null, statusCode, connectionError);
            }

        };

        final String serverUrl = _connectionManager.getCertificate().getCoreUrl();
        // The metadata map is part of the debug name, so its contents appear wherever the debug
        // name is shown.
        final String debugName = join("createAccountWithUser", account.toSimpleString(), metadata);
        // Session required and flags 2 are set on every request built in this class.
        CCRequest request = new CCDictRequestBuilder(_connectionManager).setBaseUrl(serverUrl).setController(controller)
                .setDebugName(debugName).setSessionRequired(true).setFlags(2).build();
        _connectionManager.add(request);
    }

    /**
     * Create a new user account if the mail is not already used on the same environment
     *
     * @param mail     the mail
     * @param password the password
     * @param type     the connection type
     * @param metadata the user metadatas (can be {@code null})
     * @param verify   Validate the email format. If {@code true}, the email format is checked.
     *                 If {@code false}, will pass if not empty.
     */
    public void createAccountWithUser(@NonNull final String mail, @Nullable final String password, @NonNull final Account.ConnectionType type, @Nullable final Map<String, Object> metadata, final boolean verify, @NonNull final Callback<Void> callback) {
        createAccountWithUser(new Account(mail, password, type), metadata, verify, callback);
    }

    /**
     * Create a new user account if the mail is not already used on the same environment
     *
     * @param mail     the mail
     * @param password the password
     * @param type     the connection type
     * @param verify   Validate the email format. If {@code true}, the email format is checked.
     *                 If {@code false}, will pass if not empty.
     */
    public void createAccountWithUser(@NonNull final String mail, @Nullable final String password, @NonNull final Account.ConnectionType type, final boolean verify, @NonNull final Callback<Void> callback) {
        createAccountWithUser(new Account(mail, password, type), null, verify, callback);
    }


    /**
     * Create a new user account with the default connection type if the mail is not already used on the same environment
     *
     * @param mail     the mail
     * @param password the password
     * @param verify   Validate the email format. If {@code true}, the email format is checked.
     *                 If {@code false}, will pass if not empty.
     */
    public void createAccountWithUser(@NonNull final String mail, @Nullable final String password, final boolean verify, @NonNull final Callback<Void> callback) {
        createAccountWithUser(new Account(mail, password), null, verify, callback);
    }


    /**
     * Link a user account with a backup email.
     *
     * @param account mail to backup
     */
    public void linkDeviceWithUser(@NonNull final Account account, @NonNull Callback<Void> callback) {
        // Without a SAML token, no externalData is ever sent.
        linkDeviceWithUser(account, null, callback);
    }

    /**
     * Link a user account (with Saml token) with a backup email.
     *
     * @param account             mail to backup
     * @param samlConnectionToken saml connection token
     */
    public void linkDeviceWithUser(@NonNull final Account account, @Nullable final String samlConnectionToken, @NonNull Callback<Void> callback) {
        // Sends mail, password and connection type to the link service. On success it stores the
        // resulting account as the current user and saves it.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataMap = getDefaultDataToEncrypt();

                dataMap.put("email", account.getMail());
                // Only a null password is skipped here. An empty string is still sent, whereas
                // create and unlink skip empty passwords.
                if (account.getPassword() != null) {
                    dataMap.put("password", account.getPassword());
                }

                // The token is sent only when it is non-empty and the account reports a SAML
                // connection. If either condition fails, it is dropped without notice.
                if (!TextUtils.isEmpty(samlConnectionToken) && account.isSamlConnected()) {
                    dataMap.put("externalData", samlConnectionToken);
                }
                dataMap.put("connectionType", account.getConnectionType().getKey());

                final String encodedData = encodeStringWithInfo(dataMap);
                Map<String, Object> mapOubound = getDefaultDataMap(CCService.ACCOUNT_LINK);
                mapOubound.put("data", encodedData);
                return mapOubound;
            }

            @Override
            public void onResponse(int statusCode, Map<String, Object> responseDictionary) {
                // Metadata is taken only when the response holds a String under "metadata". Any
                // other type, a missing key or a null response gives null.
                String metadata = null;
                if (responseDictionary != null) {
                    Object metadataObj = responseDictionary.get("metadata");
                    if (metadataObj != null && (metadataObj instanceof String)) {
                        metadata = (String) metadataObj;
                    }
                }

                Account.Builder accountBuilder = new Account.Builder()
                        .setAccount(account)
                        .setMetadata(metadata);


                // Saml connection, we need to retrieve identifier
                if (!TextUtils.isEmpty(samlConnectionToken) && account.isSamlConnected() && responseDictionary != null) {
                    Object identifierObj = responseDictionary.get("identifier");
                    if (identifierObj != null && (identifierObj instanceof String)) {
                        // For SAML, the identifier from the server replaces the mail of the stored
                        // account.
                        accountBuilder = accountBuilder.setMail((String) identifierObj);
                    }
                }

                // This local shadows the captured account parameter. From here on, account means
                // the newly built one.
                final Account account = accountBuilder.build();
                // The account is stored and saved before the callback, so callers can read the
                // saved user data once they are notified.
                _connectionManager.getUserData().setAccount(account);
                _connectionManager.getUserData().save();
                callback.callback(null, statusCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int statusCode, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, statusCode, connectionError);
            }
        };

        final String serverUrl = _connectionManager.getCertificate().getCoreUrl();
        final String debugName = join("linkDeviceWithUser", account.toSimpleString());
        CCRequest request = new CCDictRequestBuilder(_connectionManager).setBaseUrl(serverUrl).setController(controller)
                .setDebugName(debugName).setSessionRequired(true).setFlags(2).build();
        _connectionManager.add(request);
    }

    /**
     * Link a user account with a backup email.
     *
     * @param mail     the mail to backup
     * @param password the password associated with this mail
     */
    public void linkDeviceWithUser(@NonNull final String mail, @Nullable final String password, @NonNull Callback<Void> callback) {

        linkDeviceWithUser(new Account(mail, password), callback);
    }

    /**
     * Backup a user account
     *
     * @param mail  user mail
     * @param token user connection token
     * @param type  user connection type
     */
    public void linkDeviceWithUser(@NonNull final String mail, @Nullable final String token, final Account.ConnectionType type,
                                   @NonNull Callback<Void> callback) {

        linkDeviceWithUser(new Account(mail, token, type), callback);
    }

    /**
     * Link a user account (with Saml token) with a backup email.
     *
     * @param samlConnectionToken bearer to send with request
     */
    public void linkDeviceWithUserForSamlConnection(@NonNull final String samlConnectionToken, @NonNull Callback<Void> callback) {

        // The token reaches the server only if this account reports isSamlConnected, as checked in
        // buildData.
        linkDeviceWithUser(new Account(true), samlConnectionToken, callback);
    }


    /**
     * Look up a user by email
     *
     * @param user mail of the user
     */
    public void lookupUser(final String user, final Callback<Void> callback) {
        // Uses AvePublishingType as the connection type.
        lookupUser(user, Account.ConnectionType.AvePublishingType, callback);
    }

    /**
     * Look up a user by email and connection type
     *
     * @param user mail of the user
     * @param type connection type of the user
     */
    public void lookupUser(final String user, final Account.ConnectionType type, final Callback<Void> callback) {

        // type must not be null, because its key is read when the request data is built, not when
        // this method is called.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataMap = getDefaultDataToEncrypt();
                dataMap.put("email", user);
                dataMap.put("connectionType", type.getKey());

                final String encodedData = encodeStringWithInfo(dataMap);
                Map<String, Object> mapOubound = getDefaultDataMap(CCService.ACCOUNT_LOOKUP);
                mapOubound.put("data", encodedData);
                return mapOubound;
            }

            @Override
            public void onResponse(int statusCode, Map<String, Object> responseDictionary) {
                callback.callback(null, statusCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int statusCode, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, statusCode, connectionError);
            }
        };

        final String serverUrl = _connectionManager.getCertificate().getCoreUrl();
        final String debugName = join("lookupUser", user, type);
        CCRequest request = new CCDictRequestBuilder(_connectionManager).setBaseUrl(serverUrl).setController(controller)
                .setDebugName(debugName).setSessionRequired(true).setFlags(2).build();
        _connectionManager.add(request);
    }

    /**
     * Request the account metadata and store it in the current user account
     *
     */
    public void requestAccountMetadata(final Callback<Void> callback) {

        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                // No account fields are added; only the default data is encoded and sent.
                Map<String, Object> dataMap = getDefaultDataToEncrypt();

                final String encodedData = encodeStringWithInfo(dataMap);
                Map<String, Object> mapOubound = getDefaultDataMap(CCService.ACCOUNT_METADATA);
                mapOubound.put("data", encodedData);
                return mapOubound;
            }

            @Override
            public void onResponse(int statusCode, Map<String, Object> responseDictionary) {

                // When no data string comes back, the stored account is left as it is, yet the
                // callback still reports success.
                String data = CollectionsUtils.optStringFromMap(responseDictionary, "data", null);
                if (data != null) {
                    // A new account is built from the current one with the received metadata, then
                    // stored and saved.
                    Account account = new Account.Builder()
                            .setAccount(_connectionManager.getUserData().getAccount())
                            .setMetadata(data).build();
                    _connectionManager.getUserData().setAccount(account);
                    _connectionManager.getUserData().save();
                }

                callback.callback(null, statusCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int statusCode, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, statusCode, connectionError);
            }
        };

        final String serverUrl = _connectionManager.getCertificate().getCoreUrl();
        final String debugName = join("requestAccountMetadata");
        CCRequest request = new CCDictRequestBuilder(_connectionManager).setBaseUrl(serverUrl).setController(controller)
                .setDebugName(debugName).setSessionRequired(true).setFlags(2).build();
        _connectionManager.add(request);
    }

    /**
     * Resend a email to reset password for the user
     *
     * @param user mail of the user
     */
    public void resetUserPassword(final String user, final @NonNull Callback<Void> callback) {

        // Unlike the other requests here, this one has no debug name.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataMap = getDefaultDataToEncrypt();
                dataMap.put("email", user);

                final String encodedData = encodeStringWithInfo(dataMap);
                Map<String, Object> mapOubound = getDefaultDataMap(CCService.ACCOUNT_RESET_PASSWORD);
                mapOubound.put("data", encodedData);
                return mapOubound;
            }

            @Override
            public void onResponse(int statusCode, Map<String, Object> responseDictionary) {
                callback.callback(null, statusCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int statusCode, ConnectionError connectionError) {
                // Errors go straight to the callback without handleError.
                callback.callback(null, statusCode, connectionError);
            }
        };

        final String serverUrl = _connectionManager.getCertificate().getCoreUrl();
        CCRequest request = new CCDictRequestBuilder(_connectionManager).setBaseUrl(serverUrl).setController(controller)
                .setSessionRequired(true).setFlags(2).build();

        _connectionManager.add(request);
    }


    /**
     * Unlinks the account from this device. The local user data is reset on both success and
     * failure.
     */
    public void unlinkDeviceWithUser(@NonNull final Account account, @NonNull final Callback<Void> callback) {
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {

            @Override
            public Map<String, Object> buildData() {
                Map<String, Object> dataMap = getDefaultDataToEncrypt();
                dataMap.put("email", account.getMail());


                // Empty passwords are skipped, so an account without a password sends only mail
                // and connection type.
                if (!TextUtils.isEmpty(account.getPassword())) {
                    dataMap.put("password", account.getPassword());
                }
                dataMap.put("connectionType", account.getConnectionType().getKey());

                final String encodedData = encodeStringWithInfo(dataMap);
                Map<String, Object> mapOubound = getDefaultDataMap(CCService.ACCOUNT_UNLINK);
                mapOubound.put("data", encodedData);
                return mapOubound;
            }

            @Override
            public void onResponse(int statusCode, Map<String, Object> responseDictionary) {
                // The reset happens before the new token is written, so the token is set on the
                // reset user data.
                _connectionManager.getUserData().reset();

                String newToken = CollectionsUtils.optStringFromMap(responseDictionary, "token", null);
                // save runs only when a token came back. With no token, nothing is saved here
                // after the reset.
                if (newToken != null) {
                    _connectionManager.getUserData().setSessionToken(newToken);
                    _connectionManager.getUserData().save();
                }
                callback.callback(null, statusCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int statusCode, ConnectionError connectionError) {
                handleError(connectionError);
                // The local reset also happens when the unlink fails, so user data is reset
                // whatever the server answers. Nothing is saved on this path.
                _connectionManager.getUserData().reset();
                callback.callback(null, statusCode, connectionError);
            }

        };

        final String serverUrl = _connectionManager.getCertificate().getCoreUrl();
        final String debugName = join("unlinkDeviceWithUser", account.toSimpleString());
        CCRequest request = new CCDictRequestBuilder(_connectionManager).setBaseUrl(serverUrl).setController(controller)
                .setDebugName(debugName).setSessionRequired(true).setFlags(2).build();
        _connectionManager.add(request);
    }

    /**
     * Unlink a user account with his email. If the response holds a new token, it is stored as session token.
     *
     * @param mail     user email
     * @param password account password
     */
    public void unlinkDeviceWithUser(@NonNull final String mail, @Nullable final String password, final @NonNull Callback<Void> callback) {
        unlinkDeviceWithUser(new Account(mail, password), callback);
    }

    /**
     * Unlink a user account with his email. If the response holds a new token, it is stored as session token.
     *
     * @param mail     user email
     * @param password account password
     * @param type     account type
     * @param callback {@link com.ralvavan.dp.connection.callback.Callback} to notified the end of the request
     */
    public void unlinkDeviceWithUser(@NonNull final String mail, @Nullable final String password, final @NonNull Account.ConnectionType type, final @NonNull Callback<Void> callback) {
        unlinkDeviceWithUser(new Account(mail, password, type), callback);
    }

    /**
     * Update the rights of the current session. The request blocks the request queue.
     */
    public void updateRights(@NonNull final Callback<Void> callback) {

        // Sends only the default data to the rights update service. The response body is ignored.
        CCDictRequestBuilder.Controller controller = new CCDictRequestBuilder.Controller() {
            @Override
            public Map<String, Object> buildData() {

                Map<String, Object> dataMap = getDefaultDataToEncrypt();
                final String encodedData = encodeStringWithInfo(dataMap);
                Map<String, Object> mapOubound = getDefaultDataMap(CCService.RIGHTS_UPDATE);
                mapOubound.put("data", encodedData);
                return mapOubound;
            }

            @Override
            public void onResponse(int statusCode, Map<String, Object> responseDictionary) {
                callback.callback(null, statusCode, ConnectionError.NO_ERROR);
            }

            @Override
            public void onError(int statusCode, ConnectionError connectionError) {
                handleError(connectionError);
                callback.callback(null, statusCode, connectionError);
            }
        };

        final String serverUrl = _connectionManager.getCertificate().getCoreUrl();
        final String debugName = join("updateRights");
        // This is the only request in the class that sets the blocking queue flag.
        CCRequest request = new CCDictRequestBuilder(_connectionManager).setBaseUrl(serverUrl).setController(controller)
                .setDebugName(debugName).setBlockingRequestQueue(true).setSessionRequired(true).setFlags(2).build();
        _connectionManager.add(request);
    }
}
