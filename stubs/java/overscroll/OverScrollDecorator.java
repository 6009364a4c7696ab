// Stand-in for the over-scroll decor library's helper (its support-library version is not
// served): watches drags past the start of a RecyclerView and reports how far they went.
package overscroll;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

public class OverScrollDecorator implements OverScrollState, View.OnTouchListener {

    public static final int STATE_IDLE = 0;
    public static final int STATE_DRAG_START_SIDE = 1;

    private final RecyclerView view;
    private final int orientation;
    private OverScrollListener listener;
    private float startPos = -1;

    private OverScrollDecorator(RecyclerView view, int orientation) {
        this.view = view;
        this.orientation = orientation;
        view.setOnTouchListener(this);
    }

    /**
     * orientation 0 is vertical, 1 horizontal.
     */
    public static OverScrollDecorator attach(RecyclerView view, int orientation) {
        return new OverScrollDecorator(view, orientation);
    }

    @Override
    public View getView() {
        return view;
    }

    @Override
    public void setOverScrollListener(OverScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Only drags past the start side are reported, and the view itself is never moved; the
     * over-scroll decor library also translates the view, reports the end side and animates a
     * bounce back before going idle.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        float pos = orientation == 0 ? event.getY() : event.getX();
        boolean atStart = orientation == 0 ? !view.canScrollVertically(-1) : !view.canScrollHorizontally(-1);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                startPos = atStart ? pos : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (startPos < 0 && atStart) {
                    startPos = pos;
                }
                if (startPos >= 0 && pos > startPos && listener != null) {
                    listener.onOverScrollUpdate(this, STATE_DRAG_START_SIDE, pos - startPos);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (startPos >= 0 && listener != null) {
                    listener.onOverScrollUpdate(this, STATE_IDLE, 0f);
                }
                startPos = -1;
                break;
        }
        return false;
    }
}
