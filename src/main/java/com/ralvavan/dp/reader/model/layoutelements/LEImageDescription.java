package com.ralvavan.dp.reader.model.layoutelements;

import android.annotation.SuppressLint;
import android.graphics.Rect;
import android.graphics.RectF;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.utils.widgets.KenBurnsImageView;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * Image layout element description.
 * 
 */
public class LEImageDescription extends LayoutElementDescription
{
    private static final long serialVersionUID = 1L;

    /**
     * Ken Burns description for an image.
     * 
     */
    public class KenBurnsDescription implements Cloneable, Serializable
    {
        private static final long serialVersionUID = -5893909699767738728L;

        /**
         * Relative frames are stored as the RectF objects passed in. Absolute frames are stored as
         * origin and size, and their accessors convert them to and from RectF.
         */
        private RectF _kenBurnsRelStartFrame = null;
        private RectF _kenBurnsRelEndFrame = null;
        private Constants.Rect _kenBurnsAbsStartFrame;
        private Constants.Rect _kenBurnsAbsEndFrame;
        private String _kenBurnsCurve;
        private float _kenBurnsDelay;
        private float _kenBurnsDuration;
        private float _kenBurnsAmplitude;
        private String _kenBurnsMode;

        @Override
        public Object clone()
        {
            KenBurnsDescription clone = null;
            try
            {
                // This cannot throw, because the class implements Cloneable. The copy shares the
                // relative RectF frames. As an inner class, it also keeps the enclosing
                // description of the original.
                clone = (KenBurnsDescription) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
                e.printStackTrace();
            }
            // Each absolute frame gets its own copy, and null frames stay null.
            if (_kenBurnsAbsStartFrame != null)
            {
                clone._kenBurnsAbsStartFrame = (Constants.Rect) _kenBurnsAbsStartFrame.clone();
            }
            if (_kenBurnsAbsEndFrame != null)
            {
                clone._kenBurnsAbsEndFrame = (Constants.Rect) _kenBurnsAbsEndFrame.clone();
            }
            return clone;
        }

        /**
         * @return the kenBurnsAmplitude
         */
        public float getKenBurnsAmplitude()
        {
            return _kenBurnsAmplitude;
        }

        /**
         * @return the kenBurnsCurve
         */
        public String getKenBurnsCurve()
        {
            return _kenBurnsCurve;
        }

        /**
         * @return the kenBurnsDelay
         */
        public float getKenBurnsDelay()
        {
            return _kenBurnsDelay;
        }

        /**
         * @return the kenBurnsDuration
         */
        public float getKenBurnsDuration()
        {
            return _kenBurnsDuration;
        }

        /**
         * @return the kenBurnsEndFrame
         */
        public RectF getKenBurnsEndFrame()
        {
            // Converts origin and size to edges. For example, origin (10, 20) with size 100 x 50
            // gives left 10, top 20, right 110, bottom 70. Each call returns a new RectF, so
            // changing it does not touch this description.
            if (_kenBurnsAbsEndFrame != null)
            {
                return new RectF((float) _kenBurnsAbsEndFrame.origin.x, (float) _kenBurnsAbsEndFrame.origin.y, (float) (_kenBurnsAbsEndFrame.origin.x + _kenBurnsAbsEndFrame.size.width),
                        (float) (_kenBurnsAbsEndFrame.origin.y + _kenBurnsAbsEndFrame.size.height));
            }
            return null;
        }

        /**
         * A mode containing "fit", or exactly "1101", selects fit. Null and every other value fall
         * back to fill. Matching is case-sensitive.
         */
        public int getKenBurnsMode()
        {
            int kenBurnsMode = KenBurnsImageView.FIT_MODE_FILL;
            
            if (_kenBurnsMode != null && (_kenBurnsMode.contains("fit") || _kenBurnsMode.contentEquals("1101")))
            {
                kenBurnsMode = KenBurnsImageView.FIT_MODE_FIT;
            }
            
            return kenBurnsMode;
        }
        
