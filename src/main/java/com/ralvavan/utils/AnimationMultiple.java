package com.ralvavan.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ralvavan.easing.Easing;

import java.util.EventListener;

/**
 * Animation class with multiple values animation.<br/>
 * AnimationMultiple works with frame rate, see {@link AnimationMultiple#setFrameRate(long)} to change the frame rate of all AnimationMultiple.<br/>
 *
 */
public class AnimationMultiple {
    //******************* LOGs
    private static final String LOG_TAG = "AnimationMultiple";

    /**
     * Listener interface to listen the animation events.
     *
     */
    public interface AnimationMultipleListener extends EventListener {
        /**
         * When the animation has changed.
         *
         * @param animationObject  object wich perform the animation.
         * @param animatedValues   animated values.
         */
        public void onAnimationMultipleChanged(Object animationObject, float[] animatedValues);

        /**
         * When the animation has ended.
         *
         * @param animationObject  object wich perform the animation.
         */
        public void onAnimationMultipleEnded(Object animationObject);

        /**
         * When the animation has started.
         *
         * @param animationObject  object wich perform the animation.
         */
        public void onAnimationMultipleStarted(Object animationObject);

        /**
         * When the animation has stopped.
         *
         * @param animationObject  object wich perform the animation.
         */
        public void onAnimationMultipleStopped(Object animationObject);
    }

    /**
     * Listener abstract class to listen the animation events.
     *
     */
    public static abstract class OnAnimationMultipleChangedListener implements AnimationMultipleListener {
        @Override
        public abstract void onAnimationMultipleChanged(Object animationObject, float[] animatedValue);

        @Override
        public void onAnimationMultipleEnded(Object animationObject) {}

        @Override
        public void onAnimationMultipleStarted(Object animationObject) {}

        @Override
        public void onAnimationMultipleStopped(Object animationObject) {}
    }

    private static final int ANIMATION_STARTED = 1;

    private static final int ANIMATION_CHANGED = 2;

    public enum AnimationState {
        /**
         *  Running animation state.
         *
         */
        RUNNING,
        /**
         *  Paused animation state.
         *
         */
        PAUSED,
        /**
         *  Stopped animation state.
         *
         */
        STOPPED
    }

    /** Delay in ms between each frame */
    private static long frameDelay = 1000 / 40;

    public static void setFrameRate(long rate) {
        // Integer division: a rate of 40 gives 25 ms and a rate of 3 gives 333 ms. A rate of 0
        // throws ArithmeticException. The value is static, so it applies to every instance.
        AnimationMultiple.frameDelay = 1000 / rate;
    }



    /** Looper for animation loop **/
    private Handler _handler;

    /** Animation multiple state */
    private AnimationState _state;

    /** Start animation time */
    private long _startTime;

    /** Elapsed time before animation start/seek */
    private long _elapsedTime = 0l;

    /** animation total time */
    private long _totalTime;

    /** animatedValues */
    private float[] _currentValues;

    /** from values */
    private float[] _fromVals;

    /** to values */
    private float[] _toVals;

    /** animations multiple listeners **/
    private EventListenerList _animationMultipleListeners;

    /** current animation multiple easing */
    private Easing _animationEasing;

    /** is animation reversed ? */
    private boolean _isReversed;

    /** is auto reverse activated ? */
    private boolean _isAutoReversed;

    /** is animation reversed ? saved for currently started animation */
    private boolean _isReversedState;

    /** is auto reverse activated ? saved for currently started animation */
    private boolean _isAutoReversedState;

    /** is animation looped ? */
    private boolean _loop;

    /** Repeat count (only set by setter, not during animation) */
    private int _repeatCount = 0;

    /** Repeat count state (used during animation) */
    private int _repeatCountState = 0;

    /**
     * Empty constructor.
     *
     */
    public AnimationMultiple() {
        // The handler is bound to the main looper, so frames and all listener callbacks run on the
        // main thread whichever thread builds the object.
        _handler = new AnimationMultipleMessageHandler(Looper.getMainLooper());
        _animationMultipleListeners = new EventListenerList();
        _state = AnimationState.STOPPED;
        _animationEasing = Easing.QUADRATIC_OUT;
    }

