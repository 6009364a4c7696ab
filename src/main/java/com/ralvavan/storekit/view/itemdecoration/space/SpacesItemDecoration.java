/*
 * Pads every RecyclerView item with a fixed horizontal and vertical space. Items whose adapter
 * position is in an exception list get no space from this decoration. Positions added to that list
 * take effect on the next getItemOffsets pass.
 */
package com.ralvavan.storekit.view.itemdecoration.space;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration
{
    private
    int _leftRightspace, _topbotspace;

    private
    List<Integer> _exceptionList;
    private int _leftRightGridSpanOffset = 0;

    public SpacesItemDecoration (int leftRight , int topBottom)
    {
        _topbotspace = topBottom;
        _leftRightspace = leftRight;
        _exceptionList = new ArrayList<>();
    }

    /**
     * Adds the position once; a value already in the list is ignored, so the list never holds
     * duplicates.
     */
    public
    void addExceptionIndex (int position)
    {
        for (Integer valueInList : _exceptionList)
        {
            if (position == valueInList)
                return;
        }

        _exceptionList.add(position);
    }

    /**
     * Hands out the list itself, so entries added or removed through it change which items get
     * space.
     */
    public
    List<Integer> getExceptionList ()
    {
        return _exceptionList;
    }

    @Override
    public
    void getItemOffsets (Rect outRect, View view, RecyclerView parent,
                         RecyclerView.State state)
    {
        // Retrieve the relative position in the adapter:
        final int adapterPosition = parent.getChildAdapterPosition(view);

         RecyclerView.LayoutManager layoutMgr = parent.getLayoutManager();

        boolean skip = false;

        if(_exceptionList != null)
        {
            if(_exceptionList.size() > 0 ) {
                for (Integer valueInList : _exceptionList) {
                    if (parent.getChildAdapterPosition(view) == valueInList)
                        skip = true;
                }
            }
        }
            // An excepted item returns before any offset is written, leaving outRect as it came
            // in.
            if(skip) return;

            // With (8, 4), items get 8 left and right and 4 top and bottom, so neighbours sit 16
            // apart across and 8 apart down.
            outRect.right = outRect.left = _leftRightspace;
            outRect.top = outRect.bottom = _topbotspace;

    }
}
