/*
 * Action of type ACTION_TYPE_HIDEELEMENT that sets a target to displayed, hidden or toggled, with
 * a persistence flag and a fade duration.
 */
package com.ralvavan.dp.reader.model.actions;

import android.text.TextUtils;

public class AveActionHideElement extends AveActionDescription
{
	public static final int HIDDEN_STATE_DISPLAYED = 0;
	public static final int HIDDEN_STATE_HIDDEN = 1;
	public static final int HIDDEN_STATE_TOGGLED = 2;

	/**
	 * Holds one of the HIDDEN_STATE_ values; it starts at 0, which is HIDDEN_STATE_DISPLAYED, and
	 * setHidden accepts any int.
	 */
	private int _hidden;
	private boolean _persistent;
	private float _fadeDuration;

	public AveActionHideElement()
	{
		super(AveActionDescription.ACTION_TYPE_HIDEELEMENT);
		_persistent = true;
	}

	public float getFadeDuration()
	{
		return _fadeDuration;
	}

	public int getHidden()
	{
		return _hidden;
	}

	public boolean isPersistent()
	{
		return _persistent;
	}

	/**
	 * Stores the argument times 1000, so 0.5 becomes 500. getFadeDuration returns the scaled
	 * value, so passing that value back in would scale it again.
	 */
	public void setFadeDuration(float fadeDuration)
	{
		_fadeDuration = fadeDuration * 1000;
	}

	public void setHidden(int hidden)
	{
		_hidden = hidden;
	}

	public void setPersistent(boolean isPersistent)
	{
		_persistent = isPersistent;
	}

	@Override
	public String toString()
	{
		String targetID = this.getContentID();
		// TextUtils.isEmpty is true for null or "", and in that case the group ID is shown
		// instead.
		if (TextUtils.isEmpty(targetID))
			targetID = this.getGroupID();
		return "(AveActionHideElement contentID:" + targetID + " hidden:" + _hidden + ")";
	}

	private static final long serialVersionUID = -3866174395133362035L;
}
