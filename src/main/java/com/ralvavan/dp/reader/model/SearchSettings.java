/*
 * Holds one HighlightStyle, which the constructor creates with alpha 0.5, color 0xFF0000FF and a
 * null border color; setHighlightStyle can replace it.
 */
package com.ralvavan.dp.reader.model;

public class SearchSettings
{

    private HighlightStyle _highlightStyle;

    public SearchSettings()
    {
        _highlightStyle = new HighlightStyle();

        _highlightStyle.setAlpha(0.5f);
        _highlightStyle.setColor(0xFF0000FF);
        _highlightStyle.setBorderColor(null);

    }

    public HighlightStyle getHighlightStyle()
    {
        return _highlightStyle;
    }

    public void setHighlightStyle(HighlightStyle style)
    {
        _highlightStyle = style;
    }
}
