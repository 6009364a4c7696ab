/*
 * Receives one TitleInfo for a requested title, with the request's connection error.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

public interface TitleListener {

    void onTitleFinished(TitleInfo titleInfo, ConnectionError error);
}
