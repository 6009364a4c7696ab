/*
 * Flattens a search hit and its optional content details into a row item that also keeps the
 * query. The class declares no constructor and only one setter, so from is the only way shown to
 * fill the fields other than the query. equals and hashCode cover all nine fields, while getItemId
 * uses only the hit id.
 */
package com.ralvavan.dp.kiosksearch.view.adapter.delegate.items;

import com.ralvavan.dp.connection.model.search.SearchIssuesResponse;
import com.ralvavan.dp.kiosksearch.view.adapter.DisplayableItem;

import java.util.List;
import java.util.Locale;

/**
 * Item used to display an Issue found by a search.
 */
public class SearchIssueItem implements DisplayableItem
{
	private String _id;
	private String _name;
	private String _titleName;
	private long _publicationDate;
	private List<String> _coverIdList;
	private int _pageCount;
	private String _zaveId;
	private String _readerId;
	private String _query;

	/**
	 * Creates a new {@link SearchIssueItem} from a search hit and the query term
	 *
	 * @param hit	the hit to use
	 * @param content the content of the hit, may be null
	 * @param query the string query used to do the research
	 * @return a valid filled item.
	 */
	public static SearchIssueItem from(SearchIssuesResponse.Hit hit, SearchIssuesResponse.Hit.Content content, String query)
	{
		SearchIssueItem item = new SearchIssueItem();

		item._id = hit.getId();
		item._name = hit.getName();
		// The title is chosen by the default locale's language code when the item is created, for
		// example "fr" on a device set to French. Later locale changes do not update an existing
		// item.
		item._titleName = hit.getTitleName(Locale.getDefault().getLanguage());
		item._publicationDate = hit.getPublicationDate();
		item._coverIdList = hit.getCoverIdList();

		// When content is null, the page count stays 0 and the zave and reader ids stay null.
		// equals and hashCode compare those defaults like any other values.
		if (content != null)
		{
			item._pageCount = content.getPageCount();
			item._zaveId = content.getZaveId();
			item._readerId = content.getReaderId();
		}

		item._query = query;
		return item;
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

		SearchIssueItem that = (SearchIssueItem) o;

		if (_publicationDate != that._publicationDate)
		{
			return false;
		}
		if (_pageCount != that._pageCount)
		{
			return false;
		}
		if (_id != null ? !_id.equals(that._id) : that._id != null)
		{
			return false;
		}
		if (_name != null ? !_name.equals(that._name) : that._name != null)
		{
			return false;
		}
		if (_titleName != null ? !_titleName.equals(that._titleName) : that._titleName != null)
		{
			return false;
		}
		if (_coverIdList != null ? !_coverIdList.equals(that._coverIdList) : that._coverIdList != null)
		{
			return false;
		}
		if (_zaveId != null ? !_zaveId.equals(that._zaveId) : that._zaveId != null)
		{
			return false;
		}
		if (_readerId != null ? !_readerId.equals(that._readerId) : that._readerId != null)
		{
			return false;
		}
		return _query != null ? _query.equals(that._query) : that._query == null;

	}

	public List<String> getCoverIdList()
	{
		return _coverIdList;
	}

	public String getId()
	{
		return _id;
	}

    @Override
    public String getItemId() {
        // The id is the hit id alone, so two items for the same hit but different queries share an
        // id while equals reports them unequal.
        return getId();
    }

	public String getName()
	{
		return _name;
	}

	public int getPageCount()
	{
		return _pageCount;
	}

	public long getPublicationDate()
	{
		return _publicationDate;
	}

	public String getQuery()
	{
		return _query;
	}

	public String getReaderId()
	{
		return _readerId;
	}

	public String getTitleName()
	{
		return _titleName;
	}

	public String getZaveId()
	{
		return _zaveId;
	}

	@Override
	public int hashCode()
	{
		int result = _id != null ? _id.hashCode() : 0;
		result = 31 * result + (_name != null ? _name.hashCode() : 0);
		result = 31 * result + (_titleName != null ? _titleName.hashCode() : 0);
		// Folds the 64-bit date into an int by XOR-ing its high and low halves, the same result
		// Long.hashCode gives.
		result = 31 * result + (int) (_publicationDate ^ (_publicationDate >>> 32));
		result = 31 * result + (_coverIdList != null ? _coverIdList.hashCode() : 0);
		result = 31 * result + _pageCount;
		result = 31 * result + (_zaveId != null ? _zaveId.hashCode() : 0);
		result = 31 * result + (_readerId != null ? _readerId.hashCode() : 0);
		result = 31 * result + (_query != null ? _query.hashCode() : 0);
		return result;
	}

	public void setQuery(String query)
	{
		_query = query;
	}
}
