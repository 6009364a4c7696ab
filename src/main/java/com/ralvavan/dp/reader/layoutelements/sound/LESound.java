/*
 * A media layout element that plays an audio source or records from the microphone, with a 32dp
 * media controller bar across its top. Playback uses a MediaPlayer that loadMedia builds on the
 * handler. onPrepared marks it ready, applies any pending seek, and starts it at once or after the
 * autoplay delay. A recording is written to a per-element 3GP file. Stopping the recording reloads
 * that file for playback, and getSourceFile prefers it over the description's source. Channel
 * access is subscribed before playing or recording, and released on pause, error, reset and
 * unload.
 */
package com.ralvavan.dp.reader.layoutelements.sound;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.visitor.LESoundVisitor;
import com.ralvavan.dp.reader.layoutelements.visitor.LayoutElementVisitor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.layoutelements.LESoundDescription;
import com.ralvavan.dp.reader.persistance.Persistor;
import com.ralvavan.framework.utils.view.Pixels;
import com.ralvavan.utils.media.MediaControllerView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Layout element supporting audio format
 */
public class LESound extends LayoutElementMedia<LESoundDescription> implements
		MediaControllerView.MediaPlayerViewListener, MediaPlayer.OnBufferingUpdateListener,
		MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnInfoListener, MediaPlayer.OnErrorListener {

	/**
	 * Values of _currentState. INDETERMINATE is set by initialize, by destroy and by the load and
	 * record failure paths.
	 */
	protected static final int STATE_INDETERMINATE = 0;

	protected static final int STATE_RECORD = 1;

	protected static final int STATE_PLAY = 2;

	/**
	 * Set by stopRecording while the finished recording is reloaded for playback.
	 */
	protected static final int STATE_WAIT = 3;

	/**
	 * Non-null only from a successful or attempted startRecording until stopRecording releases it.
	 */
	protected MediaRecorder _recorder;
	protected MediaControllerView _mediaControllerView;

	/**
	 * Replaced on every loadMedia run, and nulled by releaseMediaPlayer.
	 */
	protected MediaPlayer _mediaPlayer;

	/**
	 * The duration, position and playing getters return 0 or false until this is set in
	 * onPrepared; initialize and onError clear it.
	 */
	protected boolean _mediaPlayerPrepared;

	/**
	 * False while a seek or buffering is in progress; seekMediaTo ignores requests until
	 * onSeekComplete or MEDIA_INFO_BUFFERING_END sets it back.
	 */
	protected boolean _isSeekReady;
	/**
	 * Reset to true on each load, and cleared when the player reports MEDIA_INFO_NOT_SEEKABLE.
	 */
	protected boolean _isSeekable;

	/**
	 * Lets startMedia resume the existing player instead of reloading; cleared by initialize, by
	 * failures and by deleteRecord.
	 */
	protected boolean _isMediaLoaded;

	/**
	 * Set only when an activity pause interrupted playback, so onActivityResume knows to restart.
	 */
	protected boolean _isPauseActivated;

	/**
	 * Position in milliseconds that onPrepared seeks to when it is greater than 0; filled by
	 * goToMedia before preparation and by onActivityPause.
	 */
	protected int _forceSeekTo;

	protected int _currentState;

	/**
	 * Kept open while the player reads through its descriptor; closed on the next load and by
	 * destroy.
	 */
	protected FileInputStream _inputStream;

	protected int _currentBufferPercent;

	/**
	 * Instantiate layout element
	 * 
	 * @param context
	 *            android context
	 */
	public LESound(Context context) {
		super(context);
		initialize();
		// The minimum height matches the controller bar, so the bar is never clipped by default.
		setMinimumHeight(Pixels.convertDipsToPixels(32));

		_mediaControllerView = new MediaControllerView(getContext(), false);
		_mediaControllerView.setAlwaysShown(true);
		_mediaControllerView.setMediaPlayer(this);
		_mediaControllerView.setVisibility(View.VISIBLE);
		addView(_mediaControllerView, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				Pixels.convertDipsToPixels(32), Gravity.TOP));
	}

	@Override
	public void accept(LayoutElementVisitor aVisitor) {
		if (aVisitor instanceof LESoundVisitor) {
			((LESoundVisitor) aVisitor).visit(this);
		} else {
			super.accept(aVisitor);
		}
	}

	/**
	 * One recording per element: an ID of "a1" gives <persistence folder>/LESoundRecorder_a1.3gp,
	 * which startRecording overwrites.
	 */
	protected String buildRecordPath() {
		return Persistor.getInstance().getPersistanceFolderPath()
				+ File.separator + "LESoundRecorder_"
				+ _layoutElementDescription.getID() + ".3gp";
	}

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	@Override
	public void cancelLoading() {
		return;
	}

	/**
	 * Delete record
	 */
	public void deleteRecord() {
		// While recording, this stops first and then recurses once; the recursion ends because
		// stopRecording leaves the state at STATE_WAIT.
		if (_currentState != STATE_RECORD) {

			File record = new File(buildRecordPath());

			if (record.exists()) {
				record.delete();
				// The loaded flag is cleared only when a file was actually removed.
				_isMediaLoaded = false;
			}

			if (_mediaPlayer != null)
				_mediaPlayer.stop();

			_mediaControllerView.forceUpdate();
		} else {
			stopRecording();
			deleteRecord();
		}

		_mediaControllerView.setVisibility(View.INVISIBLE);

	}

	@Override
	public void destroy() {
		// Detaches the controller and closes the stream, but does not release the MediaPlayer;
		// onUnload and resetMedia do that.
		_currentState = STATE_INDETERMINATE;
		_mediaControllerView.setMediaPlayer(null);

		if (_inputStream != null) {
			try {
				_inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			_inputStream = null;
		}
	}

	

	@Override
	public LayoutElementEventWellListener<?> getEventWellListener() {
		return null;
	}

	@Override
	public int getMediaBufferPercentage() {
		return _mediaPlayerPrepared ? _currentBufferPercent : 0;
	}

	@Override
	public int getMediaCurrentPosition() {
		return _mediaPlayerPrepared ? _mediaPlayer.getCurrentPosition() : 0;
	}

	@Override
	public int getMediaDuration() {
		return _mediaPlayerPrepared ? _mediaPlayer.getDuration() : 0;
	}

	/**
	 * Only available for recording
	 */
	@Override
	public int getMediaSignalValue() {
		// Reads the recorder's peak amplitude, and only while recording, so the controller can
		// show a level.
		return (_recorder != null && isMediaRecording()) ? _recorder
				.getMaxAmplitude() : 0;
	}

	@Override
	public float getProgress() {
		if (_mediaPlayer == null)
			return 0;

		// Adding 1 to both terms avoids dividing by zero. Position 0 with duration 0 gives 1.0,
		// and position 4999 of 10000 gives 5000/10001, about 0.5.
		return (_mediaPlayer.getCurrentPosition() + 1f)
				/ (_mediaPlayer.getDuration() + 1f);
	}

	protected String getSourceFile() {
		String recordPath = buildRecordPath();
		File record = new File(recordPath);

		// An existing recording takes priority over the description's source file
		if (!record.exists() && _layoutElementDescription != null
				&& _layoutElementDescription.getFileSource() != null
				&& _layoutElementDescription.getFileSource()
						.getAbsoluteFilePath() != null) {
			recordPath = _layoutElementDescription.getFileSource()
					.getAbsoluteFilePath();
		}

		return recordPath;
	}

	@Override
	public void goToMedia(int time) {
		// Before preparation the time is only stored, and onPrepared applies it.
		if (_mediaPlayerPrepared)
			seekMediaTo(time);
		else {
			_forceSeekTo = time;
		}
	}

	public void initialize() {
		_isPauseActivated = false;
		_mediaPlayerPrepared = false;
		_isMediaLoaded = false;
		_forceSeekTo = 0;

		_currentState = STATE_INDETERMINATE;

		setAllowedStart(false);
	}

	@Override
	public boolean isMediaPlaying() {
		return _mediaPlayerPrepared ? _mediaPlayer.isPlaying() : false;
	}

	@Override
	public boolean isMediaRecording() {
		return _currentState == STATE_RECORD;
	}

	/**
	 * Load media if not already loaded
	 * 
	 * @param path
	 *            sound source file path
	 * @param startWhenReady
	 *            whether to start the sound once ready
	 */
	public void loadMedia(final String path, final boolean startWhenReady) {
		// The body runs later on the handler, so the flags set inside are not visible to the
		// caller on return.
		_handler.post(new Runnable() {

			@Override
			public void run() {
				_isSeekable = true;
				// Set before preparing, so a startMedia call arriving meanwhile does not start a
				// second load.
				_isMediaLoaded = true;

				subscribeChannelAccess(
						_layoutElementDescription.getChannel(), LESound.this);

				try {
					// The previous player is released before it is replaced.
					if (_mediaPlayer != null)
						_mediaPlayer.release();
					_mediaPlayer = new MediaPlayer();
					_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

					_mediaPlayer
							.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

								public void onPrepared(MediaPlayer mediaplayer) {
									LESound.this.onPrepared(mediaplayer,
											startWhenReady);
								}
							});
					_mediaPlayer.setOnCompletionListener(LESound.this);
					_mediaPlayer.setOnErrorListener(LESound.this);

					_mediaPlayer.setLooping(_layoutElementDescription.isLoop());
					_mediaControllerView.setCaption(_layoutElementDescription
							.getCaption());

					if (_inputStream != null) {
						try {
							_inputStream.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					_inputStream = null;

					// HTTP URLs go straight to the player, and URIs with no path go through the
					// application context. Existing files under the app's files directory are
					// opened here and passed by descriptor. Any other path is passed as a URI.
					if (path.startsWith("http://")) {
						_mediaPlayer.setDataSource(path);
					} else {
						Uri uri = Uri.parse(path);

						if (uri.getPath() == null) {
							_mediaPlayer.setDataSource(getContext()
									.getApplicationContext(), uri);
						} else {
							File f = new File(path);
							if (f.exists()
									&& f.getAbsolutePath().startsWith(
											getContext().getFilesDir()
													.getAbsolutePath())) {
								_inputStream = new FileInputStream(f);
								_mediaPlayer.setDataSource(_inputStream.getFD());
							} else {
								_mediaPlayer.setDataSource(getContext()
										.getApplicationContext(), uri);
							}
						}
					}

					// Blocks until the source is ready or throws; every exception from building
					// the player lands in the catch below.
					_mediaPlayer.prepare();
				} catch (Exception e) {

					// Shows the unreadable-file caption, then onError resets the element and
					// reports completion.
					_mediaControllerView.setCaption(getContext()
							.getResources().getString(
									R.string.afdpreaderengine_cant_read_file));
					_mediaControllerView.setAlwaysShown(false);
					_mediaControllerView.setVisibility(View.VISIBLE);
					_mediaControllerView.show();
					_isMediaLoaded = false;

					_currentState = STATE_INDETERMINATE;
					e.printStackTrace();
					onError(_mediaPlayer, 0, 0);
				}
			}
		});
	}

	/**
	 * Does nothing until prepared. Channel access is re-subscribed because onMediaPaused drops it.
	 */
	public void mediaStarted() {
		if (_mediaPlayerPrepared) {
			if (!isChannelAccessSubscribed(_layoutElementDescription.getChannel(),
					this)) {
				subscribeChannelAccess(
						_layoutElementDescription.getChannel(), this);
			}

			_mediaPlayer.start();
			_mediaControllerView.forceUpdate();
			performStarted();
		}
	}

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		// Cancels a pending autoplay start so playback does not begin while the activity is
		// paused.
		removeCallbacks(playDelayedRunnable);

		if (isMediaPlaying()) {
			// The position is kept and the same player is restarted in onActivityResume.
			_forceSeekTo = _mediaPlayer.getCurrentPosition();
			_mediaPlayer.pause();
			_isPauseActivated = true;
			performPaused();
		}

		if (isMediaRecording()) {
			stopRecording();
		}
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		if (_isPauseActivated) {
			_mediaPlayer.start();
			_mediaControllerView.forceUpdate();
			performStarted();

			_isPauseActivated = false;
		}

	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int buffer) {
		_currentBufferPercent = buffer;
	}

	@Override
	protected long onComputeMemorySize() {
		return 0;
	}

	@Override
	public void onDestroy() {
		return;
	}

	/**
	 * Serves as the player's error listener and is also called directly by loadMedia's catch. The
	 * reset runs on the UI thread, while completion is reported right away. Returning true tells
	 * MediaPlayer the error is handled, so it does not invoke its own completion listener as well.
	 */
	public boolean onError(MediaPlayer mp, final int what, final int extra) {
		Log.e("LESound", "onError : " + what + ", " + extra);
		((Activity) getContext()).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				unsubscribeChannelAccess(_layoutElementDescription.getChannel(), LESound.this);
				_mediaPlayerPrepared = false;
				_forceSeekTo = 0;
				resetMedia();
		}});

		onCompletion(_mediaPlayer);
		return true;
	}

	/**
	 * Buffering start and end toggle seek readiness, and a non-seekable report disables seeking
	 * for this load.
	 */
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		boolean handled = false;

		if (what == MediaPlayer.MEDIA_INFO_NOT_SEEKABLE) {
			_isSeekable = false;
			handled = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			_isSeekReady = false;
			handled = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			_isSeekReady = true;
			handled = true;
		}

		return handled;
	}

	@Override
	public void onLoad() {
		return;
	}

	@Override
	public void onMediaPaused() {
		// Access is released even when the player was never prepared.
		unsubscribeChannelAccess(_layoutElementDescription.getChannel(),
				this);

		if (_mediaPlayerPrepared) {
			_mediaPlayer.pause();
			performPaused();
		}
	}

	@Override
	public void onMediaStarted() {
		startMedia();
	}

	@Override
	public void onParentVisibleRectChange(Constants.Rect visibleRect,
			Constants.Rect crossableRect) {
		return;
	}

	@Override
	public void onPause() {
		if (isMediaPlaying()) {
			_mediaPlayer.pause();
			performPaused();
		}

		if (isMediaRecording()) {
			stopRecording();
		}
	}

	@Override
	public void onPreload() {
		// Reported as loaded immediately, because the media is only opened on start.
		setLoadContentState(Status.LoadState.Loaded);
		return;
	}
	
	public void onPrepared(MediaPlayer mediaplayer, boolean startWhenReady) {
		// Must be set before getMediaDuration, which returns 0 while unprepared.
		_mediaPlayerPrepared = true;
		// Kept for the PLAY, PAUSE and COMPLETE statements, including after the player is
		// released.
		_durationAfterPreparation = getMediaDuration();
		mediaplayer.setOnBufferingUpdateListener(this);
		mediaplayer.setOnSeekCompleteListener(this);
		mediaplayer.setOnInfoListener(this);
		mediaplayer.setLooping(_layoutElementDescription.isLoop());

		// A pending seek keeps seekMediaTo blocked until onSeekComplete fires.
		if (_forceSeekTo > 0) {
			_isSeekReady = false;
			_mediaPlayer.seekTo(_forceSeekTo);
		} else {
			_isSeekReady = true;
		}

		if (startWhenReady) {

			if (!isChannelAccessSubscribed(_layoutElementDescription.getChannel(),
					this)) {
				subscribeChannelAccess(
						_layoutElementDescription.getChannel(), this);
			}

			if (_layoutElementDescription.isAutoPlay()) {
				// Autoplay defers the start by the description's delay in milliseconds;
				// onActivityPause can cancel it.
				postDelayed(playDelayedRunnable,
						_layoutElementDescription.getAutoPlayDelay());
			} else {
				_mediaPlayer.start();
				performStarted();
			}

			// With autoplay, the content is marked as loaded as soon as the
			// player is prepared.
			if (_layoutElementDescription.isAutoPlay()) {
				setLoadContentState(Status.LoadState.Loaded);
			}
		}
		_mediaControllerView.forceUpdate();
	}

	Runnable playDelayedRunnable = new Runnable() {

		@Override
		public void run() {
			// The player may have been released or reset during the delay.
			if (_mediaPlayer != null && _mediaPlayerPrepared) {
				_mediaPlayer.start();
				performStarted();
			}

		}
	};

	public void onSeekComplete(MediaPlayer mediaplayer) {
		_isSeekReady = true;
	}

	/**
	 * Resizes the media controller to the element height, capped at 32dp.
	 */
	@Override
	protected void onSizeChanged(int width, int height, int oldwidth,
			int oldheight) {
		super.onSizeChanged(width, height, oldwidth, oldheight);

		// For example, a 20px-high element gets a 20px controller, while anything at or above 32dp
		// gets exactly 32dp.
		if (height < Pixels.convertDipsToPixels(32))
			_mediaControllerView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, height, Gravity.TOP));
		else
			_mediaControllerView.setLayoutParams(new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					Pixels.convertDipsToPixels(32), Gravity.TOP));

		_mediaControllerView.invalidate();
	}

	

	@Override
	public void onStart() {

		String sourceFile = getSourceFile();

		// The controller is shown when the source exists locally or is an http or ftp URL, and
		// hidden otherwise.
		if (new File(sourceFile).exists() || sourceFile.startsWith("http://")
				|| sourceFile.startsWith("ftp://")) {
			_mediaControllerView.setAlwaysShown(true);
			_mediaControllerView.setVisibility(View.VISIBLE);
		} else {
			_mediaControllerView.setAlwaysShown(false);
			_mediaControllerView.setVisibility(View.INVISIBLE);
		}

		if (_layoutElementDescription.isAutoPlay()) {

			// Autoplay loads with startWhenReady, and the posted performStarted reports the start
			// after this frame.
			loadMedia(getSourceFile(), true);

			post(new Runnable() {

				@Override
				public void run() {
					performStarted();
				}
			});
		}
	}

	@Override
	public void onUnload() {
		// Drops access, clears all flags, then stops and frees the player.
		unsubscribeChannelAccess(_layoutElementDescription.getChannel(), this);
		initialize();
		releaseMediaPlayer();
	}

	public void pauseMedia() {
		onMediaPaused();
	}

	@Override
	protected void performCompleted() {
		super.performCompleted();

		// Completion reports the prepared duration as both the position and the total.
		if (_mediaPlayer != null)
			sendStatement(MediaStatementEnum.COMPLETE, MediaTypeEnum.AUDIO,
					_durationAfterPreparation, _durationAfterPreparation);
	}

	@Override
	protected void performPaused() {
		super.performPaused();

		if (_mediaPlayer != null)
			sendStatement(MediaStatementEnum.PAUSE, MediaTypeEnum.AUDIO,
					_mediaPlayer.getCurrentPosition(), _durationAfterPreparation);
	}

	@Override
	protected void performStarted() {
		super.performStarted();

		if (_mediaPlayer != null)
			sendStatement(MediaStatementEnum.PLAY, MediaTypeEnum.AUDIO,
					_mediaPlayer.getCurrentPosition(), _durationAfterPreparation);
	}

	public void releaseMediaPlayer() {
		if (_mediaPlayer != null) {
			// The player is stopped before release.
			_mediaPlayer.stop();
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
	}

	public void resetMedia() {
		// Same teardown as onUnload, followed by a stopped notification.
		unsubscribeChannelAccess(_layoutElementDescription.getChannel(),
				this);
		initialize();
		releaseMediaPlayer();
		performStopped();
	}

	@Override
	public void seekMediaTo(int foward) {
		if (_mediaPlayerPrepared) {
			if (_isSeekReady) {
				if (_isSeekable) {
					_isSeekReady = false;
					_mediaPlayer.seekTo(foward);
				}
			}
		}
	}

	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		// Negative heights such as MATCH_PARENT and WRAP_CONTENT pass through; explicit heights
		// under 32dp are raised to 32dp.
		if (params.height >= 0
				&& params.height < Pixels.convertDipsToPixels(32))
			params.height = Pixels.convertDipsToPixels(32);

		super.setLayoutParams(params);
	}

	@Override
	public void startMedia() {
		if (_isMediaLoaded) {
			mediaStarted();
		} else {
			loadMedia(getSourceFile(), true);
		}
	}

	/**
	 * Start sound recording, only usable with microphone
	 */
	public void startRecording() {

		// Recording claims channel access just as playback does.
		if (!isChannelAccessSubscribed(_layoutElementDescription.getChannel(),
				this)) {
			subscribeChannelAccess(_layoutElementDescription.getChannel(), this);
		}

		if (_currentState != STATE_RECORD) {
			_mediaControllerView.setVisibility(View.VISIBLE);
			if (_mediaPlayer != null)
				_mediaPlayer.stop();

			_recorder = new MediaRecorder();
			File f = new File(buildRecordPath());
			// Any earlier recording is deleted before a new one is written to the same path.
			if (f.exists())
				f.delete();

			_recorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
			_recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			_recorder.setOutputFile(buildRecordPath());
			_recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
			try {
				_recorder.prepare();
				_mediaControllerView.setCaption(_layoutElementDescription
						.getCaption());
				_mediaControllerView.setAlwaysShown(true);
				_recorder.start();
				// The state becomes STATE_RECORD only after start succeeds; on IOException the
				// recorder is released and the error caption shown.
				_currentState = STATE_RECORD;
				_mediaControllerView.setRecorderBeginTime(System
						.currentTimeMillis());
				_mediaControllerView.forceUpdate();

			} catch (IOException e) {
				Log.e("LESoundRecorder", "compute() failed");
				_recorder.release();
				_recorder = null;

				_mediaControllerView.setCaption(getContext()
						.getResources().getString(
								R.string.afdpreaderengine_cant_read_file));
				_mediaControllerView.setAlwaysShown(false);
				_mediaControllerView.setVisibility(View.VISIBLE);
				_mediaControllerView.show();
				_isMediaLoaded = false;
				_currentState = STATE_INDETERMINATE;
				e.printStackTrace();
			}
		}
	}

	/**
	 * Stop the recording of audio
	 */
	public void stopRecording() {
		if (_currentState == STATE_RECORD) {
			_mediaControllerView.show();
			Log.e("LESoundRecorder", "STOPRECORD " + buildRecordPath());
			// The state leaves STATE_RECORD before stopping, and the new file is then loaded
			// without auto-start so it can be played back.
			_currentState = STATE_WAIT;
			_recorder.stop();
			_recorder.release();
			_recorder = null;
			loadMedia(buildRecordPath(), false);
			_mediaControllerView.setAlwaysShown(true);
			_mediaControllerView.setVisibility(View.VISIBLE);
		}

		_mediaControllerView.forceUpdate();
	}

	public void toggleMedia() {
		// Switches between pausing and starting based on the player's current state.
		if (isMediaPlaying()) {

			onMediaPaused();
		} else {
			startMedia();
		}
	}

	@Override
	public void updateBounds() {
		// Assumes FrameLayout params. The element is placed at the bounds' origin, with its height
		// kept at least 32dp.
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();

		params.width = (int) _bounds.size.width;
		params.height = Math.max((int) _bounds.size.height,
				Pixels.convertDipsToPixels(32));

		params.setMargins((int) _bounds.origin.x, (int) _bounds.origin.y, 0, 0);

		this.requestLayout();
	}
}
