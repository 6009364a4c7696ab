/*
 * Names a collision rule between two named bodies, with a type string and a flag recording whether
 * the rule has been met.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

/**
 * 
 * Physics Collision Action
 *
 */
public class PhysicsCollisionAction
{
	/**
	 * These fields have package access, so classes in this package can read and write them without
	 * the accessors.
	 */
	String _collisionActionName;
	
	String _collisionType;
	
	String _nameBodyA;
	
	String _nameBodyB;
	
	boolean _isFulfiled;

	/**
	 * Equality uses only the action name, so list lookups such as contains match actions by name
	 * even when their bodies differ. Non-matching types return false; otherwise the argument's
	 * name must be non-null or the call throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o)
	{
		if(!(o instanceof PhysicsCollisionAction))
			return false;
		else
			return ((PhysicsCollisionAction) o)._collisionActionName.equals(_collisionActionName);	
	}
	
	/**
	 * @return the collisionActionName
	 */
	public String getCollisionActionName()
	{
		return _collisionActionName;
	}
	
	public String getCollisionType()
	{
		return _collisionType;
	}
	
	public String getNameBodyA()
	{
		return _nameBodyA;
	}

	public String getNameBodyB()
	{
		return _nameBodyB;
	}

	public boolean isFulfiled()
	{
		return _isFulfiled;
	}

	/**
	 * @param collisionActionName the collisionActionName to set
	 */
	public void setCollisionActionName(String collisionActionName)
	{
		this._collisionActionName = collisionActionName;
	}
	
	
	/**
	 * @param collisionType the collisionType to set
	 */
	public void setCollisionType(String collisionType)
	{
		this._collisionType = collisionType;
	}

	public void setFulfiled(boolean fulfiled)
	{
		this._isFulfiled = fulfiled;
	}

	public void setNameBodyA(String nameBodyA)
	{
		this._nameBodyA = nameBodyA;
	}

	public void setNameBodyB(String nameBodyB)
	{
		this._nameBodyB = nameBodyB;
	}
	
}
