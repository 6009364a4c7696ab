/*
 * Holds one comic's metadata as public string fields, plus three Hashtables: page references keyed
 * by page id, cinematics keyed by device id, and free-form info strings. The constructor creates
 * all three tables, so the add and lookup methods work at once. The setX methods for the tables
 * replace a table wholesale, and later lookups, counts and toString then use the replacement.
 * asDictionary builds a separate summary map from a subset of the fields.
 */
package com.ralvavan.xml.zave;

import java.util.Dictionary;
import java.util.Hashtable;

public class AFAveComic {
	
	public String	AFAveComicBookCover;
	public String	AFAveComicBookOrientation;
	public String	AFAveComicBookPublisher;
	public String	AFAveComicBookTitle;
	public String	AFAveComicBookAuthors;
	public String	AFAveComicID;
    public String   AFAveComicBookISBN13;
    public String   AFAveComicBookISBN10;
    public String   AFAveComicBookCollection;
    public String   AFAveComicBookVolume;
    public String   AFAveComicBookChapter;
    public String   AFAveComicBookPublishingYear;
    public String   AFAveComicBookReadingDirection;
    public String   AFAveComicBookIsSampleOnly;

	
	/**
	 * Keyed by each reference's getPageId(), so each page id holds at most one entry.
	 */
	public Dictionary<String, AFAvePageReference> _pagesRef;
	/**
	 * Keyed by device id, such as the AFAveDevice constants, with one cinematic per device.
	 */
	public Dictionary<String, AFAveCinematic> cinematics;
	/**
	 * Only stored, read back and printed here; nothing in this class opens it.
	 */
	public String comicXMLPath;			// the path for metadata
	public Dictionary<String, String> comicInfo;
	public String comicID;
	public String aveVersion;
	
	
	public AFAveComic(String ver) {
		aveVersion = ver;
		comicInfo = new Hashtable<String, String>();
		_pagesRef = new Hashtable<String, AFAvePageReference>();
		cinematics = new Hashtable<String, AFAveCinematic>();
	}
	
	
	/**
	 * A second cinematic for the same deviceID replaces the first, so cinematicsCount() does not
	 * grow.
	 */
	public void addCinematic(AFAveCinematic cp, String deviceID) {
		if (cp == null || deviceID == null || deviceID == "")
			return;
		cinematics.put(deviceID, cp);
	}
	
	
	/**
	 * A reference with a null id is skipped because Hashtable rejects null keys. A repeated id
	 * overwrites the earlier reference.
	 */
	public void addPage(AFAvePageReference p) {
		if (p == null || p.getPageId() == null)
			return;
		_pagesRef.put(p.getPageId(), p);
	}
	
	
	/**
	 * Returns a new Hashtable, so changes to it do not reach the comic. Each put is guarded
	 * because Hashtable throws on null values, and a null field simply leaves its key out.
	 * Comic_ID comes from comicID, not from AFAveComicID. Collection, volume, chapter, year,
	 * reading direction and ISBN fields are not included.
	 */
	public Dictionary<String, String> asDictionary() {
		Dictionary<String, String> d = new Hashtable<String, String>();
		if (comicID != null)
			d.put("Comic_ID",comicID);
		if (AFAveComicBookCover != null)
			d.put("Cover", AFAveComicBookCover);
		if (AFAveComicBookOrientation != null)
			d.put("Orientation", AFAveComicBookOrientation);
		if (AFAveComicBookPublisher != null)
			d.put("Publisher", AFAveComicBookPublisher);
		if (AFAveComicBookTitle != null)
			d.put("Title", AFAveComicBookTitle);
		if (AFAveComicBookAuthors != null)
			d.put("Authors", AFAveComicBookAuthors);
		if (_pagesRef != null)
			d.put("Number of Pages", _pagesRef.size() + "");
		if (aveVersion != null)
			d.put("ave-version", aveVersion);
		return d;
	}
	
	
	public AFAveCinematic cinematicForDevice(String deviceID) {
		if (deviceID == null || deviceID == "")
			return null;
		return cinematics.get(deviceID);
	}
	

	public int cinematicsCount() {
		return cinematics.size();
	}
	

	public String getAFAveComicBookAuthors() {
		return AFAveComicBookAuthors;
	}


	public String getAFAveComicBookChapter() {
		return AFAveComicBookChapter;
	}


	public String getAFAveComicBookCollection() {
		return AFAveComicBookCollection;
	}


	public String getAFAveComicBookCover() {
		return AFAveComicBookCover;
	}


	public String getAFAveComicBookOrientation() {
		return AFAveComicBookOrientation;
	}


	public String getAFAveComicBookPublisher() {
		return AFAveComicBookPublisher;
	}


	public String getAFAveComicBookPublishingYear() {
		return AFAveComicBookPublishingYear;
	}


	public String getAFAveComicBookReadingDirection() {
		return AFAveComicBookReadingDirection;
	}


