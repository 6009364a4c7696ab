/*
 * A marker row with no state. Every instance equals every other and shares the same id and hash,
 * all derived from the constant "SearchLimitReachItem".
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate.items;

import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;

/**
 * Item used to display the message "Max search limit has been reached"
 */
public class SearchLimitReachItem implements DisplayableItem
{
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

		SearchLimitReachItem that = (SearchLimitReachItem) o;

		// getItemId always returns the same non-null constant, so the null branch never runs and
		// any two instances compare equal.
		return getItemId() != null ? getItemId().equals(that.getItemId()) : that.getItemId() == null;
	}

    @Override
    public String getItemId() {
        return "SearchLimitReachItem";
    }

    @Override
	public int hashCode()
	{
		return getItemId() != null ? getItemId().hashCode() : 0;
	}
}
