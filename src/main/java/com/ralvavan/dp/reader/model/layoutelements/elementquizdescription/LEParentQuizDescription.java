/*
 * Base for quiz element descriptions, holding answers keyed by property name in insertion order
 * and one score per key. Parsing calls addAnswer and then updateValue with "score", which attaches
 * the score to the most recently added answer. Correctness is judged by key here, while
 * getCorrectAnswer and getChoices return display values; the score range comes from checking each
 * scored key with isCorrectAnswer.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class LEParentQuizDescription implements ILEElementQuizDescription {
	
	/**
	 * Tags and associated Answer value
	 */
	protected Map<String, Answer> _answers;
	
	/**
	 * Key of the last added answer, used to attach its score
	 */
	private String _tmpValue;
	
	/**
	 * The type of that quiz
	 */
	protected String _elementType;
	
	/**
	 * Score for every tag
	 */
	protected Map<String, Double> _scores;

	/**
	 * The minimum of the score range
	 */
	protected double _minScore;
	
	/**
	 * The maximum of the score range
	 */
	protected double _maxScore;

	
	public LEParentQuizDescription(String pElementType) {
		_elementType = pElementType;
		_answers = new LinkedHashMap<String, Answer>();
		_scores = new LinkedHashMap<String, Double>();
		_minScore = 0;
		_maxScore = 0;
	}
	
	@Override
	public void addAnswer(String pPropertyName, String pValue, boolean pIsAnswer) {
		// Remembered so that a following "score" update is filed under this key; re-adding a key
		// replaces its answer but keeps its original position.
		_tmpValue = pPropertyName;
		_answers.put(pPropertyName, new Answer(pValue, pIsAnswer));
	}
	
	@Override
	public List<String> getChoices() {
		List<String> values = new ArrayList<String>();
		for (Answer answer : _answers.values()) {
			values.add(answer.getValue());
		}
		// Values in answer insertion order, returned in a new list.
		return new LinkedList<String>(values);
	}
	
	@Override
	public List<String> getCorrectAnswer() {
		
		List<String> itemsCorrects = new ArrayList<String>();
		for (String key : _answers.keySet()) {
			if (_answers.get(key)._isAnswer) {
				itemsCorrects.add(_answers.get(key).getValue());
			}
		}

		return itemsCorrects;
	}
	
	@Override
	public String getElementType() {
		return _elementType;
	}
	
	@Override
	public Map<String, String> getIdValueChoices() {
		// A plain HashMap, so the insertion order of _answers is not kept.
		Map<String, String> allAnswersValues = new HashMap<String, String>();
		for (Map.Entry<String, Answer> answer : _answers.entrySet()) {
			allAnswersValues.put(answer.getKey(), answer.getValue().getValue());
		}
		return allAnswersValues;
	}
	
	@Override
	public double getMaxScore() {
		
		List<String> correctAnswers = getCorrectAnswer();
		double maxScore = 0;
		// Largest score among correct keys, never below 0: scores a:2, b:3, c:-1 with a and b
		// correct give 3, and correct keys with only negative scores give 0.
		for (Map.Entry<String, Double> itemScore : _scores.entrySet()) {
			if (isCorrectAnswer(itemScore.getKey())) {
				maxScore = Math.max(maxScore, (double) itemScore.getValue());
			}
		}
		
		return maxScore;
	}
	
	@Override
	public double getMinScore() {
		List<String> correctAnswers = getCorrectAnswer();
		double minScore = 0;
		// Smallest score among incorrect keys, never above 0: with c:-1 as the only incorrect key
		// the result is -1.
		for (Map.Entry<String, Double> itemScore : _scores.entrySet()) {
			if (!isCorrectAnswer(itemScore.getKey())) {
				minScore = Math.min(minScore, (double) itemScore.getValue());
			}
		}
		
		return minScore;
	}

	@Override
	public String getRealAnswerFromChoice(String pAnswer) {
		return "";
	}
	
	@Override
	public Map<String, Double> getScores() {
		return _scores;
	}
	
	@Override
	public boolean isCorrectAnswer(String pKey) {

		// An unknown key counts as incorrect rather than raising an error.
		return _answers.containsKey(pKey) && _answers.get(pKey).isAnswer();
	}
	
	@Override
	public void removeAnswer(String pKey) {
		
		// Drops both the score and the answer, so the range methods stop counting this key.
		_scores.remove(pKey);
		_answers.remove(pKey);
		
	}
	
	@Override
	public void setElementType(String pElementType) {
		_elementType = pElementType;
	}

	@Override
	public void updateValue(String pKey, String pValue) {
		// Sets the type directly, bypassing any setElementType override.
		if (pKey.equalsIgnoreCase("typeId")) {
			_elementType = pValue;
		} else if (pKey.equalsIgnoreCase("score")) {
			// Empty values are skipped; otherwise the score goes under the last added answer key,
			// and non-numeric text throws NumberFormatException.
			if (!TextUtils.isEmpty(pValue)) {
				_scores.put(_tmpValue, Double.valueOf(pValue));
			}
		}
	}
	
	/**
	 * Definition of an quiz answer
	 */
	private static class Answer implements java.io.Serializable {
		
		/**
		 * The displayed value
		 */
		private String _value;
		
		/**
		 * Is the current answer is a correct or not
		 */
		private boolean _isAnswer;
		
		/**
		 * Constructor 
		 * @param pValue The displayed value
		 * @param pIsAnswer Is the current answer is a correct or not
		 */
		Answer(String pValue, boolean pIsAnswer) {
			_isAnswer = pIsAnswer;
			_value = pValue;
		}
		
		public String getValue() {
			return _value;
		}
		
		public boolean isAnswer() {
			return _isAnswer;
		}

		public void setAnswer(boolean pIsAnswer) {
			_isAnswer = pIsAnswer;
		}
		
		public void setValue(String pValue) {
			_value = pValue;
		}
	}
}
