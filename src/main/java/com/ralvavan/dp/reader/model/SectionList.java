/*
 * Keeps an ordered, index-addressed list of Section objects and translates section-based reader
 * locations into page-index locations. Positions passed to the add, get and remove methods are
 * list indices, so out-of-range values throw from the underlying list.
 */
package com.ralvavan.dp.reader.model;

import com.ralvavan.dp.reader.model.locations.PagePositionLocation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.LinkedList;
import java.util.List;

public class SectionList
{

	List<Section> _sectionList;

	public SectionList()
	{
		_sectionList = new LinkedList<Section>();
	}

	public void addSection(int index,Section section)
	{
		_sectionList.add(index,section);
	}

	public void addSection(Section section)
	{
		_sectionList.add(section);
	}

	public void addSection(List<Section> sections)
	{
		_sectionList.addAll(sections);
	}

	public Section getSectionAtPosition(int position)
	{
		return _sectionList.get(position);
	}

	public List<Section> getSectionList()
	{
		return _sectionList;
	}

	/**
	 * Only a location of type 0 is converted, by casting it to PagePositionLocation. Its spread
	 * number is resolved to a page index through the section, and a new location of type -1 is
	 * built as pageIndex/0/numPage, so section 2, spread 3 mapping to page 7, with page 1, gives
	 * "7/0/1". On any exception, such as a bad index or cast, the trace is printed and the input
	 * location is returned unchanged.
	 */
	public ReaderLocation mapGoToLocation(ReaderLocation location)
	{
		ReaderLocation tmpLocation = location;

		try
		{
			if (location.getLocationType() == 0)
			{
				int numSection = ((PagePositionLocation) location).getNumSection();
				int numSpread = ((PagePositionLocation) location).getNumSpread();
				int numPage = ((PagePositionLocation) location).getNumPage();

				Section section = getSectionAtPosition(numSection);

				if (section != null)
				{
					int pageIndex = section.getPageIndexAtPosition(numSpread);

					tmpLocation = ReaderLocation.createReaderLocationFromInteger(-1);
					tmpLocation.setLocation(pageIndex + "/0/" + numPage);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return tmpLocation;
	}

	public void removeSection(Section section)
	{
		_sectionList.remove(section);
	}

	public void removeSection(List<Section> sections)
	{
		_sectionList.removeAll(sections);
	}

	public void removeSectionAtPosition(int position)
	{
		_sectionList.remove(position);
	}
}
