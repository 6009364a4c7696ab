package com.ralvavan.tasks;

/**
 * Class which contains the overall progression of the processus.
 *
 */
public class GlobalProgress
{
	Object _taskProgress;

	double	_progress = 0;
	int		_max = 0;
	int		_nbTotalTasks = 0;
	int		_nbFinishedTasks = 0;

	public void addGlobalProgress(double percent)
	{
		int size = size();

		// The sum is capped at size: with size 5, progress 4.5 plus 1 gives 5.
		if(_progress + percent < size)
		{
			_progress += percent;
		}
		else
		{
			_progress = size;
		}
	}

	public double getGlobalProgress()
	{
		return _progress;
	}

    /**
     * @return the object which contains the last value that has been sent.
     */
	public Object getProgress()
	{
		return _taskProgress;
	}

	public void setGlobalProgress(int percent)
	{
		int size = size();

		if(percent < size)
		{
			_progress = percent;
		}
		else
		{
			_progress = size;
		}
	}

	public void setSize(int max)
	{
		_max = max;
	}

	/**
	 * A max of 0 falls back to the total task count, so setSize(0) restores that default.
	 */
	public int size()
	{
		return (_max == 0) ? _nbTotalTasks : _max;
	}
}
