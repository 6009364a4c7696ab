/*
 * Holds the signed-in account, session token, subscribed product ids and a persistence flag in
 * memory, backed by a private SharedPreferences file. The constructor loads at once: with
 * persistence on, legacy credential entries are first migrated, then credentials are decrypted
 * from the V2 entries; otherwise an empty account is used. setAccount, setSessionToken and
 * setSubscriptionValid change only memory, so callers must call save to write everything back in
 * one commit.
 */
package com.ralvavan.dp.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;

import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.framework.utils.security.CipherUtils;
import com.ralvavan.utils.JSONUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * UserData used to:
 * - Save currently connected account
 * - Encrypt mail and password (only saved on disk)
 * - Register session token, received from the web services
 * - Register IDs of subscribed products
 */
public final class UserData {
    private static final String TAG = "UserData";

    // Keys for preferences
    private static final String ACCOUNT_PREF = "AccountPref";
    /**
     * Defaults to true when absent, so a fresh preferences file goes down the loading path.
     */
    private static final String USER_PERSISTENT_KEY = "RememberUserDatas";
    private static final String SUBSCRIBED_TITLES_KEY = "SubscribedTitlesKey";
    private static final String USER_TOKEN_KEY = "UserSessionToken";

    private static final String USER_CONNECTION_TYPE_KEY = "ConnectionType";
    private static final String USER_IS_SAML_CONNECTION_KEY = "IsSamlConnection";
    private static final String USER_METADATA_KEY = "Metadatas";

    // Those keys are deprecated, use the V2 keys instead
    private static final String USER_KEY = "UserMailKey";
    private static final String PASSWORD_KEY = "PasswordKey";

    /**
     * These entries hold values written through CipherUtils encryption.
     */
    private static final String USER_KEY_V2 = "UserMailKeyV2";
    private static final String PASSWORD_KEY_V2 = "PasswordKeyV2";

    private final SharedPreferences _prefs;
    private Account _account;
    /**
     * An empty string stands for no token.
     */
    private String _sessionToken = "";
    /**
     * getSubscribedProducts returns this same list, so changes made by callers change this state.
     */
    private List<String> _subscribedProducts = new ArrayList<>();
    private boolean _isPersistent;

    UserData(Context context) {
        _prefs = context.getSharedPreferences(ACCOUNT_PREF,
                Context.MODE_PRIVATE);
        load();
    }

    /**
     * When not persistent, only the flag is read. The stored entries stay on disk but are ignored,
     * and an empty AvePublishingType account is used.
     */
    private void load() {
        _isPersistent = _prefs.getBoolean(USER_PERSISTENT_KEY, true);
        if (_isPersistent) {
            loadAccount();
            _sessionToken = _prefs.getString(USER_TOKEN_KEY, "");
            loadUserSubscriptions();
        }
        else {
            _account = new Account("", "", Account.ConnectionType.AvePublishingType, "");
            _sessionToken = "";
            _subscribedProducts.clear();
        }
    }

    private void loadAccount() {
        // Must run before reading the V2 keys, so that legacy credentials already appear under
        // them.
        migrateNonCryptedCredentials(_prefs);

        // Get the saved username and password
        String mail = "";
        String pwd = "";
        // If decryption fails, mail and pwd stay empty strings and the account is still built from
        // the other fields.
        try {
            mail = CipherUtils.loadEncyptedSharedPrefString(_prefs, USER_KEY_V2);
            pwd = CipherUtils.loadEncyptedSharedPrefString(_prefs, PASSWORD_KEY_V2);
        }
        catch (Exception e) {
            Log.e(TAG, "Error while loading account", e);
        }

        // Load other user account related data as well
        final Account.ConnectionType connectionType = Account.ConnectionType.fromKey(
                _prefs.getString(USER_CONNECTION_TYPE_KEY, ""));
        final boolean isSamlConnection = _prefs.getBoolean(USER_IS_SAML_CONNECTION_KEY, false);
        final String metadata = _prefs.getString(USER_METADATA_KEY, "");

        // Create the new account
        _account = new Account(mail, pwd, connectionType, isSamlConnection, metadata);
    }

    private void loadUserSubscriptions() {
        // A missing entry keeps the current list. Otherwise the list is replaced by the JSON
        // array's contents.
        final String s = _prefs.getString(SUBSCRIBED_TITLES_KEY, null);
        if (s != null) {
            final List<String> subscriptionList = JSONUtils.createListFromJsonArray(s);
            _subscribedProducts.clear();
            _subscribedProducts.addAll(subscriptionList);
        }
    }

