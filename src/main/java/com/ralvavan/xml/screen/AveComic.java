/*
 * Top-level model of one comic: descriptive string metadata, page references keyed by page ID, a
 * list of devices and one cinematic per device type. Page references keep insertion order, so
 * iterating getPagesReference follows the order of addPageReference calls. Cinematics are looked
 * up by the exact device-type string. The no-argument constructor leaves every string null and the
 * three collections empty, and all state is filled in afterwards through setters and add methods.
 */
package com.ralvavan.xml.screen;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Vector;

public class  AveComic
{
        private String	_comicAuthors;
        private String	_comicChapter;
        private String	_comicCollection;
        private String	_comicCover;
        private String	_comicISBN10;
        private String	_comicISBN13;
        /**
         * Kept as the string it was given, not parsed to a boolean.
         */
        private String	_comicIsSampleOnly;
        private String	_comicOrientation;
        private String	_comicPublisher;
        private String	_comicPublishingYear;
        private String	_comicReadingDirection;
        private String	_comicTitle;
        private String	_comicVolume;
        /**
         * Insertion-ordered map from page ID to reference. Adding a second reference with an
         * existing ID replaces the value but keeps the first position, because LinkedHashMap does
         * not reorder on re-insertion.
         */
        private LinkedHashMap<String, AvePageReference>	_pagesReference = new LinkedHashMap<String, AvePageReference>();
        /**
         * Hashtable rejects null keys and values with NullPointerException, so
         * addCinematicForDevice needs both to be non-null. There is one cinematic per device type,
         * and a second put for the same type replaces the first.
         */
        private Dictionary<String, AveCinematic> _cinematics = new Hashtable<String, AveCinematic>();
        /**
         * Devices in the order they were added; duplicates are kept.
         */
        private Vector<AveDevice> _devices = new Vector<AveDevice>();
        private String	_comicID;

        private String _xmlPath;
        private String _xmlVersion;
        
        public AveComic(){}
        
        public void	addCinematicForDevice(String deviceType, AveCinematic cinematic)
        {
        	_cinematics.put(deviceType, cinematic);
        }
        
        public void	addDevice(AveDevice device)
        {
        	_devices.add(device);
        }

        public void	addPageReference(AvePageReference page)
        {
        	// Keyed by the reference's own page ID as read at insertion time, so changing that ID
        	// later does not re-key the entry. Lookup through getPageReference is case-sensitive,
        	// unlike AveCinematic.getPage.
        	_pagesReference.put(page.getPageID(), page);
        }
        
        public AveCinematic	getCinematicByDevice(String deviceType)
        {
        	// Returns null when no cinematic was registered for that exact type string; a null
        	// type throws NullPointerException.
        	return _cinematics.get(deviceType);
        }

        public String	getComicAuthors()
        {
        	return _comicAuthors;
        }
        public String	getComicCollection()
        {
        	return _comicCollection;
        }
        
        public String	getComicCover()
        {
        	return _comicCover;
        }
        
        public String	getComicID()
        {
        	return _comicID;
        }
        
        
        public String	getComicISBN10()
        {
        	return _comicISBN10;
        }
        
        public String	getComicISBN13()
        {
        	return _comicISBN13;
        }
        
        public String	getComicIsSampleOnly()
        {
        	return _comicIsSampleOnly;
        }
        
        public String	getComicOrientation()
        {
        	return _comicOrientation;
        }
        
        public String	getComicPath()
        {
        	return _comicChapter;
        }
        
        public String	getComicPublisher()
        {
        	return _comicPublisher;
        }
        
        public String	getComicPublishingYear()
        {
        	return _comicPublishingYear;
        }
        
        public String	getComicReadingDirection()
        {
        	return _comicReadingDirection;
        }
        
        public String	getComicTitle()
        {
        	return _comicTitle;
        }
        
        public String	getComicVolume()
        {
        	return _comicVolume;
        }
        
        public AvePageReference	getPageReference(String pageID)
        {
        	// Null when no reference has exactly this ID.
        	AvePageReference	page = _pagesReference.get(pageID);
        	return page;
        }
        
        
        /**
         * Returns the live map, so edits made through it change this comic.
         */
        public LinkedHashMap<String, AvePageReference>	getPagesReference()
        {
        	return _pagesReference;
        }
        
        public String	getXMLPath()
        {
        	return _xmlPath;
        }
        
        public String	getXMLVersion()
        {
        	return _xmlVersion;
        }

        public void	setComicAuthors(String s)
        {
        	_comicAuthors = s;
        }
        
        public void	setComicChapter(String s)
        {
        	_comicChapter = s;
        }
        
        public void	setComicCollection(String s)
        {
        	_comicCollection = s;
        }
        
        public void setComicCover(String s)
        {
        	_comicCover = s;
        }
        
        /**
         * Stores into the reading-direction field that getComicReadingDirection reads back.
         */
        public void setComicDirection(String s)
        {
        	_comicReadingDirection = s;
        }
        
        public void setComicID(String s)
        {
        	_comicID = s;
        }
        
        
        public void setComicISBN10(String s)
        {
        	_comicISBN10 = s;
        }
        
        public void setComicISBN13(String s)
        {
        	_comicISBN13 = s;
        }
        
        public void setComicIsSampleOnly(String s)
        {
        	_comicIsSampleOnly = s;
        }
        
        public void setComicOrientation(String s)
        {
        	_comicOrientation = s;
        }
        
        public void setComicPublisher(String s)
        {
        	_comicPublisher = s;
        }
        
        public void setComicPublishingYear(String s)
        {
        	_comicPublishingYear = s;
        }
        
        public void setComicTitle(String s)
        {
        	_comicTitle = s;
        }
        
        public void setComicVolume(String s)
        {
        	_comicVolume = s;
        }
        
        
        public void setComicXMLPath(String s)
        {
        	_xmlPath = s;
        }
        
        public void setComicXMLVersion(String s)
        {
        	_xmlVersion = s;
        }
}
