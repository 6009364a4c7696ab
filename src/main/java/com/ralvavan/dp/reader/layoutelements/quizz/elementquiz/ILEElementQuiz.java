package com.ralvavan.dp.reader.layoutelements.quizz.elementquiz;

import android.os.Handler;

import com.ralvavan.dp.reader.layoutelements.quizz.LEQuizz;

/**
 * The part of a quiz element that depends on its type (choice, free text, checkboxes): its views,
 * its answer and its score.
 */
public interface ILEElementQuiz {

    void buildUI();

    void checkAnswer();

    void executeGenAction();

    void onItemClick(int position);

    void onLayoutElementClick();

    void onPreload();

    void onStart();

    void resetState();

    void restoreState();

    void saveState();

    void sendCheckResult(LEQuizz layoutElement);

    void sendScoreToSubmit(LEQuizz layoutElement);

    void setFactorScale(Handler handler, double scaleFactor);

    void showAnswer();

    void stopEdition();
}
