package com.ralvavan.dp.reader.model;

import com.google.gson.JsonObject;

/**
 * Model POJO class for highscores.
 */
public class Highscore implements Comparable<Highscore>
{

	
	private String _name;
	private long _score;

	/**
	 * Default constructor.
	 */
	public Highscore()
	{
	}

	/**
	 * Constructor.
	 * @param name the name of the user.
	 * @param score the associated score.
	 */
	public Highscore(String name, long score)
	{
		_name = name;
		_score = score;
	}

	@Override
	public int compareTo(Highscore another)
	{
		// Arguments are reversed so sorting puts the highest score first. For example, 80 sorts
		// before 50. Equal scores compare as 0.
		return Long.valueOf(another.getScore()).compareTo(_score);
	}

	/**
	 * Gets the highscore name.
	 * 
	 * @return the highscore name.
	 */
	public String getName()
	{
		return _name;
	}

	/**
	 * Gets the highscore score.
	 * 
	 * @return the highscore score.
	 */
	public long getScore()
	{
		return _score;
	}

	/**
	 * Sets the highscore name.
	 * 
	 * @param name The highscore name.
	 */
	public void setName(String name)
	{
		_name = name;
	}

	/**
	 * Sets the highscore score.
	 * 
	 * @param score The highscore score.
	 */
	public void setScore(long score)
	{
		_score = score;
	}

	/**
	 * Produces {"name": ..., "score": ...}. The score is written as a number, not a string.
	 */
	public JsonObject toJson()
	{
		JsonObject obj = new JsonObject();
		obj.addProperty("name", _name);
		obj.addProperty("score", _score);

		return obj;
	}
}
