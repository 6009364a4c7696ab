/*
 * Receives navigation menu categories as an untyped list, with integer flags and the request
 * error.
 */
package com.ralvavan.dp.connection.listener;

import com.ralvavan.dp.connection.error.ConnectionError;

import java.util.List;

public interface NavigationMenuListener {

    void onNavigationMenuRetrieved(List<?> menuCategoriesList, int flags, ConnectionError error);
}
