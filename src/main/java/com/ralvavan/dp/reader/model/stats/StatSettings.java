/*
 * Common base for analytics provider settings: a page name pattern, an issue id and an opaque tag.
 * Each subclass returns its own number from getType.
 */
package com.ralvavan.dp.reader.model.stats;

import java.io.Serializable;

public abstract class StatSettings implements Serializable {

    /** Serial UID. */
	private static final long serialVersionUID = -6617744683510405883L;

	private String _pagePattern;

	private String _issueId = "";
	
	private Object _tag = null;

	/**
	 * The default "%p" makes StatEvent.getPageName yield only the page part of a page ID.
	 */
	public StatSettings() {
		_pagePattern = "%p";
	}

	public StatSettings(String pagePattern) {
		_pagePattern = pagePattern;
	}

	public String getIssueId() {
		return _issueId;
	}

	public String getPagePattern() {
		return _pagePattern;
	}

	public Object getTag() {
		return _tag;
	}

	public abstract int getType();

	public void setIssueId(String _issueId) {
		this._issueId = _issueId;
	}

	public void setPagePattern(String pagePattern) {
		_pagePattern = pagePattern;
	}

	public void setTag(Object tag) {
		_tag = tag;
	}
}
