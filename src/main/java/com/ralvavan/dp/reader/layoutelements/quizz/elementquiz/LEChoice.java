/*
 * Abstract quiz element whose answer is the text of one chosen-answer view that a subclass creates
 * in initChoiceTextView. The answer is graded against the element description and reported to an
 * LEQuizz, both as a 1-or-0 check result and as a scored QuizSubmitResult. buildUI must run before
 * the other methods, because they all use _choiceText and _preview. While the element is being
 * scaled, a bitmap snapshot of it is shown in _preview in place of the text. A debounced runnable
 * then restores the text view at the new size. Saving and restoring go through the parent's
 * saveState(String) and loadState.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.layoutelements.image.LEImage;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.style.QuizTextStyle;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizSubmitResult;
import com.ralvavan.dp.reader.model.layoutelements.LEImageDescription;

import java.util.List;
import java.util.Map;

public abstract class LEChoice extends LEParentElementQuiz {

	/**
	 * Image view that shows a snapshot of the element while it scales. buildUI creates it but does
	 * not attach it; makePreviewVisible or showAlternativeImage attach it.
	 */
	protected LEImage _preview;
	protected TextView _choiceText;
	/**
	 * Set by makePreviewToFront and cleared only by _editTextResizerRunnable, so a gesture takes
	 * one snapshot however many scale calls arrive.
	 */
	protected boolean _layoutElementIsScaling;
	protected static final int DEFAULT_TEXT_SIZE = 14;
	/**
	 * Starts at DEFAULT_TEXT_SIZE until onPreload replaces it with the styled pixel size;
	 * setFactorScale multiplies it by the parent scale.
	 */
	protected float _finalTextSize = DEFAULT_TEXT_SIZE;

	/**
	 * Passed back into getSelfBitmap on each snapshot, so every snapshot after the first goes
	 * through the same field.
	 */
	protected Bitmap _previewBitmap;
	public LEChoice(Context context, LEElementQuizz layoutElementDescription) {
		super(context, layoutElementDescription);
	}

	@Override
	public void buildUI() {
		_preview = new LEImage(_context);
		_preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_preview.setBackgroundColor(Color.TRANSPARENT);
		_preview.setVisibility(View.VISIBLE);
		LEImageDescription lei = new LEImageDescription();
		_preview.setLayoutElementDescription(lei);

		// The subclass must assign _choiceText here, because every line that follows dereferences
		// it.
		initChoiceTextView();

		// The text view starts out non-interactive. The focus listener below returns it to this
		// state whenever it loses focus.
		_choiceText.setFocusable(false);
		_choiceText.setFocusableInTouchMode(false);
		_choiceText.setClickable(false);
		_choiceText.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_choiceText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (v == _choiceText && !hasFocus) {
					_choiceText.setFocusable(false);
					_choiceText.setFocusableInTouchMode(false);
					_choiceText.setClickable(false);


				}
			}
		});
		// Only the text view is attached here; the preview stays detached until a scale or an
		// alternative-image request.
		_LEElementQuiz.addView(_choiceText);
	}

	@Override
	public void checkAnswer() {
		// An empty answer leaves the colour unchanged. A non-empty one turns green or red
		// depending on isCorrectAnswer.
		if (!TextUtils.isEmpty(_choiceText.getText().toString())) {
			if (_LEElementQuiz.getLayoutElementDescription().isCorrectAnswer(_choiceText.getText().toString())) {
				_choiceText.setTextColor(Color.GREEN);
			} else {
				_choiceText.setTextColor(Color.RED);
			}
		}
	}

	@Override
	public void executeGenAction() {
	}

	/**
	 * Maps the displayed text to its real answer and looks up that answer's score. The score is
	 * kept only when its sign matches correctness. A correct choice scored 2.0 returns 2.0, a
	 * correct choice scored -1.0 returns 0, and a wrong choice scored -1.0 returns -1.0. A choice
	 * with no score entry returns 0.
	 */
	public double getTotalScore()
	{
		Map<String,Double> scores = _LEElementQuiz.getLayoutElementDescription().getLEElementQuiz().getScores();
		List<String> correctAnswer = _LEElementQuiz.getLayoutElementDescription().getLEElementQuiz().getCorrectAnswer();
		String choice = _LEElementQuiz.getLayoutElementDescription().getLEElementQuiz().getRealAnswerFromChoice(_choiceText.getText().toString());
		Double value = scores.get(choice);
		if ( value !=null && (( correctAnswer.contains(choice)  && value > 0) || (!correctAnswer.contains(choice) && value < 0)))
			return value;
		return 0;
	}

	abstract protected void initChoiceTextView();


	public void makePreviewToFront() {
		// Later scale calls in the same gesture keep the snapshot already taken, until the resizer
		// runnable clears the flag.
		if(_layoutElementIsScaling){
			return;
		}
		_layoutElementIsScaling = true;
		try {
			_previewBitmap = _LEElementQuiz.getSelfBitmap(_previewBitmap);
			_preview.setImageBitmap(_previewBitmap);
			makePreviewVisible();
		} catch (OutOfMemoryError ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Handles four cases. A detached preview is attached; an attached but invisible preview is
	 * faded in with zero duration; a null preview triggers buildUI; and if both views are visible,
	 * the preview animation is restarted. In every case the text is hidden.
	 */
	public void makePreviewVisible() {
		if(_preview !=null && _preview.getParent() == null){
			_preview.setVisibility(View.VISIBLE);
			_choiceText.setVisibility(View.INVISIBLE);
			_LEElementQuiz.addView(_preview);
		} else if(_preview !=null && _preview.getParent() != null && _preview.getVisibility() == View.INVISIBLE){
			_preview.setVisibilityWithAnimation(View.VISIBLE, 0);
			_choiceText.setVisibility(View.INVISIBLE);
		} else if (_preview == null) {
			buildUI();
			_LEElementQuiz.addView(_preview);
			_choiceText.setVisibility(View.INVISIBLE);
		} else if(_preview != null && _preview.getParent() != null && _preview.getVisibility() == View.VISIBLE && _choiceText.getVisibility() == View.VISIBLE){
			_preview.stopVisibilityAnimation();
			_preview.setVisibility(View.INVISIBLE);
			_preview.setVisibilityWithAnimation(View.VISIBLE, 0);
			_choiceText.setVisibility(View.INVISIBLE);
		}

	}



	@Override
	public void onItemClick(int position) {
		QuizTextStyle.initTextStyle(_choiceText, _textStyle, QuizTextStyle.QuizElementType.CHOICE);
	}

	@Override
	public void onLayoutElementClick() {
		if(!_stopEdition){
			QuizTextStyle.initTextStyle(_choiceText, _textStyle, QuizTextStyle.QuizElementType.CHOICE);
		}
	}

	@Override
	public void onPreload() {
		_choiceText.setHint(_LEElementQuiz.getLayoutElementDescription().getDefaultText());
		_preview.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		_preview.preload();
		_choiceText.setPadding(10, 0, 10, 0);
		QuizTextStyle.initTextStyle(_choiceText, _textStyle, QuizTextStyle.QuizElementType.CHOICE);
		// The int cast truncates the styled pixel size, so 21.5 px becomes 21.
		_finalTextSize = (int) _choiceText.getTextSize();
	}

	@Override
	public void onStart() {
	}

	@Override
	public void resetState() {
		_choiceText.setText("");
		_choiceText.setTextColor(Color.BLACK);
	}

	@Override
	public void restoreState() {
		String answer = loadState();

		if (answer == null) {
			answer = "";
		}

		_choiceText.setText(answer);
	}

	@Override
	public void saveState() {
		saveState(_choiceText.getText().toString());
	}

	@Override
	public void sendCheckResult(LEQuizz layoutElement) {
		layoutElement.setCheckResult(_LEElementQuiz.getLayoutElementDescription().isCorrectAnswer(_choiceText.getText().toString()) ? 1 : 0, 1);
	}

	@Override
	public void sendScoreToSubmit(LEQuizz layoutElement) {
		QuizSubmitResult quizSubmitResult = new QuizSubmitResult();
		quizSubmitResult.setIsCorrect(_LEElementQuiz.getLayoutElementDescription().isCorrectAnswer(_choiceText.getText().toString()));
		quizSubmitResult.setScore(getTotalScore());
		quizSubmitResult.setRequireScore(true);
		quizSubmitResult.setMinScore(_LEElementQuiz.getLayoutElementDescription().getLEElementQuiz().getMinScore());
		quizSubmitResult.setMaxScore(_LEElementQuiz.getLayoutElementDescription().getLEElementQuiz().getMaxScore());
		quizSubmitResult.setQuestion(_LEElementQuiz.getLayoutElementDescription().getQuestion());
        quizSubmitResult.setDisplayName(_LEElementQuiz.getLayoutElementDescription().getDisplayName());
		quizSubmitResult.setResultsNames(_choiceText.getText().toString());
		quizSubmitResult.setIsCompleted(!TextUtils.isEmpty(_choiceText.getText().toString()));
		quizSubmitResult.setObjectId(_LEElementQuiz.createElementIdentifier());
		quizSubmitResult.setInteractionPattern(buildInteractionPattern(_LEElementQuiz.getLayoutElementDescription().getElementType()));
		layoutElement.addScoreToSubmit(quizSubmitResult);
	}

	@Override
	public void setFactorScale(Handler handler, double scaleFactor) {
		// Removing and reposting the runnable debounces it. The text view returns only 1000 ms
		// after the last scale call.
		handler.removeCallbacks(_editTextResizerRunnable);
		makePreviewToFront();
		handler.postDelayed(_editTextResizerRunnable, 1000);

		// Uses the parent scale, not scaleFactor. For example, 20 px at a parent scale of 1.5
		// gives 30 px.
		_choiceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) (_finalTextSize * _LEElementQuiz.getParentScale()));
	}


	/**
	 * Takes the text view out of its parent and attaches the preview in its place.
	 */
	protected void showAlternativeImage(){
		if(_choiceText.getParent() != null){
			((ViewGroup)_choiceText.getParent()).removeView(_choiceText);
		}
		_LEElementQuiz.addView(_preview);
	}

	@Override
	public void showAnswer() {
		// Shows only the first correct answer. A null or empty list clears the text.
		List<String> answers = _LEElementQuiz.getLayoutElementDescription().getCorrectAnswer();
		if(answers != null && answers.size() > 0){
			_choiceText.setText(answers.get(0));
		}else{
			_choiceText.setText("");
		}
	}

	/**
	 * Runs after scaling settles. It resizes the text to the element bounds, shows it, fades the
	 * preview out over 200 ms, and re-enables snapshots.
	 */
	private Runnable _editTextResizerRunnable = new Runnable() {
		@Override
		public void run() {
			if (_choiceText != null) {
				_choiceText.setLayoutParams(new FrameLayout.LayoutParams((int) _LEElementQuiz.getBounds().size.width,
						(int) _LEElementQuiz.getBounds().size.height));
				_choiceText.setVisibility(View.VISIBLE);
				_choiceText.invalidate();
			}
			_preview.setVisibilityWithAnimation(View.INVISIBLE, 200);
			_LEElementQuiz.requestLayout();
			_LEElementQuiz.invalidate();
			_layoutElementIsScaling = false;
		}
	};
}
