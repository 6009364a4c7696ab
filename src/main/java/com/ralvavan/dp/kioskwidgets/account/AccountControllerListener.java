package com.ralvavan.dp.kioskwidgets.account;

import com.ralvavan.dp.connection.error.ConnectionError;

/**
 * The account view: shows link results and sends the user's actions back.
 */
public interface AccountControllerListener {

    void addAccountActionListener(AccountActionListener listener);

    void onAccountLinked(String identifier, ConnectionError error);

    void onAccountUnlinked(ConnectionError error);
}
