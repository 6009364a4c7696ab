/*
 * Free-text quiz element whose answer is typed into an EditText wrapped in a ScrollView. The
 * answer is never graded: it is submitted as correct, with no score required. Editing stays off
 * until the scroll view sees a tap. On that tap it enables the edit text, puts the cursor where
 * the tap landed and asks for the soft keyboard. stopHandlingFreetext is consulted by both views'
 * touch handlers to reject touches near a clipped edge of a partly visible element. Losing focus
 * or clicking the element turns editing off again.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.support.v7.widget.AppCompatEditText;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.style.QuizTextStyle;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizSubmitResult;
import com.ralvavan.dp.reader.model.Constants;

public class LEFreeText extends LEParentElementQuiz {

	private EditText _editText;
	private ScrollView scrollView;
	/**
	 * True only from a short tap until onLayoutElementClick. While false, the edit text refuses
	 * its own touch events.
	 */
	private boolean canEdit = false;
	private boolean _scrollDown;
	/**
	 * Number of ACTION_MOVE events since the last ACTION_DOWN; used to tell a tap from a scroll.
	 */
	private int _scrollMove;
	public static final int TEXT_SIZE = 14;

	public LEFreeText(Context context, LEElementQuizz layoutElementDescription) {
		super(context, layoutElementDescription);
		_scrollDown = false;
		_scrollMove = 0;
	}

	@Override
	public void buildUI() {
		scrollView = new ScrollView(_context) {
			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// While edition is stopped, no touch is consumed.
				if (_stopEdition)
					return false;
				Constants.Point point = new Constants.Point(ev.getX(), ev.getY());
				boolean isOutside = stopHandlingFreetext(point);
				if (isOutside) {
					if (ev.getAction() == MotionEvent.ACTION_DOWN) {
						_scrollDown = true;
						_scrollMove = 0;
					} else if (ev.getAction() == MotionEvent.ACTION_MOVE) {
						++_scrollMove;
					} else {
						if (ev.getAction() == MotionEvent.ACTION_UP) {
							// A down, at most 6 moves and an up count as a tap. Down, 4 moves, up
							// starts editing; 10 moves is treated as a scroll.
							if (_scrollDown && _scrollMove <= 6) {
								canEdit = true;
								_editText.setFocusable(true);
								_editText.setFocusableInTouchMode(true);
								_editText.setClickable(true);
								_editText.requestFocus();
								// The scroll offset is added so the cursor lands on the tapped
								// text even when the content is scrolled.
								_editText.setSelection(_editText.getOffsetForPosition(ev.getX(), this.getScrollY() + ev.getY()));
								InputMethodManager imm = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(_editText, InputMethodManager.SHOW_IMPLICIT);
							}
							_scrollDown = false;
							_scrollMove = 0;
						}
						// Actions other than DOWN and MOVE are consumed here. DOWN and MOVE fall
						// through to the ScrollView so scrolling still works.
						return isOutside;
					}
					return super.onTouchEvent(ev);
				} else {
					// A touch rejected by stopHandlingFreetext also switches the edit text back to
					// non-editable, and is not consumed.
					_editText.setFocusable(false);
					_editText.setFocusableInTouchMode(false);
					_editText.setClickable(false);
					return isOutside;
				}
			}
		};

		FrameLayout.LayoutParams scrollViewLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT);
		scrollView.setLayoutParams(scrollViewLayoutParams);
		_editText = new AppCompatEditText(_context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				Constants.Point point = new Constants.Point(event.getX(), event.getY());
				boolean isOutside = stopHandlingFreetext(point);
				// The edit text handles its own touches only after a tap has set canEdit and the
				// point passes stopHandlingFreetext.
				if (canEdit && isOutside && canEdit) {
					return super.onTouchEvent(event);
				}
				return false;
			}
		};

		LinearLayout.LayoutParams layoutParamsLinearLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		_editText.setLayoutParams(layoutParamsLinearLayout);
		_editText.setFocusable(false);
		_editText.setFocusableInTouchMode(false);
		_editText.setClickable(false);
		_editText.setSingleLine(false);
		_editText.setScrollContainer(true);
		// Losing focus makes the field non-interactive again, so the next edit needs a new tap.
		_editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == _editText && !hasFocus) {
					_editText.setFocusable(false);
					_editText.setFocusableInTouchMode(false);
					_editText.setClickable(false);
				}
			}
		});
		_editText.setHint(_LEElementQuiz.getLayoutElementDescription().getDefaultText());
		QuizTextStyle.initTextStyle(_editText, _textStyle, QuizTextStyle.QuizElementType.FREETEXT);
		scrollView.addView(_editText);
		_LEElementQuiz.addView(scrollView);
	}

	@Override
	public void checkAnswer() {
	}

	@Override
	public void executeGenAction() {
	}

	@Override
	public void onLayoutElementClick() {
		// Clicking the element ends editing and drops focus, so the keyboard session stops.
		canEdit = false;
		_editText.setFocusable(false);
		_editText.setFocusableInTouchMode(false);
		_editText.setClickable(false);
		_editText.clearFocus();
	}

	@Override
	public void onPreload() {
	}

	@Override
	public void onStart() {
		// Size is getTextSize(TEXT_SIZE) times the parent scale, passed without a unit. A returned
		// 14 at scale 2 gives 28.
		_editText.setTextSize((float) (_LEElementQuiz.getTextSize(TEXT_SIZE) * _LEElementQuiz.getParentScale()));
	}

	@Override
	public void resetState() {
		_editText.setText("");
	}

	@Override
	public void restoreState() {
		String answer = loadState();

		// Both a null and an empty stored answer become an empty field.
		if (TextUtils.isEmpty(answer)) {
			_editText.setText("");
		} else {
			_editText.setText(answer);
		}

	}

	@Override
	public void saveState() {
		saveState(_editText.getText().toString());
	}

	@Override
	public void sendCheckResult(LEQuizz layoutElement) {
	}

	@Override
	public void sendScoreToSubmit(LEQuizz layoutElement) {
		QuizSubmitResult quizSubmitResult = new QuizSubmitResult();
		quizSubmitResult.setIsCorrect(true);
		quizSubmitResult.setRequireScore(false);
		// No min score is set for free text. The result is marked completed whenever any text was
		// entered.
		quizSubmitResult.setMaxScore(_LEElementQuiz.getLayoutElementDescription().getLEElementQuiz().getMaxScore());
		quizSubmitResult.setQuestion(_LEElementQuiz.getLayoutElementDescription().getQuestion());
        quizSubmitResult.setDisplayName(_LEElementQuiz.getLayoutElementDescription().getDisplayName());
		quizSubmitResult.setResultsNames(_editText.getText().toString());
		quizSubmitResult.setIsCompleted(!TextUtils.isEmpty(_editText.getText().toString()));
		quizSubmitResult.setObjectId(_LEElementQuiz.createElementIdentifier());
		quizSubmitResult.setInteractionPattern(buildInteractionPattern(_LEElementQuiz.getLayoutElementDescription().getElementType()));
		layoutElement.addScoreToSubmit(quizSubmitResult);
	}

	@Override
	public void setFactorScale(Handler handler, double scaleFactor) {
		_editText.setTextSize((float) (_LEElementQuiz.getTextSize(TEXT_SIZE) * _LEElementQuiz.getParentScale()));
	}

	@Override
	public void showAnswer() {
	}

	// Returns false when the element is only partly visible and the touch lies near its clipped edge.
	public boolean stopHandlingFreetext(Constants.Point point) {
		// Full element width, compared below with the width actually visible on screen.
		int width = (int) (_LEElementQuiz.getBounds().toRectF().right - _LEElementQuiz.getBounds().toRectF().left);

		Rect localvisibleRect = new Rect();
		_LEElementQuiz.getLocalVisibleRect(localvisibleRect);
		int left = localvisibleRect.left;
		int right = localvisibleRect.right;
		int visibleWidth = right - left;

		// The element counts as clipped when the visible width is more than 5 px short of the full
		// width. For a left clip, with width 600 and visible 200..600, a touch at x=300 is 100 px
		// from the visible left edge and is rejected.
		if (visibleWidth < width - 5 && left > 0) {
			if (point.x - left < 150) {
				return false;
			}
		}

		// For a right clip, with width 600 and visible 0..400, a touch at x=300 is 100 px from the
		// visible right edge and is rejected.
		if (visibleWidth < width - 5 && right < width && left >= 0) {
			if (right - point.x < 150) {
				return false;
			}
		}

		return true;
	}

}
