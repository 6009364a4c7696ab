/*
 * Models a spread as a Page that also holds an ordered list of child pages, with most metadata
 * falling back to values derived from those children. When its own field is null or empty, a
 * getter builds the value from the pages, joined with ";" or aggregated, and stores it in the
 * inherited field, so later calls return the stored value even if pages change. Geometry is laid
 * out left to right: widths add up and height is the tallest page. Parceling writes the base Page
 * fields followed by the page list, and the Parcel constructor reads them back in the same order.
 */
package com.ralvavan.dp.reader.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * Spread
 */
public class Spread extends Page
{
    /**
     * Pages
     */
    private List<Page> _pages;
    
    public Spread()
    {
        super();
        _pages = new ArrayList<Page>();
    }

    public Spread(Page descriptor)
    {
        super(descriptor);
        _pages = new ArrayList<Page>();
    }

    public String getBackgroundColor()
    {
        // Takes the first child color that is neither null nor empty. If no child has one, it
        // stores and returns "#ffffff", so the child scan happens at most once per spread.
        if ((_backgroundColor == null || _backgroundColor.equals("")) && _pages.size() > 0)
        {
            for (int i = 0, size = _pages.size(); i < size; i++)
            {
                String bgColor = _pages.get(i)._backgroundColor;
                if (!TextUtils.isEmpty(bgColor))
                {
                    _backgroundColor = bgColor;
                    return _backgroundColor;
                }
            }
            _backgroundColor = "#ffffff";
        }
        return _backgroundColor;
    }

    public String getFileName()
    {
        // Unlike most aggregating getters here, this one needs more than one page. With a single
        // page and no own file name, the stored value, possibly null, is returned as is, and child
        // names are joined only for true multi-page spreads, e.g. "a.jpg;b.jpg".
        if ((_fileName == null || _fileName.equals("")) && _pages.size() > 1)
        {
            String fileName = "";
            for (int i = 0; i < _pages.size(); i ++)
            {
                fileName += _pages.get(i).getFileName();
                if (i != _pages.size() - 1)
                {
                    fileName += ";";
                }
            }
            _fileName = fileName;
        }
        return _fileName;
    }

    public String getIndex()
    {
        if ((_index == null || _index.equals("")) && _pages.size() > 1)
        {
            String index = "";
            for (int i = 0; i < _pages.size(); i ++)
            {
                index += _pages.get(i).getIndex();
                if (i != _pages.size() - 1)
                {
                    index += ";";
                }
            }
            _index = index;
        }
        return _index;
    }

    /**
     * Compares by reference, not equals, so only the exact Page instance held in the list is
     * found. Otherwise the result is -1.
     */
    public int getIndexForPage(Page page)
    {
        for(int i = 0; i < _pages.size(); i++)
        {
            if(_pages.get(i) == page)
            {
                return i;
            }
        }
        
        return -1;
    }
    
    public int getIndexInPDF()
    {
        if (_pages.size() > 0)
        {
            // Any spread with pages reports -1 and overwrites a value set by setIndexInPDF. The
            // stored value survives only while the page list is empty.
            _indexInPDF = -1;
        }
        return _indexInPDF;
    }

    public String[] getIndexRangeInPDF() {
        String indexInPdf = "";
        for (int i = 0; i < _pages.size(); i ++)
        {
            indexInPdf += _pages.get(i).getIndexInPDF();
            if (i != _pages.size() - 1)
            {
                indexInPdf += ";";
            }
        }
        // Joins the child PDF indices and splits them again, giving one string per page. With no
        // pages the split of "" yields a single empty string rather than an empty array.
        return indexInPdf.split(";");
    }

    @Override
    public List<LayoutElementDescription> getLayoutElements()
    {
        return _layoutElements;
    }

    public List<ReaderLocation> getLocationList()
    {
        if (_pages.isEmpty())
        {
            // A spread without child pages behaves like a plain page. Otherwise it returns the
            // children's locations concatenated in page order, skipping null entries.
            return super.getLocationList();
        }
        
        List<ReaderLocation> toReturn = new ArrayList<ReaderLocation>();
        for (Page page : _pages)
        {
            if(page!=null){
            	toReturn.addAll(page.getLocationList());
            }
        }
        return toReturn;
    }

    public ReaderLocation[] getLocations()
    {
        List<ReaderLocation> locations = getLocationList();
        return locations.toArray(new ReaderLocation[locations.size()]);
    }

    public String getName()
    {
        if ((_name == null || _name.equals("")) && _pages.size() > 0)
        {
            String name = "";
            for (int i = 0; i < _pages.size(); i ++)
            {
                name += _pages.get(i).getName();
                if (i != _pages.size() - 1)
                {
                    name += ";";
                }
            }
            _name = name;
        }
        return _name;
    }
    
    public int getNumberOfPages()
    {
        return _pages != null ? _pages.size() : 0;
    }

    /**
     * Returns the sum of the widths of the pages before index. With widths 600 and 400, index 0
     * gives 0, 1 gives 600 and 2 gives 1000. An index past the page count throws from the list.
     */
    public float getOffsetXForPageAtIndex(int index)
    {
        float result = 0.f;
        for (int i = 0; i < index; i++)
        {
            Page page = _pages.get(i);
            result += page.getSize().width;
        }
        return result;
    }
    
