/*
 * Describes a drawing element: which tool is active, an optional brush, a list of named overlays,
 * a color channel, a default color and scroll and shake-to-erase flags. Tool numbers are turned
 * into Tool values by decodeTool, used by both the four-argument constructor and setTool(int).
 * Overlay and Brush are inner classes, so each instance belongs to an enclosing LEDrawDescription.
 * Overlays are held in a single list created at construction, which getOverlays returns and
 * setOverlays refills in place.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

import java.util.ArrayList;
import java.util.List;

public class LEDrawDescription extends LayoutElementDescription {
    private static final long serialVersionUID = 1880198346957005728L;

    /**
     * The different tools for Draw element
     */
    public static enum Tool {
        /**
         * Raw values are 0, 1 and 2; getRawValue returns them unchanged.
         */
        BRUSH(0), FILL(1), ERASER(2);

        private int _value;

        private Tool(int value) {
            _value = value;
        }

        public int getRawValue() {
            return _value;
        }

        /**
         * Both 2 and -1 decode to ERASER, 1 to FILL, and any other value (for example 0 or 5) to
         * BRUSH. A decoded -1 therefore comes back from getRawValue as 2, not -1.
         */
        public static Tool decodeTool(int toolRawValue) {
            switch (toolRawValue) {
            case 2:
                return ERASER;
            case -1:
                return ERASER;
            case 1:
                return FILL;
            default:
                return BRUSH;
            }
        }
    }

    /**
     * Non-static, so it can only be created through an existing LEDrawDescription instance. Both
     * images are null until their setters run.
     */
    public class Overlay {
        private String _id;

        private FileSource _image;

        private FileSource _defaultImage;

        private int _alphaTolerance;

        /**
         * The id is what getOverlay(String) matches against.
         */
        public Overlay(String id, int alphaTolerance) {
            _id = id;
            _alphaTolerance = alphaTolerance;
        }

        /**
         * @return the _alphaTolerance
         */
        public int getAlphaTolerance() {
            return _alphaTolerance;
        }

        public FileSource getDefaultImage() {
            return _defaultImage;
        }

        public String getID() {
            return _id;
        }

        public FileSource getImage() {
            return _image;
        }

        public void setDefaultImage(FileSource fileSource) {
            _defaultImage = fileSource;
        }

        public void setImage(FileSource fileSource) {
            _image = fileSource;
        }
    }

    /**
     * Non-static holder of brush settings. The angle is stored as an int but getAngle returns it
     * as a float.
     */
    public class Brush {
        private FileSource _image;

        private int _size;

        private int _step;

        private int _angle;

        private float _opacity;

        private float _sizeScatter;

        private float _angleScatter;

        private float _opacityScatter;

        private int _scatteringRadius;

        private boolean _assistance;

        private boolean _angleTracking;

        public float getAngle() {
            return _angle;
        }

        public float getAngleScatter() {
            return _angleScatter;
        }

        public FileSource getImage() {
            return _image;
        }

        public float getOpacity() {
            return _opacity;
        }

        public float getOpacityScatter() {
            return _opacityScatter;
        }

        public int getScatteringRadius() {
            return _scatteringRadius;
        }

        public int getSize() {
            return _size;
        }

        public float getSizeScatter() {
            return _sizeScatter;
        }

        public int getStep() {
            return _step;
        }

        public boolean isAngleTracked() {
            return _angleTracking;
        }

        public boolean isAssisted() {
            return _assistance;
        }

        /**
         * Takes an int, so fractional angles cannot be stored.
         */
        public void setAngle(int angle) {
            _angle = angle;
        }

        public void setAngleScatter(float angleScatter) {
            _angleScatter = angleScatter;
        }

        public void setAngleTracked(boolean angleTracking) {
            _angleTracking = angleTracking;
        }

        public void setAssisted(boolean assistance) {
            _assistance = assistance;
        }

        public void setImage(FileSource brushImageSource) {
            _image = brushImageSource;

        }

        public void setOpacity(float opacity) {
            _opacity = opacity;
        }

        public void setOpacityScatter(float opacityScatter) {
            _opacityScatter = opacityScatter;
        }

        public void setScatteringRadius(int scatteringRadius) {
            _scatteringRadius = scatteringRadius;
        }

        public void setSize(int size) {
            _size = size;
        }

        public void setSizeScatter(float sizeScatter) {
            _sizeScatter = sizeScatter;
        }

        public void setStep(int step) {
            _step = step;
        }
    }

    /**
     * Both default to 0 when the no-argument constructor is used.
     */
    private int _colorChannel;

    /**
     * Holds a packed color int as Color.parseColor produces it.
     */
    private int _defaultColor;

    private Brush _brush;

    private List<Overlay> _overlays;

    private boolean _canScroll;

    private boolean _eraseWhenShaked;

    /**
     * Null after the no-argument constructor until a setTool call.
     */
    private Tool _tool;

    /**
     * Only the overlay list is set up; tool and brush stay null and flags false.
     */
    public LEDrawDescription() {
        _overlays = new ArrayList<Overlay>();
    }

    public LEDrawDescription(int channel, boolean canScroll,
                             boolean eraseOnShaked, int tool) {
        _overlays = new ArrayList<Overlay>();
        _colorChannel = channel;
        _canScroll = canScroll;
        _eraseWhenShaked = eraseOnShaked;
        // Any tool number is accepted; unknown values fall back to BRUSH through decodeTool.
        _tool = Tool.decodeTool(tool);
    }

    public void addOverlay(Overlay overlay) {
        _overlays.add(overlay);
    }

    public boolean eraseWhenShaked() {
        return _eraseWhenShaked;
    }

    public Brush getBrush() {
        return _brush;
    }

    public int getColorChannel() {
        return _colorChannel;
    }

    public int getDefaultColor() {
        return _defaultColor;
    }

    /**
     * An index outside 0 to size-1 throws IndexOutOfBoundsException.
     */
    public Overlay getOverlay(int index) {
        return _overlays.get(index);
    }

    /**
     * Linear scan that returns the first overlay whose id equals the argument, or null if none
     * does. An overlay with a null id throws NullPointerException when reached.
     */
    public Overlay getOverlay(String id) {
        for (Overlay overlay : _overlays) {
            if (overlay.getID().equals(id)) {
                return overlay;
            }
        }
        return null;
    }

    public List<Overlay> getOverlays() {
        return _overlays;
    }

    public Tool getTool() {
        return _tool;
    }

    public boolean isScrollable() {
        return _canScroll;
    }

    public void setBrush(Brush brush) {
        _brush = brush;
    }

    public void setColorChannel(int colorChannel) {
        _colorChannel = colorChannel;
    }

    public void setDefaultColor(int defaultColor) {
        _defaultColor = defaultColor;
    }

    /**
     * The string passes through Constants.RGBAtoARGB before Color.parseColor. Any exception,
     * including null or a badly formed string, falls back to black and prints the stack trace
     * instead of propagating.
     */
    public void setDefaultColor(String defaultColor) {
        try {
            _defaultColor = Color.parseColor(Constants.RGBAtoARGB(defaultColor));
        } catch (Exception exception) {
            _defaultColor = Color.parseColor("black");
            exception.printStackTrace();
        }
    }

    public void setEraseWhenShaked(boolean eraseWhenShaked) {
        _eraseWhenShaked = eraseWhenShaked;
    }

    /**
     * The argument must not be the list returned by getOverlays(). Clearing first would empty it
     * before the copy, leaving no overlays. A null argument throws after the existing overlays are
     * already cleared.
     */
    public void setOverlays(List<Overlay> overlays) {
        _overlays.clear();
        _overlays.addAll(overlays);
    }

    public void setScrollable(boolean scrollable) {
        _canScroll = scrollable;
    }

    /**
     * Delegates to decodeTool, so out-of-range numbers become BRUSH.
     */
    public void setTool(int tool) {
        setTool(Tool.decodeTool(tool));
    }

    public void setTool(Tool tool) {
        _tool = tool;
    }
}
