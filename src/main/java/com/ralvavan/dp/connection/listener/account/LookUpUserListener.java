/*
 * Reports whether the looked-up user already exists, plus the lookup's connection error.
 */
package com.ralvavan.dp.connection.listener.account;

import com.ralvavan.dp.connection.error.ConnectionError;

public interface LookUpUserListener {

    void onLookUpUserFinished(boolean isAlreadyCreated, ConnectionError error);
}