    /**
     * Constructor with initialization from and to values.
     *
     * @param from  value to start the animation.
     * @param to    value to stop the animation.
     * @param time  total time in milliseconds of the animation.
     */
    public AnimationMultiple(float from, float to, int time) {
        this();
        _state = AnimationState.STOPPED;
        _animationEasing = Easing.QUADRATIC_OUT;
        // Uses the single-value initializer, so the value arrays have length 1.
        initialize(from, to, time);
    }

    /**
     * Constructor with initialization from, to and animatedValues values.
     *
     * @param from     values to start the animation.
     * @param to       values to stop the animation.
     * @param current  animatedValues values.
     * @param time     total time in milliseconds of the animation.
     */
    public AnimationMultiple(float[] from, float[] to, float[] current, int time) {
        this();
        _state = AnimationState.STOPPED;
        _animationEasing = Easing.QUADRATIC_OUT;
        // Throws RuntimeException when an array is null or the lengths differ.
        initialize(from, to, current, time);
    }

    /**
     * Method to initialize animation multiple.
     *
     * @param from0    value in X to start in the animation.
     * @param to0      value in X to finish the animation.
     * @param from1    value in Y to start in the animation.
     * @param to1      value in Y to finish the animation.
     * @param duration total time in milliseconds of the animation.
     */
    private void initialize(float from0, float to0, float from1, float to1, int duration) {
        // Reuses the existing arrays when the length already matches, so an array a caller got
        // from getCurrentVal, getFromValues or getToValues keeps tracking this animation. A length
        // change replaces them with new arrays.
        if (_currentValues != null && _currentValues.length == 2) {
            _currentValues[0] = from0;
            _currentValues[1] = from1;
        } else
            _currentValues = new float[] {from0, from1};

        if (_fromVals != null && _fromVals.length == 2) {
            _fromVals[0] = from0;
            _fromVals[1] = from1;
        } else
            _fromVals = new float[] {from0, from1};

        if (_toVals != null && _toVals.length == 2) {
            _toVals[0] = to0;
            _toVals[1] = to1;
        } else
            _toVals = new float[] {to0, to1};

        _totalTime = duration;
    }

    /**
     * Method to initialize animation multiple.
     *
     * @param from     value to start in the animation.
     * @param to       value to finish the animation.
     * @param duration total time in milliseconds of the animation.
     */
    private void initialize(float from, float to, int duration) {
        if (_currentValues != null && _currentValues.length == 1) {
            _currentValues[0] = from;
        } else
            _currentValues = new float[] {from};

        if (_fromVals != null && _fromVals.length == 1) {
            _fromVals[0] = from;
        } else
            _fromVals = new float[] {from};

        if (_toVals != null && _toVals.length == 1) {
            _toVals[0] = to;
        } else
            _toVals = new float[] {to};

        _totalTime = duration;
    }

    /**
     * Method to initialize animation multiple.
     *
     * @param from     values to start in the animation.
     * @param to       values to finish the animation.
     * @param current  animatedValues values.
     * @param duration total time in milliseconds of the animation.
     */
    private void initialize(float[] from, float[] to, float[] current, int duration) {
        // The exception message names startAnimation() even when this is reached from the
        // constructor.
        if (from == null || to == null || current == null)
            throw new RuntimeException("startAnimation() called with bad parameters. At least one parameter is null.");

        if (from.length != to.length || from.length != current.length)
            throw new RuntimeException("startAnimation() called with bad parameters. Float tab have different sizes.");

        if (_currentValues == null || _currentValues.length != current.length)
            _currentValues = new float[current.length];

        // from and to are stored by reference, so later writes by the caller change the animation.
        // current is copied into the internal array instead.
        _fromVals = from;
        _toVals = to;
        System.arraycopy(current, 0, _currentValues, 0, current.length);
        _totalTime = duration;
    }

    /**
     * Add listener to animation multiple.
     *
     * @param listener the listener for the animation multiple.
     */
    public void addAnimationMultipleListener(AnimationMultipleListener listener) {
        _animationMultipleListeners.add(AnimationMultipleListener.class, listener);

    }

    /**
     * Get the current easing used for animation multiple.
     *
     * @return current easing.
     */
    public Easing getAnimationEasing() {
        return _animationEasing;
    }

    /**
     * Get the current animation multiple values.
     *
     * @return current animations multiple values.
     */
    public float[] getCurrentVal() {
        // Returns the internal array, which seekTo rewrites in place on every frame.
        return _currentValues;
    }

