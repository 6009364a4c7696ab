/*
 * Receives the list of all TitleInfo entries, with the request's connection error.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface AllTitlesListener {

    void onAllTitlesFinished(List<TitleInfo> titlesInfo, ConnectionError error);
}
