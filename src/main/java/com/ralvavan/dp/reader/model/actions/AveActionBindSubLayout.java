package com.ralvavan.dp.reader.model.actions;

public class AveActionBindSubLayout extends AveActionDescription
{
	/** Id of the sublayout the target sublayout is bound to. */
	private String _targetToBindTo;

	public String getTargetToBindTo()
	{
		return _targetToBindTo;
	}

	public void setTargetToBindTo(String targetToBindTo)
	{
		_targetToBindTo = targetToBindTo;
	}

	public AveActionBindSubLayout()
	{
		super(SPECIAL_ACTION_BIND_SUBLAYOUT);
	}

	private static final long serialVersionUID = 1L;
}
