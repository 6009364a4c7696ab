/*
 * Describes a karaoke layout element: its audio tracks, its highlight time pairs, a word-timing
 * file path and duration, autoplay settings, a channel, a cache directory and a format version.
 * The two inner classes are non-static, so their instances belong to an enclosing description;
 * createHighlightDetails and createTimeCodes build them from outside. The lists are created empty
 * and their getters return the live lists, so callers see and make changes in place. setVersion
 * keeps the stored version and the superclass's managed flag in step by passing the
 * isVersionManage result on.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import android.graphics.Rect;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.Page;

import java.util.ArrayList;
import java.util.List;

/**
 * Class describing a karaoke layout element
 *
 */
public class LEKaraokeDescription extends LESubLayoutDescription
{
    /**
     * Styling for the highlight. By default the margin, corner radius and both durations are zero,
     * both colors are 0xffffffff and the gradient direction is an empty Rect.
     */
    public class HighlightDetails
    {
        private int _margin = 0;
        private int _cornerRadius = 0;
        private int _apparitionDuration = 0;
        private int _fadeDuration = 0;

        private boolean _useGradientColors;
        private int _mainColor = 0xffffffff;
        private int _secondColor = 0xffffffff;
        /**
         * This object owns the Rect. The Rect overload of setGradientDirection stores a copy,
         * while the four-int overload changes the existing Rect in place.
         */
        private Rect _gradientDirection = new Rect();

        public int getApparitionDuration()
        {
            return _apparitionDuration;
        }

        public int getCornerRadius()
        {
            return _cornerRadius;
        }

        public int getFadeDuration()
        {
            return _fadeDuration;
        }

        /**
         * Returns the stored Rect itself, so a caller that changes it also changes these details.
         */
        public Rect getGradientDirection()
        {
            return _gradientDirection;
        }

        public int getMainColor()
        {
            return _mainColor;
        }

        public int getMargin()
        {
            return _margin;
        }

        public int getSecondColor()
        {
            return _secondColor;
        }

        public boolean isUseGradientColors()
        {
            return _useGradientColors;
        }

        public void setApparitionDuration(int apparitionDuration)
        {
            _apparitionDuration = apparitionDuration;
        }

        public void setCornerRadius(int cornerRadius)
        {
            _cornerRadius = cornerRadius;
        }

        public void setFadeDuration(int fadeDuration)
        {
            _fadeDuration = fadeDuration;
        }

        public void setGradientDirection(Rect gradientDirection)
        {
            // Copying means later changes to the caller's Rect do not reach this object.
            _gradientDirection = new Rect(gradientDirection);
        }

        public void setGradientDirection(int left, int top, int right, int bottom)
        {
            // Changes the current Rect in place, so a Rect obtained earlier from
            // getGradientDirection also shows the new values.
            _gradientDirection.set(left, top, right, bottom);
        }

        public void setMainColor(int mainColor)
        {
            _mainColor = mainColor;
        }

        public void setMargin(int margin)
        {
            _margin = margin;
        }

        public void setSecondColor(int secondColor)
        {
            _secondColor = secondColor;
        }

        public void setUseGradientColors(boolean useGradientColors)
        {
            _useGradientColors = useGradientColors;
        }
    }

    /**
     * A pair of times: a start time and a sweep time. Instances are created by addHighlightTimes
     * or createTimeCodes.
     */
    public class TimeCodes
    {
        private int _time;
        private int _sweepTime;

        public TimeCodes(int time, int sweepTime)
        {
            _time = time;
            _sweepTime = sweepTime;
        }

        public int getSweepTime()
        {
            return _sweepTime;
        }

        public int getTime()
        {
            return _time;
        }

        public void setSweepTime(int sweepTime)
        {
            _sweepTime = sweepTime;
        }

        public void setTime(int time)
        {
            _time = time;
        }
    }

    private static final long serialVersionUID = 1L;
    /**
     * The only version strings isVersionManage accepts, matched exactly and with case.
     */
    private static final String[] VERSIONS_MANAGE = {"2.0"};
    private String _currentVersion;
    
