/*
 * Shows a progress screen while an UnzipTask extracts a zip archive, then finishes with a result
 * for the caller. onCreate reads the paths and option from the launching intent, acquires a wake
 * lock, and registers the listener fields on the task before running it. The start and progress
 * listeners update the bar and text, and the complete, exception and cancel listeners each release
 * the wake lock, set a result and finish. The cancel button only asks the task to stop, and the
 * activity closes when the cancel listener fires.
 */
package com.ralvavan.zip;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ralvavan.events.EventArgs;
import com.ralvavan.events.GenericEvent;
import com.ralvavan.events.SimpleEvent;
import com.ralvavan.framework.R;
import com.ralvavan.tasks.SimpleProgress;
import com.ralvavan.utils.WakeLockManager;

public class UnzipActivity extends Activity implements View.OnClickListener
{
	public static final String EXTRA_TO_UNZIP_PATH = "ZipPath";
	public static final String EXTRA_TARGET_PATH = "targetPath";
	public static final String EXTRA_RESULT = "result";
	public static final String EXTRA_RESULT_ZIP_PATH = "ZipPathResult";
	public static final String EXTRA_OPT_KEEPTARGET = "keepTarget";
	public static final String EXTRA_RESULT_ERROR = "ResultError";

	private ProgressBar _progressBar;
	private TextView _progressTxt;
	private String _zipPath;
	private String _targetPath;
	private boolean _keepTarget;

	/**
	 * Created in onCreate, before any click can reach onClick.
	 */
	private UnzipTask _unzipTask;

	private void buildUI()
	{
		LayoutInflater inflaterMore = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout parent = (LinearLayout) inflaterMore.inflate(R.layout.progress_layout, null);

		_progressBar = (ProgressBar) parent.findViewById(R.id.progressBar1);
		// Stays indeterminate until startUnzipEvent switches it to a 0 to 100 bar.
		_progressBar.setIndeterminate(true);

		_progressTxt = (TextView) parent.findViewById(R.id.textView2);
		_progressTxt.setText(" ");

		Button cancelButton = (Button) parent.findViewById(R.id.cancelButton);
		cancelButton.setOnClickListener(this);

		setContentView(parent);
	}

	@Override
	public void onClick(View v)
	{
		// Only a clicked view whose tag reads "cancel" stops the task.
		if (v.getTag().toString().contentEquals("cancel"))
		{
			// Disabling the button stops repeated cancel requests while the task winds down.
			v.setEnabled(false);
			_unzipTask.cancel(true);
		}
	}

	/**
	 * Held in fields so the activity keeps a reference to each listener it passes to the addWeak
	 * methods.
	 */
	private SimpleEvent startUnzipEvent = new SimpleEvent()
	{
		@Override
		public void performed(Object param)
		{
			_progressBar.setIndeterminate(false);
			_progressBar.setMax(100);
			_progressTxt.setText("0 %");
		}
	};

	private GenericEvent<SimpleProgress> progressUnzipEvent = new GenericEvent<SimpleProgress>()
	{
		@Override
		public void performed(Object initiator, final EventArgs<SimpleProgress> simpleProgress)
		{
			// The event may arrive off the UI thread, so the views are changed in a Runnable
			// posted to it.
			runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{
					// The bar's max is 100, so a progress of 42 fills 42 of it and shows "42 %".
					_progressBar.setProgress(simpleProgress.getValue1().getProgress().intValue());
					_progressTxt.setText(simpleProgress.getValue1().getProgress() + " %");
				}
			});
		}
	};

	private GenericEvent<String> completeUnzipEvent = new GenericEvent<String>()
	{
		@Override
		public void performed(Object initiator, EventArgs<String> ev)
		{
			// DONE
			WakeLockManager.getInstance(UnzipActivity.this).releaseWakeLock();
			// Either path extra may be null if the launching intent did not supply it.
			Intent intentResult = new Intent();
			intentResult.putExtra(EXTRA_RESULT, _targetPath);
			intentResult.putExtra(EXTRA_RESULT_ZIP_PATH, _zipPath);
			// RESULT_OK
			setResult(RESULT_OK, intentResult);
			finish();
		}
	};

	private GenericEvent<Exception> exceptionUnzipEvent = new GenericEvent<Exception>()
	{
		@Override
		public void performed(Object initiator, final EventArgs<Exception> event)
		{
			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					WakeLockManager.getInstance(UnzipActivity.this).releaseWakeLock();
					Intent intentResult = new Intent();
					// Only the exception's message is passed back, and it may be null.
					intentResult.putExtra(EXTRA_RESULT_ERROR, event.getValue1().getMessage());
					// RESULT_CANCELED
					setResult(RESULT_CANCELED, intentResult);
					finish();
				}
			});
		}
	};

	private SimpleEvent cancelUnzipEvent = new SimpleEvent()
	{
		@Override
		public void performed(Object param)
		{

			runOnUiThread(new Runnable()
			{

				@Override
				public void run()
				{
					WakeLockManager.getInstance(UnzipActivity.this).releaseWakeLock();
					// RESULT_CANCELED
					setResult(RESULT_CANCELED);
					finish();

				}
			});
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setTitle(R.string.utils_extracting);

		Bundle extra = getIntent().getExtras();
		_zipPath = extra.getString(EXTRA_TO_UNZIP_PATH);
		_targetPath = extra.getString(EXTRA_TARGET_PATH);
		// Defaults to false when the caller omits the option.
		_keepTarget = extra.getBoolean(EXTRA_OPT_KEEPTARGET, false);

		buildUI();
		// Released again in the complete, exception and cancel listeners.
		WakeLockManager.getInstance(this.getApplicationContext()).acquireWakeLock();

		_unzipTask = new UnzipTask(this.getApplicationContext(), _zipPath, _targetPath, false, _keepTarget);
		_unzipTask.addWeakCancelListener(cancelUnzipEvent);
		_unzipTask.addWeakExceptionListener(exceptionUnzipEvent);
		_unzipTask.addWeakStartListener(startUnzipEvent);
		_unzipTask.addWeakProgressListener(progressUnzipEvent);
		_unzipTask.addWeakCompleteListener(completeUnzipEvent);
		_unzipTask.execute();

	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}
}
