package com.ralvavan.dp.kiosksearch.controller.recent;

/**
 * Loads the recent search queries for its view and records new ones.
 */
public interface SearchRecentPresenter
{
    void createRecentList();

    void createRecentList(String query);

    void saveRecentQuery(String query);
}
