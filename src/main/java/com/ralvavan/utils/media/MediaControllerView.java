/*
 * Draws a media control bar (play/pause button, seek bar, current and total time, optional caption
 * and full-screen button) and keeps it in sync with a player or recorder reached through
 * MediaPlayerViewListener. Clicks, key presses and seek-bar drags call the listener, and the
 * main-thread handler then repaints the bar from the listener's state. Three self-rescheduling
 * messages drive the repainting: playback progress, recording amplitude, and recording time. A
 * fourth, delayed message hides the bar after inactivity. updateViews picks which children to show
 * from the available width, in tiers from the pause button alone up to the full layout with
 * caption.
 */
package com.ralvavan.utils.media;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvavan.framework.R;
import com.ralvavan.framework.utils.view.Pixels;

import java.util.Formatter;
import java.util.Locale;

public class MediaControllerView extends FrameLayout implements View.OnClickListener {

    /**
     * Default inactivity delay in milliseconds before the FADE_OUT message hides the bar.
     */
    protected static final int POPUP_TIMEOUT = 3000;
    protected static final int RECORDING_AMPLITUDE_REFRESH_DELAY = 40;

    /**
     * Message codes handled by mHandler. SHOW_PROGRESS, SHOW_AMPLITUDE and REFRESH_TIME each
     * reschedule themselves while their condition holds, so each acts as a repeating tick.
     */
    protected static final int FADE_OUT = 1;
    protected static final int SHOW_PROGRESS = 2;
    protected static final int SHOW_AMPLITUDE = 3;
    protected static final int REFRESH_TIME = 4;

    /**
     * Source of all playback and recording state. Most paths check it for null, but the rewind,
     * fast-forward and seek listeners call it directly.
     */
    protected MediaPlayerViewListener mPlayer;
    protected Context mContext;
    protected boolean mUseFastForward;
    protected boolean mShowing;
    protected boolean mFromXml;
    protected boolean mListenersSet;
    protected View.OnClickListener mNextListener, mPrevListener;
    StringBuilder mFormatBuilder;
    Formatter mFormatter;
    protected LinearLayout mRoot;
    protected ImageView mPauseButton;
    protected ImageView mFullScreenButton;
    protected SeekBar mProgress;
    protected LinearLayout layoutProgressBar;
    protected LinearLayout timeControlLayout;
    protected TextView mEndTime;
    protected TextView mCurrentTime;
    /**
     * True while the user drags the seek bar; it stops the handler loops and setProgressDuration
     * from overwriting the thumb position under the finger.
     */
    protected boolean mDragging;
    /**
     * When true, hide() returns at once, so the bar stays visible even after FADE_OUT fires.
     */
    protected boolean alwaysShown;
    protected OnInactivityListener _timeoutListener;
    /**
     * Duration in ms, cached by setProgressDuration and read by getMSecondsProgress; forced to 0
     * when the reported duration exceeds ten hours and the end-time view exists.
     */
    protected int mediaDuration;
    protected int mediaMaxAmplitude;
    protected TextView captionView;
    protected TextView mSlashView;
    /**
     * Wall-clock start of recording in epoch milliseconds; REFRESH_TIME measures elapsed time
     * against it.
     */
    protected long _recorderBeginTime;
    protected FullScreenListener mFullScreenListener;

