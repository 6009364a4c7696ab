/*
 * Carries the data for a list row that reports how many results a search returned: the count, the
 * query and a plural resource id. The adapter can compare rows through equals, hashCode and
 * getItemId. The setters change the item in place, so a changed item no longer matches a hash
 * computed earlier.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate.items;

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.kiosk.R;

/**
 * Item holding the |_count| of results for the |_query|.
 */
public class SearchCounterItem implements DisplayableItem
{
	private int _count;
	private String _query;
	private int _resultResId;

	public SearchCounterItem(int count, String query)
	{
		// Uses R.plurals.search_results as the plural resource when the caller gives none.
		this(count, query, R.plurals.search_results);
	}

	public SearchCounterItem(int count, String query, int resultResId)
	{
		_count = count;
		_query = query;
		_resultResId = resultResId;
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

		SearchCounterItem that = (SearchCounterItem) o;

		if (_count != that._count)
		{
			return false;
		}
		if (_resultResId != that._resultResId)
		{
			return false;
		}
		return _query != null ? _query.equals(that._query) : that._query == null;

	}

	public int getCount()
	{
		return _count;
	}

    @Override
    public String getItemId() {
        // The id is built from the count and the query only, so count 3 with query "cat" gives
        // "SearchCounterItem_3_cat". Two items that differ only in resource id share an id even
        // though equals reports them unequal.
        return "SearchCounterItem_" + _count + "_" + _query;
    }

    public String getQuery()
	{
		return _query;
	}

	public int getResultResId()
	{
		return _resultResId;
	}

	@Override
	public int hashCode()
	{
		int result = _count;
		result = 31 * result + (_query != null ? _query.hashCode() : 0);
		result = 31 * result + _resultResId;
		return result;
	}

	/**
	 * Returns this so several setters can be chained on one item.
	 */
	public SearchCounterItem setCount(int count)
	{
		_count = count;
		return this;
	}

	public void setQuery(String query)
	{
		_query = query;
	}

	public void setResultResId(int resultResId)
	{
		_resultResId = resultResId;
	}
}