        /**
         * @return the kenBurnsRelEndFrame
         */
        public RectF getKenBurnsRelEndFrame()
        {
            return _kenBurnsRelEndFrame;
        }

        /**
         * @return the kenBurnsRelStartFrame
         */
        public RectF getKenBurnsRelStartFrame()
        {
            return _kenBurnsRelStartFrame;
        }

        /**
         * @return the kenBurnsStartFrame
         */
        public RectF getKenBurnsStartFrame()
        {
            if (_kenBurnsAbsStartFrame != null)
            {
                return new RectF((float) _kenBurnsAbsStartFrame.origin.x, (float) _kenBurnsAbsStartFrame.origin.y, (float) (_kenBurnsAbsStartFrame.origin.x + _kenBurnsAbsStartFrame.size.width),
                        (float) (_kenBurnsAbsStartFrame.origin.y + _kenBurnsAbsStartFrame.size.height));
            }
            return null;
        }

        /**
         * Only the relative frames count. The absolute frames, duration and delay are not checked.
         */
        public boolean isValid()
        {
            return (_kenBurnsRelStartFrame != null && _kenBurnsRelEndFrame != null);
        }

        /**
         * @param kenBurnsAmplitude the kenBurnsAmplitude to set
         */
        public void setKenBurnsAmplitude(float kenBurnsAmplitude)
        {
            _kenBurnsAmplitude = kenBurnsAmplitude;
        }

        /**
         * @param kenBurnsCurve the kenBurnsCurve to set
         */
        public void setKenBurnsCurve(String kenBurnsCurve)
        {
            _kenBurnsCurve = kenBurnsCurve;
        }

        /**
         * @param kenBurnsDelay the kenBurnsDelay to set
         */
        public void setKenBurnsDelay(float kenBurnsDelay)
        {
            _kenBurnsDelay = kenBurnsDelay;
        }

        /**
         * @param kenBurnsDuration the kenBurnsDuration to set
         */
        public void setKenBurnsDuration(float kenBurnsDuration)
        {
            _kenBurnsDuration = kenBurnsDuration;
        }

        /**
         * @param kenBurnsEndFrame the kenBurnsEndFrame to set
         */
        public void setKenBurnsEndFrame(RectF kenBurnsEndFrame)
        {
            // A null frame is ignored and the previous end frame is kept. Edges become origin and
            // size, so (10, 20, 110, 70) is stored as origin (10, 20) with size 100 x 50.
            if (kenBurnsEndFrame != null)
            {
                _kenBurnsAbsEndFrame = new Constants.Rect(kenBurnsEndFrame.left, kenBurnsEndFrame.top, kenBurnsEndFrame.right - kenBurnsEndFrame.left, kenBurnsEndFrame.bottom - kenBurnsEndFrame.top);
            }
        }

        public void setKenBurnsMode(String kenBurnsMode)
        {
            _kenBurnsMode = kenBurnsMode;
        }
        
        /**
         * @param kenBurnsRelEndFrame the kenBurnsRelEndFrame to set
         */
        public void setKenBurnsRelEndFrame(RectF kenBurnsRelEndFrame)
        {
            _kenBurnsRelEndFrame = kenBurnsRelEndFrame;
        }

        /**
         * @param kenBurnsRelStartFrame the kenBurnsRelStartFrame to set
         */
        public void setKenBurnsRelStartFrame(RectF kenBurnsRelStartFrame)
        {
            _kenBurnsRelStartFrame = kenBurnsRelStartFrame;
        }

        /**
         * @param kenBurnsStartFrame the kenBurnsStartFrame to set
         */
        public void setKenBurnsStartFrame(RectF kenBurnsStartFrame)
        {
            // As with the end frame, null leaves the current start frame in place.
            if (kenBurnsStartFrame != null)
            {
                _kenBurnsAbsStartFrame = new Constants.Rect(kenBurnsStartFrame.left, kenBurnsStartFrame.top, kenBurnsStartFrame.right - kenBurnsStartFrame.left, kenBurnsStartFrame.bottom
                        - kenBurnsStartFrame.top);
            }
        }
    }

