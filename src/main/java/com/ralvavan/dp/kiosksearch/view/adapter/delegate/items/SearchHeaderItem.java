/*
 * Holds the issue and the cover aspect ratio that SearchHeaderView.updateModel reads to fill the
 * header row. getItemId returns a constant, so every header item has the same id, while equals and
 * hashCode still tell items apart by issue and ratio.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate.items;

import com.ralvavan.dp.kioskkit.model.Issue;
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;
import com.ralvavan.dp.kioskwidgets.model.IssueKiosk;

/**
 * Item used to display the search header view.
 */
public class SearchHeaderItem implements DisplayableItem
{
	private IssueKiosk _issueKiosk;
	private float _ratio;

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

		SearchHeaderItem that = (SearchHeaderItem) o;

		// Float.compare treats NaN as equal to NaN and tells 0.0f apart from -0.0f, unlike the ==
		// operator.
		if (Float.compare(that._ratio, _ratio) != 0)
		{
			return false;
		}
		// Assigning to the Issue type does not change which equals runs, because the override is
		// still chosen from the runtime class.
		Issue issue = _issueKiosk;
		return issue != null ? issue.equals(that._issueKiosk) : that._issueKiosk == null;

	}

	public IssueKiosk getIssueKiosk()
	{
		return _issueKiosk;
	}

    @Override
    public String getItemId() {
        return "SearchHeaderItem";
    }

	public float getRatio()
	{
		return _ratio;
	}

	@Override
	public int hashCode()
	{
		int result = _issueKiosk != null ? _issueKiosk.hashCode() : 0;
		// Here -0.0f compares equal to +0.0f, so both hash to 0. That is allowed, since only
		// objects that are equal must share a hash.
		result = 31 * result + (_ratio != +0.0f ? Float.floatToIntBits(_ratio) : 0);
		return result;
	}

	/**
	 * The {@link IssueKiosk} to display in the header view.
	 *
	 * @param issueKiosk the {@link IssueKiosk} shown by the item.
	 */
	public void setIssueKiosk(IssueKiosk issueKiosk)
	{
		_issueKiosk = issueKiosk;
	}

	public void setRatio(float ratio)
	{
		_ratio = ratio;
	}
}
