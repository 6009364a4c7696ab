/*
 * Serializable record of a document's reading state: its path, layout-element states keyed by
 * element id, glasspane bar strings and a session start time, filled through setters and read back
 * through getters.
 */
package com.ralvavan.dp.reader.engine;

import com.ralvavan.dp.reader.model.layoutelements.states.LayoutElementState;

import java.io.Serializable;
import java.util.HashMap;

public class DocumentHistoryEntry implements Serializable
{
	private static final long serialVersionUID = 2446526449534945206L;

	private String _docPath;
	private HashMap<String, LayoutElementState> _leStates = new HashMap<String, LayoutElementState>();
	private String[] _glasspaneBars = null;
	/**
	 * This stays -1 until setSessionStartTimestamp is called.
	 */
	private long _sessionStartTimestamp = -1;

	/** Default Constructor **/
	public DocumentHistoryEntry()
	{
		// nothing
	}

	public void addGlasspaneBars(String[] glasspaneBars)
	{
		// Stores the array reference as given, not a copy.
		_glasspaneBars = glasspaneBars;
	}

	public void addLEState(String leId, LayoutElementState state)
	{
		// Null states are dropped, so the map never holds null values; a repeated id replaces the
		// earlier state.
		if (state != null)
		{
			_leStates.put(leId, state);
		}
	}

	public String getDocumentPath()
	{
		return _docPath;
	}

	public String[] getGlasspaneBars()
	{
		return _glasspaneBars;
	}

	public HashMap<String, LayoutElementState> getLEStates()
	{
		// Returns the live map, so a caller's changes alter this entry.
		return _leStates;
	}

	public long getSessionStartTimestamp()
	{
		return _sessionStartTimestamp;
	}

	public void setDocumentPath(String docPath)
	{
		_docPath = docPath;
	}

	public void setSessionStartTimestamp(long time)
	{
		_sessionStartTimestamp = time;
	}
}
