/*
 * Describes an action that ties a checkbox id to a check image and an uncheck image, passing -29
 * to the AveActionDescription constructor. Besides the images it carries state flags, a score and
 * an answer string. All of these are plain fields with getters and setters, and no logic links
 * them.
 */
package com.ralvavan.dp.reader.model.actions;

import android.graphics.Bitmap;

/**
 * model of AveActionBindImageToCheckbox
 *
 */
public class AveActionBindImageToCheckbox extends AveActionDescription
{
    private String _leCheckbox;
    private Bitmap _checkImage;
    private Bitmap _uncheckImage;
    /**
     * _hasBeenInitialized and _isInitialized are separate flags with their own accessors; setting
     * one never changes the other.
     */
    private boolean _hasBeenInitialized;
    private boolean _hasToBeChecked;
    private boolean _isUpdated;
    private boolean _isCheck;
    private boolean _isInitialized;
    private double _score;
    /**
     * Stays null until setAnswer is called; the constructor sets no default.
     */
    private String _answer;
    /**
     * Read through stopEdition() rather than a get or is method.
     */
    private boolean _stopEdition;

    public AveActionBindImageToCheckbox()
    {
        super(-29);

        _hasBeenInitialized = false;
        _hasToBeChecked = false;
        _isUpdated = false;
        // Unlike the other flags, _isCheck starts true, so a new instance reports checked until
        // setIsCheck(false) is called.
        _isCheck = true;
        _isInitialized = false;
        _score = 0;
        _stopEdition = false;
    }

    public String getAnswer()
    {
        return _answer;
    }

    public Bitmap getCheckImage()
    {
        return _checkImage;
    }

    public String getCheckboxId()
    {
        return _leCheckbox;
    }

    public boolean getHasBeenInitialized()
    {
        return _hasBeenInitialized;
    }

    public double getScore()
    {
        return _score;
    }

    public Bitmap getUncheckImage()
    {
        return _uncheckImage;
    }

    public boolean hasToBeChecked()
    {
        return _hasToBeChecked;
    }

    public boolean isCheck()
    {
        return _isCheck;
    }

    public boolean isInitialized()
    {
        return _isInitialized;
    }

    public boolean isUpdated()
    {
        return _isUpdated;
    }

    public void setAnswer(String answer)
    {
        this._answer = answer;
    }

    public void setCheckImage(Bitmap checkImage)
    {
        this._checkImage = checkImage;
    }

    public void setCheckboxId(String checkboxId)
    {
        this._leCheckbox = checkboxId;
    }

    public void setHasBeenInitialized(boolean hasBeenInitialized)
    {
        this._hasBeenInitialized = hasBeenInitialized;
    }

    public void setHasToBeChecked(boolean hasToBeChecked)
    {
        this._hasToBeChecked = hasToBeChecked;
    }

    public void setIsCheck(boolean isCheck)
    {
        this._isCheck = isCheck;
    }

    public void setIsInitialized(boolean isInitialized)
    {
        this._isInitialized = isInitialized;
    }

    public void setIsUpdated(boolean isUpdated)
    {
        this._isUpdated = isUpdated;
    }

    public void setScore(double score)
    {
        this._score = score;
    }

    public void setStopEdition(boolean stopEdition)
    {
        this._stopEdition = stopEdition;
    }

    public void setUncheckImage(Bitmap uncheckImage)
    {
        this._uncheckImage = uncheckImage;
    }

    public boolean stopEdition()
    {
        return _stopEdition;
    }

}
