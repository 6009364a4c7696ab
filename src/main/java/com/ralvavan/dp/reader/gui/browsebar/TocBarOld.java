/*
 * A table-of-contents view that sends the chosen entry to a BrowseBarListener. Its
 * TocBarImplementation forwards each non-null picked location with animation, and the tree adapter
 * is built from the children of the document's TOC content. setBackgroundFromDescription derives
 * item, active and list colors from a menu description.
 */
package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.glasspane.TocBar;
import com.ralvavan.dp.reader.glasspane.TocView;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.gui.MenuBarDescription;
import com.ralvavan.dp.reader.model.gui.MenuBarItemDescription;
import com.ralvavan.dp.reader.model.locations.ReaderLocation;
import com.ralvavan.framework.utils.graphics.AQColorUtils;

public class TocBarOld extends TocView
{
    protected TocBar.TocContentAdapter _adapter;

    public TocBarOld(Context context, AVEDocument edition, final BrowseBar.BrowseBarListener browseBarListener)
    {
        super(context, new TocBar.TocBarImplementation()
        {
            @Override
            public void goToLocation(ReaderLocation location)
            {
                // Picks without a location are ignored, so the listener is never called with null.
                if (location != null)
                {
                    browseBarListener.goToLocation(location, true);
                }
            }
        });

        // The adapter is kept in _adapter and also set on the list.
        _listView.setTreeAdapter(_adapter = new TocBar.TocContentAdapter(context, this, edition.getTocContent().getChildren()));
    }

    public void setBackgroundFromDescription(MenuBarDescription menuDescription)
    {
        int color = menuDescription.getColor();

        // Keeps the RGB and replaces the alpha: color 0x123456 becomes 0xC0123456 when translucent
        // and 0xFF123456 otherwise.
        if (menuDescription.isTranslucent()) _itemBackground = (192 << 24) | (0x00FFFFFF & color);
        else _itemBackground = (255 << 24) | (0x00FFFFFF & color);

        // The active background is the item background at 75% luminosity.
        _activeBackground = AQColorUtils.scaleLuminosity(_itemBackground, 0.75f);

        // item type 20 is the table of contents entry
        for(MenuBarItemDescription item : menuDescription.getItems())
        {
            // If several items have type 20, the last one wins; with none, the text colors keep
            // their earlier values.
            if(item.getType() == 20)
            {
                _itemTextColor = item.getTextColor();
                _activeTextColor = AQColorUtils.scaleLuminosity(_itemTextColor, 0.75f);
            }
        }

        // The list background is a darker variant, at 80% luminosity, of the item background.
        _listView.setBackgroundColor(AQColorUtils.scaleLuminosity(_itemBackground, 0.8f));
    }
}
