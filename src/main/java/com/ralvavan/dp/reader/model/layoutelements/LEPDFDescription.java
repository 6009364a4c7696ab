package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.Constants.Rect;
import com.ralvavan.dp.reader.model.Constants.Size;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEPDFDescription extends LayoutElementDescription
{
    private static final long serialVersionUID = -2789130308363614097L;

    private int _pageIndex;;
    private Rect _srcRect;
    private Rect _srcRectRelative;

    private FileSource _fileSource;

    private Size _pdfPageSize;
    private String _backgroundImagePath;
    private String _backgroundThumbPath;

    private boolean _isTileOnlyWhenScaledEnabled;


    public LEPDFDescription(){
        super();
        _pageIndex = 0;
    }

    /**
     * Copies only the frame, source rect, hidden and interaction flags. Page index, file source,
     * paths and page size keep their defaults. The source rect is shared, not cloned.
     */
    public LEPDFDescription(LEPDFDescription layoutElement) {
        super();
        if (layoutElement != null) {
            setRelativeFrame(layoutElement.getRelativeFrame(), layoutElement.getOriginalPageSize());
            setSrcRect(layoutElement.getSrcRect());
            setHidden(layoutElement.isHidden());
            setUserInteractionEnable(layoutElement.isUserInteractionEnable());
        }
    }

    @Override
    public Object clone()
    {
        // The source rects are cloned below, so editing them on the copy does not change this
        // instance.
        LEPDFDescription copy = (LEPDFDescription) super.clone();
        // The copy keeps this instance's unique id.
        copy._uniqueId = _uniqueId;
        if (_srcRect != null)
        {
            copy._srcRect = (Rect)_srcRect.clone();
        }
        if (_srcRectRelative != null){
            copy._srcRectRelative = (Rect)_srcRectRelative.clone();
        }
        return copy;
    }


    public String getBackgroundImagePath()
    {
        return _backgroundImagePath;
    }

    public String getBackgroundThumbPath()
    {
        return _backgroundThumbPath;
    }

    public FileSource getFileSource()
    {
        return _fileSource;
    }

    public int getPageIndex()
    {
        return _pageIndex;
    }

    public Size getPdfPageSize()
    {
        return _pdfPageSize;
    }

    public Rect getSrcRect()
    {
        return _srcRect;
    }

    /** 
     * @see isTileOnlyWhenScaledEnabled()
     */
    public void setBackgroundImagePath(String backgroundImagePath)
    {
    	this._backgroundImagePath = backgroundImagePath;
    }
    
    /** 
     * @see isTileOnlyWhenScaledEnabled()
     */
    public void setBackgroundThumbPath(String backgroundThumbPath)
    {
    	this._backgroundThumbPath = backgroundThumbPath;
    }
    
	public void setFileSource(FileSource fileSource)
    {
    	this._fileSource = fileSource;
    }
    
	public void setPageIndex(int pageIndex)
    {
    	this._pageIndex = pageIndex;
    }

    public void setPdfPageSize(Size pdfPageSize)
    {
        _pdfPageSize = pdfPageSize;
    }

    public void setSrcRect(Rect srcRect)
    {
        this._srcRect = srcRect;
    }

    /**
     * Takes no argument and returns the current relative source rect.
     */
    public Rect setSrcRectRelative()
    {
        return _srcRectRelative;
    }

    public void setSrcRectRelative(Rect srcRectRelative)
    {
        this._srcRectRelative = srcRectRelative;
    }

    /** 
     * @return True if tile must be only seen when scaled.
     * This property is usefull if you want to see a display of low resolution 
     * (_backgroundImagePath) instead of the tile (cached drawing) when the page is not
     * zoomed.
     */
	public boolean isTileOnlyWhenScaledEnabled()
    {
    	return _isTileOnlyWhenScaledEnabled;
    }

    /** 
     * @param isTileOnlyWhenScaledEnabled True if tile must be only seen when scaled.
     * This property is usefull if you want to see a display of low resolution 
     * (_backgroundImagePath) instead of the tile (cached drawing) when the page is not
     * zoomed.
     */
    public void setTileOnlyWhenScaledEnabled(boolean isTileOnlyWhenScaledEnabled)
    {
    	this._isTileOnlyWhenScaledEnabled = isTileOnlyWhenScaledEnabled;
    }

}