	public String getAFAveComicBookTitle() {
		return AFAveComicBookTitle;
	}


	public String getAFAveComicBookVolume() {
		return AFAveComicBookVolume;
	}


	public String getAFAveComicID() {
		return AFAveComicID;
	}


	public String getAveVersion() {
		return aveVersion;
	}


	/**
	 * Returns the live table, not a copy, so callers that change it change this comic.
	 */
	public Dictionary<String, AFAveCinematic> getCinematics() {
		return cinematics;
	}


	public String getComicId() {
		return comicID;
	}


	/**
	 * Returns the live info table, typed with wildcards, so callers read entries through
	 * infoForKey or cast.
	 */
	public Dictionary<?, ?> getComicInfo() {
		return comicInfo;
	}


	public String getComicXMLPath() {
		return comicXMLPath;
	}


	public Dictionary<String, AFAvePageReference> getPages() {
		return _pagesRef;
	}
	
	
	/**
	 * Delegates to cinematicForDevice, so a null id gives false rather than throwing.
	 */
	public Boolean hasCinematicForDevice(String deviceID) {
		AFAveCinematic c = cinematicForDevice(deviceID);
		return c != null;
	}
	
	
	public String infoForKey(String key) {
		if (key == null || key == "")
			return null;
		// Hashtable.get returns null for a key that was never set.
		return comicInfo.get(key);
	}
	
	
	public int pageCount() {
		return _pagesRef.size();
	}
	
	
	public AFAvePageReference pageWithId(String pageId) {
		if (pageId == null)
			return null;
		return _pagesRef.get(pageId);
	}


	public void setAFAveComicBookAuthors(String aFAveComicBookAuthors) {
		AFAveComicBookAuthors = aFAveComicBookAuthors;
	}


	public void setAFAveComicBookChapter(String aFAveComicBookChapter) {
		AFAveComicBookChapter = aFAveComicBookChapter;
	}


	public void setAFAveComicBookCollection(String aFAveComicBookCollection) {
		AFAveComicBookCollection = aFAveComicBookCollection;
	}


	public void setAFAveComicBookCover(String aFAveComicBookCover) {
		AFAveComicBookCover = aFAveComicBookCover;
	}


	public void setAFAveComicBookOrientation(String aFAveComicBookOrientation) {
		AFAveComicBookOrientation = aFAveComicBookOrientation;
	}


	public void setAFAveComicBookPublisher(String aFAveComicBookPublisher) {
		AFAveComicBookPublisher = aFAveComicBookPublisher;
	}


	public void setAFAveComicBookPublishingYear(String aFAveComicBookPublishingYear) {
		AFAveComicBookPublishingYear = aFAveComicBookPublishingYear;
	}


	public void setAFAveComicBookReadingDirection(
			String aFAveComicBookReadingDirection) {
		AFAveComicBookReadingDirection = aFAveComicBookReadingDirection;
	}


	public void setAFAveComicBookTitle(String aFAveComicBookTitle) {
		AFAveComicBookTitle = aFAveComicBookTitle;
	}


	public void setAFAveComicBookVolume(String aFAveComicBookVolume) {
		AFAveComicBookVolume = aFAveComicBookVolume;
	}


	public void setAFAveComicID(String aFAveComicID) {
		AFAveComicID = aFAveComicID;
	}


	public void setAveVersion(String aveVersion) {
		this.aveVersion = aveVersion;
	}


	public void setCinematics(Dictionary<String, AFAveCinematic> cinematics) {
		this.cinematics = cinematics;
	}


	public void setComicId(String comicID) {
		this.comicID = comicID;
	}


	public void setComicInfo(Dictionary<String, String> comicInfo) {
		this.comicInfo = comicInfo;
	}


	public void setComicXMLPath(String comicXMLPath) {
		this.comicXMLPath = comicXMLPath;
	}


	/**
	 * The value comes first and the key second. A null value deletes the key instead of storing
	 * it, because Hashtable cannot hold null; removing an absent key does nothing.
	 */
	public void setInfoForKey(String info, String key) {
		if (key == null || key == "") {
			return;
		} 
		if (info == null || key.equals("")) {
			comicInfo.remove(key);
		} else {
			comicInfo.put(key, info);
		}
	}


	/**
	 * Replaces the whole page table, so pageCount and pageWithId then read the new one.
	 */
	public void setPages(Dictionary<String, AFAvePageReference> pages) {
		this._pagesRef = pages;
	}
	

	/**
	 * Each table is printed with Hashtable's own toString, so entry order follows the hash order,
	 * not the page order.
	 */
	@Override
	public String toString() {
		String s = "comicId: " + this.getComicId()+ "\n path   : " + this.comicXMLPath + 
		"\nversion: "+this.aveVersion+"\ninfo   : \n"+ this.comicInfo.toString()+"\npages  : \n"+this._pagesRef.toString() + "\n"
		+ "cinematics  : \n" + this.cinematics.toString() + "\n";
		return s;
	}
	

	
}
