/*
 * Account actions the screens ask of an account controller, with listeners added and removed to
 * hear results. It covers account creation with or without a prior dialog, linking a device with
 * an email and password, linking or creating in one call, unlinking directly or through a prompt,
 * password reset, user rights update, and getters for the user's data.
 */
package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.UserData;
import com.ralvavan.dp.connection.listener.account.OnResetPasswordListener;
import com.ralvavan.dp.kioskkit.listener.KioskKitUpdateUserRightsListener;
import java.util.Map;

/**
 * What the screens ask of the account controller.
 */
public interface AccountControllerInterface {

    void addAccountControllerListener(AccountControllerListener listener);

    void createAccount(String email, String password);

    /**
     * Takes a checkMailFormat flag and a map of extra parameters; the overload below omits the
     * map.
     */
    void createAccountWithNoPreviousDialog(String email, String password, Map<String, Object> additionalParameters, boolean checkMailFormat);

    void createAccountWithNoPreviousDialog(String email, String password, boolean checkMailFormat);

    String getCryptedUserId();

    UserData getUserData();

    String getUserEmail();

    String getUsername();

    boolean isSamlLoginEnable();

    boolean isUserConnected();

    void linkDeviceWithUser(String email, String password);

    void linkDeviceWithUser(String email, String password, boolean checkMailFormat);

    /**
     * Takes a login rather than an email, unlike the linkDeviceWithUser overloads above.
     */
    void linkOrCreateAccount(String login, String password, boolean checkMailFormat);

    void promptUnlink();

    void removeAccountControllerListener(AccountControllerListener listener);

    void requestUpdateUserRights(KioskKitUpdateUserRightsListener listener);

    void resetPassword(String email, OnResetPasswordListener listener);

    void setUserDataPersistent(boolean isUserDataPersistent);

    void unlinkDeviceWithUser();
}