    /**
     * Get the animation multiple final values.
     *
     * @param index the index of the value to get.
     *
     * @return the final value at index.
     */
    public float getFinalVal(int index) {
        // Throws if index is outside the to-values, or if no values were ever set.
        return _toVals[index];
    }

    /**
     * Get the animation multiple start values.
     *
     * @return the start values.
     */
    public float[] getFromValues() {
        return _fromVals;
    }

    /**
     * Get the animation multiple repeat count.
     *
     * @return the number of repetitions after the initial animation.<br/>
     *  0 : initial animation only
     *  1 : initial animation + 1 repetition
     */
    public int getRepeatCount() {
        return _repeatCount;
    }

    /**
     * Get current animation time.
     *
     * @return current animation time.
     */
    public long getSeek() {
        return _elapsedTime;
    }

    /**
     * Get the animation multiple final values.
     *
     * @return the final values.
     */
    public float[] getToValues() {
        return _toVals;
    }

    /**
     * Return whether the state of the animation is PAUSED.
     *
     * @return true if animation state is PAUSED
     */
    public boolean isAnimationPaused() {
        return _state == AnimationState.PAUSED;
    }

    /**
     * Return whether the state of the animation is RUNNING.
     *
     * @return true if animation state is RUNNING
     */
    public boolean isAnimationRunning() {
        return _state == AnimationState.RUNNING;
    }

    /**
     * Return whether the state of the animation is STOPPED.
     *
     * @return true if animation state is STOPPED
     */
    public boolean isAnimationStopped() {
        return _state == AnimationState.STOPPED;
    }

    /**
     * Get looping animation state.
     *
     * @return true if the animation will be repeated infinitly.
     */
    public boolean isLooped() {
        return _loop;
    }

    /**
     * Return whether the animation plays backward or forward.
     *
     * @return true if the animation will play backward
     */
    public boolean isReversed() {
        return _isReversed;
    }

    /**
     * Method to pause the animation.
     */
    public void pauseAnimation() {
        // Only a running animation can pause. Removing the queued frames halts the loop, and no
        // listener is told.
        if (_state != AnimationState.RUNNING)
            return;

        _state = AnimationState.PAUSED;
        _handler.removeMessages(ANIMATION_STARTED);
        _handler.removeMessages(ANIMATION_CHANGED);
    }

    /**
     * Method to calls all listeners for animation changed.
     *
     * @param animatedValues the multiple values.
     */
    public void performAnimationMultipleChanged(float[] animatedValues) {

        // Every listener receives the internal array itself, not a copy.
        AnimationMultipleListener[] listeners = _animationMultipleListeners.getListeners(AnimationMultipleListener.class);
        for (AnimationMultipleListener animationMultipleListener : listeners) {
            animationMultipleListener.onAnimationMultipleChanged(this, animatedValues);
        }
    }

    /**
     * Method to calls all listeners for animation ended.
     */
    public void performAnimationMultipleEnded() {
        AnimationMultipleListener[] listeners = _animationMultipleListeners.getListeners(AnimationMultipleListener.class);
        for (AnimationMultipleListener animationListener : listeners) {
            animationListener.onAnimationMultipleEnded(this);
        }
    }

    /**
     * Method to calls all listeners for animation started.
     */
    public void performAnimationMultipleStarted() {
        AnimationMultipleListener[] listeners = _animationMultipleListeners.getListeners(AnimationMultipleListener.class);
        for (AnimationMultipleListener animationListener : listeners) {
            animationListener.onAnimationMultipleStarted(this);
        }
    }

    /**
     * Method to calls all listeners for animation stopped.
     */
    public void performAnimationMultipleStopped() {
        AnimationMultipleListener[] listeners = _animationMultipleListeners.getListeners(AnimationMultipleListener.class);
        for (AnimationMultipleListener animationListener : listeners) {
            animationListener.onAnimationMultipleStopped(this);
        }
    }

    /**
     * Remove listener from animation multiple.
     *
     * @param listener the listener for the animation multiple.
     */
    public void removeAnimationMultipleListener(AnimationMultipleListener listener) {
        _animationMultipleListeners.remove(AnimationMultipleListener.class, listener);
    }

    /**
     * Seek to fraction.
     *
     * @param fractionToSeek the fraction of the animation time to seek to.
     */
    public void seekTo(float fractionToSeek) {
        // The fraction is of the total time. For example, 0.5 with a 2000 ms duration seeks to
        // 1000 ms.
        seekTo((long) (fractionToSeek * _totalTime));
    }

