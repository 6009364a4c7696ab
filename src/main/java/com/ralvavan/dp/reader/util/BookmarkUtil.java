/*
 * Builds display titles for bookmarks and toggles bookmarks on the pages currently shown. A title
 * comes from the first table-of-contents entry whose id matches an id the TOC service reports for
 * the location; otherwise it is a formatted page-of-total string. The current-page variant uses
 * the first visible location, or the last in right-to-left mode, and the toggle method uses that
 * title when it creates a bookmark.
 */
package com.ralvavan.dp.reader.util;

import android.text.TextUtils;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.annotations.AnnotationsUtils;
import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.model.SpreadHelper;
import com.ralvavan.dp.reader.model.annotations.AnnotationsManager;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.Location;
import com.ralvavan.dp.reader.sdk.NavigatorService;
import com.ralvavan.dp.reader.sdk.TableOfContentsService;

import java.util.Arrays;
import java.util.List;

public class BookmarkUtil
{	
	/**
	 * Generate titles for bookmarks, return toc item title if it exists otherwise return Page Number
	 */
	public static String generateTitleForBookmark(AVEReaderContext context, ReaderView readerView, Location location)
	{
		// The service fetched under id 3 is cast to the TOC service; when getItemsFromLocation
		// returns null, no TOC title is searched and the page fallback is used.
		TableOfContentsService tocService = (TableOfContentsService) context.getReaderService(3);
		List<TableOfContentsService.TableOfContentItem> items = tocService.getTocItems();
		List<String> itemsIds = tocService.getItemsFromLocation(location);
		
		String sectionTitle = null;
		if(itemsIds != null)
		{
			// Both loops stop as soon as a non-empty title is found, so the match comes from the
			// earliest TOC item in list order, not the earliest id in itemsIds.
			for(int i = 0; i < items.size() && TextUtils.isEmpty(sectionTitle); i++)
			{
				for(int j = 0; j < itemsIds.size() && TextUtils.isEmpty(sectionTitle); j++)
				{
					TableOfContentsService.TableOfContentItem tocItem = items.get(i);
					if(tocItem.getId().equals(itemsIds.get(j)))
					{
						sectionTitle = tocItem.getTitle();
					}
				}
			}
		}
		
		// The fallback casts location to PagePositionLocation to read its sub-page, so location
		// must be of that type whenever no TOC title matches.
		if(TextUtils.isEmpty(sectionTitle))
		{
			sectionTitle = String.format(context.getResources().getString(R.string.afdpreader_page_of), //
					SpreadHelper.getPageIndex(readerView.getCurrentLayoutContainer().getPage(), ((Location.PagePositionLocation)location).getSubPage()), //
					readerView.getAveDocument().getNbrTotalPages());
		}
		
		return sectionTitle;
	}
	
	public static String generateTitleForCurrentBookmark(AVEReaderContext context, ReaderView readerView)
	{
		NavigatorService navigatorService = (NavigatorService) context.getReaderService(0);
		List<Location> locations = navigatorService.getCurrentLocations();
		Location location = locations.get(readerView.getAveDocument().isRightToLeftMode() ? locations.size() - 1 : 0);
		
		return generateTitleForBookmark(context, readerView, location);
	}
	
	public static void toogleBookmarks(AnnotationsManager anotationsManager, List<ReaderLocation> pageLocations, AVEReaderContext context, ReaderView readerView)
	{
		// With several visible pages, any existing bookmarks on them are all deleted; only when
		// none exists is one added, on the last page in right-to-left mode and the first
		// otherwise.
		if(pageLocations.size() > 1)
		{
			List<IAnnotation> bookmarks = anotationsManager.getBookmarks(Arrays.copyOf(pageLocations.toArray(), pageLocations.size(), ReaderLocation[].class));
			
			int bookmarksCount = bookmarks.size();
			
			if(bookmarksCount == 1)
			{
				anotationsManager.delete(bookmarks.get(0));
			}
			else if(bookmarksCount > 1)
			{
				for(int i = 0; i < bookmarksCount; i++)
				{
					anotationsManager.delete(bookmarks.get(i));
				}
			}
			else
			{
				ReaderLocation pageLocation = pageLocations.get(readerView.getAveDocument().isRightToLeftMode() ? pageLocations.size() - 1 : 0);
				if(pageLocation == null)
				{
					return;
				}
				
				anotationsManager.toggleBookmark(pageLocation, generateTitleForCurrentBookmark(context, readerView), AnnotationsUtils.createMetadata(readerView));
			}
		}
		else
		{
			// With a single page, toggleBookmark decides whether to add or remove; the title comes
			// from the navigator's current location, not from pageLocation.
			ReaderLocation pageLocation = pageLocations.get(readerView.getAveDocument().isRightToLeftMode() ? pageLocations.size() - 1 : 0);
			if(pageLocation == null)
			{
				return;
			}
			
			anotationsManager.toggleBookmark(pageLocation, generateTitleForCurrentBookmark(context, readerView), AnnotationsUtils.createMetadata(readerView));
		}
		
	}
}
