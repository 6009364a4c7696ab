/*
 * Describes a drop-down quiz whose answers are checked against the text of the correct choices,
 * with optional case and accent tolerance. isCorrectAnswer stores the matched correct text in
 * _realAnswer; getRealAnswerFromChoice runs that check itself and returns the stored text on a
 * match, otherwise the answer as given.
 */
package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

import android.text.TextUtils;

import java.text.Normalizer;

public class LEDropDownDescription extends LEParentQuizDescription {
	
	/**
	 * Default text value
	 */
	protected String _defaultText;
	
	/**
	 * A flag to tell if the comparison is case-sensitive
	 */
	protected boolean _hasCaseSensitive;
	
	/**
	 * A flag to tell if we need to check accents on characters
	 */
	protected boolean _hasCheckAccents;

	/**
	 * The correct answer matched by the last check
	 */
	protected String _realAnswer;
	
	public LEDropDownDescription(String pElementType) {
		super(pElementType);
	}
	
	@Override
	public String getDefaultText() {
		return _defaultText;
	}
	
	@Override
	public String getRealAnswerFromChoice(String pAnswer) {
		if (isCorrectAnswer(pAnswer)) {
			return _realAnswer;
		} else {
			return pAnswer;
		}
	}
	
	public boolean hasCaseSensitive() {
		return _hasCaseSensitive;
	}
	
	public boolean hasCheckAccents() {
		return _hasCheckAccents;
	}
	
	@Override
	public boolean isCorrectAnswer(String pAnswer) {
		// Cleared first so a failed check never leaves an earlier match behind; score methods that
		// call this method overwrite it too.
		_realAnswer = "";
		boolean ret = false;
		String keyRes = "";
		for (String currentKey : getCorrectAnswer()) {
			
			if (_hasCaseSensitive && _hasCheckAccents) {
				ret = currentKey.equals(pAnswer);
			} else if (_hasCaseSensitive && !_hasCheckAccents) {
				// NFD splits an accented letter into its base letter plus a combining mark, and
				// stripping non-ASCII drops the mark: "Café" matches "Cafe" but not "cafe".
				// Characters with no ASCII base are dropped entirely.
				String norm = Normalizer.normalize(currentKey, Normalizer.Form.NFD);
				String normAnswer = Normalizer.normalize(pAnswer, Normalizer.Form.NFD);
				ret = norm.replaceAll("[^\\p{ASCII}]", "").equals(normAnswer.replaceAll("[^\\p{ASCII}]", ""));
			} else if (!_hasCaseSensitive && _hasCheckAccents) {
				String keyToLower = currentKey.toLowerCase();
				String answerToLower = pAnswer.toLowerCase();
				ret = keyToLower.equals(answerToLower);
				
			} else {
				String keyToLower = currentKey.toLowerCase();
				String answerToLower = pAnswer.toLowerCase();
				String norm = Normalizer.normalize(keyToLower, Normalizer.Form.NFD);
				String normAnswer = Normalizer.normalize(answerToLower, Normalizer.Form.NFD);
				ret = norm.replaceAll("[^\\p{ASCII}]", "").equals(normAnswer.replaceAll("[^\\p{ASCII}]", ""));
			}
			
			// The first correct text that matches wins.
			if (ret) {
				keyRes = currentKey;
				break;
			}
		}
		
		if (ret) {
			_realAnswer = keyRes;
		}
		
		return ret;
	}
	
	@Override
	public void setElementType(String pElementType) {
		// Null or any other value maps to "textChoice"; the constructor and the "typeId" key set
		// _elementType without this mapping.
		if (pElementType != null && (pElementType.equalsIgnoreCase("multiChoice") || pElementType.equalsIgnoreCase("choices"))) {
			_elementType = "multiChoice";
		} else {
			_elementType = "textChoice";
		}
	}
	
	@Override
	public void updateValue(String pKey, String pValue) {
		super.updateValue(pKey, pValue);
		if (pKey.equalsIgnoreCase("defaultText")) {
			_defaultText = pValue;
		} else if (pKey.equalsIgnoreCase("caseSensitive")) {
			// An empty value keeps the current flag; "1" enables it and any other integer disables
			// it, while non-numeric text throws NumberFormatException.
			if (!TextUtils.isEmpty(pValue)){
				_hasCaseSensitive = Integer.parseInt(pValue) == 1;
			}
		} else if (pKey.equalsIgnoreCase("checkAccents")) {
			if (!TextUtils.isEmpty(pValue)) {
				_hasCheckAccents = Integer.parseInt(pValue) == 1;
			}
		}
	}

}
