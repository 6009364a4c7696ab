package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The type-dependent part of an element quiz description: its answers, choices and scores. It is
 * kept in a description, so it is serialized with it.
 */
public interface ILEElementQuizDescription extends Serializable {

	void addAnswer(String pPropertyName, String pValue, boolean pIsAnswer);

	List<String> getChoices();

	List<String> getCorrectAnswer();

	String getDefaultText();

	String getElementType();

	Map<String, String> getIdValueChoices();

	double getMaxScore();

	double getMinScore();

	String getRealAnswerFromChoice(String pAnswer);

	Map<String, Double> getScores();

	boolean isCorrectAnswer(String pKey);

	void removeAnswer(String pKey);

	void setElementType(String pElementType);

	void updateValue(String pKey, String pValue);
}
