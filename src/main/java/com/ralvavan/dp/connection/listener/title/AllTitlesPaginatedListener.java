/*
 * Adds to AllTitlesListener's onAllTitlesFinished a page callback whose moreToLoad flag comes
 * last.
 */
package com.ralvavan.dp.connection.listener.title;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.TitleInfo;

import java.util.List;

public interface AllTitlesPaginatedListener extends AllTitlesListener {

    void onPaginatedTitlesGot(List<TitleInfo> titlesInfo, ConnectionError error, boolean moreToLoad);
}
