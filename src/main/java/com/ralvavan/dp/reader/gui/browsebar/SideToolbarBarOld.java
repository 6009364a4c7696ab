package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.engine.ReaderView;
import com.ralvavan.dp.reader.glasspane.SideToolbarBar;
import com.ralvavan.dp.reader.model.AVEDocument;

/**
 * The side toolbar of the legacy bars: the document's side toolbar, its actions run by the
 * reader.
 */
public class SideToolbarBarOld extends SideToolbarBar.SideToolbarView
{
    public SideToolbarBarOld(Context context, AVEDocument document, ReaderView readerView)
    {
        super(context, document.getSideToolbarDescription(), readerView.getAveActionController());
    }
}
