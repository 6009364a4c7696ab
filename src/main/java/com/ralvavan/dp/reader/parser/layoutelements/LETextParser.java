package com.ralvavan.dp.reader.parser.layoutelements;

import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.LayoutElementDescription;
import com.ralvavan.dp.reader.model.TextStyle;
import com.ralvavan.dp.reader.model.layoutelements.LETextDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * A Parser for <b>basic RICHTEXT</b>.
 *
 */
public class LETextParser extends LEParser<LETextDescription>
{
        /**
         * The tag which will be replaced with the body text.
         */
        public static final String ADD_BODY_TEXT = "--afdpbodytext--";

        /**
         * The tag which will be replaced with content of the body style.
         */
        public static final String ADD_BODY_STYLE = "--afdpbodystyle--";

        /**
         * The tag which will be replaced with the CSS version of the tag style.
         */
        public static final String ADD_TEXT_STYLE_CSS = "--adfptextstylecss--";
        
        /**
         * The tag which will be replaced with the HTML version of the tag style.
         */
        public static final String ADD_TEXT_STYLE_HTML = "--adfptextstylehtml--";

        /**
         * The tag which will be replaced with the required viewport element
         */        
        public static final String ADD_VIEWPORT = "--afdpaddviewport--";

        /**
	 * The action to parse the RichText.
	 */
	private static final String ACTION_PARSE_RICHTEXT = "richTextAction";

	/**
	 * The action to parse the RichText in SPAN.
	 */
	private static final String ACTION_PARSE_RICHTEXT_SPAN = "richTextActionInSpan";
	
	/**
	 * The current action for the parser.
	 */
	private String _currentAction = "";
        
        /**
         * The current text style.
         */
        private TextStyle _currentTextStyle;

        /**
         * A flag for parsing alternate image.
         */
        private boolean _parsingAlternateImage = false;

        /**
         * A parser for image.
         */
        private LEImageParser _imageParser = null;
                
        /**
         * Raw copy of the text: span tags with all their original attributes, the span text and br
         * tags.
         */
        private StringBuilder _brutContent = new StringBuilder();

        /**
         * The complete HTML document. It holds the ADD_BODY_TEXT placeholder instead of the body
         * text, which is stored separately as the content text.
         */
        private StringBuilder _formatedHTMLContent = new StringBuilder();
        
        /**
         * The html head and style block. Font-face declarations are appended here as styled spans
         * are met, until the richText or label tag ends.
         */
        private StringBuilder _htmlHeader = new StringBuilder();

        /**
         * Body text converted to HTML. Each span becomes a div.
         */
        private StringBuilder _htmlBodycontent = new StringBuilder();
        
        /**
         * Scratch buffers for building one span's opening tag. They are emptied at each span
         * start.
         */
        private StringBuilder _tempBrutContent = new StringBuilder();
        private StringBuilder _tempFormatedHTMLContent = new StringBuilder();
	
        /**
	 * Constructor.
	 */
	public LETextParser(AVEDocument aveDocument)
	{
		super(aveDocument);	
        }

        /**
         * Appends one "body {...}" CSS rule. The ADD_TEXT_STYLE_CSS placeholder is added only when
         * the id resolves to a known text style. Each call adds another rule.
         */
        private void parseTextStyle(String textStyleID) {
        
            _currentTextStyle = _aveDocument.getTextStyles(textStyleID);

            if(_currentTextStyle != null)
            {
                _layoutElementDescription.setTextStyle(_currentTextStyle);
                
                _htmlHeader.append(_currentTextStyle.getFontFaceCSSDeclaration());
            }       
            
            _htmlHeader.append("body {");
            _htmlHeader.append(ADD_BODY_STYLE);
            if(_currentTextStyle != null)
                _htmlHeader.append(ADD_TEXT_STYLE_CSS);
            _htmlHeader.append("}");
        }

	
	/**
	 * This method is called when element contents are parsed.
	 * @param ch
	 * @param start
	 * @param len
	 */
	public void characters(char[] ch, int start, int len) 
	{
		// Text counts only inside a span. U+202F is replaced by a plain space in the HTML body,
		// while the raw content keeps it.
		if (_currentAction.contentEquals(ACTION_PARSE_RICHTEXT_SPAN))
		{
			this._brutContent.append(ch,start,len);
                        this._htmlBodycontent.append(TextUtils.htmlEncode(String.valueOf(ch, start, len).replace("\u202F", " ")));
		}
		
	}
	
	public void endElement(String uri,String localName,String qName) throws SAXException
	{
	    super.endElement(uri, localName, qName);
         
		// After a span closes, the action falls back to ACTION_PARSE_RICHTEXT, so any text before
		// the next span is dropped.
		if ((localName.contentEquals("span")) && (_currentAction.contentEquals(ACTION_PARSE_RICHTEXT_SPAN)))
		{
		        this._brutContent.append("</span>");

			this._currentTextStyle = null;

			this._htmlBodycontent.append("</div>");

			this._currentAction = ACTION_PARSE_RICHTEXT;
		}
		else if(localName.contentEquals("richText") || localName.contentEquals("label"))
		{
                        // Closes the head and opens a transparent body. This must happen at the
                        // end because spans may still add font-face declarations to the header.
                        this._htmlHeader.append("</style></head><body style='background-color:transparent;'>");
                        
                        _formatedHTMLContent.setLength(0);
                        _formatedHTMLContent.append(this._htmlHeader.toString());
                        _formatedHTMLContent.append(ADD_BODY_TEXT);
                        _formatedHTMLContent.append("</body></html>");
                        
                        // Text elements always get user interaction enabled, whatever the XML
                        // says.
                        this._layoutElementDescription.setUserInteractionEnable(true);
			
			this._layoutElementDescription.setContentText(_htmlBodycontent.toString());

			this._layoutElementDescription.setBrutContent(this._brutContent.toString());
			

		        this._layoutElementDescription.setHTMLContentWithStyle(this._formatedHTMLContent.toString());

		}
	}
		
