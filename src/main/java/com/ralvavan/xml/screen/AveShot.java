/*
 * Timing, easing, alignment and bounds for one shot of a scene, with defaults set in the
 * constructor and plain getters and setters for every field. Easing, transition type and alignment
 * hold codes from AveGlobalConstants.
 */
package com.ralvavan.xml.screen;

import android.graphics.RectF;

public class AveShot 
{
	//{ Private Vars...
	private int _align;
    /**
     * Kept as a string, unlike the float times.
     */
    private String _lockedTime;
    private int _moveEasing;
    private float _moveTime;
    private int _position;
    /**
     * Null until set; AveScene.isShotExisting reads it and expects it to be set when the scene has
     * a single shot.
     */
    private RectF _shotBounds;
    private String _shotID;
    private int _transitionType;
    private String _type;
    private float _waitTime;
    private int _zoomEasing;
    private float _zoomTime;
    //}
    
    public AveShot()
    {
        // Each of the three durations starts at 500, in the same unit as values passed to the
        // setters, so a shot whose times were never set still has non-zero durations.
        _waitTime = 500.0f;
        _moveTime = 500.0f;
        _zoomTime = 500.0f;
        // Defaults are linear easing for move and zoom, Wait as the transition type and no
        // alignment. Other fields keep Java defaults of 0 or null.
        _moveEasing = AveGlobalConstants.AveEasingLinear;
        _zoomEasing = AveGlobalConstants.AveEasingLinear;
        _transitionType = AveGlobalConstants.AveSceneShotWait;
        _align = AveGlobalConstants.AFAveSceneShotAlignmentNone;
    }
    
    //{ Getter && setters...
    public int getAlign() { return _align; }
    public void setAlign(int align){_align = align;}
    
    public String getLockedTime() { return _lockedTime; }
    public void setLockedTime(String lockedTime){_lockedTime = lockedTime;}
    
    public int getMoveEasing() { return _moveEasing; }
    public void setMoveEasing(int moveEasing){_moveEasing = moveEasing;}
    
    public float getMoveTime() { return _moveTime; }
    public void setMoveTime(float moveTime){_moveTime = moveTime;}
    
    public int getPosition() { return _position; }
    public void setPosition(int position){_position = position;}
    
    public RectF getShotBounds() { return _shotBounds; }
    public void setShotBounds(RectF shotBounds){_shotBounds = shotBounds;}
    
    public String getShotID() { return _shotID; }
    public void setShotID(String shotID){_shotID = shotID;}
    
    public int getTransitionType() { return _transitionType; }
    public void setTransitionType(int transitionType){_transitionType = transitionType;}
    
    public String getType() { return _type; }
    public void setType(String type){_type = type;}
    
    public float getWaitTime() { return _waitTime; }
    public void setWaitTime(float waitTime){_waitTime = waitTime;}
    
    public int getZoomEasing() { return _zoomEasing; }
    public void setZoomEasing(int zoomEasing){_zoomEasing = zoomEasing;}
    
    public float getZoomTime() { return _zoomTime; }
    public void setZoomTime(float zoomTime){_zoomTime = zoomTime;}
    //}
}
