/*
 * Plays a sub-layout's audio track with MediaPlayer and reveals the items of its LEHighlight in
 * step with the description's time codes. onPrepared posts playDelayedRunnable, which starts the
 * player and sends the first SHOW_HIGHLIGHT message; the handler then re-sends itself, timed to
 * the next time code, until the index passes the end of the list. The player flags are shared by
 * the handler, the player callbacks and the start, pause, toggle and reset actions, and
 * releaseMediaPlayer clears them together. In PDF audio compat mode a tap picks a highlight and
 * its track instead of toggling playback.
 */
package com.ralvavan.dp.reader.layoutelements.karaoke;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LEMediaActionControl;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementMedia;
import com.ralvavan.dp.reader.layoutelements.pdf.LEPDF;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayout;
import com.ralvavan.dp.reader.layoutelements.sublayout.LESubLayoutEventWellListener;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEKaraokeDescription;
import com.ralvavan.dp.reader.sdk.AVEReaderContext;
import com.ralvavan.dp.reader.sdk.EventBusUtils;
import com.ralvavan.utils.SafeHandler;

import java.util.List;
import java.util.Map;

public class LEKaraoke extends LESubLayout implements LEMediaActionControl,
		MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener,
		MediaPlayer.OnPreparedListener, IGenActionExecutor<Map<String, String>> {

	public static final int SHOW_HIGHLIGHT = 0;
	public static final String HIGHLIGHT_INDEX = "highLightIndex";
	/**
	 * Lead time in milliseconds, read in onLoad: the current position plus this value is compared
	 * with each time code, so items appear this much ahead of their time code.
	 */
	private int _highLightApparitionDuration;
	private Message _karaokeMessage;
	private Bundle _karaokeBundle;
	private Handler _karaokeHandler;
	private MediaPlayer _mediaPlayer;
	private LEHighlight _highLightComponent;
	private boolean _isMediaPlayerPrepared;
	private boolean _isMediaLoaded;
	private boolean _isMediaEnded;
	private boolean _isMediaPaused;
	private boolean _isMediaPausedAfterActivityPause;
	/**
	 * -1 means no stored index; otherwise the highlight index the handler resumes from once
	 * playback is no longer paused, also set by a PDF compat tap to start at the tapped item.
	 */
	private int _highlightPositionAtPause = -1;
	/**
	 * Highest index the handler has shown, so the index never moves backwards; reset to 0 on
	 * completion and release.
	 */
	private int _previousHighlightPosition = 0;
	/**
	 * Track index that startMedia loads when nothing is loaded; changed only by a PDF compat tap.
	 */
	private int _currentAudioTrackID;

	public LEKaraoke(Context context) {
		super(context);
		_karaokeBundle = new Bundle();
		// new Handler() binds to the looper of whichever thread runs the runnable given to
		// SafeHandler.postAndWait.
		createKaraokeHandler();
	}

	@SuppressLint("HandlerLeak")
	private void createKaraokeHandler() {

		SafeHandler.getInstance().postAndWait(new Runnable() {

			@Override
			public void run() {
				_karaokeHandler = new Handler() {

					@Override
					public void handleMessage(Message msg) {
						if (msg.what == SHOW_HIGHLIGHT) {

							int index = 0;

							// Pick the highlight index to show, remembering it while paused
							// and resuming from it once playback continues
							if (!_isMediaPaused
									&& _highlightPositionAtPause == -1) {

								index = msg.getData().getInt(HIGHLIGHT_INDEX);

								// Example: the message carries 3 but 5 was already reached, so
								// index becomes 5.
								if (_previousHighlightPosition <= index) {
									_previousHighlightPosition = index;
								} else {
									index = _previousHighlightPosition;
								}

							} else if (_isMediaPaused
									&& _highlightPositionAtPause == -1) {
								// First tick while paused stores the requested index; index stays
								// 0 for this pass.
								_highlightPositionAtPause = msg.getData()
										.getInt(HIGHLIGHT_INDEX);
							} else if (!_isMediaPaused
									&& _highlightPositionAtPause != -1) {
								// Playback resumed after a pause or tap: continue from the stored
								// index and clear the marker.
								index = _highlightPositionAtPause;
								_highlightPositionAtPause = -1;
							} else {
								index = _highlightPositionAtPause;
							}

							_karaokeMessage = _karaokeHandler
									.obtainMessage(SHOW_HIGHLIGHT);

							// The item is shown only while playing and when its time code is due;
							// the next message then asks for index + 1, otherwise the same index
							// is retried. Example: lead 200, position 900, time code 1000 gives
							// 1100 >= 1000, so item 2 shows and 3 is queued.
							if (_mediaPlayer != null
									&& !_isMediaPaused
									&& canShowHighLigh(_mediaPlayer
											.getCurrentPosition()
											+ _highLightApparitionDuration,
											index)) {

								_karaokeBundle.putInt(HIGHLIGHT_INDEX,
										index + 1);
								_highLightComponent.setItemAtVisible(index);

							} else {

								_karaokeBundle.putInt(HIGHLIGHT_INDEX, index);

							}

							_karaokeMessage.setData(_karaokeBundle);

							// The loop stops once index reaches the number of time codes. The
							// delay is the time code minus position plus lead, e.g. 1500 - (900 +
							// 200) = 400 ms.
							if (_mediaPlayer != null
									&& ((LEKaraokeDescription) _layoutElementDescription)
											.getHighlightTimes().size() > index
									&& index >= 0) {
								_karaokeHandler.sendMessageDelayed(
										_karaokeMessage,
										getTimeDifference(
												_mediaPlayer
														.getCurrentPosition()
														+ _highLightApparitionDuration,
												index));
							}
						}
					}
				};
			}
		});

	}

	/**
	 * Milliseconds until the time code at pos, floored at 0; pos must be within the time code
	 * list, which the handler checks first.
	 */
	private int getTimeDifference(int currentTime, int pos) {
		int result = ((LEKaraokeDescription) _layoutElementDescription)
				.getHighlightTimes().get(pos).getTime()
				- currentTime;

		if (result < 0) {
			result = 0;
		}

		return result;
	}

	/**
	 * In PDF compat mode every tick may show its item regardless of time; otherwise an index
	 * beyond the list returns false.
	 */
	private boolean canShowHighLigh(int currentTime, int pos) {
		boolean result = false;
		boolean isPDFAudioCompatibleEnabled = castDescription()
				.isPDFAudioCompatEnabled();

		if (!isPDFAudioCompatibleEnabled) {
			List<LEKaraokeDescription.TimeCodes> timeCodes = ((LEKaraokeDescription) _layoutElementDescription)
					.getHighlightTimes();
							
			result = timeCodes.size() > pos
					&& timeCodes.get(pos).getTime() <= currentTime;
		} else {
			result = true;
		}
				
		return result;
	}

	@Override
	public void onLoad() {
		super.onLoad();

		// Only the first layout container is scanned; if several LEHighlight elements exist, the
		// last one is kept.
		List<LayoutElement<?>> listLayoutElementInSubLayout = getLayoutContainers()
				.get(0).getLayoutElements();

		for (LayoutElement element : listLayoutElementInSubLayout) {
			if (element instanceof LEHighlight) {
				_highLightComponent = (LEHighlight) element;
				_highLightApparitionDuration = _highLightComponent
						.getLayoutElementDescription().getHighlightDetails()
						.getApparitionDuration();
			} else if (element instanceof LEPDF) {
				LEPDF pdf = (LEPDF) element;
				pdf.setBlockRendererQuality(true, false);
			}
		}

	}

	@Override
	public void onStart() {
		super.onStart();

		if (((LEKaraokeDescription) _layoutElementDescription).isAutoPlay()) {
			// Autoplay loads track 0; playback itself begins later from onPrepared.
			loadMedia(getSourceFile(0), true);
		}

	}

	@Override
	public void onPreload() {
		super.onPreload();
	}

	@Override
	public void onUnload() {
		super.onUnload();
		LayoutElementMedia.unsubscribeChannelAccess(
				((LEKaraokeDescription) _layoutElementDescription).getChannel(),
				this);
		releaseMediaPlayer();
		_highLightComponent.makeAllViewAtInvisible();
	}

	@Override
	public void executeGenAction(View v, AveGenAction aveGenAction) {
		executeGenAction(aveGenAction);
	}

	@Override
	public void executeGenAction(AveGenAction aveGenAction) {
		// Each action has a name and a numeric alias; any other name is ignored.
		if (aveGenAction.getActionName().equals("start")
				|| aveGenAction.getActionName().equals("812")) {
			startMedia();
		} else if (aveGenAction.getActionName().equals("pause")
				|| aveGenAction.getActionName().equals("814")) {
			pauseMedia();
		} else if (aveGenAction.getActionName().equals("reset")
				|| aveGenAction.getActionName().equals("813")) {
			resetMedia();
		} else if (aveGenAction.getActionName().equals("toggle")
				|| aveGenAction.getActionName().equals("815")) {
			toggleMedia();
		}
	}

	@Override
	public void executeGenericParserResult(AveGenAction aveGenAction,
			List<Map<String, String>> parsedResult) {
	}

	@Override
	public LESubLayoutEventWellListener buildLEEventWell() {
		return new LEKaraokeEventWellListener(this);
	}

	/**
	 * Returns 0 until the player is prepared, so the player is never queried earlier.
	 */
	public int getMediaPlayerCurrentPosition() {
		int position = 0;
		if (_isMediaPlayerPrepared) {
			position = _mediaPlayer.getCurrentPosition();
		}
		return position;
	}

	public boolean isMediaPlaying() {
		boolean playing = false;

		if (_isMediaPlayerPrepared) {
			playing = _mediaPlayer.isPlaying();
		}

		return playing;
	}

	/**
	 * _isMediaEnded lets startMedia replay through onPrepared without reloading. Pending highlight
	 * messages are dropped and all items hidden before the FinishedMedia actions run.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		_isMediaEnded = true;
		LayoutElementMedia.unsubscribeChannelAccess(
				((LEKaraokeDescription) _layoutElementDescription).getChannel(),
				this);
		_previousHighlightPosition = 0;
		_karaokeHandler.removeMessages(SHOW_HIGHLIGHT);
		_highLightComponent.makeAllViewAtInvisible();
		for (AveActionDescription action : ((LEKaraokeDescription) _layoutElementDescription)
				.getAveActions(AveActionDescription.TriggerType.FinishedMedia)) {

			performOnAveAction(action);
		}
	}

	/**
	 * Returning true marks the error handled. onCompletion runs at once so FinishedMedia actions
	 * fire, while the reset that releases the player is posted to run afterwards.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("LESound", "onError : " + what + ", "
				+ extra);

		Toast.makeText(getContext(),
				R.string.afdpreaderengine_lekaraoke_error, Toast.LENGTH_LONG)
				.show();

		_handler.post(new Runnable() {

			@Override
			public void run() {
				LayoutElementMedia.unsubscribeChannelAccess(
						((LEKaraokeDescription) _layoutElementDescription)
								.getChannel(), LEKaraoke.this);
				_isMediaPlayerPrepared = false;
				resetMedia();
			}
		});

		onCompletion(_mediaPlayer);

		return true;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		// Also called directly by startMedia to replay a finished track; playback waits for the
		// description's auto play delay.
		_isMediaPlayerPrepared = true;
		_highLightComponent.addAllView();
		
		postDelayed(playDelayedRunnable,
				((LEKaraokeDescription) _layoutElementDescription)
						.getAutoPlayDelay());
	}

	private Runnable playDelayedRunnable = new Runnable() {

		@Override
		public void run() {
			if (_mediaPlayer != null) {
				_mediaPlayer.start();
				// A fresh bundle starts the handler at index 0; a stored pause position still
				// overrides it in the handler.
				_karaokeBundle = new Bundle();
				_karaokeMessage = _karaokeHandler.obtainMessage(SHOW_HIGHLIGHT);
				_karaokeBundle.putInt(HIGHLIGHT_INDEX, 0);
				_karaokeMessage.setData(_karaokeBundle);
				_karaokeHandler.sendMessage(_karaokeMessage);

				dispatchEvent(1061);
			}
		}
	};

	@Override
	public void onActivityPause() {
		super.onActivityPause();
		// Remembered only when the activity pause interrupts real playback, so onActivityResume
		// does not restart a track the user had paused.
		if (!_isMediaPaused && _mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_isMediaPausedAfterActivityPause = true;
		}
		pauseMedia();
	}

	@Override
	public void onActivityResume() {
		super.onActivityResume();
		if (_isMediaPausedAfterActivityPause) {
			startMedia();
			_isMediaPausedAfterActivityPause = false;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		_karaokeHandler.removeMessages(SHOW_HIGHLIGHT);
	}

	public void loadMedia(final String source, final boolean autoplay) {

		_handler.post(new Runnable() {

			@Override
			public void run() {
				_isMediaLoaded = true;
				LayoutElementMedia
						.subscribeChannelAccess(
								((LEKaraokeDescription) _layoutElementDescription)
										.getChannel(), LEKaraoke.this);

				try {
					// Prepare the MediaPlayer (an exception might be thrown
					// if it fails)
					_mediaPlayer = new MediaPlayer();
					_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
					_mediaPlayer.setOnPreparedListener(LEKaraoke.this);
					_mediaPlayer.setOnCompletionListener(LEKaraoke.this);
					_mediaPlayer.setOnErrorListener(LEKaraoke.this);

					if (source.startsWith("http://")) {
						_mediaPlayer.setDataSource(source);
					} else {
						_mediaPlayer.setDataSource(getContext()
								.getApplicationContext(), Uri.parse(source));
					}

					_mediaPlayer.prepare();

				} catch (Exception e) {
					_isMediaLoaded = false;
					onError(_mediaPlayer, 0, 0);
				}
			}
		});
	}

	@Override
	public void startMedia() {
		// Three cases: a finished track replays through onPrepared, an unloaded one loads
		// _currentAudioTrackID, a loaded one resumes. _isMediaPaused is cleared in every case,
		// which lets the handler resume from its stored index.
		if (!_isMediaLoaded || _isMediaEnded) {
			if (_isMediaEnded) {
				_isMediaEnded = false;
				LayoutElementMedia.subscribeChannelAccess(
						castDescription().getChannel(), LEKaraoke.this);
				onPrepared(_mediaPlayer);
			} else {
				loadMedia(getSourceFile(_currentAudioTrackID), true);
			}
		} else {
			mediaStarted();
		}

		_isMediaPaused = false;
	}

	public void mediaStarted() {
		if (_isMediaPlayerPrepared) {
			// Subscribes the channel again when a pause dropped it; does nothing before the player
			// is prepared.
			if (!LayoutElementMedia.isChannelAccessSubscribed(
					((LEKaraokeDescription) _layoutElementDescription)
							.getChannel(), this)) {
				LayoutElementMedia
						.subscribeChannelAccess(
								((LEKaraokeDescription) _layoutElementDescription)
										.getChannel(), LEKaraoke.this);
			}

			_mediaPlayer.start();
		}
	}

	@Override
	public void goToMedia(int mediaPositionInSecond) {
	}

	@Override
	public void pauseMedia() {
		// Dispatches event 1062 even when nothing was playing; toggleMedia pauses without any
		// event.
		onMediaPaused();
		dispatchEvent(1062);
	}

	@Override
	public void toggleMedia() {
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			onMediaPaused();
		} else {
			startMedia();
		}
	}

	public void onMediaPaused() {
		LayoutElementMedia.unsubscribeChannelAccess(
				((LEKaraokeDescription) _layoutElementDescription).getChannel(),
				this);

		// Only marks paused when the player is actually playing, so pausing an idle player leaves
		// the handler's index logic alone.
		if (_isMediaPlayerPrepared && _mediaPlayer.isPlaying()) {
			_isMediaPaused = true;
			_mediaPlayer.pause();
		}

	}

	@Override
	public void resetMedia() {
		LayoutElementMedia.unsubscribeChannelAccess(
				((LEKaraokeDescription) _layoutElementDescription).getChannel(),
				this);
		releaseMediaPlayer();
		dispatchEvent(1063);
	}

	/**
	 * Leaves _highlightPositionAtPause and _currentAudioTrackID untouched, so a tap can set them
	 * right after a release.
	 */
	private void releaseMediaPlayer() {
		if (_mediaPlayer != null) {
			_previousHighlightPosition = 0;
			_mediaPlayer.stop();
			_mediaPlayer.release();
			_mediaPlayer = null;
			_isMediaPlayerPrepared = false;
			_isMediaLoaded = false;
			_isMediaEnded = false;
			_isMediaPaused = false;
			_isMediaPausedAfterActivityPause = false;
		}
	}

	public void onSingleTapConfirmed(Point relativePoint) {
		if (castDescription().isPDFAudioCompatEnabled()) {
			pdfAudioCompatSingleTap(relativePoint);
		} else {
			toggleMedia();
		}
	}

	/**
	 * A tap on a highlight with another track releases the player and switches track; on the same
	 * track a prepared, unfinished player is paused and rewound. Either way startMedia begins at
	 * the tapped item: e.g. tapping item 4 stores 4, and when playDelayedRunnable sends 0 the
	 * handler's resume branch picks 4. A tap outside every highlight stops playback and hides all
	 * items.
	 */
	private void pdfAudioCompatSingleTap(Point relativePoint) {
		int newHighlightPoint = -1;
		int audioTrackID = -1;
		newHighlightPoint = _highLightComponent
				.getHightlightAtRelativePosition(relativePoint);

		if (newHighlightPoint != -1) {
			audioTrackID = _highLightComponent.getTrackForHighlight(newHighlightPoint);
			if (audioTrackID != -1) {
				if (audioTrackID != _currentAudioTrackID) {
					resetMedia();
					_currentAudioTrackID = audioTrackID;
				} else if (_isMediaPlayerPrepared && !_isMediaEnded) {
					pauseMedia();
					_mediaPlayer.seekTo(0);
				}
				_highlightPositionAtPause = newHighlightPoint;
				startMedia();
			} else {
				Log.d("LEKaraoke", "Couldn't determine highlight/track for this point = " + relativePoint + ", highlight = " + newHighlightPoint + ", track = " + audioTrackID);
			}
		} else {
			LayoutElementMedia.unsubscribeChannelAccess(
					castDescription().getChannel(), this);
			releaseMediaPlayer();
			_karaokeHandler.removeMessages(SHOW_HIGHLIGHT);
			_highLightComponent.makeAllViewAtInvisible();
		}
	}

	/**
	 * Returns null when the description or its track list is missing; position must be a valid
	 * index into that list.
	 */
	public String getSourceFile(int position) {

		String result = null;

		if (_layoutElementDescription != null
				&& castDescription().getAudioTracks() != null
				&& castDescription().getAudioTracks().get(position) != null
				&& castDescription().getAudioTracks().get(
						position).getAbsoluteFilePath() != null) {

			result = castDescription().getAudioTracks().get(position)
					.getAbsoluteFilePath();
		}

		return result;
	}

	private LEKaraokeDescription castDescription() {
		return (LEKaraokeDescription) _layoutElementDescription;
	}

	/**
	 * Events go out only when the context is an AVEReaderContext, carrying the player position in
	 * milliseconds, or 0 without a player.
	 */
	private void dispatchEvent(int type) {
		if (getContext() instanceof AVEReaderContext) {
			EventBusUtils
					.dispatchLEEvent((AVEReaderContext) getContext(), type,
							getLayoutElementDescription(),
							_mediaPlayer != null ? (float) _mediaPlayer.getCurrentPosition() : 0f);
		}
	}

}
