package com.ralvavan.dp.reader.layoutelements.pdf.selection;

import android.content.Context;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * @brief This class is responsible to handle all the selection process. It
 * handles all kind of gesture touches, reacts to the loading of the context of a PDF page
 * and choose to whether activate or not the selection. It implements
 * the state pattern.
 */
public class SelectionDetector implements GestureDetector.OnGestureListener, View.OnTouchListener,
        GestureDetectorContextLoadedListener {

    /**
     * The timeout before a long press gesture determination
     */
    private static final int LONG_PRESS_DELAY = 500; // In millisecs
    /**
     * The gesture detector in charge of handling the scroll gestures
     */
    private GestureDetector _gestureScanner;
    /**
     * The callback is used each time the state of the selection changed.
     */
    private OnPDFTextSelectionListener _onSelectionListener;
    /**
     * The current state of the detector
     */
    private SelectingState _state;
    /**
     * The history of all previous state of the SelectionDetector
     */
    private List<SelectingState> _history;
    /**
     * The direction of the selection
     */
    private PDFTextSelector.SelectionDirection _direction;
    /**
     * The current selection made by the user
     */
    private TextExcerpt _currentSelection;
    /**
     * The main handler used to post the long press runnable
     */
    private Handler _mainHandler;
    /**
     * This attribute is used to check if the detector is waiting for the long press
     * event.
     */
    private boolean _waitingForLongPress;
    /**
     * The last touch which has started a long press gesture. Used to compute
     * the move of the user at each call during the process.
     */
    private MotionEvent _lastDownEvent;
    /**
     * The selection determined during the last long press.
     */
    private TextExcerpt _showPress;
    /**
     * The long pressed threshold used to trigger the computed selection
     */
    private DistanceThreshold _longPressMoveThreshold;
    /**
     * This contains all the definitions of every possible state of the detector
     */
    private java.util.Map<SelectingState, SelectionState> _states;
    /**
     * The runnabled executed each time a long press must be determined
     */
    private Runnable _longPressedRunnable;
    private PDFTextSelector _selectionHelper;

    /**
     * Last point were a scroll gesture occured. Used to compute diff each time when scroll occurs and know if the selection
     * must be updated
     */
    private PointF _lastScrollPosition;

    private DistanceThreshold _scrollRefreshSelectionThreshold;

    private List<SelectionValidator> _selectionValidators;

    public SelectionDetector(Context context, PDFTextSelector selector, OnPDFTextSelectionListener listener) {
        // Built-in long press is disabled on the next lines; long presses come from
        // _longPressedRunnable after LONG_PRESS_DELAY instead.
        _gestureScanner = new GestureDetector(context, this);
        _selectionHelper = selector;
        _onSelectionListener = listener;
        _gestureScanner.setIsLongpressEnabled(false);
        _mainHandler = new Handler(Looper.getMainLooper());
        _longPressedRunnable = new Runnable() {

            @Override
            public void run() {
                onLongPress(_lastDownEvent);
            }
        };
        // The history and the listener must be set before changeState(IDLE), because that call
        // adds to the history and notifies the listener during construction.
        _history = new ArrayList<SelectionDetector.SelectingState>();
        // A move of more than 10 px on either axis from the down event cancels a pending long
        // press.
        _longPressMoveThreshold = new DistanceThreshold(10, 10);
        // During EXPANDING, the selection is recomputed only after the finger moves more than 5 px
        // on either axis since the last refresh.
        _scrollRefreshSelectionThreshold = new DistanceThreshold(5,5);
        initStates();
        changeState(SelectingState.IDLE);
        _direction = PDFTextSelector.SelectionDirection.FORWARD;
        _selectionValidators = new ArrayList<SelectionValidator>();
        initDefaultValidators();
    }

    /**
     * True for null, for a null excerpt, and for text made only of whitespace, including the empty
     * string.
     */
    private boolean blanckSelection(TextExcerpt selectionFound) {
        if (selectionFound == null) {
            return true;
        }

        if (selectionFound.getExcerpt() != null) {
            for (char c : selectionFound.getExcerpt().toCharArray()) {
                if (!Character.isWhitespace(Character.valueOf(c))) {
                    return false;
                }
            }
        }


        return true;

    }

    private void initDefaultValidators() {
        // Validators run in insertion order and stop at the first failure, so this null check must
        // stay first: the validators after it read selectionFound without checking it for null.
        addSelectionValidator(new SelectionValidator() {

            @Override
            public boolean isValid(TextExcerpt lastSelection, TextExcerpt selectionFound,
                    PDFTextSelector.SelectionDirection direction, SelectingState currentState) {
                return selectionFound != null;
            }

            @Override
            public String getError() {
                return "The selection can't be null";
            }
        });

        // Rejects a null or empty excerpt and one made only of whitespace. For example, "  \n"
        // fails while " a" passes.
        addSelectionValidator(new SelectionValidator() {

            @Override
            public boolean isValid(TextExcerpt lastSelection, TextExcerpt selectionFound,
                    PDFTextSelector.SelectionDirection direction, SelectingState currentState) {

                if (selectionFound.getExcerpt() == null || selectionFound.getExcerpt().length() == 0) {
                    return false;
                }

                for (int i = 0; i < selectionFound.getExcerpt().length(); i++) {
                    if (!Character.isWhitespace(selectionFound.getExcerpt().charAt(i))) {
                        return true;
                    }
                }

                return false;
            }

            @Override
            public String getError() {
                return "The selection can't be blank";
            }
        });

        // Passes when there is no previous selection or no previous text; otherwise the text must
        // differ. Through isValidSelection(TextExcerpt) lastSelection is null, so this validator
        // and the next one always pass there.
        addSelectionValidator(new SelectionValidator() {

            @Override
            public boolean isValid(TextExcerpt lastSelection, TextExcerpt selectionFound,
                    PDFTextSelector.SelectionDirection direction, SelectingState currentState) {
                return lastSelection == null || lastSelection.getExcerpt() == null || !lastSelection.getExcerpt()
                        .equals(selectionFound.getExcerpt());
            }

            @Override
            public String getError() {
                return "The selection didn't change";
            }
        });

        addSelectionValidator(new SelectionValidator() {

            @Override
            public boolean isValid(TextExcerpt lastSelection, TextExcerpt selectionFound,
                    PDFTextSelector.SelectionDirection direction, SelectingState currentState) {

                // With a previous selection, a FORWARD selection must keep its start index and any
                // other direction must keep its end index.
                if (lastSelection == null) {
                    return true;
                }

                //The direction should not change
                if (_direction == PDFTextSelector.SelectionDirection.FORWARD) {
                    if (selectionFound.getStartIndex() != lastSelection.getStartIndex()) {
                        return false;
                    }
                } else {
                    if (selectionFound.getEndIndex() != lastSelection.getEndIndex()) {
                        return false;
                    }
                }

                return true;
            }

            @Override
            public String getError() {
                return "The selection indexes are not valid";
            }
        });
    }

    /**
     * Builds the behaviour of every possible state of the detector
     */
    private void initStates() {
        _states = new HashMap<SelectionDetector.SelectingState, SelectionDetector.SelectionState>();

        _states.put(SelectingState.WAITING, new SelectionState() {

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                // A found word is reported through onSelection and moves the detector to
                // LONGPRESSED; when nothing is found, the state stays as it is.
                if (longPress(e)) {
                    _onSelectionListener.onSelection(_currentSelection);
                    changeState(SelectingState.LONGPRESSED);
                }
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onContextLoaded(DisplayContext context) {
                this.onContextLoaded(context, null);
            }

            @Override
            public void onContextLoaded(DisplayContext context, MotionEvent e) {
                // A pending event delivered with the loaded context is handled as a long press at
                // that point.
                if (e != null) {
                    onLongPress(e);
                }
            }
        });
        _states.put(SelectingState.LONGPRESSED, new SelectionState() {

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Only ACTION_UP is consumed. A valid selection is reported through both
                // onSelection and onSelected before moving to SELECTED, and an invalid one returns
                // to WAITING.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    if (isValidSelection(_currentSelection)) {
                        _onSelectionListener.onSelection(_currentSelection);
                        _onSelectionListener.onSelected(_currentSelection);
                        changeState(SelectingState.SELECTED);
                    } else {
                        changeState(SelectingState.WAITING);
                    }
                    return true;
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onContextLoaded(DisplayContext context) {
                onContextLoaded(context, null);
            }

            @Override
            public void onContextLoaded(DisplayContext context, MotionEvent e) {
            }
        });

        _states.put(SelectingState.SELECTED, new SelectionState() {

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (longPress(e)) {
                    _onSelectionListener.onSelection(_currentSelection);
                    changeState(SelectingState.LONGPRESSED);
                }
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onContextLoaded(DisplayContext context) {
                onContextLoaded(context, null);
            }

            @Override
            public void onContextLoaded(DisplayContext context, MotionEvent e) {
                if (e != null) {
                    onLongPress(e);
                }
            }
        });

        _states.put(SelectingState.EXPANDING, new SelectionState() {

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Every event is consumed while expanding; lifting the finger reports the
                // selection and moves to SELECTED.
                if (e.getAction() == MotionEvent.ACTION_UP) {
                    _onSelectionListener.onSelected(_currentSelection);
                    changeState(SelectingState.SELECTED);
                }
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

                // With no previous scroll position, the threshold counts as exceeded, so the first
                // scroll after a reset always refreshes. After that, a refresh needs a move of
                // more than 5 px on either axis.
                if (!DistanceThreshold.overThreshold(e2, _lastScrollPosition, _scrollRefreshSelectionThreshold)) {
                    return true;
                }

                _lastScrollPosition = new PointF(e2.getX(), e2.getY());

                TextExcerpt selectionFound;
                // The selector works on a fresh excerpt holding the current indexes and text, so
                // _currentSelection is only touched after the result passes validation.
                selectionFound = new ZalteroTextExcerpt(_currentSelection.getStartIndex(), _currentSelection
                        .getEndIndex(), _currentSelection.getExcerpt());
                // The return value of select is not used here; the result is read back from
                // selectionFound.
                _selectionHelper.select(PDFTextSelector.SelectStrategy.STRICT, new PointF(e2.getX(), e2.getY()),
                        selectionFound, _direction);

                // An invalid result leaves the current selection as it was, and the listener is
                // not called.
                if (isValidSelection(selectionFound)) {
                    selectionFound.copy(_currentSelection);
                    _onSelectionListener.onSelection(_currentSelection);
                }

                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onContextLoaded(DisplayContext context) {
                onContextLoaded(context, null);
            }

            @Override
            public void onContextLoaded(DisplayContext context, MotionEvent e) {
            }
        });

        _states.put(SelectingState.LOADING_CONTEXT, new SelectionState() {

            //The previous states which may be restored once the context is loaded
            List<SelectingState> _previousAllowed = new ArrayList<SelectionDetector.SelectingState>(Arrays.asList(
                    SelectingState.EDITING, SelectingState.SELECTED, SelectingState.EXPANDING));

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Touches are swallowed while the page context loads.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onContextLoaded(DisplayContext context) {
                onContextLoaded(context, null);
            }

            @Override
            public void onContextLoaded(DisplayContext context, MotionEvent e) {
                SelectingState lastState = SelectingState.IDLE;

                if (_history.size() != 0) {
                    lastState = _history.get(_history.size() - 1);
                }

                boolean loaded = false;
                // Only EDITING, SELECTED and EXPANDING are restored, and only while a selection
                // exists. Any other earlier state, including IDLE when the history is empty, leads
                // to WAITING.
                if (_currentSelection != null && _previousAllowed.contains(lastState)) {
                    changeState(lastState);
                    loaded = true;
                }

                if (!loaded) {
                    changeState(SelectingState.WAITING);
                }


                //Now, if the user had touched the screen, the action has to be handled again by the new state

                if (e != null) {
                    // The event that arrived while loading is replayed on the new state. ACTION_UP
                    // goes to onTouchEvent, and any other action is treated as a long press at
                    // that point.
                    if (e.getAction() == MotionEvent.ACTION_UP) {
                        _states.get(_state).onTouchEvent(e);
                    } else {
                        _states.get(_state).onLongPress(e);
                    }
                }
            }
        });

        _states.put(SelectingState.IDLE, new SelectionState() {

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onContextLoaded(DisplayContext context) {
                onContextLoaded(context, null);
            }

            @Override
            public void onContextLoaded(DisplayContext context, MotionEvent e) {
            }
        });

        _states.put(SelectingState.EDITING, new SelectionState() {

            @Override
            public boolean onTouchEvent(MotionEvent e) {
                // Returns true only for an ACTION_UP with a valid selection. An invalid one
                // returns to WAITING without consuming the event.
                if (MotionEvent.ACTION_UP == e.getAction()) {
                    if (isValidSelection(_currentSelection)) {
                        _onSelectionListener.onSelected(_currentSelection);
                        changeState(SelectingState.SELECTED);
                        return true;
                    } else {
                        changeState(SelectingState.WAITING);
                    }
                }
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

            @Override
            public void onLongPress(MotionEvent e) {
            }

            @Override
            public void onShowPress(MotionEvent e) {
            }

            @Override
            public void onContextLoaded(DisplayContext context) {
                onContextLoaded(context, null);
            }

            @Override
            public void onContextLoaded(DisplayContext context, MotionEvent e) {
                // A pending event is replayed through this state's own touch handling.
                if (e != null) {
                    onTouchEvent(e);
                }
            }
        });
    }

    /**
     * Passes no previous selection, so only the null and blank checks can reject the excerpt.
     */
    private boolean isValidSelection(TextExcerpt selectionFound) {
        return isValidSelection(null, selectionFound);
    }

    /**
     * Returns false at the first failing validator. An empty validator list accepts everything,
     * including null.
     */
    private boolean isValidSelection(TextExcerpt lastSelection, TextExcerpt selectionFound) {
        //Run through validators to see if the selection is valid or not

        for (SelectionValidator validator : _selectionValidators) {
            if (!validator.isValid(lastSelection, selectionFound, _direction, _state)) {
                return false;
            }
        }

        return true;
    }

    /**
     * To call when a long press has been made. It tries to select the
     * word at the position of the given event.
     *
     * @param event the long press event.
     * @return False if no selection has been made, true otherwise.
     */
    private boolean longPress(MotionEvent event) {
        // The WORD strategy with no previous excerpt selects the word under the touch point.
        TextExcerpt selectionFound = _selectionHelper.select(PDFTextSelector.SelectStrategy.WORD, new PointF(event.getX
                (), event.getY()), null, _direction);

        // Overwritten on every long press, with null when nothing was found.
        _showPress = selectionFound;

        if (selectionFound == null) {
            return false;
        }

        // Prepare current Selection
        _currentSelection = selectionFound.copy(null);
        return true;
    }

    /**
     * The pending runnable is removed while waiting, on ACTION_UP, or on ACTION_MOVE beyond the
     * long-press threshold. For example, a down at (100,100) and a move to (100,111) is 11 px on Y
     * and cancels. The waiting flag is cleared in every case.
     */
    private void removeLongPressCallback(MotionEvent event) {
        if (_waitingForLongPress
                || event.getAction() == MotionEvent.ACTION_UP
                || (event.getAction() == MotionEvent.ACTION_MOVE && DistanceThreshold.overThreshold(event, _lastDownEvent, _longPressMoveThreshold))) {
            _mainHandler.removeCallbacks(_longPressedRunnable);
        }
        _waitingForLongPress = false;
    }

    /**
     * Schedules the long press runnable for the given down event
     */
    private void waitForLongPress(MotionEvent event) {
        // The runnable reads _lastDownEvent only when it fires, so it is stored before posting; a
        // later call replaces it.
        _lastDownEvent = event;
        _waitingForLongPress = true;
        // Posted on the main looper; it fires after 500 ms unless removed first.
        _mainHandler.postDelayed(_longPressedRunnable, LONG_PRESS_DELAY);
    }

    public void addSelectionValidator(SelectionValidator validator) {
        _selectionValidators.add(validator);
    }

    /**
     * Change the state the state to the following one and notify the listener
     * through the {@linkplain OnPDFTextSelectionListener#onStateChanged(java.util.List,
     * SelectingState)} callback
     *
     * @param state The state to change to
     */
    public void changeState(SelectingState state) {
        // Requests for the current state are ignored, so the listener is not notified and the
        // history never holds the same state twice in a row.
        if (state == _state) {
            return;
        }
        // The listener is notified before the outgoing state is appended, so the history it
        // receives does not yet hold that state. The first entry is null, added by the
        // constructor's change from no state to IDLE.
        _onSelectionListener.onStateChanged(_history, state);
        _history.add(_state);
        _state = state;
    }

    public TextExcerpt getCurrentSelection() {
        return _currentSelection;
    }

    /**
     * Return the current state of the detector see {@link SelectingState}
     *
     * @return the current state of the selection detection process
     */
    public SelectingState getState() {
        return _state;
    }

    @Override
    public void onContextLoaded(DisplayContext context) {
        this.onContextLoaded(context, null);
    }

    @Override
    public void onContextLoaded(DisplayContext context, MotionEvent e) {
        _states.get(_state).onContextLoaded(context, e);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        _states.get(_state).onLongPress(e);
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return _states.get(_state).onScroll(e1, e2, distanceX, distanceY);
    }

    @Override
    public void onShowPress(MotionEvent e) {
        _states.get(_state).onShowPress(e);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    /**
     * <p>
     * Implement the onTouch() of the {@linkplain View.OnTouchListener} interface.
     * The event is first handled by the current state, then transmitted to the
     * GestureDetector so that scroll movements can be detected for example.</p>
     *
     * @param v     The view which event is about
     * @param event The MotionEvent related to the current event. see
     *              MotionEvent for further directives.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The current state always sees the event first, and the gesture detector receives every
        // event whatever the state returned. The touch counts as consumed if either of them
        // consumed it.
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            removeLongPressCallback(event);
            waitForLongPress(MotionEvent.obtain(event));
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || (action == MotionEvent.ACTION_MOVE && DistanceThreshold.overThreshold(event, _lastDownEvent,
                _longPressMoveThreshold))) {
            removeLongPressCallback(event);
        }
        boolean intercept = _states.get(_state).onTouchEvent(event);
        return _gestureScanner.onTouchEvent(event) || intercept;
    }

    public void resetSelection() {
        // The state changes before the fields are cleared, so during the listener callback
        // getCurrentSelection still returns the old selection.
        changeState(SelectingState.IDLE);
        _currentSelection = null;
        _lastDownEvent = null;
        _lastScrollPosition = null;
    }

    /**
     * Set the current selection (the globally selected text) used by the
     * detector as well as by the
     * {@linkplain PDFTextSelector#select(com.ralvavan.dp.reader.layoutelements.pdf.selection.PDFTextSelector.SelectStrategy, PointF, TextExcerpt, PDFTextSelector.SelectionDirection)}
     * method
     *
     * @param selection A {@link TextExcerpt} object.
     */
    public void setCurrentSelection(TextExcerpt selection) {
        _currentSelection = selection;
    }

    /**
     * Set the direction for the selection process. See {@link
     * PDFTextSelector.SelectionDirection}
     *
     * @param direction the direction for the selection detection process
     */
    public void setDirection(PDFTextSelector.SelectionDirection direction) {
        _direction = direction;
    }

    /**
     * This enumeration defines all the state in which the selection detector can be in. It is
     * use in order to switch in {@link SelectionDetector#_states} attribute.
     */
    public enum SelectingState {

        WAITING, LONGPRESSED, SELECTED, EXPANDING, LOADING_CONTEXT, IDLE, EDITING
    }

    /**
     * Represents a distance in 2D space, on the X and on the Y axis.
     */
    public static class DistanceThreshold {

        /**
         * The distance on the X axis
         */
        private int _xAxis;
        /**
         * The distance on the Y axis
         */
        private int _yAxis;

        public DistanceThreshold(int x, int y) {
            _xAxis = x;
            _yAxis = y;
        }

        /**
         * The distance argument is the earlier reference point, not an offset. The test is strict
         * and per axis: with a threshold of 5,5, a move from (100,100) to (103,106) exceeds it on
         * Y, while (105,105) does not.
         */
        public static boolean overThreshold(PointF ref, PointF distance, DistanceThreshold threshold) {
            // No reference point, the threshold is considered as exceeded
            if (distance == null) {
                return true;
            }

            return Math.abs((ref.x - distance.x)) > threshold.getXAxis() || Math.abs((ref.y - distance.y)) > threshold
                    .getYAxis();
        }

        /**
         * Same test, taking the current point from the event's coordinates.
         */
        public static boolean overThreshold(MotionEvent ref, PointF distance, DistanceThreshold threshold) {
            if (distance == null) {
                return true;
            }
            PointF cur = new PointF(ref.getX(), ref.getY());
            return overThreshold(cur, distance, threshold);
        }

        /**
         * Both points come from events, and a null earlier event counts as exceeded.
         */
        public static boolean overThreshold(MotionEvent ref, MotionEvent distance, DistanceThreshold threshold) {
            if (distance == null) {
                return true;
            }
            PointF cur = new PointF(ref.getX(), ref.getY());
            PointF diff = new PointF(distance.getX(), distance.getY());
            return overThreshold(cur, diff, threshold);
        }

        public int getXAxis() {
            return _xAxis;
        }

        public int getYAxis() {
            return _yAxis;
        }

        public void setXAxis(int xAxis) {
            _xAxis = xAxis;
        }

        public void setYAxis(int yAxis) {
            _yAxis = yAxis;
        }
    }

    /**
     * The behaviour of the detector in one of its states
     */
    public abstract class SelectionState implements GestureDetectorContextLoadedListener {

        public abstract boolean onTouchEvent(MotionEvent e);

        public abstract boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY);

        public abstract void onLongPress(MotionEvent e);

        public abstract void onShowPress(MotionEvent e);
    }
}
