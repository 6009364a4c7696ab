/*
 * Extends RecyclerView with two touch features: a fast-scroll drag along the right edge that shows
 * a rounded label with the current section's name, and multi-item selection driven by long press,
 * taps and drag. onInterceptTouchEvent claims touches near the right edge, and onTouchEvent offers
 * each event in turn to the scroll-track, long-click, click and drag handlers, falling back to
 * normal RecyclerView handling when none consumes it. The handlers share _lastMove as the last
 * touch point, and the selection handlers share the drag anchor, the drag end, the selected count
 * and the action mode a long press starts. Selection needs a SelectionListener, the scroll track
 * needs a SectionProvider, and a long press casts the context to AppCompatActivity. dispatchDraw
 * paints the label from geometry cached by computeSectionTrackCache, at an alpha animated by
 * fadeSectionTrack.
 */
package com.ralvavan.framework.utils.widgets.recycler;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.ralvavan.framework.utils.view.Pixels;

/**
 * A scrollable list
 */
public class SectionableRecyclerView extends RecyclerView {
	public static final String LOG_TAG = SectionableRecyclerView.class.getSimpleName();

	public static final boolean DEBUG = true;

	// width of the fast scroll hot zone at the right edge, in dips
	public static final int OFFSET_FOR_FAST_SCROLL = 10;

	// relative x position from which a touch starts a scroll track drag
	public static final float TOUCH_START_REL = 0.95F;

	// the backgound/foreground color of the section track
	public static final int SECTION_BACKGROUND_COLOR = 0xFF448AFF;
	public static final int SECTION_TEXT_COLOR = 0xFFFFFFFF;
	public static final int SECTION_TEXT_SIZE_DP = 32; // size of the text before we apply padding
	public static final int SECTION_TEXT_PADDING_DP = 24; // padding around the text
	// animation duration to show/hide the section track
	public static final int SECTION_TRACK_ANIM_DURATION_MS = 250;
	// delay before we starts to hide the section track after the scroll as stopped
	public static final int SECTION_TRACK_FADEOUT_DELAY_MS = 100;

    /**
     * Item under the finger at ACTION_DOWN, read by _longClickWatchdog when the long-press timeout
     * expires.
     */
    private View _longClickedView = null;
    /**
     * Item a tap started on while the action mode is active; cleared on movement past touch slop
     * and by the long-press watchdog, so that release does not toggle the item just selected.
     */
    private View _clickedView = null;

    /**
     * Receives the four action mode callbacks forwarded by the mode a long press starts, plus
     * per-item selection events; shouldSelect returning false makes an item immune to both
     * selecting and unselecting.
     */
    public interface SelectionListener extends ActionMode.Callback{
        void onItemUnselected(View view, int position);

        void onItemSelected(View view, int position);

        boolean shouldSelect(View view, int position);

    }

    /**
     * Maps an adapter position to the label shown in the fast-scroll bubble; an empty or null name
     * leaves the previous label in place.
     */
    public interface SectionProvider {

        String getSectionName(int position);

    }

    private SelectionListener _selectionListener = null;
    private ActionMode _actionMode = null;

    /**
     * Adapter position where a long press started a drag selection, the anchor of the selected
     * range; -1 means no drag selection is in progress, and checkForSelectionDrag then ignores
     * events.
     */
    private int _startDragPosition = -1;
    /**
     * Far end of the range at the last drag update, compared with the new position to decide which
     * items to select or unselect.
     */
    private int _currentDragPosition = -1;

    /**
     * Changes only when an item's activated state actually flips; reaching zero through
     * unselection finishes the action mode.
     */
    private int _selectedCount = 0;
    /**
     * Signed pixels to scroll per animation frame during auto-scroll; negative scrolls up, and
     * zero stops _scrollAnim.
     */
    private int _scrollSteps = 0;

	/**
	 * True from an ACTION_DOWN accepted on the scroll track until ACTION_UP or ACTION_CANCEL;
	 * keeps the label from fading out while the finger is down.
	 */
	private boolean _draggingScrollbarThumb = false;

