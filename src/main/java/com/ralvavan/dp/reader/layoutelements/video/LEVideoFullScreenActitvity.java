/*
 * Shows a video full screen and reports its playback to a reader context, then hands the playback
 * state back to the activity that started it. onCreate reads a serialized video description from
 * the intent and the reader context from a registry of extras keyed by this class; it finishes if
 * no context is registered. Play, pause and leave events are sent with a numeric code, the
 * description and the current progress, but only while a context is set. While the activity exists
 * it is also the process-wide default handler for uncaught exceptions, and onDestroy puts the
 * previous handler back.
 */
package com.ralvavan.dp.reader.layoutelements.video;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.ralvavan.dp.reader.model.layoutelements.LEVideoDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.utils.ActivityExtraReference;
import com.ralvavan.utils.media.VideoActivity;

/**
 * This activity displays a video On FullScreen
 */
public class LEVideoFullScreenActitvity extends VideoActivity implements
		Thread.UncaughtExceptionHandler {

	public final static String EXTRA_DESCRIPTION = "ExtraDescription";
	/**
	 * Not read within this class.
	 */
	public final static int REQUEST_CODE_LEVIDEO = 5113;

    private LEVideoDescription _layoutElementDescription;
    private AVEReaderContext _aveReaderContext;

    /**
     * The default handler that was in place before onCreate, kept so onDestroy can restore it and
     * uncaughtException can pass the error on.
     */
    private Thread.UncaughtExceptionHandler _previousUncaughtExceptionHandler;

    @Override
    protected void backWithResult(boolean userExit) {

        // A user exit returns RESULT_CANCELED with no data, so the caller gets no position to
        // restore.
        if(userExit){
            setResult(Activity.RESULT_CANCELED);
        }
        else {

            Intent resultIntent = new Intent();
            // The extras use literal keys, so the receiving side must read the same
            // "resultPosition" and "resultIsPlaying" strings.
            resultIntent.putExtra("resultPosition", _videoView.getCurrentPosition());
            resultIntent.putExtra("resultIsPlaying", _videoView.isPlaying());
            resultIntent.putExtra(EXTRA_DESCRIPTION, _layoutElementDescription);
            setResult(Activity.RESULT_OK, resultIntent);
        }

        // setResult runs before finish, so the result is set before the activity closes.
        finish();

    }

	@Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Detects uncaught exceptions and closes the activity if a problem occurs
        _previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The default handler applies to every thread in the process, not only this activity's,
        // until onDestroy restores the previous one.
        Thread.setDefaultUncaughtExceptionHandler(this);

        if(getIntent() != null) {
            // Stays null if the intent has no such extra.
            _layoutElementDescription = (LEVideoDescription) getIntent().getSerializableExtra(EXTRA_DESCRIPTION);
        }

        // The first registered extra must be an AVEReaderContext, or the cast throws.
        Object[] extras = ActivityExtraReference.getInstance().getExtras(LEVideoFullScreenActitvity.class);
        if (extras != null && extras.length > 0) {
            _aveReaderContext = (AVEReaderContext) extras[0];
        }
        else {
            Log.e("LEPopupFSActivity", "ActivityExtraReference.getExtras returned null, you should pass some extras before calling that activity.");
            // finish does not stop onCreate from returning normally, so _aveReaderContext stays
            // null and the null checks in the media callbacks skip dispatching.
            finish();
        }

    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        Thread.setDefaultUncaughtExceptionHandler(_previousUncaughtExceptionHandler);

    }

	@Override
	public void onMediaPaused(){

		super.onMediaPaused();
        if(_aveReaderContext != null)
            EventBusUtils.dispatchLEEvent(_aveReaderContext, 1062, _layoutElementDescription, getProgress());

	}

	@Override
	public void onMediaStarted(){

		super.onMediaStarted();
		if(_aveReaderContext != null)
            EventBusUtils.dispatchLEEvent(_aveReaderContext, 1061, _layoutElementDescription, getProgress());

	}

	@Override
	protected void onPause(){

		// The event is sent before the base class handles the pause.
		if(_aveReaderContext != null)
            EventBusUtils.dispatchLEEvent(_aveReaderContext, 1063, _layoutElementDescription, getProgress());
		super.onPause();

	}

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {

        Log.d("UncaughtExceptionHandler", "Exciting on uncaught exception in thread " + thread.getId() + " : " + ex.getMessage() + ", the associated activity will be closed");
        ex.printStackTrace();
        // Closes the activity, then hands the exception to the handler that was the default
        // before, so that handler still runs.
        finish();
        _previousUncaughtExceptionHandler.uncaughtException(thread, ex);
    }

}
