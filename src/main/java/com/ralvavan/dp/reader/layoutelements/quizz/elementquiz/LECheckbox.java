/*
 * Answer logic for a checkbox quiz, built on the set of checked choice ids that updateCheck fills.
 * Correctness, the score total, the saved state (a comma-joined string) and the submit record are
 * all derived from that set. Once _stopEdition is set, updateCheck ignores input and canBeUncheck
 * returns false. buildUI, checkAnswer, onStart and the other hooks do nothing here.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.ralvavan.dp.reader.layoutelements.quizz.LEElementQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;
import com.ralvavan.dp.reader.layoutelements.quizz.utils.QuizSubmitResult;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LECheckboxDescription;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Class for element checkboxes: the boxes are the images the quiz names (objectReference), each
 * bound to it by an image-to-checkbox action that reports its taps through updateCheck.
 */
public class LECheckbox extends LEParentElementQuiz {

    /**
     * Ids of the checked boxes, in the order they were checked.
     */
    private final Set<String> _checked = new LinkedHashSet<String>();

    public LECheckbox(Context context, LEElementQuizz element) {
        super(context, element);
    }

    private LECheckboxDescription getCheckboxDescription() {
        return (LECheckboxDescription) _LEElementQuiz.getLayoutElementDescription().getLEElementQuiz();
    }

    /**
     * With one answer only, a checked box is unchecked only by checking another one.
     */
    public boolean canBeUncheck(String contentId) {
        // The contentId is not read, so every box gets the same answer.
        return !_stopEdition && !getCheckboxDescription().getOneAnswerOnly();
    }

    public void updateCheck(String contentId, boolean isCheck) {
        if (_stopEdition) {
            return;
        }
        if (isCheck) {
            // In one-answer mode the set is emptied first, so it never holds more than one id. For
            // example, checking B while A is checked leaves {B}.
            if (getCheckboxDescription().getOneAnswerOnly()) {
                _checked.clear();
            }
            _checked.add(contentId);
        } else {
            // Removing an id that is not in the set changes nothing.
            _checked.remove(contentId);
        }
    }

    /**
     * Right when exactly the boxes whose answer is correct are checked.
     */
    private boolean isCorrect() {
        LECheckboxDescription description = getCheckboxDescription();
        // Only ids listed as choices are compared. For example, with correct answers {A} out of
        // choices A and B, {A} is right but {A,B} is wrong.
        for (String id : description.getIdValueChoices().keySet()) {
            if (_checked.contains(id) != description.isCorrectAnswer(id)) {
                return false;
            }
        }
        return true;
    }

    private double getTotalScore() {
        double score = 0;
        Map<String, Double> scores = getCheckboxDescription().getScores();
        // Sums the scores of the checked ids; a checked id with no score adds nothing. For
        // example, with scores A=2 and B=-1, checking {A,B} gives 1.
        for (String id : _checked) {
            Double value = scores.get(id);
            if (value != null) {
                score += value;
            }
        }
        return score;
    }

    @Override
    public void buildUI() {
    }

    @Override
    public void checkAnswer() {
    }

    @Override
    public void executeGenAction() {
    }

    @Override
    public void onPreload() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void resetState() {
        _checked.clear();
    }

    @Override
    public void restoreState() {
        _checked.clear();
        // A missing or empty saved state leaves nothing checked.
        String state = loadState();
        if (!TextUtils.isEmpty(state)) {
            for (String id : TextUtils.split(state, ",")) {
                _checked.add(id);
            }
        }
    }

    @Override
    public void saveState() {
        // Ids are joined in check order, so checking B then A saves "B,A", and restoreState
        // rebuilds the same order.
        saveState(TextUtils.join(",", _checked));
    }

    @Override
    public void sendCheckResult(LEQuizz layoutElement) {
        // One point out of one: 1 only when isCorrect holds, otherwise 0, with no partial credit.
        layoutElement.setCheckResult(isCorrect() ? 1 : 0, 1);
    }

    @Override
    public void sendScoreToSubmit(LEQuizz layoutElement) {
        QuizSubmitResult quizSubmitResult = new QuizSubmitResult();
        quizSubmitResult.setIsCorrect(isCorrect());
        quizSubmitResult.setScore(getTotalScore());
        quizSubmitResult.setRequireScore(true);
        quizSubmitResult.setMinScore(getCheckboxDescription().getMinScore());
        quizSubmitResult.setMaxScore(getCheckboxDescription().getMaxScore());
        quizSubmitResult.setQuestion(_LEElementQuiz.getLayoutElementDescription().getQuestion());
        quizSubmitResult.setDisplayName(_LEElementQuiz.getLayoutElementDescription().getDisplayName());
        List<String> values = new ArrayList<String>();
        Map<String, String> idValues = getCheckboxDescription().getIdValueChoices();
        for (String id : _checked) {
            // Each checked id is reported by its choice value, or by the id itself when no value
            // is mapped. For example, c1 mapped to "Paris" reports "Paris".
            values.add(idValues.get(id) != null ? idValues.get(id) : id);
        }
        quizSubmitResult.setResultsNames(TextUtils.join(",", values));
        // Completed means at least one box is checked, whether or not the answer is right.
        quizSubmitResult.setIsCompleted(!_checked.isEmpty());
        quizSubmitResult.setObjectId(_LEElementQuiz.createElementIdentifier());
        quizSubmitResult.setInteractionPattern(buildInteractionPattern(_LEElementQuiz.getLayoutElementDescription().getElementType()));
        layoutElement.addScoreToSubmit(quizSubmitResult);
    }

    @Override
    public void setFactorScale(Handler handler, double scaleFactor) {
    }

    @Override
    public void showAnswer() {
        // Replaces the user's checks with exactly the correct choices, so isCorrect then holds.
        _checked.clear();
        for (String id : getCheckboxDescription().getIdValueChoices().keySet()) {
            if (getCheckboxDescription().isCorrectAnswer(id)) {
                _checked.add(id);
            }
        }
    }
}
