package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;

/**
 * Description of LETranslation.
 *
 */
public class LETranslationDescription extends LayoutElementDescription
{

    /**
     * Static nested class, so it can be built without an LETranslationDescription instance.
     */
    public static class TranslationBubbleStyle
    {

        /**
         * Colours and background type are kept as strings exactly as given, and nothing in this
         * class parses them.
         */
        private String _backgroundColor;
        private String _backgroundType;
        private boolean _shadow;
        private String _textColor;

        /**
         * Fields are set through the public setters. A subclass that overrides a setter therefore
         * sees these calls during construction, before its own fields are initialised.
         */
        public TranslationBubbleStyle(String backgroundColor, String backgroundType,
                String textColor, boolean shadow)
        {
            super();
            setBackgroundColor(backgroundColor);
            setBackgroundType(backgroundType);
            setTextColor(textColor);
            setShadow(shadow);
        }

        /**
         * Getter for _backgroundColor
         * 
         * @return the _backgroundColor
         */
        public String getBackgroundColor()
        {
            return _backgroundColor;
        }

        /**
         * Getter for _backgroundType
         * 
         * @return the _backgroundType
         */
        public String getBackgroundType()
        {
            return _backgroundType;
        }

        /**
         * Getter for _textColor
         * 
         * @return the _textColor
         */
        public String getTextColor()
        {
            return _textColor;
        }

        /**
         * Setter for _backgroundColor
         * 
         * @param backgroundColor the _backgroundColor to set
         */
        public void setBackgroundColor(String backgroundColor)
        {
            this._backgroundColor = backgroundColor;
        }

        /**
         * Setter for _backgroundType
         * 
         * @param backgroundType the _backgroundType to set
         */
        public void setBackgroundType(String backgroundType)
        {
            this._backgroundType = backgroundType;
        }

        /**
         * Setter for _shadow
         * 
         * @param shadow the shadow to set
         */
        public void setShadow(boolean shadow)
        {
            this._shadow = shadow;
        }

        /**
         * Setter for _textColor
         * 
         * @param textColor the _textColor to set
         */
        public void setTextColor(String textColor)
        {
            this._textColor = textColor;
        }

        /**
         * Getter for _shadow
         * 
         * @return the _shadow
         */
        public boolean shadow()
        {
            return _shadow;
        }

    }

    /**
     * Static nested class like TranslationBubbleStyle. Font family and alignments are plain
     * strings stored as given.
     */
    public static class TranslationTextStyle
    {

        private String _fontFamily;
        /**
         * The 0 initializer is always replaced, since the only constructor sets the size.
         */
        private int _fontSize = 0;
        private String _horizontalAlign;
        private String _verticalAlign;

        public TranslationTextStyle(String fontFamily, int fontSize,
                String horizontalAlign, String verticalAlign)
        {
            super();
            setFontFamily(fontFamily);
            setFontSize(fontSize);
            setHorizontalAlign(horizontalAlign);
            setVerticalAlign(verticalAlign);
        }

        /**
         * Getter for _fontFamily
         * 
         * @return the _fontFamily
         */
        public String getFontFamily()
        {
            return _fontFamily;
        }

        /**
         * Getter for _fontSize
         * 
         * @return the _fontSize
         */
        public int getFontSize()
        {
            return _fontSize;
        }

        /**
         * Getter for _horizontalAlign
         * 
         * @return the _horizontalAlign
         */
        public String getHorizontalAlign()
        {
            return _horizontalAlign;
        }

        /**
         * Getter for _verticalAlign
         * 
         * @return the _verticalAlign
         */
        public String getVerticalAlign()
        {
            return _verticalAlign;
        }

        /**
         * Setter for _fontFamily
         * 
         * @param fontFamily the _fontFamily to set
         */
        public void setFontFamily(String fontFamily)
        {
            this._fontFamily = fontFamily;
        }

        /**
         * Setter for _fontSize
         * 
         * @param fontSize the _fontSize to set
         */
        public void setFontSize(int fontSize)
        {
            this._fontSize = fontSize;
        }

        /**
         * Setter for _horizontalAlign
         * 
         * @param horizontalAlign the _horizontalAlign to set
         */
        public void setHorizontalAlign(String horizontalAlign)
        {
            this._horizontalAlign = horizontalAlign;
        }

        /**
         * Setter for _verticalAlign
         * 
         * @param verticalAlign the _verticalAlign to set
         */
        public void setVerticalAlign(String verticalAlign)
        {
            this._verticalAlign = verticalAlign;
        }

    }

    private static final String LOG_TAG = LETranslationDescription.class.getSimpleName();

    /**
     * The flag is kept apart from _translation. A non-null translation does not make
     * hasTranslation() true, and the flag can be true while the text is null.
     */
    private boolean _hasTranslation;
    private String _translation;
    private TranslationBubbleStyle _bubbleStyle;
    private TranslationTextStyle _textStyle;

    /**
     * A new description reports no translation until setHasTranslation(true) is called.
     */
    public LETranslationDescription()
    {
        super();
        _hasTranslation = false;
    }

    /**
     * Getter for _bubbleStyle
     * 
     * @return the _bubbleStyle
     */
    public TranslationBubbleStyle getBubbleStyle()
    {
        return _bubbleStyle;
    }

    /**
     * Getter for _textStyle
     * 
     * @return the _textStyle
     */
    public TranslationTextStyle getTextStyle()
    {
        return _textStyle;
    }

    public String getTranslation()
    {
        return _translation;
    }

    /**
     * Reads only the flag, not whether getTranslation() returns text.
     */
    public boolean hasTranslation()
    {
        return _hasTranslation;
    }

    /**
     * Setter for _bubbleStyle
     * 
     * @param bubbleStyle the _bubbleStyle to set
     */
    public void setBubbleStyle(TranslationBubbleStyle bubbleStyle)
    {
        this._bubbleStyle = bubbleStyle;
    }

    /**
     * Setter for _hasTranslation
     * 
     * @param hasTranslation the _hasTranslation to set
     */
    public void setHasTranslation(boolean hasTranslation)
    {
        this._hasTranslation = hasTranslation;
    }

    /**
     * Setter for _textStyle
     * 
     * @param textStyle the _textStyle to set
     */
    public void setTextStyle(TranslationTextStyle textStyle)
    {
        this._textStyle = textStyle;
    }

    /**
     * Setter for _translation
     * 
     * @param translation the _translation to set
     */
    public void setTranslation(String translation)
    {
        this._translation = translation;
    }

}
