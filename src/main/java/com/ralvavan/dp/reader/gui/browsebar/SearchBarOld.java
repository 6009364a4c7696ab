/*
 * Fits the glasspane search view into the legacy bars by giving it a search implementation that
 * sends both navigation and highlight requests to the browse bar listener.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.engine.search.SearchResult;
import com.ralvavan.dp.reader.glasspane.SearchBar;
import com.ralvavan.dp.reader.glasspane.SearchView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

/**
 * The search panel of the legacy bars: the glasspane's search view, navigating through a
 * BrowseBarListener.
 */
public class SearchBarOld extends SearchView
{
    public SearchBarOld(Context context, AVEDocument document, final BrowseBar.BrowseBarListener browseBarListener)
    {
        super(context, new SearchBar.SearchBarImpl(context, document)
        {
            @Override
            public void onGoToLocation(ReaderLocation location)
            {
                // A chosen location is forwarded with the flag set to true, as the annotation
                // panel does.
                browseBarListener.goToLocation(location, true);
            }

            @Override
            public void onHighlight(SearchResult result)
            {
                // The result to highlight is passed on unchanged.
                browseBarListener.highlightSearch(result);
            }
        });
    }
}
