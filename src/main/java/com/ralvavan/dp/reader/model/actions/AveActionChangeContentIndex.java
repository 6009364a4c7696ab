/*
 * Holds a target index and a step direction for a content-index change action; the direction
 * starts as NONE and the index as 0.
 */
package com.ralvavan.dp.reader.model.actions;

public class AveActionChangeContentIndex extends AveActionDescription
{
	public enum Direction
	{
		NONE, PREVIOUS, NEXT;

		/** 1 is previous, 2 is next, any other value none. */
		public static Direction fromInt(int value)
		{
			// For example, fromInt(2) gives NEXT, while 0, 3 or a negative value all fall back to
			// NONE.
			switch (value)
			{
				case 1:
					return PREVIOUS;
				case 2:
					return NEXT;
				default:
					return NONE;
			}
		}
	}

	private int _index;
	private Direction _direction = Direction.NONE;

	public int getIndex()
	{
		return _index;
	}

	public void setIndex(int index)
	{
		_index = index;
	}

	public Direction getDirection()
	{
		return _direction;
	}

	public void setDirection(Direction direction)
	{
		_direction = direction;
	}

	public AveActionChangeContentIndex()
	{
		super(ACTION_TYPE_CHANGECONTENTINDEX);
	}

	private static final long serialVersionUID = 1L;
}
