/*
 * Adds article and page spacing, article size and scroll deceleration to what BrowseBarDescription
 * holds, storing each int as given with no range check.
 */
package com.ralvavan.dp.reader.model.gui;

public class StackBarDescription extends BrowseBarDescription {

	public static final int SCROL_DECELERATION_SLOW = 1;
	public static final int SCROL_DECELERATION_FAST = 0;

	private int _articleGap;
	private int _articleHeight;
	private int _articleWidth;
	private int _pageGap;
	/**
	 * Starts at 0, which equals SCROL_DECELERATION_FAST; the setter takes any int, not only the
	 * two constants.
	 */
	private int _scrollDeceleration;

	public int getArticleGap() {
		return _articleGap;
	}

	public int getArticleHeight() {
		return _articleHeight;
	}

	public int getArticleWidth() {
		return _articleWidth;
	}

	public int getPageGap() {
		return _pageGap;
	}

	public int getScrollDeceleration() {
		return _scrollDeceleration;
	}

	public void setArticleGap(int articleGap) {
		_articleGap = articleGap;
	}

	public void setArticleHeight(int articleHeight) {
		_articleHeight = articleHeight;
	}

	public void setArticleWidth(int articleWidth) {
		_articleWidth = articleWidth;
	}

	public void setPageGap(int pageGap) {
		_pageGap = pageGap;
	}

	public void setScrollDeceleration(int scrollDeceleration) {
		_scrollDeceleration = scrollDeceleration;
	}

}
