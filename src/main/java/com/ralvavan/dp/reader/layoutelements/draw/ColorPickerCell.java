package com.ralvavan.dp.reader.layoutelements.draw;

/**
 * Holds one palette color and its selected flag. The color is a boxed Integer, so it may be null;
 * nothing here checks it.
 */
class ColorPickerCell {

    /**
     * Color
     */
    private Integer _color;

    /**
     * Selected
     */
    private boolean _selected;

    /**
     * Construct a new color picker cell with a color.
     * 
     * @param color
     *            The initial color.
     */
    public ColorPickerCell(Integer color) {
        _color = color;
        // A new cell always starts unselected, whatever the color.
        _selected = false;
    }

    /**
     * Get the color.
     * 
     * @return The color.
     */
    public Integer getColor() {
        return _color;
    }

    /**
     * Is selected.
     * 
     * @return <code>true</code> if selected, <code>false</code> otherwise.
     */
    public boolean isSelected() {
        return _selected;
    }

    /**
     * Set the new color.
     * 
     * @param color
     *            The new color.
     */
    public void setColor(Integer color) {
        _color = color;
    }

    /**
     * Set the selected state.
     * 
     * @param selected
     *            The new selected state.
     */
    public void setSelected(boolean selected) {
        _selected = selected;
    }
}