	/**
	 * Last touch point, shared by every handler: the fast-scroll drag measures the vertical delta
	 * from it, the click and long-click handlers measure touch slop from it, and _scrollAnim
	 * hit-tests it again after each scroll step.
	 */
	private PointF _lastMove = new PointF(0, 0);

	private TextPaint _sectionNamePaint = new TextPaint();
	private int _textPadding;

	/**
	 * Current opacity of the label, from 0 to 1; dispatchDraw skips the label entirely at 0.
	 */
	private float _sectionTrackAlpha = 0.0F;
	/**
	 * Running fade animation, or null once it ends; awakenSectionTrack starts no fade-in while it
	 * is non-null.
	 */
	private ValueAnimator _curTrackAnim = null;

	/**
	 * Section name the cached geometry was built for; geometry is not rebuilt while the name stays
	 * the same.
	 */
	private String _cacheCurrentSection = null;
	// what and how to draw the section track
	private RectF _cacheLeftArc = new RectF();
	private RectF _cacheContents = new RectF();
	private RectF _cacheTopRightArc = new RectF();
	private RectF _cacheHandle = new RectF();
	private Point _cacheTextOffset = new Point();
	private Point _cacheSectionSize = new Point();

	/**
	 * Reused buffer for text measurement, so computeSectionTrackCache allocates nothing per move
	 * event.
	 */
	private Rect _tmpTextBounds = new Rect();

    private SectionProvider _sectionProvider = null;

    /**
     * Runs SECTION_TRACK_FADEOUT_DELAY_MS after the last awakenSectionTrack call; while the thumb
     * is still held it reschedules itself instead, so the label fades only after the finger lifts.
     */
    private Runnable _fadeOutSectionTrack = new Runnable() {
		@Override
		public void run() {
			if (!_draggingScrollbarThumb) {
				fadeSectionTrack(0.0F);
			}
			else {
				refreshFadeOutCallback();
			}
		}
	};

    /**
     * Auto-scroll loop posted once per animation frame while a drag selection sits in the top or
     * bottom fifth of the view; it stops when _scrollSteps is zero and is removed when the finger
     * leaves those zones or lifts.
     */
    private Runnable _scrollAnim = new Runnable() {
        @Override
        public void run() {
            if (_scrollSteps == 0)
                return;

            // Scroll first, then check again which item lies under the unchanged touch point; the
            // false updateScroll argument keeps that call from touching _scrollSteps or posting
            // another loop.
            scrollBy(0, _scrollSteps);

            // update the selection with the item now under the last touch point
            checkForSelectionDrag(MotionEvent.ACTION_MOVE, _lastMove.x, _lastMove.y, findChildViewUnder(_lastMove.x,
                    _lastMove.y), false);

            // Posting again each frame keeps the list scrolling even when no new touch events
            // arrive.
            ViewCompat.postOnAnimation(SectionableRecyclerView.this, this);
        }
    };

