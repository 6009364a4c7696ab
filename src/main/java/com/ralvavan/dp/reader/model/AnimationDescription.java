package com.ralvavan.dp.reader.model;

import android.graphics.Path;

public class AnimationDescription implements Cloneable {

    public static final int ANIM_FADE_NONE = 0;
    public static final int ANIM_FADE_IN = 1;
    public static final int ANIM_FADE_OUT = 2;

    protected int _easin;
    protected Path _path = new Path();
    protected float _offsetX = 0.5f;
    protected float _offsetY = 0.5f;
    protected int _duration = 0;
    protected int _alphaAnimType;
    protected boolean _autoPlay = false;
    protected float _scaleX = 1;
    protected float _scaleY = 1;
    protected int _fade = ANIM_FADE_NONE;
    protected boolean _reversed = false;
    protected boolean _loop = false;
    protected int _delay = 0;
    protected int _repeatCount = 0;

    @Override
    public Object clone() {
        Object clone = null;
        try {
            clone = super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }

        return clone;
    }

    /**
     * @return the alphaAnimType
     */
    public int getAlphaAnimType() {
        return _alphaAnimType;
    }

    /**
     * Get animation's delay.
     * 
     * @return The delay, in milliseconds.
     */
    public int getDelay() {
        return _delay;
    }

    /**
     * Get animation's duration.
     * 
     * @return The duration, in milliseconds.
     */
    public int getDuration() {
        return _duration;
    }

    /**
     * Get animation's easing.
     * 
     * @return A code describing the easing of the animation.
     */
    public int getEasing() {
        return _easin;
    }

    /**
     * Get animation's alpha transition type.
     * 
     * @return A code describing the alpha transition of the animation.
     */
    public int getFadeType() {
        return _fade;
    }

    /**
     * Get animation's pivot point's X position.
     * 
     * @return The X position.
     */
    public float getOffsetX() {
        return _offsetX;
    }

    /**
     * Get animation's pivot point's Y position.
     * 
     * @return The Y position.
     */
    public float getOffsetY() {
        return _offsetY;
    }

    /**
     * Get animation's path.
     * 
     * @return
     */
    public Path getPath() {
        return _path;
    }

    /**
     * Get animation's repeat count.
     * 
     * @return The repeat count.
     */
    public int getRepeatCount() {
        return _repeatCount;
    }

    /**
     * Get animation's piwot point X scale.
     * 
     * @return The X axis scale.
     */
    public float getScaleX() {
        return _scaleX;
    }

    /**
     * Get animation's piwot point Y scale.
     * 
     * @return The Y axis scale.
     */
    public float getScaleY() {
        return _scaleY;
    }

    /**
     * Get animation's auto play policy.
     * 
     * @return {@code true} if the animation should be auto played. Otherwise, {@code false}.
     */
    public boolean isAutoPlay() {
        return _autoPlay;
    }

    public boolean isLooped() {
        return _loop;
    }

    /**
     * @return the reversed
     */
    public boolean isReversed() {
        return _reversed;
    }

    /**
     * @param alphaAnimType the alphaAnimType to set
     */
    public void setAlphaAnimType(int alphaAnimType) {
        this._alphaAnimType = alphaAnimType;
    }

    /**
     * @param autoPlay the autoPlay to set
     */
    public void setAutoPlay(boolean autoPlay) {
        this._autoPlay = autoPlay;
    }

    /**
     * Set animation's delay.
     * 
     * @param delay The delay, in milliseconds.
     */
    public void setDelay(int delay) {
        this._delay = delay;
    }

    /**
     * Set animation's duration.
     * 
     * @param duration The duration, in milliseconds.
     */
    public void setDuration(int duration) {
        this._duration = duration;
    }

    /**
     * Set animation's easing.
     * 
     * @param easing A code describing the easing of the animation.
     */
    public void setEasin(int easing) {
        this._easin = easing;
    }

    /**
     * Set animation's alpha transition type.
     * 
     * @param fade A code describing the alpha transition of the animation.
     */
    public void setFadeType(int fade) {
        this._fade = fade;
    }

    public void setLoop(boolean loop) {
        this._loop = loop;
    }

    /**
     * Set animation's pivot point's X position.
     * 
     * @param x The X position.
     */
    public void setOffsetX(float x) {
        this._offsetX = x;
    }

    /**
     * Set animation's pivot point's Y position.
     * 
     * @param y The Y position.
     */
    public void setOffsetY(float y) {
        this._offsetY = y;
    }

    /**
     * Set animation's repeat count.
     * 
     * @param repeatCount The repeat count.
     */
    public void setRepeatCount(int repeatCount) {
        this._repeatCount = repeatCount;
    }

    /**
     * @param reversed the reversed to set
     */
    public void setReversed(boolean reversed) {
        this._reversed = reversed;
    }

    /**
     * Set animation's piwot point X scale.
     * 
     * @param x The X axis scale.
     */
    public void setScaleX(float x) {
        this._scaleX = x;
    }

    /**
     * Set animation's piwot point Y scale.
     * 
     * @param y The Y axis scale.
     */
    public void setScaleY(float y) {
        this._scaleY = y;
    }
}
