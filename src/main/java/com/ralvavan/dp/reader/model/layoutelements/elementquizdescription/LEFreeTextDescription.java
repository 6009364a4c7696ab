/*
 * Describes a free-text quiz with no predefined answers: answer additions and removals are
 * ignored, and the choice and correct-answer lists are null.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import java.util.List;

public class LEFreeTextDescription extends LEParentQuizDescription {
	
	/**
	 * The default text value
	 */
	protected String _defaultText;
	
	public LEFreeTextDescription(String pElementType) {
		super(pElementType);
	}
	
	@Override
	public void addAnswer(String pPropertyName, String pValue, boolean pIsAnswer) {
		return;
	}
	
	@Override
	public List<String> getChoices() {
		return null;
	}
	
	@Override
	public List<String> getCorrectAnswer() {
		
		return null;
	}
	
	@Override
	public String getDefaultText() {
		return _defaultText;
	}

	@Override
	public boolean isCorrectAnswer(String pAnswer) {
		return true;
	}
	
	@Override
	public void removeAnswer(String pKey) {
		return;
	}
	
	@Override
	public void updateValue(String pKey, String pValue) {
		super.updateValue(pKey, pValue);
		if (pKey.equalsIgnoreCase("defaultText")) {
			_defaultText = pValue;
		}
	}
}
