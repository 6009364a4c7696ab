/*
 * Receives the titles found for a search value, with that value passed back and the error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface KioskKitTitlesSearchListener {
    void onTitlesWithSearchTermRetrieved(List<Title> titleList, String searchValue, ConnectionError error);
}
