/*
 * Describes a sound element: its file source, a cache directory path, a caption, a duration,
 * playback flags (auto-play, loop and an auto-play delay), an output channel, and a tincan flag
 * with activity id, name and description. Each setter stores its value without checks and each
 * getter returns it as stored. The channel accessors override the superclass ones and keep the
 * value in this class's own field. The tincan and activity fields are protected, so subclasses
 * such as LEVideoDescription can use them directly.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.LayoutElementDescription;

public class LESoundDescription extends LayoutElementDescription
{

    private static final long serialVersionUID = 1L;

    private String _cacheDirPath;

    private String _caption;

    private long _duration;

    /**
     * Starts at -1 and stays there until setChannel is called. No range is enforced on the value.
     */
    private int _channel = -1;

    private FileSource _fileSource;

    private boolean _autoPlay = false;

    private boolean _loop = false;

    /**
     * With _autoPlay false and this delay at 0, a fresh description has auto-play off and no delay
     * until both are set.
     */
    private long _autoPlayDelay = 0;
    
    /**
     * Flag that goes with the three activity fields below; each of them is set on its own.
     */
    protected boolean _tincanActivated;

    protected String _activityId;

    protected String _activityName;

    protected String _activityDescription;

    /**
     * @return the activityDescription
     */
    public String getActivityDescription()
    {
        return _activityDescription;
    }

    /**
     * @return the activityId
     */
    public String getActivityId()
    {
        return _activityId;
    }

    /**
     * @return the activityName
     */
    public String getActivityName()
    {
        return _activityName;
    }


    public long getAutoPlayDelay()
    {
        return _autoPlayDelay;
    }

    public String getCacheDirPath()
    {
        return _cacheDirPath;
    }

    public String getCaption()
    {
        return _caption;
    }

    /**
     * Overrides the superclass accessor and returns this class's own field, so the -1 default
     * above applies.
     */
    @Override
    public int getChannel()
    {
        return _channel;
    }

    public long getDuration()
    {
        return _duration;
    }

    public FileSource getFileSource()
    {
        return _fileSource;
    }

    public boolean isAutoPlay()
    {
        return _autoPlay;
    }

    public boolean isLoop()
    {
        return _loop;
    }

    /**
     * @return the tincanActivated
     */
    public boolean isTincanActivated()
    {
        return _tincanActivated;
    }

    /**
     * @param activityDescription the activityDescription to set
     */
    public void setActivityDescription(String activityDescription)
    {
        this._activityDescription = activityDescription;
    }

    /**
     * @param activityId the activityId to set
     */
    public void setActivityId(String activityId)
    {
        this._activityId = activityId;
    }

    /**
     * @param activityName the activityName to set
     */
    public void setActivityName(String activityName)
    {
        this._activityName = activityName;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        _autoPlay = autoPlay;
    }

    public void setAutoPlayDelay(long autoPlayDelay)
    {
        _autoPlayDelay = autoPlayDelay;
    }

    public void setCacheDirPath(String cacheDirPath)
    {
        _cacheDirPath = cacheDirPath;
    }

    public void setCaption(String caption)
    {
        _caption = caption;
    }

    /**
     * Writes only this class's field. Nothing is checked, so -1 or any other integer is accepted.
     */
    @Override
    public void setChannel(int channel)
    {
        _channel = channel;
    }

    public void setDuration(long duration)
    {
        _duration = duration;
    }

    public void setFileSource(FileSource fileSource)
    {
        _fileSource = fileSource;
    }

    public void setLoop(boolean loop)
    {
        _loop = loop;
    }

    /**
     * @param activated the tincanActivated to set
     */
    public void setTincanActivated(boolean activated)
    {
        this._tincanActivated = activated;
    }

}
