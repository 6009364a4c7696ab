package com.ralvavan.dp.reader;

import android.content.Context;
import android.content.Intent;

import com.ralvavan.dp.reader.engine.IReaderFactory;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.tasks.Task;
import com.ralvavan.tasks.TaskInfo;

/**
 * A task to resolve the reader corresponding to a document. 
 * It does not start any activity. This is under the responsibility of the user.
 */
public class ReaderFactoryTask extends Task<String[], SimpleProgress, String[]> implements IReaderFactory.EventsListener<Intent>
{
	private Context _context;
	/**
	 * Receives the resolved intent; process() itself returns nothing useful.
	 */
	private TaskInfo _taskInfoTag;
	private IReaderFactory _factory;
	private Exception _resolutionException;

	/**
	 * The factory will be used to get the corresponding implementation and options to read the publication.
	 * Creates an instance to resolve the reader.
	 * 
	 * @param context Context used.
	 * @param path Path for which we want to determine the reader.
	 * @param androidHash Caller hash.
	 * @param issueId Issue id. 
	 * @param taskInfoTag Tag in a task info corresponding to the factory output.
	 */
	public ReaderFactoryTask(Context context, String path, String androidHash, String issueId, TaskInfo taskInfoTag)
	{
		_context = context;
		_taskInfoTag = taskInfoTag;
		_factory = new ReaderFactory(context, path);
		_factory.putExtraIntegrityInfo(androidHash, issueId);
		// Resolution counts for very little of the overall task progress.
		setProgressWeight(0.01);
	}

	@Override
	public void onDocTypeDeterminationException(Exception e)
	{
		_resolutionException = e;

		synchronized (_factory)
		{
			_factory.notify();
		}
	}

	@Override
	public void onDocTypeDetermined(Intent intentResolved)
	{
		// Magazine intents are redirected to the private reader activity; comic player targets
		// pass through unchanged.
		if (intentResolved.getComponent().getShortClassName().equals("com.ralvavan.dp.reader.ReaderActivity"))
		{
			intentResolved.setClassName(_context, "com.ralvavan.dp.reader.ReaderPrivateActivity");
		}
		_taskInfoTag.setIntentCompleted(intentResolved);

		synchronized (_factory)
		{
			_factory.notify();
		}
	}

	@Override
	protected String[] process(String[] param)
	{
		try
		{
			// start() is called while this thread holds the factory's monitor. The callbacks must
			// take the same monitor to notify, so they cannot notify before wait() has released
			// it.
			synchronized (_factory)
			{
				_factory.start(ReaderFactoryTask.this);
				_factory.wait();   // Wait for the factory listener to notify
			}

			// A detection failure is rethrown as is, so a FileNotFoundException leaves process()
			// without wrapping.
			if (_resolutionException != null)
			{
				throw _resolutionException;
			}
		}
		catch (Throwable e)
		{
			throw ReaderFactoryTask.<RuntimeException>sneakyThrow(e);
		}
		return null;
	}

	/**
	 * Rethrows the given throwable without wrapping it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast is unchecked after erasure, so the original throwable propagates even when it
		// is a checked exception.
		throw (T) thrown;
	}
}
