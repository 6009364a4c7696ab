package com.ralvavan.dp.reader.model.actions;

public class AveActionQuizEvent extends AveActionDescription
{
	/** Id of the layout element (the quiz's button) that raised the event. */
	private String _buttonQuizId;

	public String getButtonQuizId()
	{
		return _buttonQuizId;
	}

	public AveActionQuizEvent(String quizEventLEID)
	{
		super(SPECIAL_ACTION_QUIZ_EVENT);
		_buttonQuizId = quizEventLEID;
	}

	private static final long serialVersionUID = 1L;
}
