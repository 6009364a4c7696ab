/*
 * Choice element whose answer is picked from a popup list of the description's choices instead of
 * being typed. onPreload builds the adapter over those choices and the popup, so it must run
 * before onLayoutElementClick, onItemClick, resetState or saveState. Clicking the element drops
 * the popup under the text. Picking an item copies it into the text and dismisses the popup. The
 * text view fits its line count and text size to its height after each layout, and skips real
 * measurement while a scale snapshot is shown.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.content.Context;
import android.graphics.Color;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.style.QuizTextStyle;
import com.ralvavan.framework.utils.view.Pixels;

public class LEMultiChoice extends LEChoice {

	protected ArrayAdapter<String> _spinnerAdapter;
	protected PopupWindow _answersPopup;
	protected ListView _popupListView;
	/**
	 * Minimum popup width in pixels (150 dp); set in buildUI and read when the popup list measures
	 * itself.
	 */
	protected int _popupDefaultWidth;

	public LEMultiChoice(Context context, LEElementQuizz layoutElementDescription) {
		super(context, layoutElementDescription);
	}

	private void buildPopupFolder() {
		_answersPopup = new PopupWindow(_context);

		_answersPopup.setBackgroundDrawable(_context.getResources().getDrawable(R.drawable.afdpreaderengine_popup_background));

		_answersPopup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
		_answersPopup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
		_answersPopup.setOutsideTouchable(true);
		// The popup starts non-focusable and non-touchable. onLayoutElementClick turns both on
		// before showing it, and onItemClick turns them off again.
		_answersPopup.setFocusable(false);
		_answersPopup.setTouchable(false);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

		_popupListView = new ListView(_context) {
			// Widest item width, but at least the default popup width
			public int meathureWidthByChilds() {
				int maxWidth = _popupDefaultWidth;
				View view = null;
				for (int i = 0; i < getAdapter().getCount(); i++) {
					view = getAdapter().getView(i, view, this);
					view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
					if (view.getMeasuredWidth() > maxWidth) {
						maxWidth = view.getMeasuredWidth();
					}
				}
				return maxWidth;
			}

			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// Forces an exact width of widest row plus padding, capped at 400 dp. A 320 dp row
				// with 16 dp padding gives 336 dp; a 500 dp row gives 400 dp.
				super.onMeasure(MeasureSpec.makeMeasureSpec(Math.min(meathureWidthByChilds() + getPaddingLeft() + getPaddingRight(),
						Pixels.convertDipsToPixels(400)), MeasureSpec.EXACTLY), heightMeasureSpec);
			}
		};
		_popupListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Item clicks go to the quiz element, not to this class directly.
		_popupListView.setOnItemClickListener(_LEElementQuiz);
		_popupListView.setAdapter(_spinnerAdapter);
		_popupListView.setBackgroundColor(Color.DKGRAY);

		LinearLayout container = new LinearLayout(_context);
		container.setOrientation(LinearLayout.VERTICAL);
		container.addView(_popupListView, lp);
		_answersPopup.setContentView(container);
	}

	@Override
	public void buildUI() {
		super.buildUI();
		_popupDefaultWidth = Pixels.convertDipsToPixels(150);
	}

	@Override
	protected void initChoiceTextView() {

		_choiceText = new EllipsizingTextView(_context) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// While a scale snapshot covers the text, the spec sizes are taken as-is, so no
				// text measurement runs during the gesture.
				if (!_layoutElementIsScaling) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				} else {
					setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
				}
			}

			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
			}

			@Override
			public boolean onTouchEvent(MotionEvent ev) {
				// Touches reach the text view only when it already has focus; otherwise they pass
				// through to the element.
				if (_choiceText.isFocused()) {
					return super.onTouchEvent(ev);
				} else {
					return false;
				}
			}
		};

		_choiceText.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

				int lines = _choiceText.getLineCount();
				int height = _choiceText.getHeight();
				int lineHeight = _choiceText.getLineHeight();

				// Text taller than the view is shrunk to 75% of the height. A 24 px text in a 20
				// px view becomes 15 px.
				if (_choiceText.getTextSize() > height) {
					_choiceText.setTextSize(TypedValue.COMPLEX_UNIT_PX, (float) ((double) height * 0.75f));
					lineHeight = _choiceText.getLineHeight();
				}

				// Lines are capped to those that fit, with at least one. A 50 px height with 18 px
				// lines and 4 lines gives floor(2.77) = 2.
				if (lineHeight * lines > height) {
					lines = (int) (Math.floor((double) height / lineHeight));
					if (lines == 0) {
						lines = 1;
					}

				}

				_choiceText.setMaxLines(lines);

			}
		});

		_choiceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The Done action only hides the keyboard and consumes the event.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					return true;
				}
				return false;
			}
		});

		_choiceText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD
				| InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE);
		_choiceText.setSingleLine(false);
		_choiceText.setEllipsize(TextUtils.TruncateAt.END);
	}

	@Override
	public void onItemClick(int position) {
		super.onItemClick(position);
		// The parent call restyles the text first; the text is then set from the adapter item at
		// the picked position.
		_choiceText.setText(_spinnerAdapter.getItem(position));
		_answersPopup.setFocusable(false);
		_answersPopup.setTouchable(false);
		_answersPopup.dismiss();
	}

	@Override
	public void onLayoutElementClick() {
		super.onLayoutElementClick();
		if(!_stopEdition){
			_answersPopup.setFocusable(true);
			_answersPopup.setTouchable(true);
			_answersPopup.showAsDropDown(_choiceText);
		}
	}

	@Override
	public void onPreload() {
		super.onPreload();
		// Rows in both the list and the dropdown get the quiz text style's choice size.
		_spinnerAdapter = new ArrayAdapter<String>(_context, R.layout.afdpreaderengine_quizzelement_popup_item,
				_LEElementQuiz.getLayoutElementDescription().getChoices()) {
			@Override
			public View getDropDownView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getDropDownView(position, convertView, parent);
				QuizTextStyle.initChoiceSize(tv, _textStyle);
				return tv;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				QuizTextStyle.initChoiceSize(tv, _textStyle);
				return tv;
			}

		};
		buildPopupFolder();
	}

	@Override
	public void resetState() {
		super.resetState();
		// The parent clears text and colour. This line also resets the popup list's checked
		// position, which needs the list built in onPreload.
		_popupListView.setItemChecked(-1, true);
	}

	@Override
	public void saveState() {
		super.saveState();
		// The popup is closed once the answer has been stored.
		_answersPopup.dismiss();
	}
}
