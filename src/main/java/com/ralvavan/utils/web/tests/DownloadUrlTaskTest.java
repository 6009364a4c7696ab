/*
 * Instrumentation tests for DownloadUrlTask, which downloads a remote file into the app cache
 * directory. setUp deletes any earlier file, resets three flags, builds a new task and registers
 * complete, cancel, progress and exception listeners; the exception listener fails the test. Each
 * test starts the task with execute, waits with get, then sleeps briefly so listener callbacks
 * have time to set their flags before the assertions run.
 */
package com.ralvavan.utils.web.tests;

import android.test.InstrumentationTestCase;
import android.util.Log;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.utils.web.DownloadUrlTask;

import java.io.File;
import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import junit.framework.Assert;

public class DownloadUrlTaskTest extends InstrumentationTestCase
{
	private final String URL = "http://files.example/httpapi/file/907a1eb0d5fa6f4f39c91eb56a082a70/complete.zave";
	
	private DownloadUrlTask _task;
	private String _destPath;
	private File _destFile;
	
	/**
	 * Set inside listener callbacks and read by the test methods.
	 */
	private AtomicBoolean _completeListenerCalled;
	private AtomicBoolean _progressListenerCalled;
	private AtomicBoolean _cancelListenerCalled;
	
	/**
	 * The task only holds its listeners weakly, so the test keeps them reachable here.
	 */
	private GenericEvent<String> _completeListener;
	private SimpleEvent _cancelListener;
	private GenericEvent<SimpleProgress> _progressListener;
	private GenericEvent<Exception> _exceptionListener;
	
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The file is deleted first so that the existence check in testDownload reflects only this
		// run.
		_destPath =  this.getInstrumentation().getContext().getCacheDir().toString() + File.separator + "toto.zave";
		_destFile = new File(_destPath);
		if (_destFile.exists()) {
			_destFile.delete();
		}
		_completeListenerCalled = new AtomicBoolean(false);
		_progressListenerCalled = new AtomicBoolean(false);
		_cancelListenerCalled = new AtomicBoolean(false);
		_task = new DownloadUrlTask(getInstrumentation().getContext(), URL, _destPath);
		_task.addWeakCompleteListener(_completeListener = new GenericEvent<String>() {
			@Override
			public void performed(Object sender, EventArgs<String> args) {
				Log.e("Test", "Complete");
				_completeListenerCalled.set(true);
			}
		});		
		_task.addWeakCancelListener(_cancelListener = new SimpleEvent() {
			@Override
			public void performed(Object sender) {
				Log.e("Test", "Canceled");
				_cancelListenerCalled.set(true);
			}
		});
		_task.addWeakProgressListener(_progressListener = new GenericEvent<SimpleProgress>() {
			@Override
			public void performed(Object sender, EventArgs<SimpleProgress> args) {
				Log.e("Test", "Progress: " + args.getValue1().getProgress());
				_progressListenerCalled.set(true);
			}
		});
		_task.addWeakExceptionListener(_exceptionListener = new GenericEvent<Exception>() {
			
			@Override
			public void performed(Object sender, EventArgs<Exception> args) {
				args.getValue1().printStackTrace();
				// Any reported exception fails the test.
				Assert.assertTrue(false);
			}
		});
	}


	public void testCancelDownload() throws Exception {
		_task.execute();
		// Waits five seconds so the task is running when it is cancelled.
		Thread.sleep(5000);
		_task.cancel(true);
		
		try {
			// After cancel, get throws CancellationException, which is ignored; cancellation is
			// judged only by the listener flag.
			_task.get();
		} catch (CancellationException e) {
		}
		Thread.sleep(500);
		assertTrue(_cancelListenerCalled.get());
	}
	
	public void testDownload() throws Exception {
		_task.execute();
		// Blocks until the task finishes.
		_task.get();
		Thread.sleep(500);
		assertTrue(_progressListenerCalled.get());
		assertTrue(_completeListenerCalled.get());
		assertTrue(_destFile.exists());
	}
}
