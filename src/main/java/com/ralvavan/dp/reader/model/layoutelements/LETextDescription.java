/*
 * Holds a text element's content in three string forms, a content text, a brut content and an HTML
 * string with style, plus a TextStyle. Each value is stored and returned as given.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.TextStyle;

public class LETextDescription extends LayoutElementDescription
{

    private static final long serialVersionUID = 1L;

    private String _contentText;

    private String _brutContent;

    private String _htmlContentWithStyle;

    private TextStyle _textStyle;

    public LETextDescription()
    {
        // Runs after the superclass constructor, so whatever background colour that constructor
        // set is replaced with 0 for text elements.
        _backgroundColor = 0;
    }

    public String getBrutContent()
    {
        return _brutContent;
    }

    public String getContentText()
    {
        return _contentText;
    }

    public String getHTMLContentWithStyle()
    {
        return _htmlContentWithStyle;
    }

    public TextStyle getTextStyle()
    {
        return _textStyle;
    }

    public void setBrutContent(String brutContent)
    {
        _brutContent = brutContent;
    }

    public void setContentText(String contentText)
    {
        _contentText = contentText;
    }

    public void setHTMLContentWithStyle(String htmlContentWithStyle)
    {
        _htmlContentWithStyle = htmlContentWithStyle;
    }

    public void setTextStyle(TextStyle textStyle)
    {
        _textStyle = textStyle;
    }

}
