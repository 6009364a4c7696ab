/*
 * Holds an ordered list of pages, plus the comic ID and device they belong to, and walks that
 * list: first, last, lookup by ID, and the page before or after a given one. Navigation first
 * resolves the ID through getPage, then uses the Vector index of the page it found, so next and
 * previous follow the order set by addPage or setPages.
 */
package com.ralvavan.xml.screen;

import java.util.Vector;

public class  AveCinematic
{
        private AveDevice	_device;
        private String	_comicID;
        private Vector<AvePage>	_pages = new Vector<AvePage>();
        
        public AveCinematic(){}
        
        public void	addPage(AvePage page)
        {
        	_pages.add(page);
        }

        public String	getComicID()
        {
        	return _comicID;
        }
        
        public AveDevice	getDevice()
        {
        	return _device;
        }
        
        public AvePage	getFirstPage()
        {
        	if (_pages.size() > 0)
        		return _pages.firstElement();
        	else
        		return null;
        }
        
        public AvePage	getLastPage()
        {
        	if (_pages.size() > 0)
        		return _pages.lastElement();
        	else
        		return null;
        }
        
        public AvePage	getNextPage(String pageID)
        {
        	AvePage page = getPage(pageID);
        	if (page != null)
        	{
        		// indexOf compares with equals, which AvePage does not override, so this is the
        		// position of that same object. Past the end gives null, e.g. with 3 pages and the
        		// found page at index 2, index becomes 3 and null is returned.
        		int index = _pages.indexOf(page) + 1;
        		if (index < _pages.size())
        			return _pages.elementAt(index);
        		else
        			return null;
        	}
    		else
    			return null;
        }
        /**
         * Scans every page with a case-insensitive match and keeps the last hit, so with IDs "P1"
         * and "p1" the later one wins; null if none match. Every stored page needs a non-null ID.
         */
        public AvePage	getPage(String pageID)
        {
        	AvePage	pageOK = null;
        	for (AvePage page : _pages)
        		if (page.getPageID().equalsIgnoreCase(pageID))
        			pageOK = page;
        	return pageOK;
        }
        
        /**
         * Returns the live Vector, not a copy, so changes made through it change this object's
         * page order.
         */
        public Vector<AvePage>	getPages()
        {
        	return _pages;
        }
        
        
        public AvePage	getPreviousPage(String pageID)
        {
        	AvePage page = getPage(pageID);
        	if (page != null)
        	{
        		int index = _pages.indexOf(page) - 1;
        		if (index >= 0)
        			return _pages.elementAt(index);
        		else
        			return null;
        	}
    		else
    			return null;
        }
        
        public void	setComicID(String comicID)
        {
        	_comicID = comicID;
        }
        
        public void	setDevice(AveDevice device)
        {
        	_device = device;
        }
        
        public void	setPages(Vector<AvePage> pages)
        {
        	_pages = pages;
        }
        
}
