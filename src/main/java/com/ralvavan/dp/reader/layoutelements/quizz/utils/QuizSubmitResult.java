/*
 * Carries one quiz submission: score range, question, correctness, completion, display and result
 * names, object id and an interaction pattern map. Equality looks only at the display name and the
 * result names, so results with different scores can still be equal. toString builds a debug
 * summary that ends with the pattern.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.utils;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

public class QuizSubmitResult {

    private double _score = 0;
    private double _minScore = 0;
    private double _maxScore = 0;
    private String _question;
    /**
     * A new result counts as correct until setIsCorrect(false) is called, but it is not completed
     * until setIsCompleted(true).
     */
    private boolean _isCorrect = true;
    private boolean _isCompleted = false;
    private String _displayName = null;
    private String _resultsNames = null;
    private String _objectId;
    private boolean _requireScore = false;

    /**
     * The pattern starts as an empty map rather than null, so toString works on a freshly built
     * result.
     */
    private Map<String, Object> _interactionPattern = new HashMap<>();

    @Override
    public boolean equals(Object obj) {

        boolean equals = false;

        if (obj != null && obj instanceof QuizSubmitResult) {

            QuizSubmitResult res = (QuizSubmitResult) obj;

            // Two names match when both are empty, whether null or "", or when both are non-empty
            // with the same content. For example null and "" match, while "a" and null do not.
            boolean checkDN = (!TextUtils.isEmpty(_displayName) && !TextUtils.isEmpty(res._displayName) && _displayName.contentEquals(res._displayName)) ||
                    (TextUtils.isEmpty(_displayName) && TextUtils.isEmpty(res._displayName));

            boolean checkURN = (!TextUtils.isEmpty(_resultsNames) && !TextUtils.isEmpty(res._resultsNames) && _resultsNames.contentEquals(res._resultsNames)) ||
                    (TextUtils.isEmpty(_resultsNames) && TextUtils.isEmpty(res._resultsNames));

            // The score, question, object id, flags and pattern play no part in equality.
            equals = checkDN && checkURN;
        }

        return equals;
    }

    public String getDisplayName() {
        return _displayName;
    }

    public Map<String, Object> getInteractionPattern() {
        return _interactionPattern;
    }

    public double getMaxScore() {
        return _maxScore;
    }

    public double getMinScore() {
        return _minScore;
    }

    public String getObjectId() {
        return _objectId;
    }

    public String getQuestion() {
        return _question;
    }

    public String getResultsNames() {
        return _resultsNames;
    }

    public double getScore() {
        return _score;
    }

    public boolean isCompleted() {
        return _isCompleted;
    }

    public boolean isCorrect() {
        return _isCorrect;
    }

    public boolean requireScore() {
        return _requireScore;
    }

    public void setDisplayName(String displayName) {
        this._displayName = displayName;
    }

    public void setInteractionPattern(Map<String, Object> interactionPattern) {
        this._interactionPattern = interactionPattern;
    }

    public void setIsCompleted(boolean isCompleted) {
        this._isCompleted = isCompleted;
    }

    public void setIsCorrect(boolean isCorrect) {
        this._isCorrect = isCorrect;
    }

    public void setMaxScore(double maxScore) {
        this._maxScore = maxScore;
    }

    public void setMinScore(double minScore) {
        this._minScore = minScore;
    }

    public void setObjectId(String objectId) {
        this._objectId = objectId;
    }

    public void setQuestion(String question) {
        this._question = question;
    }

    public void setRequireScore(boolean requireScore) {
        this._requireScore = requireScore;
    }

    public void setResultsNames(String resultsNames) {
        this._resultsNames = resultsNames;
    }

    public void setScore(double score) {
        this._score = score;
    }

    @Override
    public String toString() {
        String strResult = "";
        // Fields are joined with ", ", and the interaction pattern follows on a second line after
        // "Tincan : ".
        strResult += "Result=" + getScore() +
                ", isCorrect=" + isCorrect() +
                ", Question=" + getQuestion() +
                ", DisplayName=" + getDisplayName() +
                ", MaxScore=" + getMaxScore() +
                ", MinScore=" + getMinScore() +
                ", UserResult=" + getResultsNames() +
                ", ID=" + getObjectId() +
                ", isCompleted=" + isCompleted() +
                ", \n" +
                "Tincan : " + getInteractionPattern().toString();
        return strResult;
    }
}
