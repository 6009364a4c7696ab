/*
 * Receives the TitleInfo list that a title search found, with its connection error.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface TitleSearchListener {

    void onSearchFinished(List<TitleInfo> titlesInfo, ConnectionError error);
}
