package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;

/**
 * Makes the quiz part of an element quiz from its element type, as the description has set it
 * ("multiChoice", "textChoice", "freeText", "checkboxes").
 */
public class LEElementQuizFactory {

    private static LEElementQuizFactory _instance;

    public static synchronized LEElementQuizFactory getInstance() {
        if (_instance == null) {
            _instance = new LEElementQuizFactory();
        }
        return _instance;
    }

    /**
     * @return the quiz part, or null for a type no quiz part shows
     */
    public ILEElementQuiz createLEElementQuiz(String elementType, Context context, LEElementQuizz element) {
        if (elementType == null) {
            return null;
        }
        if (elementType.equalsIgnoreCase("multiChoice") || elementType.equalsIgnoreCase("choices")) {
            return new LEMultiChoice(context, element);
        } else if (elementType.equalsIgnoreCase("textChoice")) {
            return new LETextChoice(context, element);
        } else if (elementType.equalsIgnoreCase("freeText")) {
            return new LEFreeText(context, element);
        } else if (elementType.equalsIgnoreCase("checkboxes")) {
            return new LECheckbox(context, element);
        }
        return null;
    }
}
