package com.ralvavan.dp.kioskwidgets.titles;

import com.ralvavan.dp.kioskkit.model.Title;

import java.util.List;

/**
 * Receives the title list once it is loaded.
 */
public interface OnTitlesUpdatedListener {

    void onTitlesUpdated(List<Title> titles);
}