    /**
     * Set together with _fileName by the deprecated setFileName.
     */
    private String _filePath;
    private String _fileName;
    private FileSource _fileSource;
    private String _displayName;
    private boolean _isFullScreen;
    private Constants.Rect _relContentRect;

    // thumb
    private FileSource _thumbSource;

    // data
    private String _caption;
    private String _htmlCaption;
    private String _fullScreenCaption;
    private String _dataTitle;
    private String _dataAuthor;
    private Date _dataDate;
    private String _dataDescription;

    // kenBurns
    private KenBurnsDescription _kenBurnsDescription;

    // galleryScale
    private int _galleryScale;

    // background enrichment
    private boolean _isBackgroundEnrichment;
    private boolean _isTransparentInLayout;
    private int _cellBackgroundColor;

    private boolean _isShowPageControl;
    private boolean _isShowedCaption = false;
    private boolean _isShowedCaptionFullScreen = false;
    private boolean _isUserInteractionEnabled;

    private boolean _isButton = false;

    private boolean _isPanZoom = false;

    // Pan Zoom
    private String _pzImageFormat = "jpg";
    private String _pzReelImageFormat = "jpg";
    private int _pzRealWidth;
    private int _pzRealHeight;
    private int _pzMaxWidth;
    private int _pzTileWidth;
    private String _tilesExtension;

    @Override
    public void addDebugExtras(Map<String, Object> extras)
    {
        super.addDebugExtras(extras);
        // Puts the string "null" when no file source is set, so the extra is always present.
        extras.put("fileSource", _fileSource == null ? "null" : _fileSource.getAbsoluteFilePath());
    }

    @Override
    public Object clone()
    {
        // super.clone copies every field shallowly. Below, the file sources, the content rect and
        // the Ken Burns description get their own copies. Strings, the Date and plain values stay
        // shared. _uniqueId is set to the original's id.
        LEImageDescription clone = (LEImageDescription) super.clone();
        clone._uniqueId = _uniqueId;
        if (_fileSource != null)
        {
            clone._fileSource = (FileSource) _fileSource.clone();
        }
        if (_thumbSource != null)
        {
            clone._thumbSource = (FileSource) _thumbSource.clone();
        }
        if (_relContentRect != null)
        {
            clone._relContentRect = (Constants.Rect) _relContentRect.clone();
        }
        if (_kenBurnsDescription != null)
        {
            clone._kenBurnsDescription = (KenBurnsDescription) _kenBurnsDescription.clone();
        }
        return clone;
    }

    /**
     * @return the _caption
     */
    public String getCaption()
    {
        return _caption;
    }

    public int getCellBackgroundColor()
    {
        return _cellBackgroundColor;
    }

    /**
     * @return the _dataAuthor
     */
    public String getDataAuthor()
    {
        return _dataAuthor;
    }

    /**
     * @return the _dataDate
     */
    public Date getDataDate()
    {
        return _dataDate;
    }

    /**
     * @return the _dataDescription
     */
    public String getDataDescription()
    {
        return _dataDescription;
    }

    /**
     * @return the _dataTitle
     */
    public String getDataTitle()
    {
        return _dataTitle;
    }

    /**
     * @return the year of <code>_dataDate</code>
     */
    @SuppressLint("SimpleDateFormat")
    public int getDataYear()
    {
        // Needs _dataDate to be set. The year is taken in the device's default time zone, so a
        // date near the turn of a year can give the neighbouring year.
        return Integer.parseInt(new SimpleDateFormat("yyyy").format(_dataDate));
    }

    /**
     * @return the _displayName
     */
    @Override
    public String getDisplayName()
    {
        return _displayName;
    }

