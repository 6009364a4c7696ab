/*
 * Wraps one page hit for display. Equality uses the hit's own equals, while the id and the hash
 * use the hit's deeplink.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate.items;

import com.ralvavan.dp.connection.model.search.SearchPagesResponse;
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;

/**
 * Item used to display a page found by a search.
 */
public class SearchPageItem implements DisplayableItem
{
	private SearchPagesResponse.Hit _hit;

	public SearchPageItem(SearchPagesResponse.Hit hit)
	{
		_hit = hit;
	}

	@Override
	public boolean equals(Object o)
	{
		if (this == o)
		{
			return true;
		}
		if (o == null || getClass() != o.getClass())
		{
			return false;
		}

		SearchPageItem that = (SearchPageItem) o;

		return _hit != null ? _hit.equals(that._hit) : that._hit == null;
	}

	public SearchPagesResponse.Hit getHit()
	{
		return _hit;
	}

    @Override
    public String getItemId() {
        // Throws NullPointerException when _hit is null, although equals and hashCode accept a
        // null hit.
        return _hit.getDeeplink();
    }

    @Override
	public int hashCode()
	{
		// A non-null hit with a null deeplink throws here.
		return _hit != null ? _hit.getDeeplink().hashCode() : 0;
	}

	public SearchPageItem setHit(SearchPagesResponse.Hit hit)
	{
		// Returns this so the call can be chained.
		_hit = hit;
		return this;
	}
}
