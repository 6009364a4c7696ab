package com.ralvavan.dp.connection.model;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.utils.JSONUtils;
import com.ralvavan.utils.crypto.MD5;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrapper object containing login and password information.
 *
 */
public class Account {

    private static final String TAG = "Account";

    /**
     * List of kind of account that can be used
     */
    public enum ConnectionType {
        /**
         * The keys are what fromKey matches on. Case is ignored, and the whole key must match, so
         * the external key matches only with its trailing colon.
         */
        AvePublishingType("avepublishing", false), FacebookType("facebook", true), ExternalType("external:", true);

        ConnectionType(String key, boolean isOAuth) {
            _key = key;
            _isOAuth = isOAuth;
        }

        private String _key;
        private boolean _isOAuth;

        /**
         * Return the ConnectionType fromKey corresponding to the given key. If no connectionType correspond to the given key, return AvePublishingType*
         *
         * @param key a string describing a ConnectionType
         * @return the corresping ConnectionType. Will be either AvePublishingType, FacebookType or ExternalType
         */
        public static ConnectionType fromKey(String key) {
            // The key must not be null, because equalsIgnoreCase is called on it. Any key that
            // matches neither Facebook nor External, including "", falls back to
            // AvePublishingType.
            if (key.equalsIgnoreCase(FacebookType.getKey())) {
                return FacebookType;
            } else if (key.equalsIgnoreCase(ExternalType.getKey())) {
                return ExternalType;
            } else {
                return AvePublishingType;
            }
        }

        /**
         * Indicate if the given connection type is an OAuth Connection type or not
         *
         * @param accountType ConnectionType to test. Can be null
         * @return True if the given {@link ConnectionType} is an OAuth type. Return false if accountType is null
         * @deprecated Use {@link #isOAuth()} instead
         */
        @Deprecated
        public static boolean isOAuth(ConnectionType accountType) {
            return (accountType != null) && accountType.isOAuth();
        }

        /**
         * Return the key corresponding to this ConnectionType.
         *
         * @return a string describing the current ConnectionType
         */
        public String getKey() {
            return _key;
        }

        /**
         * Indicate if the current connection type is an OAuth Connection Type or not
         *
         * @return True if the current connection type is an OAuth type. False otherwise.
         */
        public boolean isOAuth() {
            return _isOAuth;
        }
    }

    /**
     * The first %s receives the mail and the second receives the connection type key. Changing
     * this string, or the order of the arguments, changes every value returned by getCryptedMail.
     */
    private static final String MAIL_FORMAT_STRING = "Gug0naT3aB7tauT3xEaJMsXatx4DgiTwLpxWvpoHT2%s-%sEciRj1oK3gHef7jOpUXX9PhChDxmVunJTjqGpXaRaq9";

    private String _mail;
    private String _password;
    private ConnectionType _connectionType;
    private String _metadata;

    private boolean _isSamlConnected;

    /**
     * Constructor.
     */
    public Account() {
        // Mail and password are empty, the type is AvePublishingType and metadata is null, so
        // isValid returns false.
        this("", "");
    }

    /**
     * Constructor.
     *
     * @param mail : The mail address
     * @param connectionType : the {@link ConnectionType}
     */
    public Account(String mail, ConnectionType connectionType) {
        this(mail, "", connectionType);
    }

    /**
     * Constructor.
     *
     * @param mail : The mail address
     * @param password : The password of the account
     */
    public Account(String mail, String password) {
        this(mail, password, ConnectionType.AvePublishingType);
    }

    /**
     * Constructor.
     *
     * @param mail : the user mail
     * @param password : the user password
     * @param connectionType : the {@link ConnectionType}
     */
    public Account(String mail, String password, ConnectionType connectionType) {
        this(mail, password, connectionType, null);
    }

    /**
     * Constructor.
     *
     * @param mail : the user mail
     * @param password : the user password
     * @param connectionType : the {@link ConnectionType}
     * @param metadata : the metadata string
     */
    public Account(String mail, String password, ConnectionType connectionType, String metadata) {
        // _isSamlConnected is left false here, which means only the other five-argument
        // constructor can set it.
        _mail = mail;
        _password = password;
        _connectionType = connectionType;
        _metadata = metadata;
    }

    /**
     * Constructor.
     *
     * @param mail : the user mail
     * @param password : the user password
     * @param connectionType : the {@link ConnectionType}
     * @param isSamlConnected : true if the user is SAML connected
     * @param metadata : the metadata string
     */
    public Account(String mail, String password, ConnectionType connectionType, boolean isSamlConnected, String metadata) {
        _mail = mail;
        _password = password;
        _connectionType = connectionType;
        _isSamlConnected = isSamlConnected;
        _metadata = metadata;
    }

    /**
     * Constructor.
     *
     * @param isSamlConnected : true if the user is SAML connected
     */
    public Account(boolean isSamlConnected) {
        // This account is valid despite its empty mail and password, because isValid accepts
        // _isSamlConnected on its own.
        this("", "", ConnectionType.AvePublishingType, isSamlConnected, null);
    }

    /**
     * Only the presence of a password is reported, so toString and toSimpleString never include
     * the password text.
     */
    private String getHiddenPassword() {
        return TextUtils.isEmpty(_password) ? "noPassword" : "hasPassword";
    }

