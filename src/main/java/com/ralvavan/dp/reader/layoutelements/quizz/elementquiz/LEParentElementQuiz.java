package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.content.Context;

import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizUtils;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class for parent element Quiz.
 */
public abstract class LEParentElementQuiz implements ILEElementQuiz {

    /**
     * Layout element context.
     */
    protected Context _context;

    /**
     * Text style.
     */
    protected TextStyle _textStyle;

    /**
     * Layout element quiz.
     */
    protected LEElementQuizz _LEElementQuiz;

    /**
     * Boolean true if quiz stops.
     */
    protected boolean _stopEdition;

    /**
     * Constructor for class Layout element parent quiz.
     *
     * @param context         layout element context
     * @param element         layout element quiz
     */
    public LEParentElementQuiz(Context context, LEElementQuizz element) {
        // The style is read once here, so element and its layout element description must not be
        // null.
        _context = context;
        _LEElementQuiz = element;
        _textStyle = _LEElementQuiz.getLayoutElementDescription().getTextStyle();
        _stopEdition = false;
    }

    /**
     * Set the interaction pattern for educational push.
     * @param elementId         Quizz element identifier.
     * @param choices           All choices.
     * @param answer            The correct answer
     * @return <code>Map<String, Object> </code>    An interaction pattern.
     */
    private Map<String, Object> buildInteractionForChoices(String elementId, List<String> choices, List<String> answer) {
        // Choice keys are built as elementId-index in list order, and the LinkedHashMap keeps that
        // order: element "q1" with choices A, B gives q1-0 = A and q1-1 = B.
        Map<String, Object> interactionPattern = new HashMap<>();
        Map<String, Object> newChoices = new LinkedHashMap<>();
        List<String> answers = new ArrayList<>();
        // The answers are copied into a new list, so the pattern does not share the description's
        // list; answer must not be null here, unlike in the fill-in builder.
        answers.addAll(answer);

        int index = 0;
        for(String choice: choices) {
            newChoices.put(elementId + "-" + index, choice);
            index += 1;
        }

        interactionPattern.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_MULTICHOICES");
        interactionPattern.put("choices", newChoices);
        interactionPattern.put("responsePattern", answers);

        return interactionPattern;
    }

    /**
     * Set the interaction pattern for educational push for a textChoice.
     * @param elementId         Quizz element identifier.
     * @param phrase            The phrase.
     * @param answer            The correct answer
     * @return <code>Map<String, Object> </code>    An interaction pattern.
     */
    private Map<String, Object> buildInteractionForFillIn(String elementId, List<String> phrase, List<String> answer) {
        Map<String, Object> interactionPattern = new HashMap<>();
        List<String> answers = new ArrayList<>();

        // A null or empty answer still yields a pattern, with an empty responsePattern list.
        if(answer != null && answer.size() > 0) {
            answers.addAll(answer);
        }

        interactionPattern.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_FILLIN");
        interactionPattern.put("responsePattern", answers);

        return interactionPattern;
    }

    /**
     * Set the interaction pattern for educational push.
     * @param classType       Represent the type of the interaction.
     * @return <code>Map<String, Object> </code>    An interaction pattern.
     */
    protected Map<String, Object> buildInteractionPattern(String classType) {
        // classType must not be null and is matched ignoring case. "multichoice", "choices" and
        // "checkboxes" give a multi-choice pattern, "textChoice" gives a fill-in pattern, and
        // anything else gives only the interaction type key. The casts require the description to
        // be an LEElementQuizzDescription.
        Map<String, Object> pattern = new HashMap<>();
        String elementId = _LEElementQuiz.getElementQuizId();
        List<String> choices = _LEElementQuiz.getLayoutElementDescription().getChoices();
        List<String> answer = _LEElementQuiz.getLayoutElementDescription().getCorrectAnswer();

        if(classType.equalsIgnoreCase("multichoice") || classType.equalsIgnoreCase("choices") || classType.equalsIgnoreCase("checkboxes")) {
            pattern = buildInteractionForChoices(elementId, choices, answer);
        }
        else if(classType.equalsIgnoreCase("textChoice")) {
            pattern = buildInteractionForFillIn(elementId, choices, answer);
        }
        else {
            pattern.put("EDUCATION_INTERACTION_TYPE_SOURCE", "EDUCATION_INTERACTION_OTHER");
        }

        return pattern;
    }

    /**
     * To load the state of the element.
     * @return String       Whole state of element or empty string.
     */
    protected String loadState() {
        // The touch flag applies to one load only. It is cleared right after reading, so the next
        // load uses the auto-save slot unless the flag is set again. The result is "" when nothing
        // is stored.
        String state = QuizUtils.getInstance(_context).loadElementQuiz(_LEElementQuiz.getLayoutElementDescription().getID(),
                _LEElementQuiz.isLoadTouch());
        _LEElementQuiz.setLoadTouch(false);
        return state;
    }

    @Override
    public void onItemClick(int position) {

    }

    @Override
    public void onLayoutElementClick() {

    }

    /**
     * To save the state of the element quiz.
     * @param state         String that contains data of element.
     */
    protected void saveState(String state) {
        // As with loading, the save-touch flag is cleared after one save. Later saves write only
        // the auto-save slot until it is set again.
        QuizUtils.getInstance(_context).saveElementQuiz(_LEElementQuiz.getLayoutElementDescription().getID(),
                state, _LEElementQuiz.isSaveTouch());
        _LEElementQuiz.setSaveTouch(false);
    }

    @Override
    public void stopEdition() {
        // This only raises the flag; subclasses read it, as LETextChoice does before giving focus.
        _stopEdition = true;
    }
}
