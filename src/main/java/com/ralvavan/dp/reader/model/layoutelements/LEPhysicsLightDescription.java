/*
 * Describes a physics-world element: its bodies, collision descriptions, background colour, input
 * and debug flags, gravity and starting bounce size. It also holds a concentrator that maps each
 * PhysicsCollisionAction to a list of actions. addAction fills the concentrator kept in the
 * _action field, not the one this object inherits. getBodyFromKey finds a body by its image id.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.util.ArrayList;
import java.util.List;

public class LEPhysicsLightDescription extends LEActionConcentratorDescription<PhysicsCollisionAction>
{
	public static enum ShapeType
	{
		/**
		 * Raw values are 1 and 2.
		 */
		CIRCLE(1), SQUARE(2);

		private int _value;

		private ShapeType(int value)
		{
			_value = value;
		}

		/**
		 * 2 gives SQUARE. 1 and every other value, such as 0 or 3, fall back to CIRCLE.
		 */
		public static ShapeType decodeShape(int value)
		{
			switch (value)
			{
			case 2:
				return SQUARE;

			case 1:
			default:
				return CIRCLE;
			}
		}

		public int getRawValue()
		{
			return _value;
		}
	}

	private static final long serialVersionUID = 5508007353944827938L;

	private String _backGroundColor;
	private boolean _accelerometer;
	private String _idWorld;
	private List<PhysicsBody> _bodyList;
	private boolean _isMaze;
	/**
	 * A separate concentrator created in the constructor. setAction replaces it, and getAction
	 * exposes it.
	 */
	private LEActionConcentratorDescription<PhysicsCollisionAction> _action;
	private List<PhysicsCollisionAction> _collisionList;
	private boolean _isDragNDrop;
	private boolean _isDebugActivated;
	private float _gravity;
	private float _startBounceSize;

	/**
	 * By default the lists are empty, the world is not a maze and the bounce size is 0.7. Gravity
	 * stays 0, the other flags stay false, and the colour and world id stay null until set.
	 */
	public LEPhysicsLightDescription()
	{
		_bodyList = new ArrayList<PhysicsBody>();
		_isMaze = false;

		_action = new LEActionConcentratorDescription<PhysicsCollisionAction>();
		_collisionList = new ArrayList<PhysicsCollisionAction>();
		_startBounceSize = 0.7f;
	}

	/**
	 * Forwards the key and its action list to _action's addAveActionsList.
	 */
	public void addAction(PhysicsCollisionAction key, List<AveActionDescription> value)
	{
		_action.addAveActionsList(key, value);
	}

	public void addBody(PhysicsBody body)
	{
		_bodyList.add(body);
	}

	/**
	 * Fill the collision action list of the world
	 * 
	 * @param collision
	 */
	public void addToCollisionList(PhysicsCollisionAction collision)
	{
		_collisionList.add(collision);
	}

	public boolean getAccelerometer()
	{
		return _accelerometer;
	}

	/**
	 * get the list of actions with key AveActionsType to know who need to be executed on what event
	 * 
	 * @return {@link LEActionConcentratorDescription<Action> AveActionsDescription}
	 */
	public LEActionConcentratorDescription<PhysicsCollisionAction> getAction()
	{
		return _action;
	}

	public String getBGroundColor()
	{
		return _backGroundColor;
	}

	/**
	 * Returns the first body whose image id matches the key, ignoring case.
	 */
	public PhysicsBody getBodyFromKey(String key)
	{
		// A null key returns null without scanning.
		if (key != null)
		{
			PhysicsBody body = null;
			// Scans the list from the start and skips bodies whose image id is null. The first
			// match that ignores case wins, so the key "ball" matches a body with id "Ball".
			for (int i = 0; i < _bodyList.size() && body == null; i++)
			{
				if (_bodyList.get(i).getIdImg() != null)
				{
					if (_bodyList.get(i).getIdImg().equalsIgnoreCase(key))
					{
						body = _bodyList.get(i);
						break;
					}
					else
					{
						body = null;
					}
				}
			}
			return body;
		}
		return null;
	}

	public List<PhysicsBody> getBodyList()
	{
		return _bodyList;
	}

	public List<PhysicsCollisionAction> getCollisionList()
	{
		return _collisionList;
	}

	public float getGravity()
	{
		return _gravity;
	}

	public String getIdWorld()
	{
		return _idWorld;
	}

	/**
	 * Reads the same field as getAccelerometer.
	 */
	public boolean isAccelerometer()
	{
		return _accelerometer;
	}

	public boolean isDebugActivate()
	{
		return _isDebugActivated;
	}

	public boolean isDragNDrop()
	{
		return _isDragNDrop;
	}

	public boolean isMaze()
	{
		return _isMaze;
	}

	public void setAccelerometer(boolean accelerometer)
	{
		this._accelerometer = accelerometer;
	}

	/**
	 * Set the list of actions on specific event
	 * 
	 * @param action
	 *            : {@link LEActionConcentratorDescription<Action> AveActionsDescription}
	 */
	public void setAction(LEActionConcentratorDescription<PhysicsCollisionAction> action)
	{
		this._action = action;
	}

	public void setBGroundColor(String backGroundColor)
	{
		this._backGroundColor = backGroundColor;
	}

	public void setBodyList(List<PhysicsBody> bodyList)
	{
		// Keeps the same list instance and only replaces its contents, so lists already obtained
		// from getBodyList see the new bodies. A null argument throws NullPointerException.
		this._bodyList.clear();
		this._bodyList.addAll(bodyList);
	}

	public void setCollisionList(List<PhysicsCollisionAction> collisionList)
	{
		// Same copy-into-existing-list rule as setBodyList.
		this._collisionList.clear();
		this._collisionList.addAll(collisionList);
	}

	public void setDebugActivate(boolean debugActivate)
	{
		this._isDebugActivated = debugActivate;
	}

	public void setGravity(float gravity)
	{
		this._gravity = gravity;
	}

	public void setIdWorld(String idWorld)
	{
		this._idWorld = idWorld;
	}

	public void setIsDragNDrop(boolean isDragNDrop)
	{
		this._isDragNDrop = isDragNDrop;
	}

	public void setIsMaze(boolean isMaze)
	{
		this._isMaze = isMaze;
	}

	/**
	 * @return the startBounceSize
	 */
	public float getStartBounceSize()
	{
		return _startBounceSize;
	}

	/**
	 * @param startBounceSize
	 *            the startBounceSize to set
	 */
	public void setStartBounceSize(float startBounceSize)
	{
		this._startBounceSize = startBounceSize;
	}
}