    /**
     * Fires after the long-press timeout unless checkForSelectionLongClick removed it on movement
     * past slop, release or cancel. It starts a support action mode only if none is active and
     * forwards its callbacks to _selectionListener, so a long press while the mode runs just
     * begins a new drag range from the pressed item.
     */
    private Runnable _longClickWatchdog = new Runnable() {
        @Override
        public void run() {
            if (_actionMode == null) {
                _actionMode = ((AppCompatActivity) getContext()).startSupportActionMode(new ActionMode.Callback() {
                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        return _selectionListener.onActionItemClicked(mode, item);
                    }

                    @Override
                    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                        return _selectionListener.onCreateActionMode(mode, menu);
                    }

                    @Override
                    public void onDestroyActionMode(ActionMode mode) {
                        // The field is nulled before discardSelection so that method does not call
                        // finish on the mode already being destroyed.
                        _actionMode = null;
                        discardSelection();
                        _selectionListener.onDestroyActionMode(mode);
                    }

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        return _selectionListener.onPrepareActionMode(mode, menu);
                    }
                });
            }
            // Clearing the pending tap keeps the release of this long press from toggling the item
            // back off in checkForSelectionClick.
            _clickedView = null;
            // The pressed item becomes both the anchor and the current end, so the first drag
            // update starts from a one-item range.
            _currentDragPosition = _startDragPosition = getChildAdapterPosition(_longClickedView);
            dispatchItemSelected(_longClickedView);
        }
    };

	// sets up drawing the section's icons
	private void awakenSectionTrack() {
		// Fades in only when the label is not fully shown, no fade is running and a section name
		// is cached; the fade-out timer is reset on every call.
		if (_sectionTrackAlpha != 1.0F && _curTrackAnim == null && !TextUtils.isEmpty(_cacheCurrentSection)) {
			fadeSectionTrack(1.0F);
		}
		refreshFadeOutCallback();
	}

	/**
	 * Builds the label shape once per new section name, in coordinates relative to the label's
	 * top-left corner: a left half circle, a middle rectangle, a top-right quarter circle and a
	 * square lower-right corner, the handle.
	 */
	private void computeSectionTrackCache(int section, float startFrac, float endFrac) {
		String sectionName = _sectionProvider.getSectionName(section);
		if (TextUtils.isEmpty(sectionName) || sectionName.equals(_cacheCurrentSection)) {
			return;
		}
		_cacheCurrentSection = sectionName;
		_sectionNamePaint.getTextBounds(sectionName, 0, sectionName.length(), _tmpTextBounds);
		// Adding left and subtracting bottom gives the text's right edge and its height above the
		// baseline, the space the text needs when drawn at _cacheTextOffset.
		int textWidth = _tmpTextBounds.width() + _tmpTextBounds.left;
		int textHeight = _tmpTextBounds.height() - _tmpTextBounds.bottom;

		// round the text size down to a multiple of 4
		textWidth -= textWidth % 4;
		textHeight -= textHeight % 4;

		// The text starts one padding in from the left, and its baseline sits one padding plus the
		// text height down, leaving one padding below.
		_cacheTextOffset.set(_textPadding, _textPadding + textHeight);

		// For example, with _textPadding 48 and bounds of width 150, left 2, height 46 and bottom
		// 0, the text is 152 by 44 after rounding, so the track is 140 high with an arc radius of
		// 70.
		float sectionTrackHeight = _textPadding * 2 + textHeight;
		_cacheLeftArc.set(0, 0, sectionTrackHeight, sectionTrackHeight);
		float arcRadius = sectionTrackHeight / 2f;

		// The two end arcs already supply one track height of width, so only the rest is a
		// rectangle: 96 + 152 - 140 = 108 in the example, spanning 70 to 178. Short names clamp to
		// 0, and the arcs meet.
		float contentWidth = _textPadding * 2 + textWidth - sectionTrackHeight;
		if (contentWidth <= 0) {
			contentWidth = 0;
		}
		float contentLeftOffset = arcRadius;
		float contentRightOffset = contentLeftOffset + contentWidth;
		_cacheContents.set(contentLeftOffset, 0, contentRightOffset, sectionTrackHeight);

		// The right arc's box is centered on the rectangle's right edge, 108 to 248 in the
		// example, but only its top-right quarter is drawn.
		float rightArcLeftOffset = contentRightOffset - arcRadius;
		float rightArcRightOffset = contentRightOffset + arcRadius;
		float handleCenterXOffset = contentRightOffset;
		float handleCenterXEndOffset = contentRightOffset + arcRadius;
		_cacheTopRightArc.set(rightArcLeftOffset, 0, rightArcRightOffset, sectionTrackHeight);
		float handleTopYOffset = sectionTrackHeight / 2f;
		// -0.25 shifts the handle up slightly
		_cacheHandle.set(handleCenterXOffset, handleTopYOffset - 0.25F, handleCenterXEndOffset, sectionTrackHeight);

		// Total label size, 248 by 140 in the example, used by dispatchDraw to place the label to
		// the left of and above the middle of the thumb.
		_cacheSectionSize.set((int) handleCenterXEndOffset, (int) sectionTrackHeight);
	}


    /**
     * Looks up the item view for an adapter position; the drag loops use it because they walk
     * positions rather than views.
     */
    private void dispatchItemSelected(int position){
        View view = findViewHolderForAdapterPosition(position).itemView;
        dispatchItemSelected(view, position);
    }

    private void dispatchItemSelected(View view){
        dispatchItemSelected(view, getChildAdapterPosition(view));
    }

    /**
     * Selects only when the listener allows it and the view is not yet activated, so repeated
     * calls on one item count it once; the position argument is replaced by the view's current
     * adapter position.
     */
    private void dispatchItemSelected(View view, int position){
        position = getChildAdapterPosition(view);
        if (_selectionListener.shouldSelect(view, position) && !view.isActivated()) {
            view.setActivated(true);
            _selectedCount++;
            _selectionListener.onItemSelected(view, position);
        }
    }

    private void dispatchItemUnselected(int position){
        View view = findViewHolderForAdapterPosition(position).itemView;
        dispatchItemUnselected(view, position);
    }

    private void dispatchItemUnselected(View view){
        dispatchItemUnselected(view, getChildAdapterPosition(view));
    }
    /**
     * Mirrors dispatchItemSelected: only an activated, selectable view is unselected and counted
     * down.
     */
    private void dispatchItemUnselected(View view, int position){
        if (_selectionListener.shouldSelect(view, position) && view.isActivated()) {
            view.setActivated(false);
            _selectedCount--;
            _selectionListener.onItemUnselected(view, getChildAdapterPosition(view));

            // Removing the last selected item ends the action mode, and the mode's destroy
            // callback then runs discardSelection.
            if (_actionMode != null && _selectedCount == 0) {
                _actionMode.finish();
            }
        }
    }

	/**
	 * Animates _sectionTrackAlpha from its present value rather than from 0 or 1, so reversing
	 * mid-fade continues smoothly; each frame invalidates the view so dispatchDraw repaints at the
	 * new alpha.
	 */
	private void fadeSectionTrack(float to) {
		if (_curTrackAnim != null) {
			// Cancelling a running animator also fires its end listener, which clears the field
			// before the new animator is assigned.
			_curTrackAnim.cancel();
		}
		_curTrackAnim = ValueAnimator.ofFloat(_sectionTrackAlpha, to);
		_curTrackAnim.setDuration(SECTION_TRACK_ANIM_DURATION_MS);
		_curTrackAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator valueAnimator) {
				_sectionTrackAlpha = (Float) valueAnimator.getAnimatedValue();
				invalidate();
			}
		});
		_curTrackAnim.addListener(new Animator.AnimatorListener() {
			@Override
			public void onAnimationStart(Animator animator) {}
			@Override
			public void onAnimationEnd(Animator animator) {
				_curTrackAnim = null;
			}
			@Override
			public void onAnimationCancel(Animator animator) {}
			@Override
			public void onAnimationRepeat(Animator animator) {}
		});
		_curTrackAnim.start();
	}

	/**
	 * Picks the item whose section is shown: the last completely visible item once it lies past
	 * the middle of the adapter, otherwise the first completely visible one. With 100 items, a
	 * last visible position of 60 picks 60, while 40 picks the first visible position.
	 */
	private int findSelectedChild(LinearLayoutManager layoutManager, int range, int extent, int offset) {
		int selectedChild;
		int lastPos = layoutManager.findLastCompletelyVisibleItemPosition();
		if (lastPos > getAdapter().getItemCount() / 2) {
			selectedChild = lastPos;
		}
		else {
			selectedChild = layoutManager.findFirstCompletelyVisibleItemPosition();
		}
		return selectedChild;
	}

	/**
	 * Skipped in the layout editor. Sizes use the system display density, so at density 2 the text
	 * is 64 px and _textPadding is 48 px.
	 */
	private void init() {
		if (isInEditMode()) {
			return;
		}
		// Clears the no-draw flag so the view is treated as drawing its own content.
		setWillNotDraw(false);
		_sectionNamePaint.setTextSize(Resources.getSystem().getDisplayMetrics().density * SECTION_TEXT_SIZE_DP);
		_sectionNamePaint.setAntiAlias(true);
		_textPadding = (int) (Resources.getSystem().getDisplayMetrics().density * SECTION_TEXT_PADDING_DP);
	}

    /**
     * Removing before posting keeps one pending fade-out, so each call pushes the fade back by the
     * full delay.
     */
    private void refreshFadeOutCallback() {
		removeCallbacks(_fadeOutSectionTrack);
		postDelayed(_fadeOutSectionTrack, SECTION_TRACK_FADEOUT_DELAY_MS);
	}

    /**
     * Drag the scroll track
     */
    public boolean checkForScrolltrackDrag(MotionEvent event) {
        // Returns true when the event belongs to a scroll-track drag, which stops onTouchEvent
        // from offering it to the selection handlers.
        switch (event.getActionMasked()) {

            case MotionEvent.ACTION_DOWN: {
                _lastMove.set(event.getX(), event.getY());

                // Only a press in the rightmost 5% of the width can start a drag.
                float relPos = event.getX() / getWidth();
                if (relPos > TOUCH_START_REL) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();
                    int range = computeVerticalScrollRange();
                    int extent = computeVerticalScrollExtent();
                    int offset = computeVerticalScrollOffset();
                    // The visible window as fractions of the content: offset 1000, extent 1200 and
                    // range 5000 give 0.2 to 0.44.
                    float startFrac = (float) offset / range;
                    float endFrac = (float) extent / range + startFrac;

                    // widen the accepted touch range for large lists
                    float scalar = 1;
                    // With scalar 5, the window 0.2 to 0.44 widens to 0.04 to 2.2, so on a long
                    // list a press almost anywhere on the edge below the top 4% is accepted.
                    if (getAdapter().getItemCount() >= 1000) {
                        scalar = 5;
                    }

                    float touchPos = event.getY() / getHeight();

                    // Without a SectionProvider no drag starts, since computeSectionTrackCache
                    // reads section names from it.
                    if (touchPos >= startFrac / scalar && touchPos <= endFrac * scalar && _sectionProvider != null) {
                        _draggingScrollbarThumb = true;
                        int selectedChild = findSelectedChild(layoutManager, range, extent, offset);
                        computeSectionTrackCache(selectedChild, startFrac, endFrac);
                        awakenSectionTrack();
                        return true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Consuming the release keeps the selection handlers from seeing it; the label
                // then fades through _fadeOutSectionTrack.
                if (_draggingScrollbarThumb) {
                    _draggingScrollbarThumb = false;
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (_draggingScrollbarThumb) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) getLayoutManager();

                    int range = computeVerticalScrollRange();
                    int extent = computeVerticalScrollExtent();
                    int offset = computeVerticalScrollOffset();
                    float startFrac = (float) offset / range;
                    float endFrac = (float) extent / range + startFrac;

                    // Delta since the previous move event, not since the press, because _lastMove
                    // is updated after every step.
                    float distanceMoved = event.getY() - _lastMove.y;
                    // Ratio of the content to the viewport. For example, range 5000 and extent
                    // 1200 give about 4.17, so the list scrolls about 4.17 px for each pixel the
                    // finger moves.
                    float scrollDistance = (float) range / extent;
                    int scrollBy = (int) (scrollDistance * distanceMoved);

                    scrollBy(0, scrollBy);

                    int currentSection = findSelectedChild(layoutManager, range, extent, offset);

                    computeSectionTrackCache(currentSection, startFrac, endFrac);
                    _lastMove.set(event.getX(), event.getY());
                    awakenSectionTrack();

                    return true;
                }

                break;
        }
        return false;
    }

    /**
     * Handle a click on a item
     * @param item The item we clicked on
     */
    public boolean checkForSelectionClick(MotionEvent event, View item){
        // Taps toggle selection only while an action mode is active; otherwise the event goes on
        // to the remaining handlers.
        if (_selectionListener == null)
            return false;

        if (_actionMode == null)
            return false;

        if (item == null)
            return false;

        switch (event.getActionMasked()) {
            // Consuming the press is needed to receive the release that completes the tap.
            case MotionEvent.ACTION_DOWN:
                _clickedView = item;
                _lastMove.set(event.getX(), event.getY());

                return true;

            case MotionEvent.ACTION_UP:
                // A release on a different item than the press is not a tap.
                if (item == _clickedView) {
                    _clickedView = null;
                    if (!item.isActivated())
                        dispatchItemSelected(item);
                    else
                        dispatchItemUnselected(item);
                    return true;
                }
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = _lastMove.x - event.getX();
                float dy = _lastMove.y - event.getY();

                float gestureDistance = (float) Math.sqrt(dx * dx + dy * dy);
                // Movement beyond touch slop makes the gesture a scroll or drag and cancels the
                // tap.
                if (gestureDistance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    _clickedView = null;
                    return false;
                }
                break;

            default:
                // Any other action over a different item drops the pending tap.
                if (item != _clickedView)
                    _clickedView = null;
        }

        return false;
    }

    /**
     * Extends a range selection anchored at _startDragPosition while the finger moves, and
     * auto-scrolls near the top and bottom edges. updateScroll is true for real touch events and
     * false for the checks _scrollAnim makes. While a drag is active, every move and release
     * returns true, so the list does not also scroll with the finger.
     */
    public boolean checkForSelectionDrag(int action, float x, float y, View item, boolean updateScroll){
        if (_selectionListener == null)
            return false;

        if (_startDragPosition == -1)
            return false;

        switch (action) {
            case MotionEvent.ACTION_MOVE:
                if (updateScroll) {
                    _lastMove.set(x, y);
                    final int offset = Pixels.convertDipsToPixels(1);

                    float relPos = y / getHeight();
                    float offsetRel = 0;

                    // Auto-scroll speed grows linearly through the outer fifths: offsetRel runs
                    // from 0 at 80% of the height to 1 at the bottom, and from 0 at 20% to -1 at
                    // the top. If the dip conversion gives 3 px, a touch at 90% scrolls round(0.5
                    // * 3) = 2 px per frame.
                    if (relPos > .8f)
                        offsetRel = ((relPos - .8f) / .2f);
                    else if (relPos < .2f)
                        offsetRel = ((relPos - .2f) / .2f);

                    if (offsetRel == 0) {
                        _scrollSteps = 0;
                        removeCallbacks(_scrollAnim);
                    }
                    else {
                        _scrollSteps = Math.round(offsetRel * offset);
                        ViewCompat.postOnAnimation(this, _scrollAnim);
                    }
                }

                // A finger over a gap, or over an item without an adapter position, leaves the
                // range unchanged but still consumes the event.
                if (item == null)
                    return true;
                int dragPosition = getChildAdapterPosition(item);
                if (dragPosition == -1)
                    return true;

                int previousDragPosition = _currentDragPosition;
                if (previousDragPosition == dragPosition)
                    return true;

                _currentDragPosition = dragPosition;

                // The range holds every position from the anchor to the current end. With anchor
                // 5, moving to 8 selects 5 through 8 (5 is already active and skipped); back to 6
                // unselects 8 and 7; then to 3 selects 6 down to 3, and the crossing step
                // unselects 6, leaving 3 to 5.
                if (dragPosition < _startDragPosition) {
                    // Moving back toward the anchor from below unselects the positions left
                    // behind, from the old end up to just before the new one.
                    if (dragPosition > previousDragPosition) {
                        int prevPosition = previousDragPosition;
                        while (prevPosition < _currentDragPosition)
                            dispatchItemUnselected(prevPosition++);
                    }
                    else if (dragPosition < previousDragPosition) {
                        int nextPosition = previousDragPosition;
                        while (nextPosition >= _currentDragPosition)
                            dispatchItemSelected(nextPosition--);
                    }

                    // The finger crossed the anchor from above, so the old side's positions down
                    // to just after the anchor are unselected.
                    if (previousDragPosition > _startDragPosition) {
                        while (previousDragPosition > _startDragPosition)
                            dispatchItemUnselected(previousDragPosition--);
                    }
                }
                else if (dragPosition > _startDragPosition) {
                    if (dragPosition > previousDragPosition) {
                        int nextPosition = previousDragPosition;
                        while (nextPosition <= _currentDragPosition)
                            dispatchItemSelected(nextPosition++);
                    }
                    else if (dragPosition < previousDragPosition) {
                        int prevPosition = previousDragPosition;
                        while (prevPosition > _currentDragPosition)
                            dispatchItemUnselected(prevPosition--);
                    }

                    // The finger crossed the anchor from below, so the old side's positions up to
                    // just before the anchor are unselected.
                    if (previousDragPosition < _startDragPosition) {
                        while (previousDragPosition < _startDragPosition)
                            dispatchItemUnselected(previousDragPosition++);
                    }
                }
                else if (dragPosition == _startDragPosition) {
                    // Back on the anchor: everything on the side the range had reached is
                    // unselected, keeping only the anchor.
                    if (previousDragPosition > _startDragPosition) {
                        while (previousDragPosition > _startDragPosition)
                            dispatchItemUnselected(previousDragPosition--);
                    }
                    else if (previousDragPosition < _startDragPosition) {
                        while (previousDragPosition < _startDragPosition)
                            dispatchItemUnselected(previousDragPosition++);
                    }
                }

                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                Log.d(LOG_TAG, "stopping drag");
                // Releasing ends the drag selection but keeps the selected items and the action
                // mode.
                _startDragPosition = _currentDragPosition = -1;
                _scrollSteps = 0;
                removeCallbacks(_scrollAnim);

                return true;
        }
        return false;
    }

    /**
     * Only arms and disarms _longClickWatchdog and always returns false, so the same events still
     * reach the click and drag handlers.
     */
    public boolean checkForSelectionLongClick(MotionEvent event, View item){
        if (_selectionListener == null)
            return false;

        if (item == null)
            return false;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                _longClickedView = item;
                _lastMove.set(event.getX(), event.getY());

                // The watchdog fires after the system long-press timeout unless a later event
                // removes it.
                postDelayed(_longClickWatchdog, ViewConfiguration.getLongPressTimeout());
                break;

            case MotionEvent.ACTION_MOVE:
                float dx = _lastMove.x - event.getX();
                float dy = _lastMove.y - event.getY();

                float gestureDistance = (float) Math.sqrt(dx * dx + dy * dy);
                if (gestureDistance > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    removeCallbacks(_longClickWatchdog);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                removeCallbacks(_longClickWatchdog);
                break;
        }
        return false;
    }

    /**
     * Unselects the attached item views through the normal listener path, then forces the count to
     * zero, covering selected items scrolled out of view. When called from the action mode's
     * destroy callback, _actionMode is already null, so finish is not called again.
     */
    public void discardSelection() {
        Log.d(LOG_TAG, "discardSelection");
        for (int index = 0, count = getChildCount(); index < count; ++index)
            dispatchItemUnselected(getChildAt(index));

        _selectedCount = 0;
        _currentDragPosition = -1;
        _startDragPosition = -1;

        if (_actionMode != null) {
            _actionMode.finish();
            _actionMode = null;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Drawing after the children puts the label on top of the items.
        super.dispatchDraw(canvas);

        if (_sectionTrackAlpha > 0) {
            // draw the section labels

            int range = computeVerticalScrollRange();
            int extent = computeVerticalScrollExtent();
            int offset = computeVerticalScrollOffset();
            float startFrac = (float) offset / range;
            float endFrac = (float) extent / range + startFrac;

            // The label's bottom edge lines up with the middle of the visible window, and its
            // right edge with the 95% line where a drag can start. Fractions 0.2 to 0.44 on a 1080
            // by 1200 px view put the middle at 384, so the top is 384 - 140 = 244 and the left is
            // 1026 - 248 = 778, rounded down to 776.
            float sectionY = (startFrac + (endFrac - startFrac) / 2f) * getHeight();
            float sectionX = getWidth() * TOUCH_START_REL - _cacheSectionSize.x;

            // constrain the section track to the top of the list
            if (sectionY < _cacheSectionSize.y) {
                // Near the top, the label is pinned at 0 instead of sitting partly above the view.
                sectionY = 0;
            }
            else {
                sectionY = sectionY - _cacheSectionSize.y;
            }

            // round the position down to a multiple of 4
            sectionX -= sectionX % 4;
            sectionY -= sectionY % 4;

            canvas.save(Canvas.MATRIX_SAVE_FLAG);
            canvas.translate(sectionX, sectionY);
            // One paint draws the shape and then the text, so color and alpha are set again before
            // each; alpha is 255 scaled by the fade, 127 at half opacity.
            _sectionNamePaint.setColor(SECTION_BACKGROUND_COLOR);
            _sectionNamePaint.setAlpha((int) ((float) 255 * _sectionTrackAlpha));
            // Start 90 with sweep 180 draws the left half circle; start 270 with sweep 90 draws
            // the top-right quarter, and the handle rectangle fills the square lower-right corner.
            canvas.drawArc(_cacheLeftArc, 90, 180, true, _sectionNamePaint);
            canvas.drawRect(_cacheContents, _sectionNamePaint);
            canvas.drawArc(_cacheTopRightArc, 270, 90, true, _sectionNamePaint);
            canvas.drawRect(_cacheHandle, _sectionNamePaint);

            _sectionNamePaint.setColor(SECTION_TEXT_COLOR);
            _sectionNamePaint.setAlpha((int) ((float) 255 * _sectionTrackAlpha));
            canvas.drawText(_cacheCurrentSection, _cacheTextOffset.x, _cacheTextOffset.y, _sectionNamePaint);
            canvas.restore();
        }
    }

    /**
     * @return the number of currently selected items
     */
    public int getSelectedItemCount(){
        return _selectedCount;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        // if the user starts a gesture on the scroll track, intercept it so that
        // our own onTouchEvent handles it
        switch (e.getActionMasked()) {
            // Interception only routes the gesture to onTouchEvent; checkForScrolltrackDrag still
            // applies its own rightmost-5% test before a drag starts.
            case MotionEvent.ACTION_DOWN:
                _lastMove.set(e.getX(), e.getY());

                // this click is in the hot zone for the scroll track. we need to handle it in
                // our own onTouchEvent
                if (Pixels.convertPixelsToDips(getWidth()) - Pixels.convertPixelsToDips((int) e.getX())
                        < OFFSET_FOR_FAST_SCROLL) {
                    return true;
                }
        }

        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Handler order matters: a scroll-track drag claims the gesture first, the long-click
        // handler never consumes, so one press can both arm the watchdog and start a tap, and the
        // drag handler comes last.
        View item = findChildViewUnder(event.getX(), event.getY());

        // handle a touch on the scroll track
        if(checkForScrolltrackDrag(event)){
            return true;
        }

        // handle long click on item
        if (checkForSelectionLongClick(event, item)) {
            return true;
        }

        // handle click on item
        if (checkForSelectionClick(event, item)) {
            return true;
        }

        // handle touch move on item
        if (checkForSelectionDrag(event.getActionMasked(), event.getX(), event.getY(), item, true)) {
            return true;
        }

        return super.onTouchEvent(event);
    }

    public SectionableRecyclerView(Context context) {
		this(context, null);
	}

	public SectionableRecyclerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * All three constructors chain here, so init runs after the superclass constructor whichever
	 * one is used.
	 */
	public SectionableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

    /**
     * Without a provider, presses on the scroll track are not claimed.
     */
    public void setSectionProvider(SectionProvider sectionProvider) {
        _sectionProvider = sectionProvider;
    }

    /**
     * Without a listener, every selection handler returns false at once, and touches go to the
     * normal RecyclerView handling.
     */
    public void setSelectionListener(SelectionListener selectionListener) {
        _selectionListener = selectionListener;
    }
}
