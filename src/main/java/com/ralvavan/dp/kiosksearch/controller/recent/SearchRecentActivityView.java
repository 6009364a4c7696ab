package com.ralvavan.dp.kiosksearch.controller.recent;

import com.ralvavan.dp.kioskkit.service.search.SearchRecentItem;

import java.util.List;

/**
 * The screen that shows the recent search queries.
 */
public interface SearchRecentActivityView
{
    void showRecentList(List<SearchRecentItem> recentItems);
}
