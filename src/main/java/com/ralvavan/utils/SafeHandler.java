package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;

/**
 * Helpers to access to Handlers to protected them from crash if the thread does not have any message looper.
 */
public class SafeHandler
{

	/**
	 * The holder creates sInstance the first time getInstance touches it, and class initialization
	 * makes that creation thread-safe without locking.
	 */
	private static class SafeHandlerHolder
	{

		private static SafeHandler sInstance = new SafeHandler();
	}

	private Handler _handler;

	private SafeHandler()
	{
	}

	/**
	 * Synchronized singleton creation.
	 */
	public static SafeHandler getInstance()
	{
		return SafeHandlerHolder.sInstance;
	}

	/**
	 * Create a safe handler for the current thread.
	 */
	public Handler createHandler()
	{
		// A Handler needs a Looper, so threads without one fall back to the main looper.
		Looper l = Looper.myLooper();
		if (l == null)
		{
			l = Looper.getMainLooper();
		}

		return new Handler(l);
	}

	/**
	 * Create a safe Handler for the UI thread (main loop).
	 */
	public Handler createUIHandler()
	{
		return new Handler(Looper.getMainLooper());
	}

	/**
	 * Simple post helper for the UI Thread.
	 */
	synchronized public void post(Runnable process)
	{
		// On the main thread the runnable runs at once, synchronously, and is not queued.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			process.run();
		}
		else
		{
			if (_handler == null)
			{
				_handler = createUIHandler();
			}
			_handler.post(process);
		}
	}

	/**
	 * Lets a posting thread block until the runnable has run. _done is set in finally, so the
	 * waiter is released even if the runnable throws.
	 */
	private class WaitRunnable implements Runnable
	{
		Runnable _process;

		boolean _done;

		WaitRunnable(Runnable process)
		{
			_process = process;
		}

		boolean isDone()
		{
			return _done;
		}

		@Override
		public void run()
		{
			try
			{
				_process.run();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				synchronized (this)
				{
					_done = true;
					// The calling thread is waiting on 'this' monitor
					this.notifyAll();
				}
			}
		}
	}

	/**
	 * Post a runnable in the UI Thread, and wait until it is processed.
	 */
	public void postAndWait(Runnable process)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			process.run();
		}
		else
		{
			WaitRunnable runnable = new WaitRunnable(process);
			try
			{
				synchronized (this)
				{
					if (_handler == null)
					{
						_handler = createUIHandler();
					}
				}
				_handler.post(runnable);
				/*
				 * Wait for the UI Thread to process the runnable
				 */
				synchronized (runnable)
				{
					// The loop covers spurious wakeups and the case where the runnable finishes
					// before the wait starts.
					while (!runnable.isDone())
					{
						runnable.wait();
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Post a runnable in the UI Thread through a newly created handler, and wait until it is processed. If called from the UI Thread, the
	 * runnable is run directly.
	 */
	public void postAndWaitInUI(Runnable process)
	{
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			process.run();
		}
		else
		{
			WaitRunnable runnable = new WaitRunnable(process);
			try
			{
				// This uses a new handler each time, so removeCallbacks, which goes through
				// _handler, cannot remove runnables posted here.
				Handler handler = createUIHandler();
				handler.post(runnable);

				/*
				 * Wait for the UI Thread to process the runnable
				 */
				synchronized (runnable)
				{
					while (!runnable.isDone())
					{
						runnable.wait();
					}
				}
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	/**
	 * Removes the desired runnable from the message queue.
	 */
	public void removeCallbacks(Runnable process)
	{
		// Only reaches runnables queued through the shared _handler by post or postAndWait. There
		// is nothing to remove before the first such post.
		if (_handler != null)
		{
			_handler.removeCallbacks(process);
		}
	}
}