    /**
     * @return the _fileName
     */
    @Deprecated
    public String getFileName()
    {
        return _fileName;
    }

    /**
     * @return the _filePath
     */
    @Deprecated
    public String getFilePath()
    {
        return _filePath;
    }

    /**
     * @return the file source or <code>null</code> if not set.
     */
    public FileSource getFileSource()
    {
        return _fileSource;
    }

    /**
     * @return the _fullScreenCaption
     */
    public String getFullScreenCaption()
    {
        return _fullScreenCaption;
    }

    /**
     * @return the galleryScale type
     */
    public float getGalleryScale()
    {
        // Stored as an int and widened to float.
        return _galleryScale;
    }

    /**
     * @return the _htmlCaption
     */
    public String getHtmlCaption()
    {
        return _htmlCaption;
    }

    public KenBurnsDescription getKenBurnsDescription()
    {
        return _kenBurnsDescription;
    }

    /**
     * Get the type ('png' or 'jpg'/'jpeg') of pan zoom images
     * 
     * @return the type of pan zoom images
     */
    public String getPZImageFormat()
    {
        return _pzImageFormat;
    }

    /**
     * @return the _pzMaxWidth
     */
    public int getPZMaxWidth()
    {
        return _pzMaxWidth;
    }

    /**
     * @return the _pzRealHeight
     */
    public int getPZRealHeight()
    {
        return _pzRealHeight;
    }

    /**
     * @return the _pzRealWidth
     */
    public int getPZRealWidth()
    {
        return _pzRealWidth;
    }

    /**
     * Get the type ('png' or 'jpg'/'jpeg') of pan zoom images
     * 
     * @return the type of pan zoom images
     */
    public String getPZReelImageFormat()
    {
        return _pzReelImageFormat;
    }

    /**
     * @return Real size image for pan zoom
     */
    public Rect getPZSizeToApply()
    {
        float coeff = 1.0f;

        // Landscape or square images are scaled so the width matches _pzMaxWidth, portrait ones so
        // the height does. Scaling only happens when _pzMaxWidth is below the matched side. For
        // example, 4000 x 3000 with max 2000 gives 2000 x 1500, and 1500 x 3000 with max 1000 gives
        // 500 x 1000. An image of 800 x 3000 with max 1000 gives 267 x 1000. With a height of 0 the
        // ratio is infinite and the width rule applies.
        if ((_pzRealWidth * 1.0f / _pzRealHeight) >= 1.0f && _pzMaxWidth < _pzRealWidth)
        {
            coeff = _pzMaxWidth * 1.0f / _pzRealWidth;
        }
        else if ((_pzRealWidth * 1.0f / _pzRealHeight) < 1.0f && _pzMaxWidth < _pzRealHeight)
        {
            coeff = _pzMaxWidth * 1.0f / _pzRealHeight;
        }

        // Adding 0.5 before the int cast rounds to the nearest pixel for non-negative sizes, so
        // 1333.33 becomes 1333 and 666.67 becomes 667.
        return new Rect(0, 0, (int) ((_pzRealWidth * coeff) + 0.5f), (int) (_pzRealHeight * coeff + 0.5f));
    }

    /**
     * @return the _pzTileWidth
     */
    public int getPZTileWidth()
    {
        return _pzTileWidth;
    }

    /**
     * @return the relative transform rect or <code>null</code> if not set.
     */
    public RectF getRelativeContentRect()
    {
        // Returns a new RectF in edge form on each call.
        if (_relContentRect != null)
        {
            return new RectF((float) _relContentRect.origin.x, (float) _relContentRect.origin.y, (float) (_relContentRect.origin.x + _relContentRect.size.width),
                    (float) (_relContentRect.origin.y + _relContentRect.size.height));
        }
        else
        {
            return null;
        }
    }

    public FileSource getThumbSource()
    {
        return _thumbSource;
    }

    public String getTilesExtension()
    {
        return _tilesExtension;
    }

