/*
 * Describes a quiz element whose type-specific behavior sits in a delegate built by
 * LEElementQuizDescriptionFactory from an element type string. Answer, choice, score and
 * correctness calls all pass straight to that delegate. After each change of type or value,
 * _elementType is re-read from the delegate. Question text, text style, background color and
 * linked layout element ids are kept directly on this object. The no-argument constructor leaves
 * the delegate null, so setElementType must run before any delegating method is called.
 */
package com.ralvavan.dp.reader.model.layoutelements;

import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.ILEElementQuizDescription;
import com.ralvavan.dp.reader.model.layoutelements.elementquizdescription.LEElementQuizDescriptionFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LEElementQuizzDescription extends LayoutElementDescription {

	private static final long serialVersionUID = 1L;

	/**
	 * Named string keys for quiz nodes and values; none of them is referenced by this class's own
	 * methods.
	 */
	public static final String NODE_TEXT_CHOICE = "textChoice";
	public static final String NODE_ELEMENT_QUIZ = "elementQuizz";
	public static final String NODE_VALUE_ID = "id";
	public static final String NODE_ELEMENT_TYPE = "elementType";
	public static final String NODE_CHECKBOXES = "checkboxes";
	public static final String NODE_CHILD_CHECKBOX = "checkbox";
	public static final String NODE_CHILD_CHECK_IMAGE = "checkImage";
	public static final String NODE_CHILD_UNCHECK_IMAGE = "uncheckImage";
	public static final String NODE_CHILD_FILE_SOURCE = "fileSource";
	public static final String NODE_CHILD_OBJECT_REFERENCE = "objectReference";
	public static final String NODE_MULTI_CHOICE = "multichoice";
	public static final String NODE_QUESTION = "question";
	public static final String NODE_CHILD_TEXT_STYLE = "textStyle";
	public static final String NODE_CHOICES = "choices";
	public static final String NODE_CHILD_CHOICE = "choice";
	public static final String NODE_FREETEXT = "freeText";
	public static final String NODE_VALUE_TYPE_ID = "typeId";
	public static final String NODE_VALUE_DEFAULT_TEXT = "defaultText";
	public static final String NODE_VALUE_CASE_SENSITIVE = "caseSensitive";
	public static final String NODE_VALUE_CHECK_ACCENTS = "checkAccents";
	public static final String NODE_VALUE_SCORE = "score";
	public static final String NODE_VALUE_PATH = "path";
	public static final String NODE_VALUE_BACKGROUND_COLOR = "backgroundColor";
	public static final String NODE_VALUE_ONE_ANSWER_ONLY = "oneAnswerOnly";

	private String _elementQuizId;
	private String _elementType;
	private List<String> _layoutElementIds;
	/**
	 * Null after the no-argument constructor; every delegating method dereferences it without a
	 * check.
	 */
	private ILEElementQuizDescription _LEElementQuizDescription;
	private String _question;
	private TextStyle _textStyle;
	private int _backgroundColor;

	/**
	 * Only the id list is created; the delegate and element type stay null until setElementType is
	 * called.
	 */
	public LEElementQuizzDescription() {
		_layoutElementIds = new ArrayList<String>();
	}

	/**
	 * Creates the delegate and enables user interaction, passes the type to the delegate and reads
	 * _elementType back from it.
	 */
	public LEElementQuizzDescription(String elementType) {
		// Sets the inherited interaction flag; the no-argument constructor and setElementType
		// leave it untouched.
		_userInteractionEnable = true;
		_LEElementQuizDescription = LEElementQuizDescriptionFactory
				.getInstance().createLEElementQuiz(elementType);
		_LEElementQuizDescription.setElementType(elementType);
		_elementType = _LEElementQuizDescription.getElementType();
		_layoutElementIds = new ArrayList<String>();
	}

	/**
	 * Forwards directly to the current delegate, so answers are lost if setElementType later
	 * replaces it.
	 */
	public void addAnswer(String id, String value, boolean correct) {
		_LEElementQuizDescription.addAnswer(id, value, correct);
	}
	
	/**
	 * Ids are appended in order with no duplicate check.
	 */
	public void addLayoutElementId(String layoutElementId) {
		_layoutElementIds.add(layoutElementId);
	}
	
	public int getBackgroundColor() {
		return _backgroundColor;
	}

	public List<String> getChoices() {
		return _LEElementQuizDescription.getChoices();
	}

	public List<String> getCorrectAnswer() {
		return _LEElementQuizDescription.getCorrectAnswer();
	}

	public String getDefaultText() {
		return _LEElementQuizDescription.getDefaultText();
	}

	public String getElementQuizId() {
		return _elementQuizId;
	}

	public String getElementType() {
		return _elementType;
	}

	public Map<String, String> getIdValueChoices() {
		return _LEElementQuizDescription.getIdValueChoices();
	}

	public ILEElementQuizDescription getLEElementQuiz() {
		return _LEElementQuizDescription;
	}

	public List<String> getLayoutElementIds() {
		return _layoutElementIds;
	}

	public String getQuestion() {
		return _question;
	}

	public Map<String, Double> getScores() {
		return _LEElementQuizDescription.getScores();
	}

	public TextStyle getTextStyle() {
		return _textStyle;
	}

	/**
	 * The result depends entirely on how the current delegate compares answers.
	 */
	public boolean isCorrectAnswer(String answer) {
		return _LEElementQuizDescription.isCorrectAnswer(answer);
	}

	public void removeAnswer(String choice) {
		_LEElementQuizDescription.removeAnswer(choice);
	}
	
	public void setBackgroundColor(int backgroundColor) {
		_backgroundColor = backgroundColor;
	}

	public void setElementQuizId(String elementQuizId) {
		_elementQuizId = elementQuizId;
	}
	
	/**
	 * Builds a fresh delegate, discarding the previous one together with its answers, choices and
	 * scores. The stored type is then read back from the new delegate rather than taken from the
	 * argument.
	 */
	public void setElementType(String elementType) {
		_LEElementQuizDescription = LEElementQuizDescriptionFactory
				.getInstance().createLEElementQuiz(elementType);
		_LEElementQuizDescription.setElementType(elementType);
		_elementType = _LEElementQuizDescription.getElementType();
	}

	public void setQuestion(String question) {
		_question = question;
	}

	public void setTextStyle(TextStyle textStyle) {
		_textStyle = textStyle;
	}

	/**
	 * The delegate may change its element type while applying the update, so the type is read back
	 * afterwards to keep _elementType in step.
	 */
	public void updateValue(String key, String value) {
		_LEElementQuizDescription.updateValue(key, value);
		_elementType = _LEElementQuizDescription.getElementType();
	}
}
