/*
 * Turns a quiz choice into a single-line editable text field. The field ignores touches until it
 * has focus. A click on the layout element makes it focusable, focuses it and asks for the soft
 * keyboard, unless stopEdition() has set the stop flag.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;

import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;

/**
 * Class for element textChoice.
 *
 **/
public class LETextChoice extends LEChoice {

    /**
     * Constructor for class Layout element textchoice.
     *
     * @param context         layout element context
     * @param element         layout element quiz
     */
    public LETextChoice(Context context, LEElementQuizz element) {
        super(context, element);
    }

    @Override
    public void buildUI() {
        super.buildUI();
    }

    @Override
    protected void initChoiceTextView() {
        _choiceText = new AppCompatEditText(_context) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                // While the element is scaling, the field takes exactly the sizes given in the
                // measure specs instead of measuring its own text, so its content cannot change
                // its size mid-scale.
                if (!_layoutElementIsScaling) {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                } else {
                    setMeasuredDimension(
                            MeasureSpec.getSize(widthMeasureSpec),
                            MeasureSpec.getSize(heightMeasureSpec)
                    );
                }
            }

            @Override
            protected void onSizeChanged(int w, int h, int oldw, int oldh) {
                super.onSizeChanged(w, h, oldw, oldh);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                // An unfocused field reports every touch as unhandled and never starts editing
                // from it; focus is only granted through onLayoutElementClick.
                return _choiceText.isFocused() && super.onTouchEvent(event);
            }
        };
        // The text class with the visible-password variation shows input as typed, and keyboards
        // commonly offer no suggestions for it.
        _choiceText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        _choiceText.setSingleLine(true);
    }

    @Override
    public void onLayoutElementClick() {
        super.onLayoutElementClick();

        // Once editing has been stopped, a click neither makes the field focusable nor requests
        // the keyboard.
        if (!_stopEdition) {
            _choiceText.setFocusable(true);
            _choiceText.setFocusableInTouchMode(true);
            _choiceText.setClickable(true);
            _choiceText.requestFocus();

            InputMethodManager inputMethodManager = (InputMethodManager) _context.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(_choiceText, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