    /**
     * This is a setter despite its name; it shares the name of the getter below.
     */
    public void isBackgroundEnrichment(boolean isBackgroundEnrichment)
    {
        _isBackgroundEnrichment = isBackgroundEnrichment;
    }

    public boolean isBackgroundEnrichment()
    {
        return _isBackgroundEnrichment;
    }

    /**
     * Indicate if this img is displayed as button or not.
     * 
     * @return true if img is displayed as button, else false
     */
    public boolean isButton()
    {
        return _isButton;
    }

    /**
     * Indicate if this image is to be displayed full screen or not.
     * 
     * @return true if it is, else false
     */
    public boolean isFullScreen()
    {
        return _isFullScreen;
    }

    /**
     * Indicate if this image is Pan Zoom or not.
     * 
     * @return true if img is Pan Zoom, else false
     */
    public boolean isPanZoom()
    {
        return _isPanZoom;
    }

    public boolean isShowedCaption()
    {
        return _isShowedCaption;
    }

    public boolean isShowedCaptionFullScreen()
    {
        return _isShowedCaptionFullScreen;
    }

    public boolean isTransparentInLayout()
    {
        return _isTransparentInLayout;
    }

    public boolean isUserInteractionEnabled()
    {
        return _isUserInteractionEnabled;
    }

    /**
     * @param caption the _caption to set
     */
    public void setCaption(String caption)
    {
        this._caption = caption;
    }

    public void setCellBackgroundColor(int cellBackgroundColor)
    {
        _cellBackgroundColor = cellBackgroundColor;
    }

    /**
     * @param _dataAuthor the _dataAuthor to set
     */
    public void setDataAuthor(String _dataAuthor)
    {
        this._dataAuthor = _dataAuthor;
    }

    /**
     * @param _dataDate the _dataDate to set
     */
    public void setDataDate(Date _dataDate)
    {
        this._dataDate = _dataDate;
    }

    /**
     * @param _dataDescription the _dataDescription to set
     */
    public void setDataDescription(String _dataDescription)
    {
        this._dataDescription = _dataDescription;
    }

    /**
     * @param _dataTitle the _dataTitle to set
     */
    public void setDataTitle(String _dataTitle)
    {
        this._dataTitle = _dataTitle;
    }

    /**
     * @param _displayName the _displayName to set
     */
    @Override
    public void setDisplayName(String _displayName)
    {
        this._displayName = _displayName;
    }

    /**
     * @param basePath the directory of the file
     * @param fileName the _fileName to set
     */
    @Deprecated
    public void setFileName(String basePath, String fileName)
    {
        _fileName = fileName;
        // For example, base "images" and file "a.jpg" give "images/a.jpg" with the Android
        // separator.
        _filePath = basePath + File.separator + fileName;
    }

    /**
     * The first file source set is kept, and later calls are ignored, including null. A clone
     * carries the copied source, so it cannot be replaced on the clone either.
     */
    public void setFileSource(FileSource fileSource)
    {
        if (_fileSource == null) // an already set file source is kept
        {
            _fileSource = fileSource;
        }
    }

    /**
     * @param full the _isFullScreen to set
     */
    public void setFullScreen(boolean full)
    {
        this._isFullScreen = full;
    }

    /**
     * @param _fullScreenCaption the _fullScreenCaption to set
     */
    public void setFullScreenCaption(String _fullScreenCaption)
    {
        this._fullScreenCaption = _fullScreenCaption;
    }

    /**
     * @param galleryScale the _galleryScale to set
     */
    public void setGalleryScale(int galleryScale)
    {
        _galleryScale = galleryScale;
    }

    /**
     * @param _htmlCaption the _htmlCaption to set
     */
    public void setHtmlCaption(String _htmlCaption)
    {
        this._htmlCaption = _htmlCaption;
    }

    public void setIsButton(boolean _isButton)
    {
        this._isButton = _isButton;
    }