    public float getOriginalScale()
    {
        if (_pages.size() > 0)
        {
            Page page = _pages.get(0);
            // The first page's scale stands for the whole spread. An empty spread reports 1.
            return page.getOriginalScale();
        }
        return 1.f;
    }

    /**
     * Get page description including general metadata of
     * the spread but without pages information
     */
    public Page getPageDescription()
    {
        return new Page(this);
    }
    
    public String getPageIndex()
    {
        if ((_pageIndex == null || _pageIndex.equals("")) && _pages.size() > 0)
        {
            String pageIndex = "";
            for (int i = 0; i < _pages.size(); i ++)
            {
                pageIndex += _pages.get(i).getPageIndex();
                if (i != _pages.size() - 1)
                {
                    pageIndex += ";";
                }
            }
            _pageIndex = pageIndex;
        }
        return _pageIndex;
    }

    public List<Page> getPages()
    {
        return _pages;
    }

    public String getPreviewFilePath()
    {
        if ((_previewFilePath == null || _previewFilePath.equals("")) && _pages.size() > 0)
        {
            String filename = "";
            for (int i = 0; i < _pages.size(); i ++)
            {
                // Pages with a null preview add nothing, neither path nor separator. An empty
                // joined result is turned into null below, so callers see null rather than "".
                if (_pages.get(i).getPreviewFilePath() != null) {
                    filename += _pages.get(i).getPreviewFilePath();
                    if (i != _pages.size() - 1)
                    {
                        filename += ";";
                    }
                }
            }

            _previewFilePath = filename;
        }

        if(TextUtils.isEmpty(_previewFilePath))
        {
            _previewFilePath = null;
        }

        return _previewFilePath;
    }

    public List<ReadingMotion> getReadingMotions()
    {
        return _readingMotions;
    }

    public Constants.Size getSize()
    {
        if (_size == null && _pages.size() > 0)
        {
            // Computed once, when no size is set: the width is the sum of page widths and the
            // height is the tallest page. Pages of 600x800 and 500x900 give 1100x900.
            double width = 0;
            double height = 0;
            for (int i = 0; i < _pages.size(); i++)
            {
                Page page = _pages.get(i);
                width += page.getSize().width;
                height = Math.max(height, page.getSize().height);
            }
            _size = new Constants.Size(width, height);
        }
        return _size;
    }

    public String getThumbnailFilePath()
    {
        if ((_thumbnailFilePath == null || _thumbnailFilePath.equals("")) && _pages.size() > 0)
        {
            String filename = "";
            for (int i = 0; i < _pages.size(); i ++)
            {
                filename += _pages.get(i).getThumbnailFilePath();
                if (i != _pages.size() - 1)
                {
                    filename += ";";
                }
            }
            _thumbnailFilePath = filename;
        }
        return _thumbnailFilePath;
    }

    public float getXPositionForPage(int index)
    {
        float result = 0.f;
        for (int i = 0; i < index; i++)
        {
            Page page = _pages.get(i);
            result += page.getSize().width;
        }
        return result;
    }
    
    public void setBackgroundColor(String backgroundColor)
    {
        _backgroundColor = backgroundColor;
    }

    public void setIndexInPDF(int indexInPDF)
    {
        _indexInPDF = indexInPDF;
    }

    public void setLayoutElements(List<LayoutElementDescription> layoutElements)
    {
        _layoutElements = layoutElements;
    }

    public void setName(String name)
    {
        _name = name;
    }

    public void setPages(List<Page> pages)
    {
        _pages = pages;
    }
    
    public void setParentLayout(Layout parentLayout)
    {
        // Run first so the inherited _parentLayout is updated before it is pushed down to every
        // child page.
        super.setParentLayout(parentLayout);
        for (Page page : _pages)
        {
            page.setParentLayout(_parentLayout);
        }
    }

    public void setPreviewFilePath(String previewFilePath)
    {
        _previewFilePath = previewFilePath;
    }

    public void setSize(Constants.Size size)
    {
        _size = size;
    }

    public void setThumbnailFilePath(String thumbnailFilePath)
    {
        _thumbnailFilePath = thumbnailFilePath;
    }
    
    @Override
    public String toString()
    {
        return "\nSpread [["
            + "id="+_index
            + ", fileName="+_fileName
            + ", preview="+_previewFilePath
            + ", name="+_name
            + ", thumbnail="+_thumbnailFilePath
            + ", backgroundColor="+_backgroundColor
            + ", layoutElements="+_layoutElements
            + ", readingMotions="+_readingMotions
            + ", size="+_size
            + ", indexInPDF="+_indexInPDF
            + ", pages="+_pages
            + "]\n";
    }

    // PARCELABLE

	protected Spread(Parcel source) {
		super(source);
		// Must follow super(source), because the base fields come before the page list in the
		// parcel, mirroring writeToParcel.
		_pages = new ArrayList<>();
		source.readList(_pages, Spread.class.getClassLoader());
	}

	public static final Parcelable.Creator<Spread> CREATOR = new Parcelable.Creator<Spread>() {
		public Spread createFromParcel(Parcel in) {
			return new Spread(in);
		}

		public Spread[] newArray(int size) {
			return new Spread[size];
		}
	};

	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest, flags);
		// Written after the base fields, the order the Parcel constructor reads them in.
		dest.writeList(_pages);
	}
}
