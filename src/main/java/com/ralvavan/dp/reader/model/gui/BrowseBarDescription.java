package com.ralvavan.dp.reader.model.gui;

import android.graphics.Color;
import android.support.annotation.ColorInt;

import com.ralvavan.framework.utils.annotations.EnumInt;
import com.ralvavan.framework.utils.annotations.EnumIntEntry;

/**
 * Mutable display settings for a browse bar. Setters store values as given, with no range or
 * validity check.
 */
public class BrowseBarDescription {

    public static final int POSITION_BOTTOM = 0;
    public static final int POSITION_TOP = 1;

    // -----------------------------------------------------
    // Member variables
    // -----------------------------------------------------

    /**
     * Boolean value, be translucent or not the menu bar.
     */
    private boolean _translucent;
    /**
     * The color of the menu bar.
     */
    @ColorInt
    private int _color;

    /**
     * The height of the menu bar.
     */
    private int _height;

    /**
     * Indicates the position of the menu bar.
     * <br>{@link BrowseBarDescription#POSITION_BOTTOM}
     * <br>{@link BrowseBarDescription#POSITION_TOP}
     */
    @EnumInt(entries = {
            @EnumIntEntry(name = "POSITION_BOTTOM", value = POSITION_BOTTOM),
            @EnumIntEntry(name = "POSITION_TOP", value = POSITION_TOP)})
    private int _position;

    /**
     * Boolean value, whether the menu bar should fade out after some time,
     * or stay visible.
     */
    private boolean _alwaysVisible;

    /**
     * Boolean to indicates if the user can interact with the menu bar
     */
    private boolean _enable;

    // -----------------------------------------------------
    // Class life
    // -----------------------------------------------------

    /**
     * Constructor
     */
    public BrowseBarDescription() {
        // Default opaque dark grey. Only its RGB part reaches getBackgroundColor, so the alpha
        // given here has no effect there.
        _color = Color.rgb(50, 50, 50); // #FF323232
        _height = 44;
        _translucent = true;
        _position = POSITION_BOTTOM;
        _alwaysVisible = false;
        _enable = true;
    }

    // -----------------------------------------------------
    // Public methods
    // -----------------------------------------------------

    /**
     * Returns the background color (Pure color + translucency)
     *
     * @return the background color
     */
    public int getBackgroundColor() {
        // The alpha byte is 0x90 (144 of 255) when translucent, otherwise fully opaque.
        int color = _translucent ? 0x90000000 : 0xFF000000;
        // The mask drops any alpha set through setColor. For example, the default 0xFF323232
        // becomes 0x90323232 when translucent and 0xFF323232 otherwise.
        color |= (getColor() & 0xFFFFFF);
        return color;
    }

    /**
     * Returns the color of this browse bar
     *
     * @return the color of this browse bar
     */
    public int getColor() {
        return _color;
    }

    /**
     * Returns the height of this browse bar
     *
     * @return the height of this browse bar
     */
    public int getHeight() {
        return _height;
    }

    /**
     * Returns the position of the bar
     * <br>{@link BrowseBarDescription#POSITION_BOTTOM}
     * <br>{@link BrowseBarDescription#POSITION_TOP}
     *
     * @return the position of the bar
     */
    public int getPosition() {
        return _position;
    }

    /**
     * Returns true if the bar should stay visible instead of fading out
     *
     * @return true if the bar should stay visible
     */
    public boolean isAlwaysVisible() {
        return _alwaysVisible;
    }

    /**
     * Returns true if the user can interact with the bar
     *
     * @return true if the user can interact with the bar
     */
    public boolean isEnable() {
        return _enable;
    }

    /**
     * Returns the boolean value, whether the menu bar is translucent or not.
     *
     * @return the boolean value, whether the menu bar is translucent or not.
     */
    public boolean isTranslucent() {
        return _translucent;
    }

    /**
     * Set the boolean value, whether the menu bar should fade out after some time, or stay visible.
     * @param alwaysVisible the boolean value
     */
    public void setAlwaysVisible(boolean alwaysVisible) {
        _alwaysVisible = alwaysVisible;
    }

    /**
     * Set the color of the menu bar
     * @param color the color of the menu bar
     */
    public void setColor(@ColorInt int color) {
        _color = color;
    }

    /**
     * Set the boolean value to indicates if the user can interact with the menu bar
     *
     * @param enable the boolean value
     */
    public void setEnable(boolean enable) {
        _enable = enable;
    }

    /**
     * Set the height of the menu bar
     * @param height the height of the menu bar
     */
    public void setHeight(int height) {
        _height = height;
    }

    /**
     * Set the position of the menu bar (POSITION_BOTTOM or POSITION_TOP)
     * @param position the position of the menu bar
     */
    public void setPosition(int position) {
        _position = position;
    }

    /**
     * Set the boolean value, whether the bar should be translucent or not.
     *
     * @param translucent the boolean value.
     */
    public void setTranslucent(boolean translucent) {
        _translucent = translucent;
    }

}
