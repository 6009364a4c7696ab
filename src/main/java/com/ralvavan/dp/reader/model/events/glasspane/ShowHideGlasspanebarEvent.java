package com.ralvavan.dp.reader.model.events.glasspane;

import com.ralvavan.dp.reader.glasspane.Glasspane;

/**
 * Posted when a glasspane feature is shown or hidden: the bar hosting it (null when none does)
 * and whether it now has the focus.
 */
public class ShowHideGlasspanebarEvent
{
    protected Glasspane.GlasspaneBar _bar;
    protected boolean _shown;

    public ShowHideGlasspanebarEvent(Glasspane.GlasspaneBar bar, boolean shown)
    {
        _bar = bar;
        _shown = shown;
    }
}
