package com.ralvavan.dp.reader.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.ralvavan.dp.reader.model.gui.BrowseBarDescription;

import java.util.ArrayList;
import java.util.List;

/**
 * A Layout describes the layout geometry and holds the Pages included in
 * the Layout.
 */
public class Layout implements Parcelable {

	/**
	 * _layoutDescription describe the geometry of the Layout.
	 */
	private LayoutDescription _layoutDescription;

	/**
	 * _pages contain all the Pages included in the Layout.
	 */
	private List<Page> _pages;

	/**
	 * _currentPage is the current page, the first page by default.
	 */
	private Page _currentPage;

	/**
	 * The Layout constructor.
	 */
	public Layout() {
		super();
		_pages = new ArrayList<Page>();
	}

	/**
	 * The Layout Parcel constructor.
	 */
	private Layout(Parcel in) {
		// A failure while reading is printed and swallowed, so any field not yet read stays null.
		// Pages are read first, then the description, then the current page.
		try {
			_pages = new ArrayList<Page>();
			// The read order must match writeToParcel: pages, description, current page.
			in.readList(_pages, Page.class.getClassLoader());
			_layoutDescription = in.readParcelable(LayoutDescription.class.getClassLoader());
			_currentPage = in.readParcelable(Page.class.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Layout(LayoutDescription layoutDescription) {
		_pages = new ArrayList<Page>();
		_layoutDescription = layoutDescription;
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * This and the other delegating getters need a description; the no-argument constructor leaves
	 * it null.
	 */
	public BrowseBarDescription getBrowseBar() {
		return _layoutDescription.getBrowseBar();
	}

	public Page getCurrentPage() {
		// The current page defaults to the first page the first time it is asked for. It stays
		// null while the list is empty.
		if (_currentPage == null && _pages.size() > 0) {
			_currentPage = _pages.get(0);
		}
		return _currentPage;
	}

	public String getId() {
		return _layoutDescription.getId();
	}

	public LayoutDescription getLayoutDescription() {
		return _layoutDescription;
	}

	public List<Page> getPages() {
		return _pages;
	}

	public Constants.Size getSize() {
		return _layoutDescription.getSize();
	}

	public void setCurrentPage(Page currentPage) {
		_currentPage = currentPage;
	}

	public void setLayoutDescription(LayoutDescription layoutDescription) {
		_layoutDescription = layoutDescription;
	}

	@Override
	public String toString() {
		return "\nLayout [id=" + getId() + ", size=" + getSize() + ", pages=" + _pages + "]\n";
	}

	/**
	 * Implementing the Parcelable interface.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the Parcel constructor. The browse bar is part of the
		// description, not of this list.
		dest.writeList(_pages);
		dest.writeParcelable(_layoutDescription, flags);
		dest.writeParcelable(_currentPage, flags);
	}

	public static final Parcelable.Creator<Layout> CREATOR = new Parcelable.Creator<Layout>() {
		public Layout createFromParcel(Parcel in) {
			return new Layout(in);
		}

		public Layout[] newArray(int size) {
			return new Layout[size];
		}
	};

}
