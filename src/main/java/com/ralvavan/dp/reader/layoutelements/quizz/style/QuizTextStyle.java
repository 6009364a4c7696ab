/*
 * Styles quiz TextViews from an optional TextStyle and falls back to fixed defaults of 14sp, black
 * and left gravity when there is none. initChoiceSize sets only font, size and line spacing, with
 * the size enlarged and capped for choices. initTextStyle also sets hint colour, layout params,
 * gravity and text colour, and branches on QuizElementType. Alignment codes from the style are
 * matched against TextAlignmentType.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.style;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ralvavan.dp.reader.model.TextStyle;

/**
 * Class to manage init of textview style
 */
public class QuizTextStyle {

    /**
     * Choice text is enlarged by this factor before the cap at DEFAULT_TEXT_SIZE is applied.
     */
    private static final float TEXT_CHOICE_MULTIPLIER = 1.5f;
    private static final String DEFAULT_HINT_TEXT_COLOR = "#B2B2B2";
    private static final int DEFAULT_TEXT_COLOR = 0xFF000000;
    private static final int DEFAULT_TEXT_SIZE = 14;

    /**
     * Applies the text size, font and line spacing to a choice text view; textStyle can be null.
     *
     * @param text      a choice text view
     * @param textStyle textStyle of layout element quiz
     */
    public static void initChoiceSize(TextView text, TextStyle textStyle) {
        if (textStyle != null) {
            String fontPath = textStyle.getFontPath();
            // Example: a style size of 8 gives 12sp, while 12 gives 18 and is capped to 14. Choice
            // text therefore never exceeds 14sp, and a size of 0 or less falls through to the
            // default below.
            float textSize = textStyle.getTextSize() * TEXT_CHOICE_MULTIPLIER;
            if (textSize > DEFAULT_TEXT_SIZE) {
                textSize = DEFAULT_TEXT_SIZE;
            }
            float lineSpacing = textStyle.getLineSpacing();


            if (!TextUtils.isEmpty(fontPath)) {
                text.setTypeface(Typeface.createFromFile(fontPath));
                text.setIncludeFontPadding(true);
            }
            if (textSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } else {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
            }
            if (lineSpacing > 0) {
                // The style value is added as extra spacing, and the multiplier stays at 1.
                text.setLineSpacing(lineSpacing, 1.0f);
            }
        } else {
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
        }
    }

    /**
     * Applies the text style to a quiz text view; textStyle can be null.
     *
     * @param text            a choice text view
     * @param textStyle       textStyle of layout element quiz
     * @param quizElementType kind of quiz element the view belongs to
     */
    public static void initTextStyle(TextView text, TextStyle textStyle, QuizElementType quizElementType) {
        text.setHintTextColor(Color.parseColor(DEFAULT_HINT_TEXT_COLOR));
        // Every non-CHOICE view gets new FrameLayout params that fill the parent with zero
        // margins, and these replace whatever params it had.
        if (!quizElementType.equals(QuizElementType.CHOICE)) {
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            text.setLayoutParams(layoutParams);
        }
        // free text is vertically centered
        if (quizElementType.equals(QuizElementType.FREETEXT)) {
            text.setGravity(Gravity.CENTER_VERTICAL);
        }

        // choices stay centered
        int horizontalAlignment = Gravity.CENTER;
        if (textStyle != null) {
            String fontPath = textStyle.getFontPath();
            float textSize = textStyle.getTextSize();
            int textColor = textStyle.getIntTextColor();
            float lineSpacing = textStyle.getLineSpacing();
            String textAlignment = textStyle.getTextAlignment();

            if (!TextUtils.isEmpty(fontPath)) {
                text.setTypeface(Typeface.createFromFile(fontPath));
                text.setIncludeFontPadding(true);
            }
            if (textSize > 0) {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
            } else {
                text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);
            }
            if (lineSpacing > 0) {
                text.setLineSpacing(lineSpacing, 1.0f);
            }
            //horizontal align
            if (!quizElementType.equals(QuizElementType.CHOICE)) {
                // For non-choice views, "right" gives RIGHT, "center" gives CENTER_HORIZONTAL, and
                // any other or empty code gives LEFT. FREETEXT then adds CENTER_VERTICAL, so
                // "center" becomes CENTER_HORIZONTAL|CENTER_VERTICAL. CHOICE keeps CENTER whatever
                // the style's alignment is.
                horizontalAlignment = Gravity.LEFT;
                if (!TextUtils.isEmpty(textAlignment)) {
                    if (textAlignment.equals(TextAlignmentType.RIGHT.getAlignmentCode())) {
                        horizontalAlignment = Gravity.RIGHT;
                    } else if (textAlignment.equals(TextAlignmentType.CENTER.getAlignmentCode())) {
                        horizontalAlignment = Gravity.CENTER_HORIZONTAL;
                    }
                }
                if (quizElementType.equals(QuizElementType.FREETEXT)) {
                    horizontalAlignment = horizontalAlignment | Gravity.CENTER_VERTICAL;
                }
            }
            text.setGravity(horizontalAlignment);
            // The style's integer colour is applied as it stands, with no fallback to
            // DEFAULT_TEXT_COLOR.
            text.setTextColor(textColor);

        } else {
            text.setTextColor(DEFAULT_TEXT_COLOR);
            text.setGravity(Gravity.LEFT);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, DEFAULT_TEXT_SIZE);

            // a default initiation concerning choice styling
            if (quizElementType.equals(QuizElementType.CHOICE)) {
                // With no style, choices are centred and every other kind stays left-aligned.
                text.setGravity(Gravity.CENTER);
            }
        }
    }

    public enum TextAlignmentType {
        RIGHT("right"),
        CENTER("center"),
        LEFT("left");

        private final String _alignmentType;

        TextAlignmentType(String str) {
            _alignmentType = str;
        }

        /**
         * The match is exact and case-sensitive; an unknown code or null returns LEFT, because
         * equals(null) is false.
         */
        public static TextAlignmentType getAlignmentType(String text) {
            for (TextAlignmentType textAlignmentType : TextAlignmentType.values()) {
                if (textAlignmentType._alignmentType.equals(text)) {
                    return textAlignmentType;
                }
            }
            return TextAlignmentType.LEFT;
        }

        public String getAlignmentCode() {
            return _alignmentType;
        }
    }

    public enum QuizElementType {
        FREETEXT,
        CHOICE
    }
}
