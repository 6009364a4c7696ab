package com.ralvavan.dp.kioskwidgets.titles;

import com.ralvavan.dp.kioskkit.model.Title;

/**
 * The user picked a title of a list.
 */
public interface TitlesActionListener {

    void onTitlesSelected(Title title);
}
