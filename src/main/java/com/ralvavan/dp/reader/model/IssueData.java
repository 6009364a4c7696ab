/*
 * Holds four string identifiers for an issue and its title, set and read through plain accessors
 * with no validation, so each field stays null until set. It is Serializable; toString reports
 * only the issue id, leaving the names and title id out.
 */
package com.ralvavan.dp.reader.model;

import java.io.Serializable;

public class IssueData implements Serializable {

	/** issue id */
	private String _issueId;

	/** title name */
	private String _titleName;

	/** title id */
	private String _titleID;

	/** issue name */
	private String _issueName;

	public String getIssueId()
	{
		return _issueId;
	}
	public String getIssueName()
	{
		return _issueName;
	}
	public String getTitleID()
	{
		return _titleID;
	}
	public String getTitleName()
	{
		return _titleName;
	}
	public void setIssueId(String issueId)
	{
		_issueId = issueId;
	}

	public void setIssueName(String issueName)
	{
		_issueName = issueName;
	}
	public void setTitleID(String titleID)
	{
		_titleID = titleID;
	}

	public void setTitleName(String titleName)
	{
		_titleName = titleName;
	}

	@Override
	public String toString() {
		return "IssueData{" +
				"_issueId='" + _issueId + '\'' +
				'}';
	}
}
