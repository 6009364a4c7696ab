/*
 * Holds the settings for showing a link: the highlight type in use, a style for each type, a
 * display duration and a persistence flag. It starts with HIGHLIGHT as the type and a default
 * style for both types.
 */
package com.ralvavan.dp.reader.model;

import java.util.HashMap;

public class LinkHighlighter {

    public enum HighlightType {
        HIGHLIGHT, UNDERLINE
    };

    private HighlightType _type;
    private HashMap<HighlightType, HighlightStyle> _styles;
    private int _displayDuration;
    private boolean _persistence;

    public LinkHighlighter() {
        _persistence = false;
        _displayDuration = 0;
        _styles = new HashMap<HighlightType, HighlightStyle>();
        _type = HighlightType.HIGHLIGHT;
        _styles.put(_type, new HighlightStyle());
        _styles.put(HighlightType.UNDERLINE, new HighlightStyle());
    }

    /**
     * Returns the stored style, or else a fresh default style that is not stored, so edits to it
     * are lost. After putStyle with a null style, this returns null.
     */
    public HighlightStyle get(HighlightType type) {
        HighlightStyle res = new HighlightStyle();
        if (_styles.containsKey(type)) {
            res = _styles.get(type);
        }
        return res;
    }

    public int getDisplayDuration() {
        return _displayDuration;
    }

    public HighlightType getType() {
        return _type;
    }

    public boolean isPersistence() {
        return _persistence;
    }

    public void putStyle(HighlightType type, HighlightStyle style) {
        this._styles.put(type, style);
    }

    public void setDisplayDuration(int displayDuration) {
        this._displayDuration = displayDuration;
    }

    public void setPersistence(boolean persistence) {
        this._persistence = persistence;
    }

    public void setType(HighlightType type) {
        this._type = type;
    }
}
