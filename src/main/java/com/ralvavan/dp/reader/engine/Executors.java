/*
 * Holds four process-wide executors: three single-thread executors for short, medium and long
 * tasks, and one multi-thread executor. Each getter recreates its executor lazily if release has
 * set it to null, so tasks can be queued again after a release.
 */
package com.ralvavan.dp.reader.engine;

import com.ralvavan.utils.os.IExecutor;
import com.ralvavan.utils.os.MultipleThreadExecutor;
import com.ralvavan.utils.os.SingleThreadExecutor;

public class Executors
{
	/**
	 * These are created eagerly at class load; the getters only rebuild them after release.
	 */
	protected static IExecutor _shortTaskExecutor = new SingleThreadExecutor();
	protected static IExecutor _mediumTaskExecutor = new SingleThreadExecutor();
	protected static IExecutor _longTaskExecutor = new SingleThreadExecutor();
	protected static IExecutor _multipleExecutor = new MultipleThreadExecutor();

	public static IExecutor getLongTaskExecutor()
	{
		if (_longTaskExecutor == null)
		{
			_longTaskExecutor = new SingleThreadExecutor();
		}

		return _longTaskExecutor;
	}

	public static IExecutor getMediumTaskExecutor()
	{
		if (_mediumTaskExecutor == null)
		{
			_mediumTaskExecutor = new SingleThreadExecutor();
		}

		return _mediumTaskExecutor;
	}

	public static IExecutor getMultipleExecutor()
	{
		if (_multipleExecutor == null)
		{
			_multipleExecutor = new MultipleThreadExecutor();
		}

		return _multipleExecutor;
	}

	public static IExecutor getShortTaskExecutor()
	{
		if (_shortTaskExecutor == null)
		{
			_shortTaskExecutor = new SingleThreadExecutor();
		}

		return _shortTaskExecutor;
	}

	/**
	 * Calls clear and then terminate on each executor that is not null. It then nulls all four
	 * fields, so the next getter call builds a new instance.
	 */
	public static void release()
	{
		if (_shortTaskExecutor != null)
		{
			_shortTaskExecutor.clear();
			_shortTaskExecutor.terminate();
		}

		if (_multipleExecutor != null)
		{
			_multipleExecutor.clear();
			_multipleExecutor.terminate();
		}

		if (_mediumTaskExecutor != null)
		{
			_mediumTaskExecutor.clear();
			_mediumTaskExecutor.terminate();
		}

		if (_longTaskExecutor != null)
		{
			_longTaskExecutor.clear();
			_longTaskExecutor.terminate();
		}

		_shortTaskExecutor = null;
		_multipleExecutor = null;
		_mediumTaskExecutor = null;
		_longTaskExecutor = null;
	}
}
