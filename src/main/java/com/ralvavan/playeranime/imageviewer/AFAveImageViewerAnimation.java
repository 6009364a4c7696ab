package com.ralvavan.playeranime.imageviewer;

/**
 * The Class AFAveImageViewerAnimation.
 */
public class AFAveImageViewerAnimation {

    /** The default speed. */
    public static final float DEFAULT_SPEED = 0.1f;

    /** The _speed. */
    private float _speed;

    /** The _from. */
    private int _from;

    /** The _to. */
    private int _to;

    /** The is running. */
    private boolean _isRunning;

    /** The current value. */
    private int _currentValue = 0;

    /** The on animation end. */
    private Runnable onAnimationEnd = null;

    /** The m context. */
    private AFAveImageViewer _mContext;

    /**
     * Instantiates a new AFAve image viewer animation.
     * @param mContext
     *            the m context
     * @param from
     *            the from
     * @param to
     *            the to
     * @param speed
     *            the speed
     */
    public AFAveImageViewerAnimation(AFAveImageViewer mContext, int from, int to, float speed) {
        setContext(mContext);
        _from = from;
        _currentValue = from;
        _to = to;
        _speed = speed;
        _isRunning = false;
    }

    /**
     * Ease in out quad.
     * @param time
     *            the time
     * @param base
     *            the base
     * @param change
     *            the change
     * @param duration
     *            the duration
     * @return the float
     */
    public static float easeInOutQuad(float time, float base, float change, float duration) {
        // Quadratic ease-in-out: it speeds up over the first half and slows down over the second.
        // With base 0, change 100 and duration 1, time 0.25 gives 12.5 and time 0.5 gives 50.
        if ((time /= duration / 2) < 1) { return change / 2 * time * time + base; }
        return -change / 2 * ((--time) * (time - 2) - 1) + base;
    }

    /**
     * Play animation.
     */
    private synchronized void playAnimation() {
        // _speed must be positive. The 1.001 bound lets float drift still reach the final step.
        // Speed 0.1 gives 11 frames about 25 ms apart.
        for (float i = 0; i < 1.001f; i += _speed) {
            // stopAnimation() takes effect at the next step.
            if (!_isRunning) {
                break;
            }
            try {
                // wait() releases this object's monitor during each 25 ms pause.
                wait(25);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            final float divisor = 1.f;

            _currentValue = (int) easeInOutQuad(i, _from, _to - _from, divisor);

            getContext()._myHandler.post(new Runnable() {
                @Override
                public void run() {
                    getContext()._translate = _currentValue;
                    getContext().display();
                }
            });
        }
        _isRunning = false;
        // The end callback is posted after a stop as well as after a full run.
        if (this.onAnimationEnd != null) {
            getContext()._myHandler.post(this.onAnimationEnd);
        }

    }

    /**
     * Gets the context.
     * @return the context
     */
    public AFAveImageViewer getContext() {
        return _mContext;
    }

    /**
     * Gets the on animation end.
     * @return the on animation end
     */
    public Runnable getOnAnimationEnd() {
        return onAnimationEnd;
    }

    /**
     * Sets the context.
     * @param mContext
     *            the new context
     */
    public void setContext(AFAveImageViewer mContext) {
        this._mContext = mContext;
    }

    /**
     * Sets the on animation end.
     * @param onAnimationEnd
     *            the new on animation end
     */
    public void setOnAnimationEnd(Runnable onAnimationEnd) {
        this.onAnimationEnd = onAnimationEnd;
    }

    /**
     * Start animation.
     */
    public void startAnimation() {

        // Each start spawns a new thread. A second start while running is ignored.
        if (!_isRunning) {

            _isRunning = true;

            new Thread(new Runnable() {
                @Override
                public void run() {
                    playAnimation();
                }
            }).start();
        }
    }

    /**
     * Stop animation.
     */
    public void stopAnimation() {
        _isRunning = false;
    }
}