    public void setKenBurnsDescription(KenBurnsDescription _kenBurnsDescription)
    {
        this._kenBurnsDescription = _kenBurnsDescription;
    }

    /**
     * Set the pan zoom images format ('png' or 'jpg').
     * 
     * @param format pan zoom image format
     */
    public void setPZImageFormat(String format)
    {
        // Only the exact lowercase values "jpg", "jpeg" or "png" are taken. Anything else leaves
        // the current format, which starts as "jpg". A null format throws NullPointerException.
        if (format.contentEquals("jpg") || format.contentEquals("jpeg") || format.contentEquals("png"))
        {
            _pzImageFormat = format;
        }
    }

    /**
     * @param _pzMaxWidth the _pzMaxWidth to set
     */
    public void setPZMaxWidth(int _pzMaxWidth)
    {
        this._pzMaxWidth = _pzMaxWidth;
    }

    /**
     * @param _pzRealHeight the _pzRealHeight to set
     */
    public void setPZRealHeight(int _pzRealHeight)
    {
        this._pzRealHeight = _pzRealHeight;
    }

    /**
     * @param _pzRealWidth the _pzRealWidth to set
     */
    public void setPZRealWidth(int _pzRealWidth)
    {
        this._pzRealWidth = _pzRealWidth;
    }

    /**
     * Set the pan zoom images format ('png' or 'jpg').
     * 
     * @param format pan zoom image format
     */
    public void setPZReelImageFormat(String format)
    {
        // Same rule as setPZImageFormat, applied to the reel format.
        if (format.contentEquals("jpg") || format.contentEquals("jpeg") || format.contentEquals("png"))
        {
            _pzReelImageFormat = format;
        }
    }

    /**
     * @param pzTileWidth the _pzTileWidth to set
     */
    public void setPZTileWidth(int pzTileWidth)
    {
        this._pzTileWidth = pzTileWidth;
    }

    /**
     * @param _isPanZoom the _isPanZoom to set
     */
    public void setPanZoom(boolean _isPanZoom)
    {
        this._isPanZoom = _isPanZoom;
    }

    public void setRelativeTransformRect(Constants.Rect transformRect)
    {
        // Stores the given rect itself, not a copy. Unlike the RectF overload, it accepts null and
        // clears the rect.
        _relContentRect = transformRect;
    }

    /**
     * Set the relative rect in which the image should be displayed.
     * 
     * @param relativeTransformRect the relative rect.
     */
    public void setRelativeTransformRect(RectF relativeTransformRect)
    {
        // Null is ignored here and keeps the current rect.
        if (relativeTransformRect != null)
        {
            _relContentRect = new Constants.Rect(relativeTransformRect.left, relativeTransformRect.top, relativeTransformRect.right - relativeTransformRect.left, relativeTransformRect.bottom
                    - relativeTransformRect.top);
        }
    }

    public void setShowPageControl(boolean showPageControl)
    {
        _isShowPageControl = showPageControl;
    }

    /**
     * Getter for the page-control flag, named like the field.
     */
    public boolean _isShowPageControl()
    {
        return _isShowPageControl;
    }

    public void setShowedCaption(boolean _isShowedCaption)
    {
        this._isShowedCaption = _isShowedCaption;
    }

    public void setShowedCaptionFullScreen(boolean _isShowedCaptionFullScreen)
    {
        this._isShowedCaptionFullScreen = _isShowedCaptionFullScreen;
    }

    public void setThumbSource(FileSource source)
    {
        _thumbSource = source;
    }

    public void setTilesExtension(String extension)
    {
        _tilesExtension = extension;
    }

    public void setTransparentInLayout(boolean isTransparentInLayout)
    {
        _isTransparentInLayout = isTransparentInLayout;
    }

    public void setUserInteractionEnabled(boolean isUserInteractionEnabled)
    {
        this._isUserInteractionEnabled = isUserInteractionEnabled;
    }
}
