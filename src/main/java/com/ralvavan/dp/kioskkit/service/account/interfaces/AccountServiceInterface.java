/*
 * Account operations of the kiosk: connecting, creating accounts, linking and unlinking the device
 * with a user, looking up accounts, resetting passwords and updating user rights. Operations that
 * take a listener or callback report their outcome through it, while the getters and is-checks
 * return values directly. Linking comes in three forms: login and password, login and password
 * with a connection type, or a SAML response string.
 */
package com.ralvavan.dp.kioskkit.service.account.interfaces;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.callback.Callback;
import com.ralvavan.dp.connection.listener.account.LookUpUserListener;
import com.ralvavan.dp.connection.listener.account.OnAccountCreationListener;
import com.ralvavan.dp.connection.listener.account.OnAccountLinkedListener;
import com.ralvavan.dp.connection.listener.account.OnAccountUnlinkedListener;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.connection.model.Account;
import com.ralvavan.dp.kioskkit.service.account.listener.AccountDataForSamlAuthenticationListener;
import com.ralvavan.dp.kioskkit.service.account.listener.AccountServiceConnectListener;
import java.util.Map;

public interface AccountServiceInterface {
    void connect(AccountServiceConnectListener listener);

    void createAccount(String email, String password, OnAccountCreationListener onAccountCreationListener);

    /**
     * Overload that also passes a map of user rights and an exclusive flag; the shorter form takes
     * neither.
     */
    void createAccount(String email, String password, Map<String, Object> userRights, boolean exclusive, OnAccountCreationListener accountCreationListener);

    String getCryptedUserId();

    String getSamlEntityId();

    UserData getUserData();

    String getUserEmail();

    String getUsername();

    boolean isConnected();

    boolean isLinked();

    boolean isSamlConnected();

    void linkDeviceWithUser(String login, String password, OnAccountLinkedListener onAccountLinkedListener);

    void linkDeviceWithUser(String login, String password, Account.ConnectionType type, OnAccountLinkedListener accountLinkedListener);

    /**
     * Links with a SAML response string in place of a login and password;
     * retrieveDataForSamlAuthentication delivers an XHTML form through its own listener.
     */
    void linkDeviceWithUserForSamlConnection(String samlResponseString, OnAccountLinkedListener accountLinkedListener);

    void lookUpUserAccount(String login, LookUpUserListener listener);

    void lookUpUserAccount(String login, Account.ConnectionType type, LookUpUserListener lookUpAccountListener);

    void resetPassword(String email, OnResetPasswordListener listener);

    void retrieveDataForSamlAuthentication(String email, AccountDataForSamlAuthenticationListener listener);

    void unlinkDeviceWithUser(OnAccountUnlinkedListener onAccountUnlinkedListener);

    /**
     * The rights are chosen by an int of flags; the callback's type is Void, so it carries no
     * value.
     */
    void updateUserRights(int flags, Callback<Void> callback);
}