    /**
     * Seek to animation time.
     *
     * @param elapsedTime time to seek to.
     */
    public void seekTo(long elapsedTime) {
        // The elapsed time is recorded even when no values are set, so the early return below
        // still changes getSeek.
        _elapsedTime = elapsedTime;

        if (_toVals == null || this._fromVals == null)
            return;

        for (int i = 0; i < _toVals.length; i++) {

            // Direction comes from _isReversedState, which is captured at start. setReversed
            // during a run therefore does not affect the current pass, and auto-reverse flips only
            // this state. The reversed branch eases from the to-values toward the from-values.
            if (!_isReversedState) {
                // animation is not reversed
                if (_totalTime > 0)
                    _currentValues[i] = _animationEasing.ease(elapsedTime, _fromVals[i], _toVals[i] - _fromVals[i], _totalTime);
                else
                    _currentValues[i] = _toVals[i];
            } else if (_totalTime > 0) {
                // animation is reversed
                _currentValues[i] = _animationEasing.ease(elapsedTime, _toVals[i], _fromVals[i] - _toVals[i], _totalTime);
            } else
                _currentValues[i] = _fromVals[i];

        }

        // Seeking fires the changed listeners in every state, including stopped and paused.
        performAnimationMultipleChanged(_currentValues);
    }

    /**
     * Seek to animation end.
     *
     */
    public void seekToEnd() {
        seekTo(_totalTime);
    }

    /**
     * Seek to animation start.
     *
     */
    public void seekToStart() {
        seekTo(0);
    }

    /**
     * Set the animation multiple easing for interpolation.
     *
     * @param easing the easing for animation movements.
     */
    public void setAnimationEasing(Easing easing) {
        _animationEasing = easing;
    }

    /**
     * Choose whether the animation will be played back once in the other direction after reaching its end.
     *
     * @param reversed  if true the animation will be played back after its end.
     */
    public void setAutoReversed(boolean reversed) {
        _isAutoReversed = reversed;
    }

    /**
     * Choose whether the animation will be repeated.
     *
     * @param loop  if true the animation will play forever.
     */
    public void setLoop(boolean loop) {
        _loop = loop;
    }

    /**
     * Set the animation multiple repeat count.
     *
     * @param count number of repetitions after the initial animation.
     *  0 : initial animation only
     *  1 : initial animation + 1 repetition
     */
    public void setRepeatCount(int count) {
        _repeatCount = count;
    }

    /**
     * Choose whether the animation will be played backward or forward.
     *
     * @param reversed  if true the animation will played backward and vice versa.
     */
    public void setReversed(boolean reversed) {
        _isReversed = reversed;

        // When not running, the value is applied now so seekTo uses it at once. Otherwise it waits
        // for the next start.
        if (!isAnimationRunning()) {
            // set reversed for animation multiple (use in start() method).
            _isReversedState = _isReversed;
        }
    }

    /**
     * Launches the animation.
     */
    public void startAnimation() {
        // Check animation parameters
        if (_fromVals == null || _toVals == null || _currentValues == null)
            return;

        if (isAnimationRunning()) {
            return;
        }
        // If the animation is paused resume the animation
        else if (isAnimationPaused()) {

            // Update time
            _startTime = System.currentTimeMillis() - _elapsedTime;
            // Resuming posts ANIMATION_CHANGED, not ANIMATION_STARTED, so started listeners are
            // not called a second time.
            _state = AnimationState.RUNNING;
            _handler.sendEmptyMessage(ANIMATION_CHANGED);
        }
        // Start animation
        else {

            // These settings are captured per run, so setter calls during a run only affect the
            // next start. The auto-reverse copy is cleared after its single reverse leg.
            _repeatCountState = _repeatCount;
            _isReversedState = _isReversed;
            _isAutoReversedState = _isAutoReversed;

            // Set animation state
            _state = AnimationState.RUNNING;

            // reset elapsed time
            _elapsedTime = 0;

            // Update time
            _startTime = System.currentTimeMillis();
            // ANIMATION_STARTED notifies started listeners and then falls through to compute the
            // first frame in the same message.
            _handler.sendEmptyMessage(ANIMATION_STARTED);

        }

    }

