/*
 * Keeps the saved state of an image comparator element. It holds the selected position in the
 * "before" gallery, the selected position in the "after" gallery, and the cursor position. The
 * fields are plain ints with setters, so they start at 0 until set.
 */
package com.ralvavan.dp.reader.model.layoutelements.states;

public class LEImageComparatorState extends LayoutElementState
{

    private static final long serialVersionUID = -2472997264560354026L;
    private int _beforeGalleryPosition;
    private int _afterGalleryPosition;
    private int _cursorPosition;

    public int getAfterGalleryPosition()
    {
        return _afterGalleryPosition;
    }

    public int getBeforeGalleryPosition()
    {
        return _beforeGalleryPosition;
    }

    public int getCursorPosition()
    {
        return _cursorPosition;
    }

    public void setAfterGalleryPosition(int afterGalleryPosition)
    {
        _afterGalleryPosition = afterGalleryPosition;
    }

    public void setBeforeGalleryPosition(int beforeGalleryPosition)
    {
        _beforeGalleryPosition = beforeGalleryPosition;
    }

    public void setCursorPosition(int cursorPosition)
    {
        _cursorPosition = cursorPosition;
    }

    /**
     * Produces a debug string such as "[cursor=3, before=0, after=2]".
     */
    @Override
    public String toString()
    {
        return "[cursor=" + _cursorPosition + ", before=" + _beforeGalleryPosition + ", after=" + _afterGalleryPosition + "]";
    }
}
