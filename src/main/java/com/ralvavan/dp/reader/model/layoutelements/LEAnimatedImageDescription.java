/*
 * Describes an animated image built from an ordered list of file sources, plus playback and
 * indicator settings. File paths are derived from those sources on demand and cached. The
 * indicator style constants give the values _indicatorStyle is meant to hold.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;

import java.util.ArrayList;
import java.util.List;

public class LEAnimatedImageDescription extends LESoundDescription {
    private static final long serialVersionUID = -6746802622771589806L;

    public final static int INDICATOR_STYLE_NONE = 0;

    public final static int INDICATOR_STYLE_DEFAULT = 1;

    public final static int INDICATOR_STYLE_WHITE = 2;

    public final static int INDICATOR_STYLE_BLACK = 3;

    /**
     * Frames are kept in the order addFileSource receives them.
     */
    private List<FileSource> _fileSources = new ArrayList<FileSource>();

    /**
     * Null until getFilePaths first builds it.
     */
    private List<String> _filePaths;

    /**
     * Starts at -7 until setDirection is called.
     */
    private int _direction = -7;

    private float _scrollStepSize = -1;

    /**
     * Defaults to 0, which equals INDICATOR_STYLE_NONE.
     */
    private int _indicatorStyle = 0;

    /**
     * Stores 1/24, about 0.0417, until setAnimationFrameRate replaces it.
     */
    private float _animationFrameRate = (1 / 24f);

    public void addFileSource(FileSource fileSource) {
        _fileSources.add(fileSource);
    }

    public float getAnimationFrameRate() {
        return _animationFrameRate;
    }

    public int getDirection() {
        return _direction;
    }

    /**
     * The path list is built once on the first call and reused afterwards, so sources added later
     * are not reflected in it. With no sources at that point, it stays an empty list.
     */
    public List<String> getFilePaths() {
        if (_filePaths == null) {
            _filePaths = new ArrayList<String>();
            for (FileSource fs : _fileSources) {
                _filePaths.add(fs.getAbsoluteFilePath());
            }
        }
        return _filePaths;
    }

    public List<FileSource> getFileSources() {
        return _fileSources;
    }

    public int getIndicatorStyle() {
        return _indicatorStyle;
    }

    public float getScrollStepSize() {
        return _scrollStepSize;
    }

    public void setAnimationFrameRate(float animationFrameRate) {
        _animationFrameRate = animationFrameRate;
    }

    public void setDirection(int direction) {
        _direction = direction;
    }

    public void setIndicatorStyle(int indicatorStyle) {
        _indicatorStyle = indicatorStyle;
    }

    public void setScrollStepSize(float scrollStepSize) {
        _scrollStepSize = scrollStepSize;
    }

}