    /**
     * Bound to the main looper, so every tick runs on the UI thread and may touch views directly.
     */
    protected Handler mHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            int pos;
            switch (msg.what) {
                // Runs the inactivity callback before hiding, so the listener still fires when
                // alwaysShown makes hide() a no-op.
                case FADE_OUT:
                    performOnTimeout();
                    hide();
                    break;
                case SHOW_PROGRESS:
                    updatePausePlay();
                    // The next tick is aligned to the next whole second of playback: at position
                    // 2300 ms the delay is 1000 - 300 = 700 ms, so the clock text changes close to
                    // the second boundary. The loop stops once playback pauses, the bar hides or a
                    // drag starts.
                    pos = setProgressDuration();

                    if (!mDragging && mShowing && mPlayer != null && mPlayer.isMediaPlaying()) {
                        msg = obtainMessage(SHOW_PROGRESS);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                case SHOW_AMPLITUDE:
                    setProgressAmplitude();
                    // Amplitude refreshes about every 33 ms while recording is active and the bar
                    // is showing.
                    if (!mDragging && mShowing && mPlayer != null && mPlayer.isMediaRecording()) {
                        msg = obtainMessage(SHOW_AMPLITUDE);
                        sendMessageDelayed(msg, 33L);
                    }
                    break;
                case REFRESH_TIME:
                    // Uses the same second-boundary alignment as SHOW_PROGRESS, but based on
                    // elapsed recording time rather than the player position.
                    if (!mDragging && mShowing && mPlayer != null && mPlayer.isMediaRecording()) {

                        pos = setRecordingTime();
                        msg = obtainMessage(REFRESH_TIME);
                        sendMessageDelayed(msg, 1000 - (pos % 1000));
                    }
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Inflation-from-layout constructor: it marks mFromXml and removes the root's vertical
     * padding. The boolean constructor below instead sets 3 dip top and bottom padding, and the
     * plain one keeps the layout's own padding.
     */
    public MediaControllerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mUseFastForward = true;
        mFromXml = true;
        mRoot = makeControllerView();
        mRoot.setPadding(mRoot.getPaddingLeft(), 0, mRoot.getPaddingRight(), 0);
        addView(mRoot);
    }

    public MediaControllerView(Context context, boolean useFastForward) {
        super(context);
        mContext = context;
        mUseFastForward = useFastForward;
        mRoot = makeControllerView();
        mRoot.setPadding(mRoot.getPaddingLeft(), Pixels.convertDipsToPixels(3), mRoot.getPaddingRight(),
                Pixels.convertDipsToPixels(3));
        addView(mRoot);
    }

    public MediaControllerView(Context context) {
        super(context);
        mContext = context;
        mUseFastForward = true;
        mRoot = makeControllerView();
        addView(mRoot);
    }

    /**
     * While recording there is no total length, so the end time is hidden; otherwise it is shown.
     * setPausePlayVisibility applies the same rule to the pause button.
     */
    private void setEndTimeVisibility() {
        if ((mPlayer != null && mPlayer.isMediaRecording())) {
            mEndTime.setVisibility(GONE);
        } else {
            mEndTime.setVisibility(VISIBLE);
        }
    }

    private void setPausePlayVisibility() {
        if ((mPlayer != null && mPlayer.isMediaRecording())) {
            mPauseButton.setVisibility(GONE);
        } else {
            mPauseButton.setVisibility(VISIBLE);
        }
    }

    /**
     * Cancels any pending auto-hide without changing visibility.
     */
    public void clearTimeout() {
        mHandler.removeMessages(FADE_OUT);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        // Only the first ACTION_DOWN of the headset hook, play/pause or space key toggles
        // playback, so a held key does not toggle repeatedly.
        if (event.getRepeatCount() == 0
                && (event.getAction() == KeyEvent.ACTION_DOWN)
                && (keyCode == KeyEvent.KEYCODE_HEADSETHOOK
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || keyCode == KeyEvent.KEYCODE_SPACE)) {
            doPauseResume();
            show(POPUP_TIMEOUT);
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            if (mPlayer != null) {
                if (mPlayer.isMediaPlaying()) {
                    mPlayer.onMediaPaused();
                    updatePausePlay();
                }
            }
            return true;
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
                || keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            return super.dispatchKeyEvent(event);
        } else if (keyCode == KeyEvent.KEYCODE_BACK
                || keyCode == KeyEvent.KEYCODE_MENU) {
            hide();
            return true;
        }

        // Any other key counts as activity: it restarts the timer and is then dispatched normally.
        show(POPUP_TIMEOUT);
        return super.dispatchKeyEvent(event);
    }

    /**
     * doPause, doPauseResume and doStart change the player state through the listener, then
     * refresh the icon and restart the progress loop.
     */
    public void doPause() {
        if (mPlayer != null) {
            if (mPlayer.isMediaPlaying()) {
                mPlayer.onMediaPaused();
            }
        }
        updatePausePlay();

        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    public void doPauseResume() {
        if (mPlayer != null) {
            if (mPlayer.isMediaPlaying()) {
                mPlayer.onMediaPaused();
            } else {
                mPlayer.onMediaStarted();
            }
        }
        updatePausePlay();

        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }
    
    /**
     * Starts recording only if not already recording, then starts the amplitude loop instead of
     * the progress loop.
     */
    public void doRecord() {
        if (mPlayer != null) {
            if(!mPlayer.isMediaRecording()) {
                mPlayer.onMediaStarted();
            }
        }
        updatePausePlay();

        mHandler.sendEmptyMessage(SHOW_AMPLITUDE);
    }

    public void doStart() {
        if (mPlayer != null) {
            if (!mPlayer.isMediaPlaying()) {
                mPlayer.onMediaStarted();
            }
        }
        updatePausePlay();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
    }

    /**
     * Re-applies icon and layout, then starts whichever loops match the current mode. While
     * recording, both the amplitude and time loops start.
     */
    public void forceUpdate() {
        updatePausePlay();
        updateViews();
        if (mPlayer != null && mPlayer.isMediaRecording()) {
            mHandler.sendEmptyMessage(SHOW_AMPLITUDE);
            mHandler.sendEmptyMessage(REFRESH_TIME);
        } else {
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    }

    /**
     * Sums laid-out widths (getWidth, not measured widths) of the fixed children. The caption
     * counts only when visible, and the full-screen button is not counted.
     */
    protected int getContentWidthWithoutProgress() {
        int widthCont = mPauseButton.getWidth() + mCurrentTime.getWidth() + mEndTime.getWidth() + mSlashView.getWidth();
        if (captionView.getVisibility() == View.VISIBLE) {
            widthCont += captionView.getWidth();
        }
        return widthCont;
    }

    @Override
    public Handler getHandler() {
        return mHandler;
    }

    /**
     * Converts the 0..1000 bar scale back to ms using the cached duration: progress 250 with
     * mediaDuration 80000 gives 0.25 * 80000 = 20000 ms.
     */
    public int getMSecondsProgress() {
        return (int) ((getProgress() / 1000.0f) * mediaDuration);
    }

    /**
     * Without a seek bar this reports 1 as the maximum and getProgress reports 0.
     */
    public int getMax() {
        if (mProgress == null) {
            return 1;
        }
        return mProgress.getMax();
    }

    public int getProgress() {
        if (mProgress == null) {
            return 0;
        }
        return mProgress.getProgress();
    }

    public SeekBar getProgressBar() {
        return mProgress;
    }

    /**
     * Stops the progress loop directly. The amplitude and time loops stop on their next tick
     * because mShowing becomes false. INVISIBLE keeps the bar's space in the parent layout.
     */
    public void hide() {
        if (alwaysShown) {
            return;
        }

        if (mShowing) {
            try {
                mHandler.removeMessages(SHOW_PROGRESS);
                setVisibility(View.INVISIBLE);
            } catch (IllegalArgumentException ex) {
                Log.w("MediaController", "already removed");
            }
            mShowing = false;
        }
    }

    /**
     * Looks up the child views in the inflated layout and wires their listeners. The seek bar
     * loses its thumb and gets a 0..1000 range that all progress math here relies on. The
     * full-screen button is visible only if a FullScreenListener is already set. The shared
     * formatter is created last, so stringForTime works only after this has run.
     */
    protected void initControllerView(View v) {
        layoutProgressBar = (LinearLayout) v.findViewById(R.id.layout_progress);
        captionView = (TextView) v.findViewById(R.id.caption);
        captionView.setVisibility(GONE);

        timeControlLayout = (LinearLayout) v.findViewById(R.id.time_control);

        mPauseButton = (ImageView) v.findViewById(R.id.pause);
        if (mPauseButton != null) {
            mPauseButton.requestFocus();
            mPauseButton.setOnClickListener(mPauseListener);
            mPauseButton.setPadding(0, 4, 4, 4);
        }

        if (mProgress != null) {
            mProgress.setOnClickListener(this);
        }

        mSlashView = (TextView) v.findViewById(R.id.slash);

        mProgress = (SeekBar) v.findViewById(R.id.mediacontroller_progress);
        if (mProgress != null) {
            if (mProgress instanceof SeekBar) {
                SeekBar seeker = mProgress;
                try {
                    seeker.setThumb(null);
                } catch (Exception ex) {
                    Log.w("", "sending null to the seek bar thumb");
                }
                seeker.setOnSeekBarChangeListener(mSeekListener);
            }
            mProgress.setMax(1000);
        }

        mFullScreenButton = (ImageView) v.findViewById(R.id.fullscreen);
        if (mFullScreenButton != null) {
            mFullScreenButton.setPadding(4, 4, 0, 4);
            mFullScreenButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
            mFullScreenButton.setImageResource(R.drawable.ic_fullscreen);
            mFullScreenButton.setOnClickListener(this);
            if (mFullScreenListener != null) {
                mFullScreenButton.setVisibility(View.VISIBLE);
            } else {
                mFullScreenButton.setVisibility(View.GONE);
            }
        }

        mEndTime = (TextView) v.findViewById(R.id.time);
        mCurrentTime = (TextView) v.findViewById(R.id.time_current);
        mFormatBuilder = new StringBuilder();
        mFormatter = new Formatter(mFormatBuilder, Locale.getDefault());
    }

    public boolean isAlwaysShown() {
        return alwaysShown;
    }

    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Assigns mRoot before initControllerView runs, so mRoot already refers to the new layout when
     * the child views are initialised.
     */
    protected LinearLayout makeControllerView() {
        LinearLayout mainLayout = (LinearLayout) ((LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.media_controller, null);

        mRoot = mainLayout;
        initControllerView(mainLayout);
        return mRoot;
    }

    protected View.OnClickListener mPauseListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doPauseResume();
            show(POPUP_TIMEOUT);
        }
    };

    /**
     * Jumps back 5 s; mFfwdListener below jumps forward 15 s. Both redraw at once and restart the
     * hide timer.
     */
    protected View.OnClickListener mRewListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = mPlayer.getMediaCurrentPosition() - 5000;
            mPlayer.seekMediaTo(pos);
            setProgressDuration();
            show(POPUP_TIMEOUT);
        }
    };

