/*
 * Holds the style settings of one text element (font, color, alignment, spacing, size and scale)
 * and turns them into inline CSS or HTML style attributes. Some setters derive extra state.
 * setTextColor keeps a CSS color string and a packed Android color int in step. setTextFont builds
 * an @font-face rule from the font name and file path. The three style builders multiply size,
 * letter spacing and line height by the text scale. The static applyAlignmentOnSpan wraps the text
 * of the first span in a paragraph aligned with the style's HTML alignment.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Color;
import android.text.TextUtils;

/**
 * Text Style
 */
public class TextStyle
{
    private String _name;
    private String _textFont;
    private String _textColor;
    /**
     * Packed ARGB Android color kept in step with _textColor by setTextColor; it keeps its
     * previous value when an empty color is set.
     */
    private int _aveTextColor;
    private String _textAlignment;
    private float _characterSpacing;
    private float _lineSpacing;
    private float _textSize;
    private String _verticalTextAlignment;
    private String _horizontalTextAlignment;
    /**
     * Multiplier applied by the style builders to font size, letter spacing and line height; 1.0
     * leaves them unchanged.
     */
    private double _textScale;
    private String _fontPath;
    /**
     * Stays empty until setTextFont receives a non-empty font path.
     */
    private String _fontFaceCssDeclaration;

    // constructor with default value
    public TextStyle()
    {
        _fontFaceCssDeclaration = "";
        _textColor = "#000000";
        _aveTextColor = Color.BLACK;
        _textAlignment = "left";
        _characterSpacing = 0.f;
        _lineSpacing = 0.f;
        _textScale = 1.0;
    }

    /**
     * Expects textContent to contain a span start tag followed later by a closing span. The text
     * between the end of the first span opening tag and the next closing span is wrapped in a p
     * element carrying the alignment. For example, span text Hi with alignment justified ends up
     * inside a p styled text-align:justify, still within the same span.
     */
    public static String applyAlignmentOnSpan(TextStyle textStyle, String textContent)
    {
        String textAlign = "<p style=\"text-align:" + textStyle.getHTMLAlignement() + ";\"  >";
        int spanStartTagStarts = textContent.indexOf("<spa");
        // Searching from one past the span start skips the tag's own first characters, and the +1
        // moves past the closing >, so the paragraph starts right before the span's text.
        int beginTextStart = textContent.indexOf('>', spanStartTagStarts + 1) + 1;
        int beginTextEnd = textContent.indexOf("</span", beginTextStart);

        textContent = textContent.substring(0, beginTextStart) + textAlign + textContent.substring(beginTextStart, beginTextEnd) + "</p>"
                + textContent.substring(beginTextEnd);

        return textContent;
    }

    private void buildFontFaceCssDeclaration(String fontFilePath)
    {
        final StringBuilder sb = new StringBuilder();
        sb.setLength(0);
        sb.append(" @font-face {").append(" font-family: \"").append(_textFont).append("\";").append(" src: url(\"file://").append(fontFilePath)
                .append("\"); } ");
        _fontFaceCssDeclaration = sb.toString();
    }

    /**
     * Cuts toSplit into ceil(length / modulo) pieces of modulo characters, the last piece taking
     * what is left. toSplit must be non-empty; setTextColor only passes 8 characters, so FF000080
     * with modulo 2 gives FF, 00, 00, 80.
     */
    private String[] splitEveryNthCharacter(String toSplit, int modulo)
    {
        int partCount = (int)Math.ceil((double)toSplit.length() / (double)modulo);
        String[] splittedText = new String[partCount];
        int lastIndex = partCount - 1;
        int startPositionTemp = 0;
        int step = 0;
        while (step < lastIndex)
        {
            splittedText[step] = toSplit.substring(startPositionTemp, startPositionTemp + modulo);
            startPositionTemp = startPositionTemp + modulo;
            step++;
        }
        // the last part holds the remaining characters
        splittedText[lastIndex] = toSplit.substring(startPositionTemp);
        return splittedText;
    }

    public String getFontFaceCSSDeclaration()
    {
        return _fontFaceCssDeclaration;
    }

    public String getFontPath()
    {
        return _fontPath;
    }

    /**
     * Maps the stored value justified to the CSS keyword justify; every other value, such as left,
     * passes through unchanged.
     */
    public String getHTMLAlignement()
    {
        if (_textAlignment.contentEquals("justified"))
        {
            return "justify";
        }
        return _textAlignment;
    }

    public String getHorizontalTextAlignment()
    {
        return _horizontalTextAlignment;
    }

    public int getIntTextColor()
    {
        return _aveTextColor;
    }

    public float getKern()
    {
        return _characterSpacing;
    }

    public float getLineSpacing()
    {
        return _lineSpacing;
    }

    public String getName()
    {
        return _name;
    }

    public String getTextAlignment()
    {
        return _textAlignment;
    }

    public String getTextColor()
    {
        return _textColor;
    }

    public String getTextFont()
    {
        return _textFont;
    }

    public double getTextScale()
    {
        return _textScale;
    }

    public float getTextSize()
    {
        return _textSize;
    }

    public String getVerticalTextAlignment()
    {
        return _verticalTextAlignment;
    }

