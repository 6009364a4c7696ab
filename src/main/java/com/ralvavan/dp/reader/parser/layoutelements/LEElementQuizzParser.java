/*
 * Builds an LEElementQuizzDescription from SAX events for a quiz element. Each event goes to
 * LEParser first and then fills the description according to the tag name. Question text is
 * gathered across characters calls between the question start and end. Choice, textChoice and
 * objectReference tags each add an answer. Checkbox attributes are held in fields from the
 * checkbox start so that the objectReference inside it can use them.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.LEElementQuizzDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for elementQuizz
 *
 */
public class LEElementQuizzParser extends LEParser<LEElementQuizzDescription> {

    /**
     * True between the start and end of a multichoice tag or of any tag whose name contains
     * "choices"; choice tags outside that span add no answer.
     */
    protected boolean _isParsingMultiChoice;

    protected boolean _isCheckImage = false;
    protected String _elementQuizId = "";

    /**
     * Gates text collection, so characters only adds to _questionContent between a question start
     * and its end.
     */
    protected boolean _haveAQuestion = false;
    protected StringBuilder _questionContent = new StringBuilder();

    /**
     * Attributes of the open checkbox. They are set at the checkbox start and read by the
     * objectReference handler. At the checkbox end they are reset to null, null and false, so a
     * later objectReference outside a checkbox gets no stale values.
     */
    private String _checkboxValue;
    private String _checkboxScore;
    private boolean _checkboxIsAnswer;

    public LEElementQuizzParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    /**
     * Copies type-specific attributes of the elementType tag. It is called with the element type
     * read back from the description, not with the tag name. A type of multichoice or freeText, in
     * any case, stores defaultText, and checkboxes stores oneAnswerOnly; other types store nothing
     * here.
     */
    private void getNodeValues(String localName, Attributes attributes) {
        if (localName.equalsIgnoreCase("multichoice") || localName.equalsIgnoreCase("freeText")) {
            _layoutElementDescription.updateValue("defaultText", attributes.getValue("defaultText"));
        } else if (localName.equalsIgnoreCase("checkboxes")) {
            _layoutElementDescription.updateValue("oneAnswerOnly", attributes.getValue("oneAnswerOnly"));
        }
    }

    @Override
    public void characters(char[] pChar, int pM, int pEnd) throws SAXException {

        super.characters(pChar, pM, pEnd);

        // SAX may deliver one text node in several chunks, so each chunk is appended and the whole
        // string is stored only when the question tag closes.
        if (_haveAQuestion) {
            _questionContent.append(pChar, pM, pEnd);
        }
    }

    @Override
    public void endElement(String pUri, String pLocalName, String pQName) throws SAXException {

        super.endElement(pUri, pLocalName, pQName);

        if (pLocalName.contentEquals("checkbox")) {
            _checkboxValue = null;
            _checkboxScore = null;
            _checkboxIsAnswer = false;
        } else if (pLocalName.contentEquals("multichoice") || pLocalName.contains("choices")) {
            _isParsingMultiChoice = false;
        } else if (pLocalName.contentEquals("question")) {
            // Stores the gathered text, then replaces the builder so the next question starts
            // empty.
            _layoutElementDescription.setQuestion(_questionContent.toString());
            _questionContent = new StringBuilder();
            _haveAQuestion = false;
        }
    }

    @Override
    public LEElementQuizzDescription getLayoutElementDescription() {

        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEElementQuizzDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        // Quiz content is always handled by this parser itself and never by a child layout-element
        // parser.
        return false;
    }

    @Override
    public void startElement(String pUri, String pLocalName, String pQName, Attributes pAttributes) throws SAXException {

        super.startElement(pUri, pLocalName, pQName, pAttributes);

        if (pLocalName.contentEquals("elementQuizz")) {
            _layoutElementDescription.setElementQuizId(pAttributes.getValue("id"));
            // The backgroundColor attribute passes through Constants.RGBAtoARGB before
            // Color.parseColor turns it into a color int.
            _layoutElementDescription.setBackgroundColor(Color.parseColor(Constants.RGBAtoARGB(pAttributes.getValue("backgroundColor"))));
        } else if (pLocalName.contentEquals("elementType")) {
            _layoutElementDescription.setElementType(pAttributes.getValue("typeId"));
            getNodeValues(_layoutElementDescription.getElementType(), pAttributes);
        } else if (pLocalName.contentEquals("question")) {
            _haveAQuestion = true;
        } else if (pLocalName.contentEquals("multichoice") || pLocalName.contains("choices")) {
            _isParsingMultiChoice = true;
        } else if (pLocalName.contentEquals("choice") && _isParsingMultiChoice) {
            // Each choice becomes one answer whose key and shown value are both its value
            // attribute. The score is sent for each choice, so three choices make three
            // updateValue calls for score.
            _layoutElementDescription.addAnswer(pAttributes.getValue("value"),
                    pAttributes.getValue("value"),
                    Constants.parseBoolean(pAttributes.getValue("isAnswer")));
            _layoutElementDescription.updateValue("score", pAttributes.getValue("score"));
        } else if (pLocalName.contentEquals("checkbox")) {
            _checkboxValue = pAttributes.getValue("value");
            _checkboxScore = pAttributes.getValue("score");
            _checkboxIsAnswer = Constants.parseBoolean(pAttributes.getValue("isAnswer"));
        } else if (pLocalName.contentEquals("textChoice")) {
            _layoutElementDescription.addAnswer(pAttributes.getValue("answer"),
                    pAttributes.getValue("answer"),
                    true);// For freeText, every given answer is a correct one
            _layoutElementDescription.updateValue("defaultText", pAttributes.getValue("defaultText"));
            _layoutElementDescription.updateValue("score", pAttributes.getValue("score"));
            _layoutElementDescription.updateValue("caseSensitive", pAttributes.getValue("caseSensitive"));
            _layoutElementDescription.updateValue("checkAccents", pAttributes.getValue("checkAccents"));
        } else if (pLocalName.contentEquals("checkImage")) {

            // Only the presence of these tags is recorded, as the strings 1 and 0 under separate
            // keys; their attributes are not read.
            _layoutElementDescription.updateValue("checkImage", Integer.toString(1));
        } else if (pLocalName.contentEquals("uncheckImage")) {
            _layoutElementDescription.updateValue("uncheckImage", Integer.toString(0));
        } else if (pLocalName.contentEquals("fileSource")) {
            // The path is joined to the document path with a slash; for example, document path
            // /data/doc and path img/a.png give /data/doc/img/a.png.
            _layoutElementDescription.updateValue("path",
                    _aveDocument.getDocumentPath() + "/" + pAttributes.getValue("path"));
        } else if (pLocalName.contentEquals("objectReference")) {
            // An objectReference turns the referenced element into an answer. Its id is the key,
            // while the value and isAnswer flag come from the fields saved at the checkbox start.
            // The id is also recorded as a layout element of the quiz.
            _layoutElementDescription.addAnswer(pAttributes.getValue("id"), _checkboxValue, _checkboxIsAnswer);
            _layoutElementDescription.updateValue("score", _checkboxScore);
            _layoutElementDescription.addLayoutElementId(pAttributes.getValue("id"));
        } else if (pLocalName.contentEquals("textStyle")) {
            TextStyle textStyle = _aveDocument.getTextStyles().get(pAttributes.getValue("id"));
            // An unknown style id is ignored and leaves any style set earlier in place.
            if (textStyle != null) {
                _layoutElementDescription.setTextStyle(textStyle);
            }
        }
    }
}
