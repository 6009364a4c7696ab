/*
 * Holds the drawing style of a reading motion: background, border and shadow values, an overlay
 * on/off flag and a tag string. Colors are packed ARGB ints as built by android.graphics.Color.
 * The static factory fills in a default style. An instance made with the plain constructor starts
 * with every number at 0, the flag false and the tag null.
 */
package com.ralvavan.dp.reader.model;

import android.graphics.Color;

public class ReadingMotionDescription
{

    /**
     * Stays 0 unless set, and Color reads 0 as fully transparent; the same holds for the border
     * and shadow colors.
     */
    private int _backgroundColor;
    private int _borderColor;
    /**
     * The code does not say what unit the width, blur and offsets use; the factory sets each of
     * them to 5.
     */
    private float _borderWidth;
    private int _shadowColor;
    private float _shadowBlur;
    private float _shadowOffsetX;
    private float _shadowOffsetY;
    private boolean _showOverlay;
    /**
     * No default is ever set, so the tag stays null until setStatTag is called.
     */
    private String _statTag;

    /**
     * Create, set default value and return a {@link ReadingMotionDescription}
     * 
     * @return {@link ReadingMotionDescription}
     */
    public static ReadingMotionDescription createReadingMotionDescription()
    {
        // The defaults are a white background at alpha 76 of 255 (about 30% opaque), an opaque
        // light grey border and a darker opaque grey shadow. Blur, both shadow offsets and the
        // border width are all 5.
        ReadingMotionDescription result = new ReadingMotionDescription();

        result.setShowOverlay(true);
        result.setBackgroundColor(Color.argb(76, 255, 255, 255));
        result.setBorderColor(Color.rgb(216, 216, 216));

        result.setShadowColor(Color.rgb(191, 191, 191));
        result.setShadowBlur(5);
        result.setShadowOffsetX(5);
        result.setShadowOffsetY(5);

        result.setBorderWidth(5);

        return result;
    }

    /**
     * @return {@link Integer}
     */
    public int getBackgroundColor()
    {
        return _backgroundColor;
    }

    /**
     * @return {@link Integer}
     */
    public int getBorderColor()
    {
        return _borderColor;
    }

    /**
     * @return {@link Float}
     */
    public float getBorderWidth()
    {
        return _borderWidth;
    }

    /**
     * @return {@link Float}
     */
    public float getShadowBlur()
    {
        return _shadowBlur;
    }

    /**
     * @return {@link Integer}
     */
    public int getShadowColor()
    {
        return _shadowColor;
    }

    /**
     * @return {@link Float}
     */
    public float getShadowOffsetX()
    {
        return _shadowOffsetX;
    }

    /**
     * @return {@link Float}
     */
    public float getShadowOffsetY()
    {
        return _shadowOffsetY;
    }

    /**
     * @return {@link String}
     */
    public String getStatTag()
    {
        return _statTag;
    }

    /**
     * @return {@link Boolean}
     */
    public boolean isShowOverlay()
    {
        return _showOverlay;
    }

    public void setBackgroundColor(int backgroundColor)
    {
        this._backgroundColor = backgroundColor;
    }

    public void setBorderColor(int borderColor)
    {
        this._borderColor = borderColor;
    }

    public void setBorderWidth(float borderWidth)
    {
        this._borderWidth = borderWidth;
    }

    public void setShadowBlur(float shadowBlur)
    {
        this._shadowBlur = shadowBlur;
    }

    public void setShadowColor(int shadowColor)
    {
        this._shadowColor = shadowColor;
    }

    public void setShadowOffsetX(float shadowOffsetX)
    {
        this._shadowOffsetX = shadowOffsetX;
    }

    public void setShadowOffsetY(float shadowOffsetY)
    {
        this._shadowOffsetY = shadowOffsetY;
    }

    public void setShowOverlay(boolean showOverlay)
    {
        this._showOverlay = showOverlay;
    }

    public void setStatTag(String statTag)
    {
        this._statTag = statTag;
    }
}
