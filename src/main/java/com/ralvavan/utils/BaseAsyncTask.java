package com.ralvavan.utils;

import android.os.AsyncTask;

/**
 * Runs {@link android.os.AsyncTask} instances on {@link android.os.AsyncTask#THREAD_POOL_EXECUTOR}
 * instead of the default sequential execution.
 * 
 * Extend {@code BaseAsyncTask} instead of {@link android.os.AsyncTask} when tasks must run in parallel.
 * 
 * @param <Params> type of the parameters sent to the task.
 * @param <Progress> type of the progress units published during the background computation.
 * @param <Result> type of the result of the background computation.
 */
public abstract class BaseAsyncTask<Params, Progress, Result>
		extends AsyncTask<Params, Progress, Result> {

	/**
	 * Runs the task through {@link #submit} without parameters.
	 */
	@Deprecated
	public final void execute() {
		// A no-argument call resolves to this overload rather than AsyncTask's varargs execute, so
		// it also runs on the thread pool.
		submit((Params[]) null);
	}

	/**
	 * Executes the task on {@link android.os.AsyncTask#THREAD_POOL_EXECUTOR}.
	 * 
	 * @param params the parameters of the task.
	 */
	public final void submit(Params... params) {
		// AsyncTask rules still apply: call this from the main thread, and a task can only be run
		// once.
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				params);
	}

}
