/*
 * Holds the state of one physics object: the jbox2d Body it drives, its shapes, position, size and
 * angle, and the flags and ids used for dragging, collisions and drawing. The class only stores
 * values, and none of its setters touch the Body itself. Points passed to setters are kept by
 * reference rather than copied.
 */
package com.ralvavan.dp.reader.model.layoutelements.physics;

import android.graphics.Point;
import android.graphics.PointF;

import java.util.ArrayList;
import java.util.List;

import org.jbox2d.dynamics.Body;

public class PhysicsBody
{
	/**
	 * Null until setBody is called, so getBody returns null on a freshly built instance.
	 */
	private Body _body;
	private String _bodyName;
	private float _gravityScale;
	private float _angle;
	private PointF _pos;
	private Point _size;		// width / height
	private List<PhysicsShape> _shapeList;
	private boolean _gestureEnd;
	
	private boolean _isDraggable;
	private boolean _isInside;
	private boolean _isEnable;
	private Point _offSetBrush;
	
	private PointF _posOrigin;
	/**
	 * Backs getPosCurrent and setPosCurrent; no accessor carries this field's own name.
	 */
	private PointF _posPrevious;	
	private String _idBody;	
	private String _idDraw;	
	private String _idImg;		
	private boolean _fixedRot;
	private int _filterList;
	private boolean _isBullet;
	private float _linearDamping;
	private int _collisionType;
	private float _previousAngle;
	private boolean _wasEnable;
	private boolean _isDropable;
	private boolean _isStatic;

	/**
	 * Allocates empty points and an empty shape list, so the matching getters return non-null
	 * values until a setter stores null. _shapeList is assigned only here, so it is never null.
	 */
	public PhysicsBody()
	{
		super();
		
		_idImg = null;
		_pos = new PointF();
		_size = new Point();
		_posOrigin = new PointF();
		_posPrevious = new PointF();
		_offSetBrush = new Point();
		_shapeList = new ArrayList<PhysicsShape>();

	}
	/**
	 * Adds a physics shape to this body.
	 * @param shape the shape to add
	 */
	public void addToShapeList( PhysicsShape shape )
	{
										
		this._shapeList.add( shape );
	}
	
	public float getAngle()
	{
		return _angle;
	}
	public Body getBody()
	{
		return _body;
	}
	
	public String getBodyName()
	{
		return _bodyName;
	}
	public int getCollisionType()
	{
		return _collisionType;
	}
	public int getFilterList()
	{
		return _filterList;
	}
	public float getGravityScale()
	{
		return _gravityScale;
	}
	public String getIdBody()
	{
		return _idBody;
	}
	public String getIdDraw()
	{
		return _idDraw;
	}
	public String getIdImg()
	{
		return _idImg;
	}
	public float getLinearDamping()
	{
		return _linearDamping;
	}
	
	public Point getOffSetBrush()
	{
		return _offSetBrush;
	}

	public PointF getPos()
	{
		return _pos;
	}
	/**
	 * Reads the _posPrevious field, the same field that setPosCurrent writes.
	 */
	public PointF getPosCurrent()
	{
		return _posPrevious;
	}
	public PointF getPosOrigin()
	{
		return _posOrigin;
	}
	
	public float getPreviousAngle()
	{
		return _previousAngle;
	}
	

	/**
	 * Returns the live list, not a copy, so adding or removing through it changes this body's
	 * shapes.
	 */
	public List<PhysicsShape> getShapeList()
	{
		return _shapeList;
	}
	public Point getSize()
	{
		return _size;
	}
	
	public boolean isBullet()
	{
		return _isBullet;
	}
	public boolean isDraggable()
	{
		return _isDraggable;
	}
	
	public boolean isDropable()
	{
		return _isDropable;
	}
	
	
	public boolean isEnable()
	{
		return _isEnable;
	}
	
	public boolean isFixedRot()
	{
		return _fixedRot;
	}
	
	public boolean isGestureEnd()
	{
		return _gestureEnd;
	}
	
	

	public boolean isInside()
	{
		return _isInside;
	}
	
	public boolean isStatic()
	{
		return _isStatic;
	}
	
	public boolean isWasEnable()
	{
		return _wasEnable;
	}
	
		

	public void setAngle( float angle )
	{
		this._angle = angle;
	}
	
	public void setBody(Body body)
	{
		this._body = body;
	}
	public void setBodyName(String bodyName)
	{
		this._bodyName = bodyName;
	}
	
	
	
	public void setBullet( boolean bullet )
	{
		this._isBullet = bullet;
	}
	
	public void setCollisionType( int collision )
	{
		this._collisionType = collision;
	}
	public void setDraggable( boolean draggable )
	{
		this._isDraggable = draggable;
	}
	
	public void setDropable( boolean drop )
	{
		this._isDropable = drop;
	}
	
	
	public void setEnable( boolean enable )
	{
		this._isEnable = enable;
	}
	public void setFilterList( int filter )
	{
		this._filterList = filter;
	}
	public void setFixedRot( boolean rot )
	{
		this._fixedRot = rot;
	}	
	
	public void setGestureEnd( boolean end )
	{
		this._gestureEnd = end;
	}
	
	
	public void setGravityScale(float gravityScale)
	{
		this._gravityScale = gravityScale;
	}
	public void setIdBody(String idBody)
	{
		this._idBody = idBody;
	}
	public void setIdDraw(String idDraw)
	{
		this._idDraw = idDraw;
	}
	public void setIdImg(String idImg)
	{
		this._idImg = idImg;
	}
	
	public void setInside( boolean inside )
	{
		this._isInside = inside;
	}

	public void setLinearDamping( float linearDamp )
	{
		this._linearDamping = linearDamp;
	}
	
	public void setOffSetBrush( Point off )
	{
		this._offSetBrush = off;
	}
	

	/**
	 * Stores the given point itself, so later changes the caller makes to it show through getPos.
	 */
	public void setPos(PointF pos)
	{
		this._pos = pos;
	}
	
	public void setPosCurrent(PointF posP)
	{
		this._posPrevious = posP;
	}
	
	public void setPosOrigin(PointF posOr)
	{
		this._posOrigin = posOr;
	}
	
	public void setPreviousAngle( float previousAngle )
	{
		this._previousAngle = previousAngle;
	}
	
	
	
	/**
	 * Copies the argument before clearing, so passing this body's own list works. With
	 * setShapeList(getShapeList()) holding 3 shapes, the copy keeps 3, the clear empties the
	 * field, and addAll restores 3. A null argument throws from the ArrayList constructor before
	 * anything is cleared.
	 */
	public void setShapeList(List<PhysicsShape> shapes)
	{
		List<PhysicsShape> copy = new ArrayList<PhysicsShape>( shapes );
		if( this._shapeList.size() > 0 )
		{
			this._shapeList.clear();
		}
		this._shapeList.addAll(copy);
	}
	public void setSize(Point size)
	{
		this._size = size;
	}
	public void setStatic( boolean isStatic )
	{
		this._isStatic = isStatic;
	}


	public void setWasEnable( boolean wasEnable )
	{
		this._wasEnable = wasEnable;
	}

	@Override
	public String toString()
	{
		// Prints the body name and image id, each shown as null when unset.
		return "PhysicsBody[" + this.getBodyName() + ", " + this._idImg + "]";
	}
	
	
	
}