    /**
     * @return the connection type
     */
    public ConnectionType getConnectionType() {
        return _connectionType;
    }

    /**
     * Return crypted mail
     */
    public String getCryptedMail() {
        // This throws NullPointerException if the account was built with a null connection type.
        // The same mail gives a different hash under each connection type, because the type key is
        // part of the hashed text.
        String key = _connectionType.getKey();
        if (TextUtils.isEmpty(_mail) || TextUtils.isEmpty(key)) {
            return null;
        }
        return MD5.getHashString(String.format(MAIL_FORMAT_STRING, _mail, key));
    }

    /**
     * Return mail
     */
    public String getMail() {
        return _mail;
    }

    /**
     * Return metadata
     */
    @Nullable
    public String getMetadata() {
        return _metadata;
    }

    /**
     * Return metadata as a translated into {@link Map} if we can
     */
    @NonNull
    Map<String, Object> getMetadataAsMap() {
        // When metadata is null or fails to parse, this empty map is returned instead.
        Map<String, Object> metadataMap = new HashMap<String, Object>();
        if (_metadata != null) {
            try {
                // Metadata is held as an escaped JSON string literal, so it is unescaped before
                // being parsed as a dictionary. For example, a stored "{\"k\":1}" including its
                // quotes becomes {"k":1}.
                metadataMap = JSONUtils.dictionaryWithJSONString(unescapeJsonString(_metadata));
            } catch (JSONException e) {
                Log.e(TAG, "Error while parsing metadata", e);
            }
        }

        return metadataMap;
    }

    /**
     * Return password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Get if user is SAML connected
     *
     * @return true if the user is SAML connected
     */
    public boolean isSamlConnected() {
        return _isSamlConnected;
    }

    /**
     * Return true if account is valid
     */
    public boolean isValid() {
        // An account is valid when it is SAML connected. Otherwise it needs a mail, plus either a
        // password or an OAuth type. For example, a Facebook account with a mail and no password
        // is valid, while an AvePublishing account with no password is not.
        return (!TextUtils.isEmpty(_mail) && (!TextUtils.isEmpty(_password) || _connectionType.isOAuth()))
                || _isSamlConnected;
    }

    /**
     * Return a simplified String description of the account. The password is not shown (it could have been yet encrypted, but still)
     *
     * @return a simplified string description of the account
     */
    public String toSimpleString() {
        // Metadata is left out here, unlike in toString.
        return "[" + _mail + " " + getHiddenPassword() + " " + _connectionType + "]";
    }

    @Override
    public String toString() {
        return "mail: " + _mail + ", " + getHiddenPassword() + ", connectionType: " + _connectionType + ", metadata: "
                + _metadata;
    }

    /**
     * Create new {@link Account} with the gooder way
     */
    public static class Builder {

        private String _mail;
        private String _password;
        private ConnectionType _connectionType;
        private String _metadata;
        private boolean _isSamlConnected;

        /**
         * Instance of (@link Builder}
         */
        public Builder() {
            // Metadata stays null and SAML stays false, so build() with no setters matches
            // Account().
            this._mail = "";
            this._password = "";
            this._connectionType = ConnectionType.AvePublishingType;
        }

        /**
         * Build the (@link Account}
         */
        public Account build() {
            return new Account(_mail, _password, _connectionType, _isSamlConnected, _metadata);
        }

        /**
         * Set the (@link Account} to be built from a prebuild (@link Account} account
         */
        public Builder setAccount(@NonNull Account account) {
            // All five fields are copied, so build() reproduces the given account, including its
            // SAML flag.
            this._mail = account.getMail();
            this._password = account.getPassword();
            this._connectionType = account.getConnectionType();
            this._isSamlConnected = account.isSamlConnected();
            this._metadata = account.getMetadata();
            return this;
        }

        /**
         * Set connectionType to the account
         */
        public Builder setConnectionType(@NonNull ConnectionType connectionType) {
            this._connectionType = connectionType;
            return this;
        }

        /**
         * Set email to the account
         */
        public Builder setMail(@NonNull String mail) {
            this._mail = mail;
            return this;
        }

        /**
         * Set metadata to the account
         */
        public Builder setMetadata(String metadata) {
            this._metadata = metadata;
            return this;
        }

        /**
         * Set password to the account
         */
        public Builder setPassword(@NonNull String password) {
            this._password = password;
            return this;
        }

        /**
         * Set SAML connected
         */
        public Builder setSamlConnected(boolean isSamlConnected) {
            this._isSamlConnected = isSamlConnected;
            return this;
        }
    }

    /**
     * Unescapes a JSON string value by wrapping it in a JSON object and reading it back.
     *
     * @param escapedString The escapedString containing escaped chars that need to be unescaped. The string must be a valid JSON string as defined by rfc7159
     * @return an unescaped version of the JSON string.
     */
    private static String unescapeJsonString(String escapedString) throws JSONException {
        // Parse the escaped string as a JSONObject value and get the unescaped string back from the parsing
        String simpleTypeJSONFormat = "{ \"unparsed\":" + escapedString + "}";
        // The input must be a complete JSON string literal including its quotes. Malformed text
        // throws JSONException here, which getMetadataAsMap catches and logs.
        JSONObject convertedObject = new JSONObject(simpleTypeJSONFormat);

        String unescapedString = convertedObject.getString("unparsed");

        return unescapedString;
    }

}
