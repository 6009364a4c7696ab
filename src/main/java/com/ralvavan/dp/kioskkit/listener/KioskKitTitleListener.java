/*
 * Receives either one updated title or a list of updated titles, each with the connection error.
 */
package com.ralvavan.dp.kioskkit.listener;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface KioskKitTitleListener {
    void onTitleUpdated(Title title, ConnectionError connectionError);

    void onTitlesUpdated(List<Title> titleList, ConnectionError connectionError);
}
