/*
 * Holds a count of correct answers next to a question count. Both fields are public and settable,
 * and nothing keeps the correct count within the question count.
 */
package com.ralvavan.dp.reader.layoutelements.quizz.utils;

public class QuizAnswerResult {

    public int _correctAnswers = 0;
    public int _nbOfQuestions = 0;

    public QuizAnswerResult(int correctAnswers, int nbOfQuestions) {
        this._correctAnswers = correctAnswers;
        this._nbOfQuestions = nbOfQuestions;
    }

    public int getCorrectAnswers() {
        return _correctAnswers;
    }

    public int getNbOfQuestions() {
        return _nbOfQuestions;
    }

    public void setCorrectAnswers(int _correctAnswers) {
        this._correctAnswers = _correctAnswers;
    }

    public void setNbOfQuestions(int _nbOfQuestions) {
        this._nbOfQuestions = _nbOfQuestions;
    }
}
