package com.ralvavan.dp.reader.model.gui;

/**
 * Plain holder for a quick action button. There is no constructor, so the image paths and
 * alignment are null and the position and size are 0 until set. All fields except alignment are
 * package-private, so code in this package can also set them directly, bypassing the setters.
 */
public class QuickActionButtonDescription {

    /**
     * The corner the button is aligned to. getAlignment returns null until setAlignment is called.
     */
    public static enum AlignmentEnum {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    // -----------------------------------------------------
    // Member variables
    // -----------------------------------------------------

    /**
     * String value, path of the button image (checked state).
     */
    String _checkedImagePath;

    /**
     * String value, path of the button image (unchecked state).
     */
    String _uncheckedImagePath;

    /**
     * int value, x position of the button.
     */
    int _x;

    /**
     * int value, y position of the button.
     */
    int _y;

    /**
     * int value, width of the button.
     */
    int _width;

    /**
     * int value, height of the button.
     */
    int _height;

    /**
     * Alignment of the button.
     */
    private AlignmentEnum _alignment;

    // -----------------------------------------------------
    // Public methods
    // -----------------------------------------------------

    /**
     * Returns the alignment of the button.
     * @return the alignment of the button.
     */
    public AlignmentEnum getAlignment() {
        return _alignment;
    }

    /**
     * Returns the string value of the button image (checked state).
     * @return the string value of the button image (checked state).
     */
    public String getCheckedImagePath() {
        return _checkedImagePath;
    }

    /**
     * Returns the int value of the button height.
     * @return the int value of the button height.
     */
    public int getHeight() {
        return _height;
    }

    /**
     * Returns the string value of the button image (unchecked state).
     * @return the string value of the button image (unchecked state).
     */
    public String getUncheckedImagePath() {
        return _uncheckedImagePath;
    }

    /**
     * Returns the int value of the button width.
     * @return the int value of the button width.
     */
    public int getWidth() {
        return _width;
    }

    /**
     * Returns the int value of the x position of the button.
     * @return the int value of the x position of the button.
     */
    public int getX() {
        return _x;
    }

    /**
     * Returns the int value of the y position of the button.
     * @return the int value of the y position of the button.
     */
    public int getY() {
        return _y;
    }

    /**
     * Set the alignment of the button.
     * @param alignment the alignment of the button.
     */
    public void setAlignment(AlignmentEnum alignment) {
        // Stored as given; null is accepted and is also the initial value.
        this._alignment = alignment;
    }

    /**
     * Set the String value to the image button path (checked state).
     * @param checkedImagePath the String value to the image button path (checked state).
     */
    public void setCheckedImagePath(String checkedImagePath) {
        this._checkedImagePath = checkedImagePath;
    }

    /**
     * Set the int value of the button height.
     * @param height the int value of the button height.
     */
    public void setHeight(int height) {
        this._height = height;
    }

    /**
     * Set the String value to the image button path (unchecked state).
     * @param uncheckedImagePath the String value to the image button path (unchecked state).
     */
    public void setUncheckedImagePath(String uncheckedImagePath) {
        this._uncheckedImagePath = uncheckedImagePath;
    }

    /**
     * Set the int value of the button width.
     * @param width the int value of the button width.
     */
    public void setWidth(int width) {
        this._width = width;
    }

    /**
     * Set the int value of the x position of the button.
     * @param x the int value of the x position of the button.
     */
    public void setX(int x) {
        // Position and size setters accept any int, including negative values; no range check is
        // made.
        this._x = x;
    }

    /**
     * Set the int value of the y position of the button.
     * @param y the int value of the y position of the button.
     */
    public void setY(int y) {
        this._y = y;
    }

}