	/**
	 * {@inheritDoc}
	 */
	public LETextDescription getLayoutElementDescription()
	{
		if (_layoutElementDescription == null)
	    {
		    _layoutElementDescription = new LETextDescription();

		    LETextDescription leText = _layoutElementDescription;
		    leText.setUniqueID(this._aveDocument.createUniqueId());
		}
	    return _layoutElementDescription;
	}
	
	/**
	 * {@inheritDoc}
	 */
	public boolean isParsingChildLayoutElement()
	{
	    return false;
	}

	
	/**
	 * This method do the initialisation of the LayoutElement for the start element.
	 * In particular, when the RichText is detected, we initialize the contentText and create all needed elements for the parser.
	 * @param uri
	 * @param localName
	 * @param qName
	 * @param attributes
	 * @throws SAXException
	 */
        public void startElement(String uri,String localName,String qName, Attributes attributes) throws SAXException
	{
		super.startElement(uri, localName, qName, attributes);
                if (localName.contentEquals("richText") || localName.contentEquals("label"))
		{
			this._currentAction = ACTION_PARSE_RICHTEXT;
			
			
			// The buffers are reset at each richText or label start so that an earlier element's
			// content does not carry over.
			_brutContent.setLength(0);
                        _htmlBodycontent.setLength(0);
                        _htmlHeader.setLength(0);

                        _htmlHeader.append("<html><head>");
                        // The ADD_VIEWPORT placeholder marks where the viewport element goes.
                        _htmlHeader.append(LETextParser.ADD_VIEWPORT);
                        _htmlHeader.append("<meta charset=\"UTF-8\"> <style type=\"text/css\">");
												
			String textStyleID = attributes.getValue("textStyle");

                        // Without a textStyle attribute, the body rule holds only the
                        // ADD_BODY_STYLE placeholder.
                        if (textStyleID != null)
			       this.parseTextStyle(textStyleID);
                        else
                        {
                            _htmlHeader.append("body{");

                            this._htmlHeader.append(ADD_BODY_STYLE);

                            _htmlHeader.append("}");
                        }
			
		}
		else if(localName.contentEquals("span") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT))
		{
		    // Cleared so that a span without a textStyle does not inherit the previous span's
		    // style.
		    _currentTextStyle = null;
		    this._tempBrutContent.setLength(0);
                    this._tempFormatedHTMLContent.setLength(0);
                    // The raw tag keeps every attribute. The div keeps every attribute except
                    // textStyle, which becomes the ADD_TEXT_STYLE_HTML placeholder when it
                    // resolves. For example, <span textStyle="t1" class="x"> gives <div
                    // --adfptextstylehtml-- class="x">. Values are copied as they are into the raw
                    // tag and escaped in the div.
                    this._tempBrutContent.append("<span");
                    this._tempFormatedHTMLContent.append("<div");
                    
                    int len = attributes.getLength();
                    
                    for (int index = 0; index < len; index++)
                    {
                        String localNameAtt = attributes.getLocalName(index);
                        String value = attributes.getValue(index);

                        _tempBrutContent.append(" ");
                        _tempBrutContent.append(localNameAtt);
                        _tempBrutContent.append("=\"");
                        _tempBrutContent.append(value);
                        _tempBrutContent.append("\"");

                        if(localNameAtt.equals("textStyle"))
                        {
                            this._currentTextStyle = this._aveDocument.getTextStyles(value);
                            
                            if(this._currentTextStyle != null)
                            {
                                this._htmlHeader.append(this._currentTextStyle.getFontFaceCSSDeclaration());

                                this._tempFormatedHTMLContent.append(" ");
                                this._tempFormatedHTMLContent.append(ADD_TEXT_STYLE_HTML);
                            }
                        }
                        else
                        {
                            this._tempFormatedHTMLContent.append(" ");
                            this._tempFormatedHTMLContent.append(localNameAtt);
                            this._tempFormatedHTMLContent.append("=\"");
                            this._tempFormatedHTMLContent.append(TextUtils.htmlEncode(value));
                            this._tempFormatedHTMLContent.append("\"");
                        }
                    }
                    
                    _tempBrutContent.append(">");
                    this._tempFormatedHTMLContent.append(">");
                    
                    this._brutContent.append(this._tempBrutContent.toString());
                    this._htmlBodycontent.append(this._tempFormatedHTMLContent.toString());
                    
                    this._currentAction = ACTION_PARSE_RICHTEXT_SPAN;
		}
		else if(localName.contentEquals("br") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT_SPAN))
		{
                    // Line breaks go only into the raw content, not into the HTML body.
                    this._brutContent.append("<br/>");
                }
                else if(localName.contentEquals("alternateImage"))
                {
                    _parsingAlternateImage = true;
                }
                else if (localName.contentEquals("image") && _parsingAlternateImage)
                {
                    // Only the first image under alternateImage gets a parser. Later images are
                    // ignored.
                    if (_imageParser == null)
                    {
                        _imageParser = new LEImageParser(this._aveDocument);
                        _imageParser.setParentParser(this);
                        _imageParser.startElement(uri, localName, qName, attributes);
                    }
                }
                else if(localName.contentEquals("textStyle") && _currentAction.contentEquals(ACTION_PARSE_RICHTEXT))
                {
                    // A nested textStyle element adds another body rule through parseTextStyle.
                    String textStyleID = attributes.getValue("id");
                    
                    this.parseTextStyle(textStyleID);
                }
	}	
}
