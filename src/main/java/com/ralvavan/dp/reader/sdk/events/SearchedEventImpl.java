package com.ralvavan.dp.reader.sdk.events;

import android.support.annotation.NonNull;

import com.ralvavan.dp.reader.sdk.EventBusService;
import com.ralvavan.dp.reader.sdk.Location;

import java.util.Map;

/**
 * package-private
 * An event when the user uses the search feature in this document
 * Stores additional data : the terms of the search and the occurrences count, if applicable
 */
class SearchedEventImpl extends UserInterfaceEventImpl implements EventBusService.SearchedEvent {
    String _searchTerms;
    int _occurrencesCount;

    /**
     * Constructor is package-private
     *
     * @param location         location of the user, when the search is made
     * @param searchTerms      the textual input that the user provided to the search engine
     * @param occurrencesCount the number of matches, as returned by the search call
     */
    SearchedEventImpl(@NonNull final Location location,
                      @NonNull final String searchTerms,
                      final Integer occurrencesCount) {

        // 1032 is the event code and 6 the UI feature code. TocJumpingEventImpl uses 1033 and 5,
        // so the pairs must stay distinct.
        super(1032, location, 6);

        _searchTerms = searchTerms;
        // The Integer is unboxed, so a null count throws a NullPointerException. A missing count
        // cannot be passed as null.
        _occurrencesCount = occurrencesCount;
    }

    /**
     * Used to dump the content of the event, for logs.
     * Will add additional data from the subclass
     *
     * @return a map containing the current object
     */
    @Override
    public Map<String, Object> dumpDebugMap() {
        Map<String, Object> map = super.dumpDebugMap();
        // Both keys go into the parent's map, which already holds the readable feature name.
        map.put("terms", _searchTerms);
        map.put("count", _occurrencesCount);
        return map;
    }

    //EventBusService.SearchedEvent
    @Override
    public int getOccurrencesCount() {
        return _occurrencesCount;
    }

    @NonNull
    @Override
    public String getSearchTerms() {
        return _searchTerms;
    }
}