    public void setHorizontalTextAlignment(String _horizontalTextAlignment)
    {
        this._horizontalTextAlignment = _horizontalTextAlignment;
    }

    public void setKern(float _characterSpacing)
    {
        this._characterSpacing = _characterSpacing;
    }

    public void setLineSpacing(float _lineSpacing)
    {
        this._lineSpacing = _lineSpacing;
    }

    public void setName(String _name)
    {
        this._name = _name;
    }

    public void setTextAlignment(String _textAlignment)
    {
        this._textAlignment = _textAlignment;
    }

    public void setTextColor(String textColor)
    {
        // Starts from the current int color, so an empty or null input leaves the int color as it
        // was while the string field takes the input as given.
        int intTextColor = _aveTextColor;

        if (!TextUtils.isEmpty(textColor))
        {
            // Color.parseColor throws IllegalArgumentException for strings it cannot parse, and
            // since that happens before any assignment both fields stay untouched then.
            int colorValue = Color.parseColor(textColor);
            intTextColor = colorValue;
        }

        // convert an 8-digit hex color to rgba
        if (textColor != null && textColor.length() == 9 && textColor.charAt(0) == '#')
        {
            String[] result = splitEveryNthCharacter(textColor.substring(1), 2);
            textColor = "rgba(" + Integer.decode("#" + result[0]) + ", " + Integer.decode("#" + result[1]) + ", " + Integer.decode("#" + result[2])
                    + ", " + (Integer.decode("#" + result[3]) / 255f) + ")";

            intTextColor = Color.argb(Integer.decode("#" + result[3]), Integer.decode("#" + result[0]), Integer.decode("#" + result[1]),
                    Integer.decode("#" + result[2]));
        }

        _textColor = textColor;
        _aveTextColor = intTextColor;
    }

    public void setTextFont(String textFont, String fontPath)
    {
        _textFont = textFont;
        // An empty path keeps the previous _fontPath and @font-face rule, while the font name is
        // still replaced.
        if (!TextUtils.isEmpty(fontPath))
        {
            _fontPath = fontPath;
            buildFontFaceCssDeclaration(fontPath);
        }
    }

    public void setTextScale(double _textScale)
    {
        this._textScale = _textScale;
    }

    public void setTextSize(float size)
    {
        _textSize = size;
    }

    public void setVerticalTextAlignment(String _verticalTextAlignment)
    {
        this._verticalTextAlignment = _verticalTextAlignment;
    }

    /**
     * Generate the CSS attribut
     * @param attributes
     * @return String with aadded argument
     */
    public String toCSSAttibute(String attributes)
    {
        // Appends to the caller's attributes after a separating space; unlike the HTML builders it
        // also emits text-align, using the raw stored value rather than getHTMLAlignement.
        attributes += " ";
        
        attributes += "font-family:'" + _textFont + "', 'Arial', 'verdana'; ";
        attributes += "font-size:" + _textSize * _textScale + "px; ";
        attributes += "color:" + _textColor + "; ";
        attributes += "text-align:" + _textAlignment + "; ";
        attributes += "letter-spacing:" + _characterSpacing * _textScale + "px; ";
        // Line height adds 5 to size plus spacing before scaling: size 12, spacing 2 and scale 1.5
        // give font-size 18.0px and line-height 28.5px.
        attributes += "line-height:" + (_textSize + 5 + _lineSpacing) * _textScale + "px; ";

        return attributes;
    }

    /**
     * Convert the stylemanager to html styleAttributeForTextElement
     */
    public String toHtmlStyleAttibute()
    {
        String attributes = "style=\"";

        attributes += "font-family:'" + _textFont + "', 'Arial', 'verdana'; ";
        attributes += "font-size:" + _textSize * _textScale + "px; ";
        attributes += "color:" + _textColor + "; ";
        attributes += "letter-spacing:" + _characterSpacing * _textScale + "px; ";
        // This builder adds no 5 to the line height: size 12, spacing 2 and scale 1.5 give 21.0px
        // here against 28.5px in the other two builders.
        attributes += "line-height:" + (_textSize + _lineSpacing) * _textScale + "px; ";

        attributes += "\"";

        return attributes;
    }

    /**
     * Cpnvert the stylemanager to html styleAttributeForTextElement
     */
    public String toHtmlStyleAttibute(String attribute)
    {
        // The caller's attribute text goes first inside the quoted style value, followed by the
        // same declarations as toCSSAttibute minus text-align.
        String attributes = "style=\"" + attribute + " ";

        attributes += "font-family:'" + _textFont + "', 'Arial', 'verdana'; ";
        attributes += "font-size:" + _textSize * _textScale + "px; ";
        attributes += "color:" + _textColor + "; ";
        attributes += "letter-spacing:" + _characterSpacing * _textScale + "px; ";
        attributes += "line-height:" + (_textSize + 5 + _lineSpacing) * _textScale + "px; ";

        attributes += "\"";

        return attributes;
    }

    @Override
    public String toString()
    {
        return "TextStyle [name=" + _name + ", textFont=" + _textFont + ", textAlignment=" + _textAlignment + ", textSize=" + _textSize
                + ", lineSpacing=" + _lineSpacing + "]";
    }
}
