/*
 * Saved state of a sub-layout: which content index is shown and its scroll offset, on top of the
 * container state kept by LayoutContainerState.
 */
package com.ralvavan.dp.reader.model.layoutelements.states;

import com.ralvavan.dp.reader.model.Constants;

public class LESubLayoutState extends LayoutContainerState
{
    private static final long serialVersionUID = 149362778299339957L;

    int _contentIndex;

    /**
     * Null until setScroll is called; toString then prints "null".
     */
    Constants.Point _scroll;

    public LESubLayoutState()
    {
        super();
    }

    public int getContentIndex()
    {
        return _contentIndex;
    }

    public Constants.Point getScroll()
    {
        return _scroll;
    }

    public void setContentIndex(int contentIndex)
    {
        _contentIndex = contentIndex;
    }

    public void setScroll(Constants.Point scroll)
    {
        _scroll = scroll;
    }

    @Override
    public String toString()
    {
        // The parent's toString output is nested under "childs".
        return "[page=" + _contentIndex + ", scroll=" + _scroll + ", childs=" + super.toString() + "]";
    }
}
