package com.ralvavan.dp.reader.gui.browsebar;

import android.content.Context;

import com.ralvavan.dp.reader.glasspane.DebugBar;

/**
 * The debug panel of the legacy bars (shown only when ReaderConstants.DEBUG_BAR is set).
 */
public class DebugBarOld extends DebugBar.DebugView
{
    public DebugBarOld(Context context)
    {
        super(context);
    }
}
