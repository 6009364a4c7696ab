/*
 * Holds one transition for a named target: its direction, duration, easing and an optional type
 * string, plus constants for direction and for ordering groups relative to each other.
 */
package com.ralvavan.xml.zave;

public class AFAveSceneTransition
{
	//Transition direction
	public static final int AFAveSceneTransitionAppear = 0;
	public static final int AFAveSceneTransitionDisappear = 1;
	
	//Transition direction
	public static final int AFAveSceneTransitionIn = 0;
	public static final int AFAveSceneTransitionOut = 1;
	
	//order
	public static final int AFAveSceneTransitionOrderWith = 301;
	public static final int AFAveSceneTransitionOrderNext = 302;
	public static final int AFAveSceneTransitionOrderPrevious = 303;

	int direction; // AFAveSceneTransitionAppear or AFAveSceneTransitionDisappear
    public String target;
    float time;
    public String type;
    
    int easing;
		
	/**
	 * Defaults are time 500, direction 0 (Appear), easing 1 and no type.
	 */
	public AFAveSceneTransition(String target)
	{
		this.target = target;
		this.type = null;
		time = 500;
		direction = 0;
		easing = 1;
	}
	
	public int getDirection()
	{
		return direction;
	}

	public int getEasing()
	{
		return easing;
	}

	public String getTarget()
	{
		return target;
	}

	public float getTime()
	{
		return time;
	}

	public String getType()
	{
		// A null type is replaced by an empty string and stored, so toString prints null only
		// before the first getType call.
		if (type == null)
			type = "";
		return type;
	}

	public void setDirection(int direction)
	{
		this.direction = direction;
	}

	public void setEasing(int easing)
	{
		this.easing = easing;
	}

	public void setTarget(String target)
	{
		this.target = target;
	}

	public void setTime(float time)
	{
		this.time = time;
	}

	public void setType(String type)
	{
		this.type = type;
	}

	@Override
	public String toString()
	{
		return "" + (type + " > target: " + target + "   direction: " + direction + "   time: " + time + "   easing: " + easing);
	}


}
