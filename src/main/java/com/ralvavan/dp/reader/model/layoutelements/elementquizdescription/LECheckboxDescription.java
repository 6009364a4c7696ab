/*
 * Describes a checkbox quiz whose score range depends on whether one answer or several may be
 * ticked, and whose parsed attributes also set the check and uncheck image paths.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import java.util.Map;

public class LECheckboxDescription extends LEParentQuizDescription {

	/**
	 * A flag to tell us if only one answer is allowed
	 */
	private boolean _oneAnswerOnly = false;
	
	/**
	 * Is the current parsed source check or uncheck
	 */
	private boolean _isCheckImage;
	
	/**
	 * Source for the check-image
	 */
	private String _checkImagePath;
	
	/**
	 * Source for the uncheck-image
	 */
	private String _uncheckImagePath;
	
	public LECheckboxDescription(String pElementType) {
		super(pElementType);
	}
	
	public String getCheckImagePath() {
		return _checkImagePath;
	}
	
	@Override
	public String getDefaultText() {
		return null;
	}
	
	@Override
	public double getMaxScore() {
		
		double score = 0;
		// With several answers allowed, the maximum adds every positive score of a correct key:
		// for scores a:2, b:3 with both correct it is 5, while the single-answer parent rule gives
		// 3.
		if (_oneAnswerOnly) {
			score = super.getMaxScore();
		} else {
			for (Map.Entry<String, Double> itemScore : _scores.entrySet()) {
				if (isCorrectAnswer(itemScore.getKey())) {
					score += Math.max(0, (double) itemScore.getValue());
				}
			}
		}
		
		return score;
	}
	
	@Override
	public double getMinScore() {
		double score = 0;
		if (_oneAnswerOnly) {
			score = super.getMinScore();
		} else {
			for (Map.Entry<String, Double> itemScore : _scores.entrySet()) {
				// Mirrors getMaxScore: negative scores of incorrect keys are summed and positives
				// ignored.
				if (!isCorrectAnswer(itemScore.getKey())) {
					score += Math.min(0, (double) itemScore.getValue());
				}
			}
		}
		
		return score;
	}
	
	public boolean getOneAnswerOnly() {
		return _oneAnswerOnly;
	}
	
	public String getUncheckImagePath() {
		return _uncheckImagePath;
	}
	
	
	@Override
	public void updateValue(String pKey, String pValue) {
		super.updateValue(pKey, pValue);
		if (pKey.equals("oneAnswerOnly")) {
	        // Only the value 1 sets the flag; no value clears it again.
	        if (Integer.parseInt(pValue) == 1) {
	            _oneAnswerOnly = true;
	        }
		} else if (pKey.equals("checkImage") || pKey.equals("uncheckImage")) {
            // Either key chooses which field the next "path" update fills: 0 selects the uncheck
            // image and any other integer the check image, so this must be parsed before its path.
            if (Integer.parseInt(pValue) == 0) {
            	_isCheckImage = false;
            } else {
            	_isCheckImage = true;
            }
        } else if (pKey.equals("path")) {
	    	if (_isCheckImage) {
	    		_checkImagePath = pValue;
			} else {
				_uncheckImagePath = pValue;
			}
		}
	}
}
