/*
 * Represents one saved clipping entry: a file path plus description, thumbnail path, issue and
 * title ids, a timestamp and three position indices. The constructors take the timestamp from the
 * file's last-modified time. buildFromStringMap rebuilds an entry from the field-name map that
 * ClippingDAO parses out of its JSON file, so a date that was saved is never read back. Clips
 * order among themselves by date and otherwise follow the directory-first ordering of
 * ClippingFile.
 */
package com.ralvavan.dp.kioskwidgets.clippings;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ClippingClip extends ClippingFile {
    public static final String DATE = "date";
	public static final String CLIPPING_ARTICLE_INDEX  = "clippingArticleIndex";
	public static final String CLIPPING_PAGE_INDEX     = "clippingPageInex";
	public static final String CLIPPING_SPREAD_INDEX   = "clippingSpreadIndex";
	public static final String MESSAGE = "message";

	private String _description = "";
	private Date _date = null;
	private String _thumbnailPath = "";

	private int _articleIndex;
	private int _pageIndex;
	private int _spreadIndex;
	
	private String _issueId = "";
	private String _titleId = "";

	public ClippingClip(File file) {
		super(ClippingFileType.FILETYPE_CLIP);

		// A null or missing file leaves the path empty and the date null, unlike the String
		// constructor, which always sets a date.
		if (file != null && file.exists()) {
			setFilePath(file.getAbsolutePath());
			setDate(new Date(file.lastModified()));
		}
	}

	public ClippingClip(String filePath) {
		super(ClippingFileType.FILETYPE_CLIP);
		setFilePath(filePath);
		File file = new File(filePath);
		if (file.exists()) {
			setDate(new Date(file.lastModified()));
		}
		else {
			// When the file is missing, the date falls back to the current time, so a clip built
			// from a path always has a date for compareTo.
			setDate(Calendar.getInstance().getTime());
		}
	}
	
    public void addDescription(String description) {
    	setDescription(description);
    }
    
    @Override
    public int compareTo(ClippingFile another) {
    	
    	// The same type means the other object is a clip, so the cast holds; earlier dates sort
    	// first.
    	if (getFileType().equals(another.getFileType())) {
    		ClippingClip clipping = (ClippingClip)another;
    		return getDate().compareTo(clipping.getDate());
    	}
    	return super.compareTo(another);
    }

    @Override
	public boolean equals(Object o) {

		if (o instanceof ClippingClip) {
			ClippingClip clipping = (ClippingClip)o;
			// Two distinct instances match when both description and path are equal, which is how
			// ClippingDAO.removeFile matches a clip rebuilt from JSON.
			return super.equals(o) || (clipping.getDescription().equals(_description) && clipping.getFilePath().equals(getFilePath()));
		}
		return super.equals(o);
	}

	public String getDescription() {
        return _description;
    }
    
    public String getThumbnailPath()
    {
    	return _thumbnailPath;
    }

    public Date getDate() {
        return _date;
    }
    
    public String getTitleId()
	{
		return _titleId;
	}

	public String getIssueId()
	{
		return _issueId;
	}

	public void setSpreadIndex(int spreadIndex)
	{
		_spreadIndex = spreadIndex;
	}

	public void setPageIndex(int pageIndex)
	{
		_pageIndex = pageIndex;
	}

	public void setArticleIndex(int articleIndex)
	{
		_articleIndex = articleIndex;
	}

	/**
	 * Builds a new map on every call, keyed by the three index constants, with the indices boxed
	 * as Integer.
	 */
	public Map<String, Object> getLocationMap(){
		Map<String, Object> neededMap = new HashMap<String, Object>();
		
		neededMap.put(CLIPPING_ARTICLE_INDEX, _articleIndex);
		neededMap.put(CLIPPING_PAGE_INDEX, _pageIndex);
		neededMap.put(CLIPPING_SPREAD_INDEX, _spreadIndex);
		
		return neededMap;
	}

	public void setThumbnailPath(String filePath) {
		_thumbnailPath = filePath;
	}

	public void setDescription(String message) {
		_description = message;
	}

	public void setDate(Date date) {
		_date = date;
	}

	public void setTitleId(String titleId)
	{
		_titleId = titleId;
	}

	public void setIssueId(String issueId)
	{
		_issueId = issueId;
	}

	public static ClippingFile buildFromStringMap(Map<String, Object> map)
	{
		ClippingFile clip= null;

		// Keys are the field names as Gson wrote them; with no path the method returns null. The
		// date is not read from the map, because the String constructor sets it again from the
		// file or the clock.
		String filePath = (String) map.get("_filePath");
		if (filePath != null){
            clip = new ClippingClip(filePath);
			clip.setFileName((String)map.get("_fileName"));

			((ClippingClip)clip).setThumbnailPath((String)map.get("_thumbnailPath"));
			((ClippingClip)clip).setDescription((String)map.get("_description"));
			((ClippingClip)clip).setIssueId((String)map.get("_issueId"));
			((ClippingClip)clip).setTitleId((String)map.get("_titleId"));

			// Gson reads JSON numbers as Double
			if (map.get("_articleIndex") != null) {
				((ClippingClip) clip).setArticleIndex(((Double) map.get("_articleIndex")).intValue());
			}
            // Each index conversion truncates, so a stored 3.0 becomes 3; an absent key leaves the
            // field at its default of 0.
            if (map.get("_pageIndex") != null) {
                ((ClippingClip) clip).setPageIndex(((Double) map.get("_pageIndex")).intValue());
            }
            if (map.get("_spreadIndex") != null) {
                ((ClippingClip) clip).setSpreadIndex(((Double) map.get("_spreadIndex")).intValue());
            }
        }
		return  clip;
	}
}