    /**
     * Migrate user saved in the old way (USER_KEY, PASSWORD_KEY) to the new way (USER_KEY_V2,
     * PASSWORD_KEY_V2)
     */
    private void migrateNonCryptedCredentials(SharedPreferences prefs) {
        // Runs only while no V2 mail entry exists, so a successful migration happens once.
        if (!prefs.contains(USER_KEY_V2)) {
            SharedPreferences.Editor editor = prefs.edit();

            String email = null;
            String password = null;

            try {
                email = CipherUtils.loadEncyptedSharedPrefString(prefs, USER_KEY);
                password = CipherUtils.loadEncyptedSharedPrefString(prefs, PASSWORD_KEY);
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            // If the legacy values don't decrypt to a non-empty password and a well-formed email,
            // they are treated as plain text and read raw instead.
            if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password) || !Patterns.EMAIL_ADDRESS.matcher(
                    email).matches()) {
                email = prefs.getString(USER_KEY, "");
                password = prefs.getString(PASSWORD_KEY, "");
            }

            try {
                CipherUtils.storeEncyptedSharedPrefString(editor, USER_KEY_V2, email);
                CipherUtils.storeEncyptedSharedPrefString(editor, PASSWORD_KEY_V2, password);
            }
            catch (Exception e) {
                e.printStackTrace();
                // Returning skips both removal and commit, so the legacy entries remain and the
                // migration is tried again on the next load.
                return;
            }

            if (prefs.contains(USER_KEY)) {
                editor.remove(USER_KEY);
            }
            if (prefs.contains(PASSWORD_KEY)) {
                editor.remove(PASSWORD_KEY);
            }

            // Explicit commit needed to ensure the changes are saved before proceeding in this
            // method
            editor.commit();
        }
    }

    /**
     * Null mail or password is encrypted as an empty string. An encryption failure is only logged,
     * and the connection type, SAML flag and metadata are still written to the editor.
     */
    private void saveAccount(SharedPreferences.Editor editor) {
        final String email = _account.getMail();
        final String password = _account.getPassword();

        try {
            CipherUtils.storeEncyptedSharedPrefString(editor,
                    USER_KEY_V2,
                    email != null ? email : "");
            CipherUtils.storeEncyptedSharedPrefString(editor,
                    PASSWORD_KEY_V2,
                    password != null ? password : "");
        }
        catch (Exception e) {
            Log.e(TAG, "Error while saving account", e);
        }

        editor.putString(USER_CONNECTION_TYPE_KEY, _account.getConnectionType().getKey());
        editor.putBoolean(USER_IS_SAML_CONNECTION_KEY, _account.isSamlConnected());
        editor.putString(USER_METADATA_KEY, _account.getMetadata());
    }

    public final Account getAccount() {
        return _account;
    }

    public String getSessionToken() {
        return _sessionToken;
    }

    public List<String> getSubscribedProducts() {
        return _subscribedProducts;
    }

    /**
     * Delegates entirely to the account's own validity rule.
     */
    public final boolean isLinked() {
        return _account.isValid();
    }

    public boolean isPersistent() {
        return _isPersistent;
    }

    public boolean isSubscriptionValid(String id) {
        return _subscribedProducts.contains(id);
    }

    /**
     * Clears memory and saves at once, which overwrites the stored credentials, token and
     * subscriptions. The persistence flag is kept.
     */
    final void reset() {
        _account = new Account();
        _sessionToken = "";
        _subscribedProducts.clear();
        save();
    }

    /**
     * Writes every field whatever the persistence flag says; the flag only decides what load reads
     * back. commit blocks until the write finishes.
     */
    public final void save() {
        SharedPreferences.Editor editor = _prefs.edit();

        saveAccount(editor);
        editor.putString(USER_TOKEN_KEY, _sessionToken);
        editor.putBoolean(USER_PERSISTENT_KEY, _isPersistent);

        // Saving subscribed products
        editor.putString(SUBSCRIBED_TITLES_KEY, new JSONArray(_subscribedProducts).toString());

        editor.commit();
    }

    final void setAccount(@NonNull Account account) {
        _account = account;
    }

    /**
     * A repeated value does nothing. Turning persistence on saves at once. Turning it off writes
     * nothing, so the stored flag stays true until the next save.
     */
    public void setPersistent(boolean persistent) {
        if (_isPersistent == persistent)
            return;

        _isPersistent = persistent;
        if (_isPersistent) {
            save();
        }
    }

    /**
     * Set the user session token.
     *
     * Called right after a successful connection.
     */
    void setSessionToken(String token) {
        _sessionToken = token;
    }

    /**
     * Set a subscription as valid.
     *
     * @param id The prod id
     * @param subscribed True to unlock the product, false clears all subscriptions
     */
    public void setSubscriptionValid(String id, boolean subscribed) {
        // A duplicate id is not added twice. Passing false clears every subscription, whatever the
        // id.
        if (subscribed) {
            if (!_subscribedProducts.contains(id)) {
                _subscribedProducts.add(id);
            }
        }
        else {
            if (!subscribed) {
                _subscribedProducts.clear();
            }
        }
    }

    @Override
    public String toString() {
        return "UserData{" +
                "_account={" + _account + "}" +
                ", _sessionToken='" + _sessionToken + '\'' +
                ", _subscribedProducts=" + _subscribedProducts +
                ", _isPersistent=" + _isPersistent +
                '}';
    }
}
