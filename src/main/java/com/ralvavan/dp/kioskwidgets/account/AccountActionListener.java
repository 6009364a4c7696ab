package com.ralvavan.dp.kioskwidgets.account;

/**
 * The account actions a user takes on the account view.
 */
public interface AccountActionListener {

    void onLinkAccount(String password, String email, boolean checkMailFormat);

    void onUnlinkAccount();
}
