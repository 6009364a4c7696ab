/*
 * Describes a highlight layout element as an ordered list of entries, each pairing a list of
 * Constants.Rect zones with a track number. It also carries optional highlight details of the type
 * declared in LEKaraokeDescription.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.annotation.SuppressLint;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LEHighlightDescription extends LayoutElementDescription
{
	private static final long serialVersionUID = 1L;

	/**
	 * Created empty in the constructor and only appended to by addHighlights. getHighlights
	 * returns this same list, so callers can change it directly.
	 */
	private List<HighlightEntry> _highlights;

	/**
	 * Null until setHighlightDetails is called.
	 */
	private LEKaraokeDescription.HighlightDetails _highlightDetails;

	public class HighlightEntry implements Serializable
	{
		int _track;
		List<Constants.Rect> _zones;
		
		/**
		 * Defaults the track to 0, so addHighlights(zones) and addHighlights(zones, 0) produce
		 * equal entries.
		 */
		HighlightEntry(List<Constants.Rect> zones)
		{
			this(zones, 0);
		}
		
		HighlightEntry(List<Constants.Rect> zones, int track)
		{
			// Stores the caller's list itself, not a copy, so later changes to that list show in
			// the entry.
			_zones = zones;
			_track = track;
		}
		
		public int getTrack()
		{
			return _track;
		}
		
		public List<Constants.Rect> getZones()
		{
			return _zones;
		}
	}
	
	@SuppressLint("UseSparseArrays")
	public LEHighlightDescription()
	{
		_highlights = new ArrayList<HighlightEntry>();
	}

	public void addHighlights(List<Constants.Rect> zones)
	{
		_highlights.add(new HighlightEntry(zones));
	}
	
	public void addHighlights(List<Constants.Rect> zones, int track)
	{
		_highlights.add(new HighlightEntry(zones, track));
	}
	
	public LEKaraokeDescription.HighlightDetails getHighlightDetails()
	{
		return _highlightDetails;
	}

	public List<HighlightEntry> getHighlights()
	{
		return _highlights;
	}

	public void setHighlightDetails(LEKaraokeDescription.HighlightDetails highlightDetails)
	{
		this._highlightDetails = highlightDetails;
	}
}
