/*
 * Serializable style for one gallery group: a background color, a text color, and image and
 * separator references; AVEGalleryDescription holds these in the order AVEGallery cycles through
 * them.
 */
package com.ralvavan.dp.reader.model.gallery;

import android.graphics.Color;

import java.io.Serializable;

public class AVEGalleryGroup implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Defaults to opaque white, while _textColor defaults to 0, which Android reads as fully
     * transparent.
     */
    private int _color = Color.WHITE;
    private int _textColor;
    private String _image;
    private String _separator;


    public int getColor() {
        return _color;
    }

    public void setColor(int color) {
        this._color = color;
    }

    public String getImage() {
        return _image;
    }

    public void setImage(String image) {
        this._image = image;
    }

    public String getSeparator() {
        return _separator;
    }

    public void setSeparator(String separator) {
        this._separator = separator;
    }

    public int getTextColor() {
        return _textColor;
    }

    public void setTextColor(int textColor) {
        this._textColor = textColor;
    }

    @Override
    public String toString() {
        // Lists all four fields, for logging.
        return "AVEGalleryGroup [_color=" + _color + ", _textColor="
                + _textColor + ", _image=" + _image + ", _separator="
                + _separator + "]";
    }

}
