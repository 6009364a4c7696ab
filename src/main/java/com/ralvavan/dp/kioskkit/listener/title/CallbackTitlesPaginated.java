/*
 * Callback for one page of titles, with a flag telling whether there are results to display, and
 * an error.
 */
package com.ralvavan.dp.kioskkit.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskkit.model.Title;
import java.util.List;

public interface CallbackTitlesPaginated {
    void callback(List<Title> list, boolean hasResultsToDisplay, ConnectionError error);
}
