/*
 * Describes one page by id, name, file name, size and background color. AFAveComic stores these
 * objects keyed by getPageId.
 */
package com.ralvavan.xml.zave;

import com.ralvavan.playeranime.AFAvePlayerRenderer;

public class AFAvePageReference {
	
	public String pageId;
	public String	pageName;			
	public String	fileName;
	public Size		pageSize;
	
	/**
	 * Default RGB of 1,1,1, used until either setBackgroundColor overload replaces it.
	 */
	private float[] _backgroundColor = {1.0f, 1.0f, 1.0f}; 
	
	public AFAvePageReference(String pageId, String pageName,	String fileName, Size pageSize) {
		this.pageId = pageId;
		this.pageName = pageName;
		this.fileName = fileName;
		this.pageSize = pageSize;
	}

	
	public float[] getBackgroundColor() {
		return _backgroundColor;
	}


	public String getFileName() {
		return fileName;
	}


	public String getPageId() {
		return pageId;
	}


	public String getPageName() {
		return pageName;
	}


	public Size getPageSize() {
		return pageSize;
	}
	
	
	public void setBackgroundColor(String hexaColor) {
		_backgroundColor = AFAvePlayerRenderer.hexaTofloatColor(hexaColor);
	}
	
	public void setBackgroundColor(float[] rgb) {
		_backgroundColor = rgb;
	}

	
	/**
	 * Despite taking a Size, this overload assigns pageSize and leaves fileName unchanged.
	 */
	public void setFileName(Size pageSize) {
		this.pageSize = pageSize;
	}
	
	
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	
	public void setPageName(String pageName) {
		this.pageName = pageName;
	}
	
	
	public void setPagheId(String pageId) {
		this.pageId = pageId;
	}

	
	@Override
	public String toString() {
		// Calls pageSize.toString(), so pageSize must be non-null here.
		String s = "Page id=" + pageId + " name=" + pageName + " fileName=" + fileName + " size=" + pageSize.toString();
		return s;
	}
	

}
