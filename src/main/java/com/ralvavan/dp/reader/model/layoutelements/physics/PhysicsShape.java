package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.PointF;

import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;

/**
 * Properties of one shape attached to a PhysicsBody. Until set, numbers are 0, flags false, and
 * offset, square size and type null.
 */
public class PhysicsShape
{
	private float _elasticity;
	private float _friction;
	private float _density;
	private LEPhysicsLightDescription.ShapeType _type;
	private float _lineWidth;
	private float _sizeCircle;
	private PointF _offset;
	private boolean _isCompound;
	private boolean _isSensor;
	private float _rotation;
	private Constants.Size _sizeSquare;
	/**
	 * Null means no frame id was given.
	 */
	private String _idFrame		= null;

	public PhysicsShape()
	{
	}
	
	public float getDensity()
	{
		return _density;
	}

	public float getElasticity()
	{
		return _elasticity;
	}

	public float getFriction()
	{
		return _friction;
	}

	public String getIdFrame()
	{
		return _idFrame;
	}
	
	public boolean getIsCompound()
	{
		return _isCompound;
	}

	public boolean getIsSensor()
	{
		return _isSensor;
	}

	public float getLineWidth()
	{
		return _lineWidth;
	}
	
	public PointF getOffset()
	{
		return _offset;
	}
	
	public float getRotation()
	{
		return _rotation;
	}

	public float getSizeCircle()
	{
		return _sizeCircle;
	}
	
	public Constants.Size getSizeSquare()
	{
		return _sizeSquare;
	}
	

	public LEPhysicsLightDescription.ShapeType getType()
	{
		return _type;
	}

	/**
	 * @param density the density to set
	 */
	public void setDensity(float density)
	{
		this._density = density;
	}

	/**
	 * @param elasticity the elasticity to set
	 */
	public void setElasticity(float elasticity)
	{
		this._elasticity = elasticity;
	}

	/**
	 * @param friction the friction to set
	 */
	public void setFriction(float friction)
	{
		this._friction = friction;
	}

	public void setIdFrame(String idFrame)
	{
		this._idFrame = idFrame;
	}
	
	/**
	 * @param isCompound the _isCompound to set
	 */
	public void setIsCompound(boolean isCompound)
	{
		this._isCompound = isCompound;
	}

	/**
	 * @param isSensor the _isSensor to set
	 */
	public void setIsSensor(boolean isSensor)
	{
		this._isSensor = isSensor;
	}

	/**
	 * @param lineWidth the linewidth to set
	 */
	public void setLineWidth(float lineWidth)
	{
		this._lineWidth = lineWidth;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(PointF offset)
	{
		// Keeps the passed point itself, not a copy, so later changes to offset show through.
		this._offset = offset;
	}

	/**
	 * @param rotation the rotation to set
	 */
	public void setRotation(float rotation)
	{
		this._rotation = rotation;
	}

	/**
	 * @param sizeCircle the sizeCircle to set
	 */
	public void setSizeCircle(float sizeCircle)
	{
		this._sizeCircle = sizeCircle;
	}

	/**
	 * @param sizeSquare the sizeSquare to set
	 */
	public void setSizeSquare(Constants.Size sizeSquare)
	{
		this._sizeSquare = sizeSquare;
	}

	/**
	 * @param shapeTypeNode the encoded shape type to decode and set
	 */
	public void setType(int shapeTypeNode)
	{
		// Decodes through ShapeType.decodeShape. The other overload stores an already known enum
		// directly.
		this._type = LEPhysicsLightDescription.ShapeType.decodeShape(shapeTypeNode);
	}

	public void setType(LEPhysicsLightDescription.ShapeType type)
	{
		this._type = type;
	}
	
}
