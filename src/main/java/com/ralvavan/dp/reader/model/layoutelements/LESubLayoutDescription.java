/*
 * Describes a sub-layout element: an ordered list of pages plus navigation, scrolling, arrow,
 * scroll bar, scale gesture and start location settings. addPage appends a page, gives it its
 * zero-based index, and registers a listener that copies the page's memory size into this
 * element's status whenever it changes. The first page added also sets the element's scroll
 * direction, which isVertical and isFlipped then read through the SCROLL_DIRECTION codes. setPages
 * replaces the list without any of those steps.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.Page;
import com.ralvavan.dp.reader.model.PageStatus;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.List;

public class LESubLayoutDescription extends LayoutElementDescription
{

    public static final int PAGE_NAVIGATION_DEFAULT = 0;
    public static final int PAGE_NAVIGATION_NONE = -1;

    public static final int SCROLL_DIRECTION_DEFAULT = 0;
    /**
     * NONE and DEFAULT share the value 0, so a stored direction cannot tell them apart.
     */
    public static final int SCROLL_DIRECTION_NONE = 0;
    public static final int SCROLL_DIRECTION_VERTICAL = 1;
    public static final int SCROLL_DIRECTION_HORIZONTAL = 2;
    public static final int SCROLL_DIRECTION_HORIZONTAL_FLIPPED = 3;
    public static final int SCROLL_DIRECTION_PAN = 4;
    public static final int SCROLL_DIRECTION_VERTICAL_FLIPPED = 5;

    public static final boolean ARROW_SHOWN_DEFAULT = false;
    public static final boolean SCROLL_SHOWN_DEFAULT = false;
    public static final boolean SCROLL_PROPAGATED_DEFAULT = true;

    private static final long serialVersionUID = 3762965902844864143L;

    /**
     * Page pages.
     */
    private List<Page> _pages;

    /**
     * Starts at 0, the same value as PAGE_NAVIGATION_DEFAULT.
     */
    private int _pageNavigationMode;

    private int _scrollDirection = SCROLL_DIRECTION_DEFAULT;

    private boolean _isArrowsShown;

    private boolean _isScrollBarShown = SCROLL_SHOWN_DEFAULT;

    /**
     * True by default, matching SCROLL_PROPAGATED_DEFAULT. The scroll bar flag above starts false
     * in the same way.
     */
    private boolean _isScrollPropagated = SCROLL_PROPAGATED_DEFAULT;

    private ReaderLocation _startLocation;

    private boolean _isScaleGestureEnable;

    /**
     * Default constructor.
     */
    public LESubLayoutDescription()
    {
        _pages = new ArrayList<Page>();
    }

    /**
     * Add a {@link Page} to the article
     *
     * @param desc
     */
    public void addPage(final Page desc)
    {
        _pages.add(desc);
        // Each page gets its own listener on its status's MEMORY property. The listener treats the
        // event source as the Page and writes that page's memory size into this element's status,
        // so the element shows the size of whichever page changed last, not a total.
        desc.getStatus().addPropertyChangeListener(PageStatus.Properties.MEMORY.toString(), new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                Page page = (Page) evt.getSource();
                LESubLayoutDescription.this.getStatus().setMemorySize(page.getStatus().getMemorySize());
            }
        });

        // The index is the position just appended: the third page added gets 2. Adding the same
        // page twice lists it twice, and its index becomes the later position.
        desc.setIndexInArticle(this._pages.size() - 1);

        // True only for the first page, so later pages never change the element's direction. The
        // cast requires that page to be an LESubLayoutPageDescription; any other Page type throws
        // ClassCastException.
        if (_pages.size() == 1)
        {
            this.setScrollDirection(((LESubLayoutPageDescription) desc).getScrollDirection());
        }
    }

    public int getPageNavigationMode()
    {
        return _pageNavigationMode;
    }

    /**
     * Returns the live list. Adding to it directly skips the listener and index set up by addPage.
     */
    public List<Page> getPages()
    {
        return _pages;
    }

    public int getScrollDirection()
    {
        return _scrollDirection;
    }

    public ReaderLocation getStartLocation()
    {
        return _startLocation;
    }

    public boolean isArrowsShown()
    {
        return _isArrowsShown;
    }

    /**
     * Codes 3 and 5 count as flipped. Code 5 is also vertical under isVertical, while 3 is not.
     */
    public boolean isFlipped()
    {
        return _scrollDirection == SCROLL_DIRECTION_HORIZONTAL_FLIPPED
                || _scrollDirection == SCROLL_DIRECTION_VERTICAL_FLIPPED;
    }

    public boolean isScaleGestureEnable()
    {
        return _isScaleGestureEnable;
    }

    public boolean isScrollBarShown()
    {
        return _isScrollBarShown;
    }

    public boolean isScrollPropagated()
    {
        return this._isScrollPropagated;
    }

    public boolean isVertical()
    {
        return _scrollDirection == SCROLL_DIRECTION_VERTICAL || _scrollDirection == SCROLL_DIRECTION_VERTICAL_FLIPPED;
    }

    public void setArrowsShown(boolean isArrowsShown)
    {
        _isArrowsShown = isArrowsShown;
    }

    public void setPageNavigationMode(int pageNavigationMode)
    {
        _pageNavigationMode = pageNavigationMode;
    }

    /**
     * Swaps in the given list as is: its pages get no memory listener and no index, and the scroll
     * direction is not updated.
     */
    public void setPages(List<Page> pages)
    {
        _pages = pages;
    }

    /**
     * Setter for scaleGestureEnable
     *
     * @param scaleGestureEnable the scaleGestureEnable to set
     */
    public void setScaleGestureEnable(boolean scaleGestureEnable)
    {
        _isScaleGestureEnable = scaleGestureEnable;
    }

    public void setScrollBarShown(boolean isScrollEnable)
    {
        _isScrollBarShown = isScrollEnable;
    }

    public void setScrollDirection(int scrollDirection)
    {
        _scrollDirection = scrollDirection;
    }

    public void setScrollPropagated(boolean isScrollPropagated)
    {
        _isScrollPropagated = isScrollPropagated;
    }

    public void setStartLocation(ReaderLocation startLocation)
    {
        _startLocation = startLocation;
    }

}