    protected View.OnClickListener mFfwdListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int pos = mPlayer.getMediaCurrentPosition() + 15000;
            mPlayer.seekMediaTo(pos);
            setProgressDuration();
            show(POPUP_TIMEOUT);
        }
    };

    @Override
    public void onClick(View v) {
        if (v == mFullScreenButton) {
            if (mFullScreenListener != null) {
                mFullScreenListener.gotoFullScreen();
            }
        }
    }

    /**
     * Layout is recomputed on a posted runnable so that getWidth() and the children's sizes
     * reflect the new size when updateViews reads them.
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        post(new Runnable() {
            @Override
            public void run() {
                updateViews();
            }
        });
    }

    /**
     * Touches are always consumed and restart the timer. Trackball events restart it but are not
     * consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        show(POPUP_TIMEOUT);
        return true;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        show(POPUP_TIMEOUT);
        return false;
    }

    protected SeekBar.OnSeekBarChangeListener mSeekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onStartTrackingTouch(SeekBar bar) {
            // While dragging, a one-hour timeout keeps the bar from hiding, and the progress loop
            // is stopped so ticks do not move the thumb.
            show(3600000);
            mDragging = true;
            mHandler.removeMessages(SHOW_PROGRESS);
        }

        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromuser) {
            // Programmatic changes from setProgressDuration are ignored. User changes seek
            // immediately on every step, not only on release.
            if (!fromuser) {
                return;
            }
            // Long math avoids int overflow: progress 500 with a 240000 ms duration gives 240000 *
            // 500 / 1000 = 120000 ms.
            long newposition = (long) mPlayer.getMediaDuration() * progress / 1000;
            mPlayer.seekMediaTo((int) newposition);
            if (mCurrentTime != null) {
                mCurrentTime.setText(stringForTime((int) newposition));
            }
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            mDragging = false;
            setProgressDuration();
            updatePausePlay();
            show(POPUP_TIMEOUT);

            // Ensure that progress is properly updated in the future,
            // the call to show() does not guarantee this because it is a
            // no-op if we are already showing.
            mHandler.sendEmptyMessage(SHOW_PROGRESS);
        }
    };

    /**
     * Notifies the inactivity listener with this view as the argument; nothing happens if no
     * listener is set.
     */
    protected void performOnTimeout() {
        if (_timeoutListener != null) {
            _timeoutListener.onTimeout(this);
        }
    }

    /**
     * Restarts the auto-hide countdown at POPUP_TIMEOUT without changing visibility; clearing
     * first leaves only one pending FADE_OUT.
     */
    public void refreshTimeout() {
        clearTimeout();
        mHandler.sendEmptyMessageDelayed(FADE_OUT, POPUP_TIMEOUT);
    }

    /**
     * Calls show(0) for both true and false, so the bar becomes visible with no auto-hide
     * scheduled either way.
     */
    public void setAlwaysShown(boolean alwaysShown) {
        this.alwaysShown = alwaysShown;
        show(0);
    }

    /**
     * A null or empty caption hides the caption view; any other text shows it.
     */
    public void setCaption(String caption) {

        if (captionView != null) {
            captionView.setText(caption);

            if (caption == null || caption.equals("")) {
                captionView.setVisibility(GONE);
            } else {
                captionView.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Enables or disables the pause button and seek bar along with the container itself.
     */
    @Override
    public void setEnabled(boolean enabled) {

        if (mPauseButton != null) {
            mPauseButton.setEnabled(enabled);
        }

        if (mProgress != null) {
            mProgress.setEnabled(enabled);
        }

        super.setEnabled(enabled);
    }

    /**
     * Changing the listener changes whether the full-screen button takes width, so the layout
     * tiers are recomputed.
     */
    public void setFullScreenListener(FullScreenListener fullScreenListener) {
        mFullScreenListener = fullScreenListener;
        updateViews();
        requestLayout();
    }

    /**
     * Sets the flag only, without changing visibility. Because of that, it controls whether the
     * handler loops keep running and whether show() redraws and makes the view visible again.
     */
    public void setMShowing(boolean mShowing) {
        this.mShowing = mShowing;
    }

    public void setMediaPlayer(MediaPlayerViewListener player) {
        mPlayer = player;
        updatePausePlay();
    }

    public void setOnInactivityListener(OnInactivityListener listener) {
        _timeoutListener = listener;
    }

    /**
     * Maps the signal value onto the 0..1000 bar against a fixed 32767 ceiling: a value of 16384
     * gives 16384 * 1000 / 32767 = 500.
     */
    protected int setProgressAmplitude() {
        if (mPlayer == null || mDragging || mProgress == null) {
            return 0;
        }
        int amplitudeValue = mPlayer.getMediaSignalValue();

        mediaMaxAmplitude = 32767;
        long amplitude = amplitudeValue * 1000L / mediaMaxAmplitude;
        mProgress.setProgress((int) amplitude);

        return amplitudeValue;
    }

    /**
     * Returns the current position in ms so the handler can align its next tick; it returns 0 when
     * there is no player or a drag is active. Example: position 30000 with duration 120000 puts
     * the bar at 250, and a 40% buffer puts the secondary progress at 400.
     */
    protected int setProgressDuration() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        int position = mPlayer.getMediaCurrentPosition();
        mediaDuration = mPlayer.getMediaDuration();
        if (mProgress != null) {
            if (mediaDuration > 0) {
                // use long to avoid overflow
                long pos = 1000L * position / mediaDuration;
                mProgress.setProgress((int) pos);

            } else {
                mProgress.setProgress(0);
            }
            int percent = mPlayer.getMediaBufferPercentage();
            mProgress.setSecondaryProgress(percent * 10);
        }

        if (mEndTime != null) {
            // Durations above ten hours (36,000,000 ms) are shown as 00:00 and also zero the
            // cached mediaDuration.
            if (mediaDuration > 10 * 60 * 60 * 1000) {
                mediaDuration = 0;
            }
            mEndTime.setText(stringForTime(mediaDuration));
        }

        if (mCurrentTime != null) {
            mCurrentTime.setText(stringForTime(position));
        }

        return position;
    }

    public void setRecorderBeginTime(long recorderBeginTime) {
        this._recorderBeginTime = recorderBeginTime;
    }

    /**
     * Elapsed time comes from the wall clock, not the player. It returns 0 when there is no time
     * view, no player, or a drag is active.
     */
    protected int setRecordingTime() {
        if (mPlayer == null || mDragging) {
            return 0;
        }
        if (mCurrentTime != null) {
            int position = (int) (System.currentTimeMillis() - _recorderBeginTime);
            mCurrentTime.setText(stringForTime(position));

            return position;
        }
        return 0;
    }

    public void show() {
        show(POPUP_TIMEOUT);
    }

    /**
     * Clears any pending fade first so only one FADE_OUT is ever queued. The first show reads
     * fresh progress before becoming visible. A timeout of 0 schedules no fade, so the bar stays
     * until hide() is called.
     */
    public void show(int timeout) {
        clearTimeout();
        if (!mShowing) {
            setProgressDuration();
            setVisibility(View.VISIBLE);
            mShowing = true;
        }
        updatePausePlay();
        mHandler.sendEmptyMessage(SHOW_PROGRESS);
        
        Message msg = mHandler.obtainMessage(FADE_OUT);
        if (timeout != 0) {
            mHandler.sendMessageDelayed(msg, timeout);
        }
    }

    /**
     * Formats milliseconds as H:MM:SS once an hour is reached, otherwise MM:SS: 3725000 gives
     * 1:02:05 and 65000 gives 01:05. The builder is cleared first because the Formatter appends to
     * the shared builder.
     */
    public String stringForTime(int timeMs) {
        int totalSeconds = timeMs / 1000;

        int seconds = totalSeconds % 60;
        int minutes = (totalSeconds / 60) % 60;
        int hours = totalSeconds / 3600;

        mFormatBuilder.setLength(0);
        if (hours > 0) {
            return mFormatter.format("%d:%02d:%02d", hours, minutes, seconds).toString();
        } else {
            return mFormatter.format("%02d:%02d", minutes, seconds).toString();
        }
    }

    /**
     * Looks up the pause view through mRoot and shows the pause icon only while the player reports
     * playing; with no player it shows play.
     */
    protected void updatePausePlay() {
        if (mRoot == null) {
            return;
        }

        ImageView button = (ImageView) mRoot.findViewById(R.id.pause);
        if (button == null) {
            return;
        }

        if (mPlayer != null && mPlayer.isMediaPlaying()) {
            button.setImageResource(R.drawable.ic_pause);
        } else {
            button.setImageResource(R.drawable.ic_play);
        }
    }

    /**
     * Chooses how much of the bar fits the current width, using unconstrained measured widths of
     * the fixed children. With pause 48, full-screen 48, times 40 each and no padding, the
     * thresholds are: under 96 only pause; under 161 pause and full-screen; under 241 adds the
     * bar; under 266 adds the times; otherwise the full layout with slash and caption handling.
     */
    protected void updateViews() {
        int paddingWidth = mRoot.getPaddingLeft() + mRoot.getPaddingRight();

        mPauseButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int pauseWidth = mPauseButton.getMeasuredWidth();

        mFullScreenButton.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int fullScreenWidth = 0;
        if (mFullScreenListener != null) {
            fullScreenWidth = mFullScreenButton.getMeasuredWidth();
        }
        mCurrentTime.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int currentTimeWidth = mCurrentTime.getMeasuredWidth();
        mEndTime.measure(MeasureSpec.UNSPECIFIED, MeasureSpec.UNSPECIFIED);
        int endTimeWidth = mEndTime.getMeasuredWidth();

        int rootWidth = getWidth();

        // Only pause button visible
        int minWidth = pauseWidth + fullScreenWidth;
        // In every tier the pause button still follows setPausePlayVisibility, so it is hidden
        // while recording.
        if (rootWidth < minWidth + paddingWidth) {
            setPausePlayVisibility();
            mFullScreenButton.setVisibility(View.GONE);
            mCurrentTime.setVisibility(View.GONE);
            layoutProgressBar.setVisibility(View.GONE);
            mEndTime.setVisibility(View.GONE);
            captionView.setVisibility(View.GONE);
            mSlashView.setVisibility(View.GONE);
        } else {
            // 65 is the extra width the progress tier needs beyond the buttons.
            int progressMinWidth = minWidth + 65;

            // Ok for pause fullscreen
            if (rootWidth < progressMinWidth + paddingWidth) {
                setPausePlayVisibility();
                mFullScreenButton.setVisibility(View.VISIBLE);
                mCurrentTime.setVisibility(View.GONE);
                layoutProgressBar.setVisibility(View.GONE);
                mEndTime.setVisibility(View.GONE);
                mSlashView.setVisibility(View.GONE);
                captionView.setVisibility(View.GONE);
                mProgress.setVisibility(View.GONE);
            }// ok pause fullscreen and progress bar (no times)
            else if (rootWidth < progressMinWidth + currentTimeWidth + endTimeWidth + paddingWidth) {
                setPausePlayVisibility();
                mFullScreenButton.setVisibility(View.VISIBLE);
                mCurrentTime.setVisibility(View.GONE);
                layoutProgressBar.setVisibility(View.VISIBLE);
                mEndTime.setVisibility(View.GONE);
                mSlashView.setVisibility(View.GONE);
                captionView.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);
            } else {
                // From here minWidth includes a further 90 on top of the buttons; this raised
                // threshold decides whether the slash and caption tier is reached.
                minWidth += 90;

                setPausePlayVisibility();
                mFullScreenButton.setVisibility(View.VISIBLE);

                // Ok for pause time fullscreen and progress bar, without caption
                if (rootWidth < minWidth + currentTimeWidth + endTimeWidth + paddingWidth) {
                    mCurrentTime.setVisibility(View.VISIBLE);
                    layoutProgressBar.setVisibility(View.VISIBLE);
                    setEndTimeVisibility();
                    mSlashView.setVisibility(View.GONE);
                    captionView.setVisibility(View.GONE);
                    mProgress.setVisibility(View.VISIBLE);
                } else {
                    // Ok for pause time fullscreen

                    setEndTimeVisibility();
                    layoutProgressBar.setVisibility(View.VISIBLE);
                    mCurrentTime.setVisibility(View.VISIBLE);

                    mProgress.setVisibility(View.VISIBLE);

                    // Progress bar too narrow: show the slash instead
                    if (mProgress.getVisibility() == View.VISIBLE && mProgress.getMeasuredWidth() < 30) {
                        if (mSlashView != null) {
                            mProgress.setVisibility(View.GONE);
                            mSlashView.setVisibility(View.VISIBLE);
                        }
                    }

                    // Enough room left for the progress bar: show it again
                    if (getContentWidthWithoutProgress() + 30 < getWidth()) {
                        mProgress.setVisibility(View.VISIBLE);
                        mSlashView.setVisibility(View.GONE);
                    }
                    // Ok for caption
                    int captionOverflow = captionView.getMeasuredWidth() - 150;

                    if (captionView.getText() == null || captionView.getText().equals("")) {
                        captionView.setVisibility(View.GONE);
                    } else {
                        captionView.setVisibility(View.VISIBLE);
                    }

                    if (mProgress.getVisibility() == View.VISIBLE && mProgress.getMeasuredWidth() + captionOverflow > 150) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.MATCH_PARENT);
                        captionView.setLayoutParams(params);
                    } else if (mProgress.getVisibility() == View.VISIBLE && mProgress.getMeasuredWidth() < 150) {
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(150, LinearLayout.LayoutParams.MATCH_PARENT);
                        captionView.setLayoutParams(params);
                    }
                    if (captionView.getVisibility() == View.VISIBLE) {
                        mRoot.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    }

                }
            }
        }

        // Runs after all tiers, so the full-screen button's final visibility depends only on
        // whether a listener is set, even in the narrowest tier.
        if (mFullScreenListener == null) {
            mFullScreenButton.setVisibility(View.GONE);
        } else {
            mFullScreenButton.setVisibility(View.VISIBLE);
        }

        mRoot.requestLayout();
        timeControlLayout.requestLayout();
    }// updateViews()

    /**
     * The player or recorder that the controller drives. Positions, durations and seek targets are
     * in milliseconds. The buffer percentage is scaled by 10 onto the 0..1000 bar, and the signal
     * value is scaled against 32767.
     */
    public static interface MediaPlayerViewListener {

        void onMediaStarted();

        void onMediaPaused();

        void seekMediaTo(int pos);

        boolean isMediaPlaying();

        boolean isMediaRecording();

        int getMediaDuration();

        int getMediaCurrentPosition();

        int getMediaBufferPercentage();

        int getMediaSignalValue();
    }

    /**
     * Called from the FADE_OUT message with this controller as the view, just before the hide
     * attempt.
     */
    public static interface OnInactivityListener {

        void onTimeout(View v);
    }

    /**
     * Setting one makes the full-screen button visible, and tapping the button calls
     * gotoFullScreen.
     */
    public static interface FullScreenListener {

        void gotoFullScreen();
    }
}
