/*
 * Adapter over a list of Page objects supplied by the caller, each shown in a SubLayoutPagerPage.
 * The parent ITouchEventWell is handed to every view this adapter creates.
 */
package com.ralvavan.dp.reader.widget.pager.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.ralvavan.dp.reader.engine.ITouchEventWell;
import com.ralvavan.dp.reader.engine.navigation.SubLayoutPagerPage;
import com.ralvavan.dp.reader.model.Page;

import java.util.List;

public class PagerAdapterSubPage extends PagerAdapter {

    private Context _context;
    private List<Page> _pages;
    private ITouchEventWell _parentEventWell;

    public PagerAdapterSubPage(Context context, List<Page> pages, ITouchEventWell parentEventWell) {
        _context = context;
        _pages = pages;
        _parentEventWell = parentEventWell;
    }

    @Override
    public int getCount() {
        return _pages.size();
    }

    @Override
    public Object getItem(int position) {
        if (_pages != null) {
            // Only the list is null-checked; the position is not range-checked, so List.get throws
            // for an index outside it.
            return _pages.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Page getPage(Context context, int position) {
        if (position >= 0) {
            return (Page) getItem(position);
        }

        return null;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SubLayoutPagerPage subLayoutPage;
        if (convertView == null) {
            // The parent touch well is passed only at creation; a reused view keeps the one it was
            // built with.
            subLayoutPage = new SubLayoutPagerPage(_context, _parentEventWell);
        }
        else {
            subLayoutPage = (SubLayoutPagerPage) convertView;
        }

        // Reads the list directly, so the null check of getItem does not apply here.
        subLayoutPage.updateModel(_pages.get(position));
        return subLayoutPage;
    }
}
