/*
 * Recognises a single tap from a stream of MotionEvents: a down followed by an up that stays
 * within the scaled touch slop and the long-press timeout. Each event updates the pressed and
 * tapPending flags, and a qualifying up calls the listener's onClick. Callers pass every event of
 * a gesture to onTouchEvent; reset drops the listener as well as clearing the flags.
 */
package app.ui.touch;

import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public class TapDetector {
    final float touchSlop;

    boolean pressed;
    boolean tapPending;

    long downTime;
    float downX;
    float downY;

    TapListener listener;

    public TapDetector(Context context) {
        ViewConfiguration vc = ViewConfiguration.get(context);
        // Slop in pixels scaled for screen density; moving beyond it on either axis cancels the
        // tap.
        touchSlop = vc.getScaledTouchSlop();
        // Leaves the listener null until setListener is called.
        reset();
    }

    public static TapDetector create(Context context) {
        return new TapDetector(context);
    }

    public void reset() {
        listener = null;
        clearFlags();
    }

    public boolean isPressed() {
        return  pressed;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                tapPending = true;
                downTime = event.getEventTime();
                downX = event.getX();
                downY = event.getY();
                break;

            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                tapPending = false;
                break;

            case MotionEvent.ACTION_MOVE:
                // Once the slop is exceeded the tap stays cancelled, even if the finger comes back
                // near the down point.
                if (Math.abs(event.getX() - downX) > touchSlop ||
                        Math.abs(event.getY() - downY) > touchSlop) {
                    tapPending = false;
                }
                break;

            case MotionEvent.ACTION_UP:
                pressed = false;
                // The release point is checked as well, since a move past the slop can arrive only
                // with the up event.
                if (Math.abs(event.getX() - downX) > touchSlop ||
                        Math.abs(event.getY() - downY) > touchSlop) {
                    tapPending = false;
                }
                if (tapPending) {
                    // A slow press does not count; e.g. with a 400 ms timeout, a release 450 ms
                    // after the down fires nothing.
                    if (event.getEventTime() - downTime <= ViewConfiguration.getLongPressTimeout()) {
                        if (listener != null) {
                            // The boolean returned by onClick is ignored.
                            listener.onClick();
                        }
                    }
                }
                tapPending = false;
                break;
        }

        // Returns true for every action, including those it ignores.
        return true;
    }

    public void clearFlags() {
        pressed = tapPending = false;
    }

    public void setListener(TapListener listener) {
        this.listener = listener;
    }

    public interface TapListener {
        boolean onClick();
    }
}
