/*
 * Describes a toggle button: its default and selected images, the touch type it reacts to, whether
 * it is grayed when pressed or starts selected, a highlight flag, a channel and an optional colour
 * overlay. Integer codes become typed values through LEToggleTouchType.getTouchType and
 * ColorOverlay.setBlendMode(int). Both fall back to a fixed value for unknown codes instead of
 * failing.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.PorterDuff;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LEToggleButtonDescription extends LayoutElementDescription {

    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = -3588330865549062521L;

    public enum LEToggleTouchType {

        OnRelease(0),
        OnTouch(1);

        private int _value;

        LEToggleTouchType(int value) {
            this._value = value;
        }

        /**
         * Scans the constants in order and returns the first whose value matches. 1 gives OnTouch,
         * 0 gives OnRelease, and any other value, such as 7 or -1, falls back to OnRelease.
         */
        static public LEToggleTouchType getTouchType(int value) {
            for (LEToggleTouchType te : LEToggleTouchType.values()) {
                if (te.getValue() == value) {
                    return te;
                }
            }
            return LEToggleTouchType.OnRelease;
        }

        public int getValue() {
            return _value;
        }

    }

    /**
     * Non-static inner class, so an overlay is created through an enclosing toggle description.
     * Colour, channel, overlay and blend mode stay 0 or null until set.
     */
    public class ColorOverlay {

        private int _color;

        private FileSource _overlay;

        private PorterDuff.Mode _blendMode;

        private int _colorChannel;

        public PorterDuff.Mode getBlendMode() {
            return _blendMode;
        }

        public int getColor() {
            return _color;
        }

        public int getColorChannel() {
            return this._colorChannel;
        }

        public FileSource getOverlay() {
            return _overlay;
        }

        /**
         * Only the code 1 maps to MULTIPLY; any other code, such as 0 or 2, gives SRC_ATOP. The
         * overload below takes a PorterDuff.Mode directly.
         */
        public void setBlendMode(int value) {
            if (value == 1) {
                _blendMode = PorterDuff.Mode.MULTIPLY;
            } else {
                _blendMode = PorterDuff.Mode.SRC_ATOP;
            }
        }

        public void setBlendMode(PorterDuff.Mode blendMode) {
            _blendMode = blendMode;
        }

        public void setColor(int color) {
            _color = color;
        }

        public void setColorChannel(int channel) {
            this._colorChannel = channel;
        }

        public void setOverlay(FileSource overlay) {
            _overlay = overlay;
        }

    }

    private boolean _needHighlight;

    private FileSource _defaultImage = null;

    private FileSource _selectedImage = null;

    /**
     * Defaults: OnRelease touch type, grayed when pressed, not initially selected, and no images
     * until set.
     */
    private LEToggleTouchType _touchType = LEToggleTouchType.OnRelease;

    private boolean _grayedWhenPressed = true;

    private boolean _isInitialySelected = false;

    /**
     * Stays null unless setColorOverlay is called, so callers of getColorOverlay must handle null.
     */
    private ColorOverlay _colorOverlay = null;

    /**
     * Starts at -1, and the overridden accessors below read and write only this field.
     */
    private int _channel = -1;

    @Override
    public int getChannel() {
        return _channel;
    }

    public ColorOverlay getColorOverlay() {
        return _colorOverlay;
    }

    public FileSource getDefaultImage() {
        return _defaultImage;
    }

    public FileSource getSelectedImage() {
        return _selectedImage;
    }

    public LEToggleTouchType getTouchType() {
        return _touchType;
    }

    public boolean isGrayedWhenPressed() {
        return _grayedWhenPressed;
    }

    public boolean isInitialySelected() {
        return _isInitialySelected;
    }

    public boolean needHighlight() {
        return _needHighlight;
    }

    @Override
    public void setChannel(int channel) {
        _channel = channel;
    }

    public void setColorOverlay(ColorOverlay colorOverlay) {
        _colorOverlay = colorOverlay;
    }

    public void setDefaultImage(FileSource defaultImage) {
        _defaultImage = defaultImage;
    }

    public void setGrayedWhenPressed(boolean grayedWhenPressed) {
        _grayedWhenPressed = grayedWhenPressed;
    }

    public void setInitialySelected(boolean isInitialySelected) {
        _isInitialySelected = isInitialySelected;
    }

    public void setNeedHighlight(boolean needHighlight) {
        _needHighlight = needHighlight;
    }

    public void setSelectedImage(FileSource selectedImage) {
        _selectedImage = selectedImage;
    }

    public void setTouchType(LEToggleTouchType touchType) {
        _touchType = touchType;
    }
}