    /**
     * Start animation from two values.
     *
     * @param from0    value of x to start the animation.
     * @param to0      value of x to stop the animation.
     * @param from1    value of y to start the animation.
     * @param to1      value of y to stop the animation.
     * @param duration total time in milliseconds of the animation.
     */
    public void startAnimation(float from0, float to0, float from1, float to1, int duration) {
        // Calls made while running are ignored, so new values never replace an active run. A
        // paused animation is re-initialized and then resumed through the paused branch of
        // startAnimation.
        if (isAnimationRunning())
            return;

        initialize(from0, to0, from1, to1, duration);
        startAnimation();
    }

    /**
     * Start animation from two values.
     *
     * @param from     value to start the animation.
     * @param to       value to stop the animation.
     * @param duration total time in milliseconds of the animation.
     */
    public void startAnimation(float from, float to, int duration) {
        if (isAnimationRunning())
            return;

        initialize(from, to, duration);
        startAnimation();
    }

    /**
     * Start animation from multiple values.
     *
     * @param from     values to start the animation.
     * @param to       values to stop the animation.
     * @param current  animatedValues values.
     * @param duration total time in milliseconds of the animation.
     */
    public void startAnimation(float[] from, float[] to, float[] current, int duration) {
        if (isAnimationRunning())
            return;

        initialize(from, to, current, duration);
        startAnimation();
    }

    /**
     * Launches stop animation.
     */
    public void stopAnimation(){
        // reset elapsed time
        _elapsedTime = 0;

        // Set animation state
        _state = AnimationState.STOPPED;

        // Clear handler
        _handler.removeMessages(ANIMATION_STARTED);
        _handler.removeMessages(ANIMATION_CHANGED);

        // Stopped listeners are notified even if the animation was not running. A natural finish
        // calls the ended listeners instead.
        performAnimationMultipleStopped();
    }

    /**
     * A non-static inner class, so it reads and updates the enclosing animation's state directly.
     */
    private class AnimationMultipleMessageHandler extends Handler {

        public AnimationMultipleMessageHandler() {
            super();
        }

        public AnimationMultipleMessageHandler(Callback callback) {
            super(callback);
        }

        public AnimationMultipleMessageHandler(Looper looper) {
            super(looper);
        }

        public AnimationMultipleMessageHandler(Looper looper, Callback callback) {
            super(looper, callback);
        }

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // No break: a start message also runs the frame code below.
                case ANIMATION_STARTED:
                    performAnimationMultipleStarted();
                case ANIMATION_CHANGED:

                    // After a pause or stop, a late message does nothing and schedules no further
                    // frame, which ends the loop.
                    if (isAnimationRunning()) {
                        // begin marks the frame start. It is subtracted from the frame delay and
                        // used as the new clock origin for a reverse leg. For example, with a 25
                        // ms delay and 7 ms of work, the next frame is posted in 18 ms. Work over
                        // 25 ms posts it immediately.
                        long begin = System.currentTimeMillis();
                        // calculate elapsed time from the system time
                        long elapsedTime = System.currentTimeMillis() - _startTime;

                        if (elapsedTime > _totalTime) {
                            // Overshooting frames are clamped so the last values land exactly on
                            // the end values.
                            seekTo(_totalTime);

                            if (_isAutoReversedState) {
                                // If auto reverse, reverse animation
                                _startTime = begin;
                                // The reverse leg restarts the clock and runs once, because the
                                // auto-reverse copy is cleared.
                                _isReversedState = !_isReversedState;
                                _isAutoReversedState = false;

                            } else {
                                // the animation is finished
                                _state = AnimationState.STOPPED;

                                if (_loop || _repeatCountState > 0) {
                                    int remainingRepeats = _repeatCountState - 1; // Decrement after >0 check such that a value of 1 will result in the initial animation and 1 repetition
                                    startAnimation();
                                    _repeatCountState = remainingRepeats;
                                } else {
                                    performAnimationMultipleEnded();
                                }

                                // Returning here avoids posting an extra frame, since
                                // startAnimation has already posted its own start message.
                                return;
                            }

                        } else {
                            seekTo(elapsedTime);

                            // A changed listener may have paused or stopped the animation during
                            // seekTo. No next frame is scheduled in that case.
                            if (!isAnimationRunning())
                                return;
                        }

                        // Next frame
                        _handler.sendEmptyMessageDelayed(ANIMATION_CHANGED, Math.max(0, AnimationMultiple.frameDelay - (System.currentTimeMillis() - begin)));
                    }
                    break;
            }
        }

    }
}