    private String _cacheDirPath;
    
    private int _wordTimingDuration;
    private String _wordTimingPath;
    
    private int _channel;

    private List<FileSource> _audioTracks = new ArrayList<FileSource>();
    private List<TimeCodes> _highlightTimes = new ArrayList<TimeCodes>();

    private boolean _isAutoPlay;
    private long _autoPlayDelay = 0;
    
    private boolean _pdfAudioCompatEnabled;

    public void addAudioTracks(FileSource source)
    {
        _audioTracks.add(source);
    }

    /**
     * Each call appends one pair in call order. Pairs are neither sorted nor checked for
     * duplicates.
     */
    public void addHighlightTimes(int firstTime, int secondTime)
    {
        _highlightTimes.add(new TimeCodes(firstTime, secondTime));
    }

    public HighlightDetails createHighlightDetails()
    {
        return new HighlightDetails();
    }

    public TimeCodes createTimeCodes(int firstTime, int secondTime)
    {
        return new TimeCodes(firstTime, secondTime);
    }

    public void enablePDFAudioCompat(boolean enable)
    {
        _pdfAudioCompatEnabled = enable;
    }

    public List<FileSource> getAudioTracks()
    {
        return _audioTracks;
    }
    
    public long getAutoPlayDelay()
    {
        return _autoPlayDelay;
    }

    public String getCacheDirPath()
    {
        return _cacheDirPath;
    }

    @Override
    public int getChannel()
    {
        return _channel;
    }

    /**
     * Returns the first page of getPages(), or null when the list is empty.
     */
    public Page getFirstPage()
    {
        if (getPages().size() > 0)
        {
            return getPages().get(0);
        }

        return null;
    }

    public List<TimeCodes> getHighlightTimes()
    {
        return _highlightTimes;
    }
    
    public String getVersion()
    {
        return _currentVersion;
    }
    
    public int getWordTimingDuration()
    {
        return _wordTimingDuration;
    }

    public String getWordTimingPath()
    {
        return _wordTimingPath;
    }

    public boolean isAutoPlay()
    {
        return _isAutoPlay;
    }

    public boolean isPDFAudioCompatEnabled()
    {
        return _pdfAudioCompatEnabled;
    }

    /**
     * Accepts only an exact match. For example, "2.0" returns true while "2" or "2.00" returns
     * false. A null version returns false, because equals(null) is false.
     */
    public boolean isVersionManage(String version)
    {
        boolean isVersionManage = false;

        for (String versionManage : VERSIONS_MANAGE)
        {
            if (versionManage.equals(version))
            {
                isVersionManage = true;
            }
        }

        return isVersionManage;
    }
    
    public void setAudioTracks(List<FileSource> audioTracks)
    {
        // Clearing and refilling keeps the same list object, so lists obtained from getAudioTracks
        // stay current. A null argument makes addAll throw a NullPointerException.
        this._audioTracks.clear();
        this._audioTracks.addAll(audioTracks);
    }
    
    public void setAutoPlay(boolean autoPlay)
    {
        _isAutoPlay = autoPlay;
    }
    
    public void setAutoPlayDelay(long autoPlayDelay)
    {
        _autoPlayDelay = autoPlayDelay;
    }
    
    public void setCacheDirPath(String cacheDirPath)
    {
        this._cacheDirPath = cacheDirPath;
    }
    
    @Override
    public void setChannel(int channel)
    {
        _channel = channel;
    }
    
    public void setVersion(String version)
    {
        // Storing the version and updating the managed flag happen together here, so the two
        // values cannot drift apart through this setter.
        _currentVersion = version;
        setIsVersionManaged(isVersionManage(version));
    }   
    
    public void setWordTimingDuration(int wordTimingDuration)
    {
        _wordTimingDuration = wordTimingDuration;
    }
    
    public void setWordTimingPath(String wordTimingPath)
    {
        _wordTimingPath = wordTimingPath;
    }
}
