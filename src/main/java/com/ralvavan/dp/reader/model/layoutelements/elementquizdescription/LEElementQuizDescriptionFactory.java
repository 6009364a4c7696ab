package com.ralvavan.dp.reader.model.layoutelements.elementquizdescription;

/**
 * Makes the description part of an element quiz from the type the document gives ("checkboxes",
 * "freeText", and the choice types "multichoice", "choices", "textChoice").
 */
public class LEElementQuizDescriptionFactory {

	private static LEElementQuizDescriptionFactory _instance;

	public static synchronized LEElementQuizDescriptionFactory getInstance() {
		if (_instance == null) {
			_instance = new LEElementQuizDescriptionFactory();
		}
		return _instance;
	}

	/**
	 * Any type other than checkboxes and free text is a choice (LEDropDownDescription sorts it).
	 */
	public ILEElementQuizDescription createLEElementQuiz(String elementType) {
		if ("checkboxes".equalsIgnoreCase(elementType)) {
			return new LECheckboxDescription(elementType);
		} else if ("freeText".equalsIgnoreCase(elementType)) {
			return new LEFreeTextDescription(elementType);
		}
		return new LEDropDownDescription(elementType);
	}
}
