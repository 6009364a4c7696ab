/*
 * Moves a chosen physics body by following scroll gestures. findCurrentBody selects the body by
 * id, and each onScroll then shifts that body's jbox2d position while keeping its angle; other
 * gestures leave the body alone.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.view.GestureDetector;
import android.view.MotionEvent;

import java.util.ArrayList;

import org.jbox2d.common.Vec2;

class PhysicsDragBody implements GestureDetector.OnGestureListener
{
	public static final String TAG = "PhysicsDragBody";
	
	public static final int MIN_DIST = 100;
	
	private PhysicsBody _currentBody;
	/**
	 * Contains all physics bodies
	 */
	private final ArrayList<PhysicsBody> _bodyList;
	
	public PhysicsDragBody(ArrayList<PhysicsBody> bodyList)
	{
		_bodyList = bodyList;
	}
	
	/**
	 * Scans the whole list, so the last match wins, and with no match the earlier selection stays.
	 * A body must be selected before the first scroll.
	 */
	public void findCurrentBody(String idImg)
	{
		for (PhysicsBody body: _bodyList) 
		{
			if (body.getIdBody().equals(idImg))
			{
				_currentBody = body;
			}
		}
	}
	
	@Override
	public boolean onDown(MotionEvent e)
	{
		return false;
	}

	@Override
	public boolean onFling(MotionEvent startEvent, MotionEvent endEvent, float velocityX, float velocityY)
	{
		return true;
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		
	}
	
	@Override
	public boolean onScroll(MotionEvent startEvent, MotionEvent endEvent, float distanceX, float distanceY)
	{
		// X is negated while y keeps its sign: distanceX 10 and distanceY 5 move the body by (-10,
		// 5) in world units.
		_currentBody.getBody().setTransform(_currentBody.getBody().getPosition().add(new Vec2(-distanceX, distanceY)), _currentBody.getBody().getAngle());
		return true;
	}

	@Override
	public void onShowPress(MotionEvent e)
	{

	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		return false;
	}
}
