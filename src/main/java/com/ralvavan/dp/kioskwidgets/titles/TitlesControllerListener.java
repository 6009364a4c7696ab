package com.ralvavan.dp.kioskwidgets.titles;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * The view of a title list: shows the titles and sends the user's picks back.
 */
public interface TitlesControllerListener {

    void addTitlesActionListener(TitlesActionListener listener);

    void removeTitlesActionListener(TitlesActionListener listener);

    void onTitlesUpdated(List<Title> titles);
}
