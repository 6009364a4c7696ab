/*
 * Carries the page the reader has moved to and reports which pages that move makes visible.
 */
package com.ralvavan.dp.reader.model.events.reader;

import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.Spread;
import com.ralvavan.dp.reader.model.SpreadHelper;

public class PageChangedEvent extends ReaderEvent
{
    protected Page _currentPage;

    public PageChangedEvent(Page currentPage)
    {
        _currentPage = currentPage;
    }

    public Page getCurrentPage()
    {
        return _currentPage;
    }

    /**
     * A Spread yields an array of its pages; any other page, including null, yields a one-element
     * array holding just that page.
     */
    public Page[] getVisiblePage()
    {
        if(_currentPage instanceof Spread)
        {
            return ((Spread) _currentPage).getPages().toArray(new Page[0]);
        }
        else
        {
            return new Page[]{_currentPage};
        }
    }

    @Override
    public String toString() {
        // The caption comes from SpreadHelper, so a spread and a single page are described in the
        // same way.
        return "PageChangedEvent: " + SpreadHelper.getPageCaptionForDisplay(_currentPage);
    }
}
