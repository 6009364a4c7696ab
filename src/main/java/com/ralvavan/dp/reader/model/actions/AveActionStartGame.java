package com.ralvavan.dp.reader.model.actions;

/**
 * Start a game
 */
public class AveActionStartGame
	extends AveActionDescription
	implements IAveActionXML
{
	/** default version UID. */
	private static final long	serialVersionUID	= 1L;

	/** The time left. */
	private int					_timeLeft;

	/** The score. */
	private int					_score;

	/**
	 * Basic constructor.
	 */
	public AveActionStartGame()
	{
		super(812);
	}

	/**
	 * Get the time left.
	 * 
	 * @return
	 *         Return the time.
	 */
	public int getTimeLeft()
	{
		return _timeLeft;
	}

	/**
	 * Get the score.
	 * 
	 * @return
	 *         Return the score.
	 */
	public int getScore()
	{
		return _score;
	}

	/**
	 * Set the time left.
	 * 
	 * @param timeLeft
	 *        The time to set.
	 */
	public void setTimeLeft(int timeLeft)
	{
		_timeLeft = timeLeft;
	}

	/**
	 * Set the score.
	 * 
	 * @param score
	 *        The score to set.
	 */
	public void setScore(int score)
	{
		_score = score;
	}
	
	/**
	 * The XML is the same for every instance; the time left and score are not part of it.
	 */
	@Override
	public String getXML()
	{
		return "<action targetId='self' name='start' />";
	}

	@Override
	public String toString()
	{
		// Only here do the time left and score appear in a text form.
		return "(AveActionStartGame contentID:" + getContentID() + " timeLeft:" + _timeLeft + " score:" + _score + ")";
	}
}
