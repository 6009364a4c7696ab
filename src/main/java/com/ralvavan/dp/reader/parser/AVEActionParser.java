/*
 * Builds one action description from a SAX stream of action XML and exposes it through getAction.
 * The first element's name attribute picks the concrete action, and its other attributes fill
 * type-specific fields. Nested parameter elements are read in three steps: the start event records
 * which field is open, characters collects the text, and the end event writes the text into the
 * action. Content parameters hand every event to a layout element parser until that parser reports
 * it is done. For actions of type -1, the element markup is rebuilt into a string instead. Nesting
 * flags track ave and simpleDraw sub-trees.
 */
package com.ralvavan.dp.reader.parser;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.FileSource;
import com.ralvavan.dp.reader.model.actions.AveActionBroadcastNotification;
import com.ralvavan.dp.reader.model.actions.AveActionChangeContentIndex;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.actions.AveActionGoToAnchor;
import com.ralvavan.dp.reader.model.actions.AveActionGoToArticle;
import com.ralvavan.dp.reader.model.actions.AveActionGoToLocation;
import com.ralvavan.dp.reader.model.actions.AveActionGoToWeb;
import com.ralvavan.dp.reader.model.actions.AveActionHideElement;
import com.ralvavan.dp.reader.model.actions.AveActionQuit;
import com.ralvavan.dp.reader.model.actions.AveActionReadModalAVE;
import com.ralvavan.dp.reader.model.actions.AveActionSendMail;
import com.ralvavan.dp.reader.model.actions.AveActionShowPopup;
import com.ralvavan.dp.reader.model.actions.AveActionStartGallery;
import com.ralvavan.dp.reader.model.actions.AveActionStartGame;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.actions.draw.AveActionSimpleDraw;
import com.ralvavan.dp.reader.parser.layoutelements.LEParser;
import com.ralvavan.dp.reader.parser.layoutelements.LEParserFactory;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Implements ParserChainElement so it can be linked under a parent parser. Its parent, not this
 * instance, is passed on to any layout element parser it creates.
 */
public class AVEActionParser extends DefaultHandler implements ParserChainElement {
	
	/**
	 * Used to look up layout element parsers by element name and as the directory prefix for
	 * simpleDraw file paths.
	 */
	private AVEDocument _aveDocument;
	
	/**
	 * Local name of the first element seen. It stays null until the first startElement, and isDone
	 * relies on that.
	 */
	private String _rootElement;
	/**
	 * Counts open elements that share the root's name, so a nested element with the same name does
	 * not end parsing early. For example, in <a><a/></a> the count goes 1, 2, 1, 0.
	 */
	private int _rootElementInc = 0;

	/**
	 * Set when a parameter named content, imageH or imageV opens. The next start element then
	 * tries to create a layout element parser.
	 */
	private boolean _parsingLEcontent = false;
	protected ParserChainElement _parentParser;
	
	/**
	 * Returned by getAction. It is assigned the same object as _currentAction when the root starts
	 * and again on actionData.
	 */
	private AveActionDescription _action;
	/**
	 * The action being filled. Every start and end branch casts it to the subclass it expects.
	 */
	private AveActionDescription _currentAction;
	
	/**
	 * While non-null, start, end and character events go only to this parser and are not handled
	 * here.
	 */
	private LEParser<?> _layoutElementParser = null;
	
	/**
	 * Field for the parameter that is currently open. Unknow means its text is discarded when the
	 * parameter closes.
	 */
	private ParameterNameType _parsingParameterName;
	
	/**
	 * Rebuilt markup for actions of type -1. When the root element closes, it is stored on the
	 * action.
	 */
	private StringBuilder _xmlStringBuilder;
	/**
	 * Text of the current parameter, recipient or item. It is cleared when each of those elements
	 * starts, so that text from earlier elements is not mixed in.
	 */
	private StringBuilder _parameterStringBuilder;
	/**
	 * Addresses from recipient elements. They are held until the enclosing To, Cc or Bcc parameter
	 * closes, and then moved onto the mail action.
	 */
	private List<String> _currentRecipient;
	
	public AVEActionParser(AVEDocument doc)
	{
		_aveDocument = doc;
		
		// Starts with no open parameter and outside any ave element, so text or fileSource
		// elements before the matching start tags are ignored.
		_parsingParameterName = ParameterNameType.Unknow;
		_unknowType = false;
		_parameterStringBuilder = new StringBuilder();
		_xmlStringBuilder = new StringBuilder();
		_currentRecipient = new ArrayList<String>();
		_inAve = false;
	}
	
	/**
	 * Writes a closing tag from the local name only. The namespace and qualified name are not
	 * used.
	 */
	public void buildEndElementString(String uri, String localName, String qName)
	{
		_xmlStringBuilder.append("</" + localName + ">");
	}
	
	/**
	 * Writes "<" followed by the first argument; startElement passes the local name there.
	 * Attributes are written in reverse index order. For example, item with a="1" and b="2"
	 * becomes <item b="2" a="1">.
	 */
	public void buildStartElementString(String uri, String localName, Attributes attributes)
	{
		_xmlStringBuilder.append("<" + uri);
		
		for (int i = attributes.getLength() - 1; i >= 0; --i)
		{
			_xmlStringBuilder.append(" " + attributes.getQName(i) + "=");
			_xmlStringBuilder.append("\"" + attributes.getValue(i) + "\"");
		}
		
		_xmlStringBuilder.append(">");
	}
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one element's text across several calls, so text is appended to the
		// buffers rather than replacing them.
		super.characters(ch, start, length);
		
		// While a layout element parser is active, the text belongs to it and must not end up in
		// this parser's parameter buffer.
		if (_layoutElementParser != null)
		{
			_layoutElementParser.characters(ch, start, length);
			return;
		}
		
		// Text goes into both buffers: the markup one is used for type -1 actions and the
		// parameter one for field values.
		_xmlStringBuilder.append(ch, start, length);
		_parameterStringBuilder.append(ch, start, length);
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
	                                                                  throws SAXException {
		// For actions of type -1, closing tags are written to the markup buffer. Only contentId,
		// groupId and channel parameters are applied to the action. A channel value that is not an
		// integer throws NumberFormatException out of this handler, because it is not caught here.
		if (_unknowType)
		{
			buildEndElementString(uri, localName, qName);
			
			// Every closing tag with the root's name stores the markup built so far, so the
			// outermost close stores the full string.
			if (_rootElement.contentEquals(localName))
			{
				_rootElementInc--;
				((AveGenAction)_currentAction).setActionXml(_xmlStringBuilder.toString());
			}
			else if (localName.contentEquals("parameter"))
			{
				// Parse parameter value
				if (_parsingParameterName == ParameterNameType.ContentID)
				{
					_currentAction.setContentId(_parameterStringBuilder.toString());
				}
				else if (_parsingParameterName == ParameterNameType.GroupID)
				{
					_currentAction.setGroupID(_parameterStringBuilder.toString());
				}
				else if (_parsingParameterName == ParameterNameType.Channel)
				{
					_currentAction.setChannel(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				else if (_parsingParameterName != ParameterNameType.Unknow && ReaderEngineConstants.DEBUG_MODE)
					Log.e("AVEActionParser", "Unused parameter name: " + _parsingParameterName + " with value " + _parameterStringBuilder + ".");
			}
			// Returning here skips the typed parameter handling below, which assumes a known
			// action subclass.
			return;
		}
		
		// The content parameter's end is only taken as final once the layout element parser
		// reports done. Its result is attached only to type 805, which the code treats as
		// AveActionShowPopup. The parser is then dropped, and execution falls through to the
		// generic parameter reset below.
		if (localName.contentEquals("parameter") && _parsingLEcontent && _layoutElementParser != null && _layoutElementParser.isDone())
		{
			_parsingLEcontent = false;
			
			if (_currentAction.getType() == 805)
				((AveActionShowPopup)_currentAction).setContent(_layoutElementParser.getLayoutElementDescription());
			
			_layoutElementParser = null;
		}
		else if (_layoutElementParser != null)
		{
			_layoutElementParser.endElement(uri, localName, qName);
			return;
		}
		
		// The root-named close is only counted. isDone becomes true when the count reaches zero.
		if (_rootElement.contentEquals(localName))
		{
			_rootElementInc--;
		}
			
		else if (localName.contentEquals("parameter"))
		{
			// Parse parameter value
			if (_parsingParameterName == ParameterNameType.PageIndex &&
					_currentAction instanceof AveActionGoToArticle)
			{
				// A page index that is not an integer is logged and leaves the earlier value, such
				// as one read from the pageIndex attribute, unchanged.
				try {
					((AveActionGoToArticle)_currentAction).setPageIndex(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing page index for goToArticle action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.ArticleID &&
					_currentAction instanceof AveActionGoToArticle)
			{
				((AveActionGoToArticle)_currentAction).setArticleId(_parameterStringBuilder.toString());
			}
			
			else if (_parsingParameterName == ParameterNameType.ContentID)
			{
				_currentAction.setContentId(_parameterStringBuilder.toString());
			}
			
			else if (_parsingParameterName == ParameterNameType.GroupID)
			{
				_currentAction.setGroupID(_parameterStringBuilder.toString());
			}
			
			else if (_parsingParameterName == ParameterNameType.StatsInfo)
			{
				_currentAction.setStatTag(_parameterStringBuilder.toString());
			}
			
			else if (_parsingParameterName == ParameterNameType.Url &&
					_currentAction instanceof AveActionGoToWeb)
			{
				((AveActionGoToWeb)_currentAction).setUrl(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName == ParameterNameType.WarningTitle &&
					_currentAction instanceof AveActionGoToWeb)
			{
				((AveActionGoToWeb)_currentAction).setWarningTitle(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName == ParameterNameType.WarningMessage &&
					_currentAction instanceof AveActionGoToWeb)
			{
				((AveActionGoToWeb)_currentAction).setWarningMessage(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName == ParameterNameType.CancelLabel &&
					_currentAction instanceof AveActionGoToWeb)
			{
				((AveActionGoToWeb)_currentAction).setCancelLabel(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName == ParameterNameType.ValidLabel &&
					_currentAction instanceof AveActionGoToWeb)
			{
				((AveActionGoToWeb)_currentAction).setValidLabel(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName == ParameterNameType.ExterneMode &&
					_currentAction instanceof AveActionGoToWeb)
			{
				// Any non-zero integer turns extern mode on. For example, "2" gives true and "0"
				// gives false. The externMode attribute in startElement, by contrast, is true only
				// for exactly "1".
				try {
					((AveActionGoToWeb)_currentAction).setExternMode(!(Integer.parseInt(_parameterStringBuilder.toString()) == 0));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing externe mode for AveActionGoToWeb action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.IsLocal &&
					_currentAction instanceof AveActionGoToWeb)
			{
				// Same rule as extern mode: non-zero text gives true, and text that is not an
				// integer is logged and ignored.
				try {
					((AveActionGoToWeb)_currentAction).setLocal(!(Integer.parseInt(_parameterStringBuilder.toString()) == 0));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing isLocal mode for AveActionGoToWeb action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.Hidden &&
					_currentAction instanceof AveActionHideElement)
			{
				// Hidden is kept as an integer, not a boolean, and the raw parsed value is passed
				// through.
				try {
					((AveActionHideElement)_currentAction).setHidden(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing hidden mode for AveActionGoToWeb action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.Persistent &&
					_currentAction instanceof AveActionHideElement)
			{
				// Conversion is left to Constants.parseBoolean with a second argument of true. A
				// NumberFormatException is logged with the same message as the hidden parameter.
				try {
					((AveActionHideElement)_currentAction).setPersistent(Constants.parseBoolean(_parameterStringBuilder.toString(), true));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing hidden mode for AveActionGoToWeb action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.FadeDuration &&
					_currentAction instanceof AveActionHideElement)
			{
				// Conversion is left to Constants.parseFloat with -1 passed as its second
				// argument.
				try {
					((AveActionHideElement)_currentAction).setFadeDuration(Constants.parseFloat(_parameterStringBuilder.toString(), -1));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing hidden mode for AveActionGoToWeb action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.Index &&
					_currentAction instanceof AveActionChangeContentIndex)
			{
				// The parameter form of index. It overwrites any value already set from the index
				// attribute.
				try {
					((AveActionChangeContentIndex)_currentAction).setIndex(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", " NFE parsing index : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.Direction &&
					_currentAction instanceof AveActionChangeContentIndex)
			{
				// The integer is mapped through Direction.fromInt. Text that is not an integer is
				// logged, and the direction is left unchanged.
				try {
					((AveActionChangeContentIndex)_currentAction).setDirection(AveActionChangeContentIndex.Direction.fromInt(Integer.parseInt(_parameterStringBuilder.toString())));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", " NFE parsing direction : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.PopupType &&
					_currentAction instanceof AveActionShowPopup)
			{
				// The parameter form of popupType. It overwrites the value from the popupType
				// attribute when both are present.
				try {
					((AveActionShowPopup)_currentAction).setPopupType(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", " NFE parsing popup Type : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.PopupSide &&
					_currentAction instanceof AveActionShowPopup)
			{
				try {
					((AveActionShowPopup)_currentAction).setSide(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", " NFE parsing popup side : " +_parameterStringBuilder.toString());
				}
			}
			
			// Send mail: any remaining parameter is handled here, unused ones are ignored
			else if (_currentAction instanceof AveActionSendMail)
			{
				// Because this branch matches on class alone, any parameter of a mail action that
				// reaches it is used here or dropped, and later branches never see it.
				AveActionSendMail mail = (AveActionSendMail)_currentAction;
				
				if (_parsingParameterName == ParameterNameType.Subject)
				{
					mail.setSubject(_parameterStringBuilder.toString());
				}
				else if (_parsingParameterName == ParameterNameType.Body)
				{
					mail.setBody(_parameterStringBuilder.toString());
				}
				else if (_parsingParameterName == ParameterNameType.ToRecipients)
				{
					// Recipient elements close before their parameter, so the list is complete at
					// this point. It is cleared so the next recipient parameter starts empty.
					mail.getTo().addAll(_currentRecipient);
					_currentRecipient.clear();
				}
				else if (_parsingParameterName == ParameterNameType.CcRecipients)
				{
					mail.getCC().addAll(_currentRecipient);
					_currentRecipient.clear();
				}
				else if (_parsingParameterName == ParameterNameType.BccRecipients)
				{
					mail.getBCC().addAll(_currentRecipient);
					_currentRecipient.clear();
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.QuitAll &&
					_currentAction instanceof AveActionQuit)
			{
				// Conversion is left to Constants.parseBoolean with a single argument. A
				// NumberFormatException is logged.
				try {
					((AveActionQuit)_currentAction).shouldExitAll(Constants.parseBoolean(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", " NFE parsing AveActionQuit : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.anchorName &&
					_currentAction instanceof AveActionGoToAnchor)
			{
				((AveActionGoToAnchor)_currentAction).setAnchorName(_parameterStringBuilder.toString());	
			}
			else if (_parsingParameterName == ParameterNameType.name &&
					_currentAction instanceof AveActionBroadcastNotification)
			{
				((AveActionBroadcastNotification)_currentAction).setNotificationName(_parameterStringBuilder.toString());	
			}
			else if (_parsingParameterName == ParameterNameType.payload &&
					_currentAction instanceof AveActionBroadcastNotification)
			{
				((AveActionBroadcastNotification)_currentAction).setParameter(_parameterStringBuilder.toString());
			}
			
			// Gallery
			else if (_parsingParameterName == ParameterNameType.start &&
					_currentAction instanceof AveActionStartGallery)
			{
				((AveActionStartGallery)_currentAction).setImageStarter(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName == ParameterNameType.mode &&
					_currentAction instanceof AveActionStartGallery)
			{
				// A gallery mode that is not an integer is logged and leaves the mode unchanged.
				try {
					((AveActionStartGallery)_currentAction).setMode(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing mode for startGallery action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.SceneID &&
					_currentAction instanceof AveActionGoToArticle)
			{
				// A scene id that is not an integer is logged and leaves the value from the
				// sceneId attribute, if any, unchanged.
				try {
					((AveActionGoToArticle)_currentAction).setSceneId(Integer.parseInt(_parameterStringBuilder.toString()));
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing scene id for goToArticle action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.SinglePageID &&
					_currentAction instanceof AveActionGoToArticle)
			{
				// The single page id is stored as a string, so no parsing happens here.
				try {
					((AveActionGoToArticle)_currentAction).setSinglePageId(_parameterStringBuilder.toString());
				}
				catch (NumberFormatException e)
				{
					Log.w("AveActionParse", "NFE parsing scene id for goToArticle action : " + _parameterStringBuilder.toString());
				}
			}
			
			else if (_parsingParameterName == ParameterNameType.location &&
					_currentAction instanceof AveActionGoToLocation)
			{
				((AveActionGoToLocation)_currentAction).setLocation(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName == ParameterNameType.locationType &&
					_currentAction instanceof AveActionGoToLocation)
			{
				((AveActionGoToLocation)_currentAction).setLocationType(_parameterStringBuilder.toString());	
			}
			
			else if (_parsingParameterName != ParameterNameType.Unknow && ReaderEngineConstants.DEBUG_MODE)
				Log.e("AVEActionParser", "Unused parameter name: " + _parsingParameterName + " with value " + _parameterStringBuilder + ".");
			
			// Resetting after every parameter stops text that comes after one parameter from being
			// written as another parameter's value.
			_parsingParameterName = ParameterNameType.Unknow;
			_parameterStringBuilder.setLength(0);
		}
		else if (localName.contentEquals("recipient"))
		{
			// Each recipient element gives one address, from its text alone. The buffer is cleared
			// so the next recipient starts empty.
			_currentRecipient.add(_parameterStringBuilder.toString());
			_parameterStringBuilder.setLength(0);
		}
		else if (localName.contentEquals("ave"))
		{
			// Leaving ave stops fileSource, loadingView and start elements from being read as
			// parts of the modal action.
			_inAve = false;
		}
		else if (localName.contentEquals("simpleDraw"))
		{
			// Leaving simpleDraw ends color item handling. The overlayPath and modelPath flags are
			// cleared by their own end tags.
			_inSimpleDraw = false;
		}
		else if (localName.contentEquals("overlayPath") && _inSimpleDraw)
		{
			_inOverlayPath = false;
		}
		else if (localName.contentEquals("modelPath") && _inSimpleDraw)
		{
			_inModelPath = false;
		}
		else if (localName.equals("item") && _inSimpleDraw)
		{
			((AveActionSimpleDraw) _currentAction).addColor(Color.parseColor(Constants.RGBAtoARGB(_parameterStringBuilder.toString())));
		}
		else if (localName.equals("loadingView") && _inAve)
		{
			// After loadingView closes, a later fileSource inside the same ave is again taken as
			// the modal action's source.
			_ignoreFileSource = false;
		}
	}
	
	/**
	 * Null until the first element starts. After that, it is the action created from that
	 * element's name attribute.
	 */
	public AveActionDescription getAction()
	{
		return _action;
	}
	
	@Override
	public ParserChainElement getParentParser() {
		
		return _parentParser;
	}

	/**
	 * Follows parent links until a parser has no parent. With no parent, this parser itself is
	 * returned.
	 */
	@Override
	public ParserChainElement getRootParser() {
		ParserChainElement parser = this;
		
		while (parser.getParentParser() != null)
		{
			parser = parser.getParentParser();
		}
		
		return parser;
	}

	/**
	 * False before any element has been seen, because the root is still null. It becomes true once
	 * every root-named element has closed.
	 */
	public boolean isDone() {

		return _rootElementInc == 0 && _rootElement != null;
	}


	public void setParentParser(ParserChainElement parentParser) {
		this._parentParser = parentParser;
	}

	/**
	 * Each constant is chosen from a parameter's name attribute in startElement, and the same
	 * constant then selects the setter in endElement.
	 */
	private enum ParameterNameType
	{
		Unknow,
		ContentID,
		
		// GOTOARTICLE
		ArticleID,
		PageIndex,
		SceneID,
		SinglePageID,
		
		// GOTOWEB
		Url,
		ExterneMode,
		IsLocal,
		WarningTitle,
		WarningMessage,
		CancelLabel,
		ValidLabel,
		
		// CHANGECONTENTINDEX
		Index,
		
		//HIDE
		Hidden,
		// popup
		PopupType,
		PopupSide,
		
		// STARTGAME
		Timeleft,
		Score,
		
		GroupID,
		
		//SEND MAIL ACTION
		Subject,
		Body,
		ToRecipients,
		CcRecipients,
		BccRecipients,
		
		//AveActionGoToAnchor
		anchorName,
		name,
		payload,
		Direction,
		
		start,
		mode,
		Persistent,
		FadeDuration,
		
		StatsInfo,
		QuitAll,
		Channel,
		
		location,
		locationType
	}
	
	/**
	 * Set when the action factory reports type -1. From then on, every element is written to the
	 * markup buffer.
	 */
	private boolean _unknowType;
	
	private boolean _inSimpleDraw;
	private boolean _inModelPath;
	private boolean _inOverlayPath;
	private boolean _inAve;
	/**
	 * True inside an ave's loadingView, so a fileSource there does not replace the modal action's
	 * file source.
	 */
	private boolean _ignoreFileSource;

	@Override
	public void startElement(String uri, String localName, String qName,
	                         Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		
		// The first start element after a content parameter opens picks a layout element parser by
		// its local name. If the factory returns null, the element is handled here, and the next
		// start element tries again.
		if (_parsingLEcontent && _layoutElementParser == null)
		{
			_layoutElementParser =
					LEParserFactory.getLayoutElementParser(_aveDocument,
							localName);
			
			// The chain parent is passed on instead of this parser, so the layout parser's root
			// lookup reaches the same top-level parser.
			if (_layoutElementParser != null)
				_layoutElementParser.setParentParser(_parentParser);
		}
		// This element and everything inside it go to the layout element parser until the content
		// parameter closes.
		if (_layoutElementParser != null)
		{
			_layoutElementParser.startElement(uri, localName, qName, attributes);
			return;
		}
		
		// Checked before the null test below, so the first element is counted only once, by the
		// increment at the end of the root block.
		if (_rootElement != null && _rootElement.contentEquals(localName))
		{
			_rootElementInc++;
		}
		
		if (_rootElement == null)
		{
			// The action's concrete class, and the type code read in the switch, come from the
			// factory.
			_currentAction = AveActionDescription.createActionDescription(attributes.getValue("name"));
			
			// Only the first of contentId, targetId or typeId that is present is used. For
			// example, an element with both contentId and typeId never gets a type id.
			if (attributes.getValue("contentId") != null)
				_currentAction.setContentId(attributes.getValue("contentId"));
			else if (attributes.getValue("targetId") != null)
				_currentAction.setContentId(attributes.getValue("targetId"));
			else if (attributes.getValue("typeId") != null)
				_currentAction.setTypeId(attributes.getValue("typeId"));
			
			if (attributes.getValue("key") != null)
				_currentAction.setActionKey(attributes.getValue("key"));
						
			// Complete subclass action
			switch (_currentAction.getType()) {
			
				case -1:
				{
					_unknowType = true;
				}
				break;
				
				case 802:{
					if (attributes.getValue("index") != null)
						((AveActionChangeContentIndex)_currentAction).setIndex(Integer.parseInt(attributes.getValue("index")));
				}
				break;
				
				case 804:
				{
					if (attributes.getValue("hidden") != null)
						((AveActionHideElement)_currentAction).setHidden(Integer.parseInt(attributes.getValue("hidden")));
				}
				break;
				
				case 801: {
					if (attributes.getValue("articleId") != null)
						((AveActionGoToArticle)_currentAction).setArticleId(attributes.getValue("articleId"));
					
					if (attributes.getValue("pageIndex") != null)
						((AveActionGoToArticle)_currentAction).setPageIndex(Integer.parseInt(attributes.getValue("pageIndex")));
					
					if (attributes.getValue("sceneId") != null)
						((AveActionGoToArticle)_currentAction).setSceneId(Integer.parseInt(attributes.getValue("sceneId")));
					
					if (attributes.getValue("singlePageId") != null)
						((AveActionGoToArticle)_currentAction).setSinglePageId(attributes.getValue("singlePageId"));
				}
				break;
				
				
				case 800:
				{  
					if (attributes.getValue("url") != null)
						((AveActionGoToWeb)_currentAction).setUrl(attributes.getValue("url"));
					// Only the exact string "1" turns these flags on. "true" or "2" give false.
					if (attributes.getValue("externMode") != null)
						((AveActionGoToWeb)_currentAction).setExternMode(attributes.getValue("externMode").equals("1"));
					if (attributes.getValue("isLocal") != null)
						((AveActionGoToWeb)_currentAction).setLocal(attributes.getValue("isLocal").equals("1"));
					if (attributes.getValue("warningTitle") != null)
						((AveActionGoToWeb)_currentAction).setWarningTitle(attributes.getValue("warningTitle"));
					if (attributes.getValue("warningMessage") != null)
						((AveActionGoToWeb)_currentAction).setWarningMessage(attributes.getValue("warningMessage"));
					if (attributes.getValue("cancelLabel") != null)
						((AveActionGoToWeb)_currentAction).setCancelLabel(attributes.getValue("cancelLabel"));
					if (attributes.getValue("validLabel") != null)
						((AveActionGoToWeb)_currentAction).setValidLabel(attributes.getValue("validLabel"));
				} break;
					
				case 812 :
				{
					// A duration attribute resets the score to 0 along with the time left. The
					// same pair is set again if actionData has a duration.
					if (attributes.getValue("duration") != null)
					{
						((AveActionStartGame)_currentAction).setTimeLeft(Integer.valueOf(attributes.getValue("duration")));
						((AveActionStartGame)_currentAction).setScore(0);
					}
				} break;
				
				case 825:
				{
					if (attributes.getValue("name") != null)
					((AveActionStartGallery)_currentAction).setGroupID(attributes.getValue("typeId"));	
				} break;
				
				case 834:
				{
					if (attributes.getValue("location") != null)
					((AveActionGoToLocation)_currentAction).setLocation(attributes.getValue("location"));
					
					if (attributes.getValue("locationType") != null)
					((AveActionGoToLocation)_currentAction).setLocationType(attributes.getValue("locationType"));
				} break;	
				
				case 805:
				{
					if (attributes.getValue("popupType") != null)
						((AveActionShowPopup)_currentAction).setPopupType(Integer.parseInt(attributes.getValue("popupType")));
				} break;
			}

			// The action is published, and the root name is fixed, only after the switch has
			// filled the type-specific fields.
			_action = _currentAction;		
			_rootElement = localName;
			_rootElementInc++;
		}
		else if (localName.contentEquals("parameter"))
		{
			// Clearing here drops any text between elements, so the value is only this parameter's
			// own text.
			_parameterStringBuilder.setLength(0);
			String paramName = attributes.getValue("name");
			
			if (paramName.contentEquals("subject"))
				_parsingParameterName = ParameterNameType.Subject;
			else if (paramName.contentEquals("body"))
				_parsingParameterName = ParameterNameType.Body;
			else if (paramName.contentEquals("quitAll"))
				_parsingParameterName = ParameterNameType.QuitAll;
			else if (paramName.contentEquals("ToRecipients"))
				_parsingParameterName = ParameterNameType.ToRecipients;
			else if (paramName.contentEquals("CcRecipients"))
				_parsingParameterName = ParameterNameType.CcRecipients;
			else if (paramName.contentEquals("BccRecipients"))
				_parsingParameterName = ParameterNameType.BccRecipients;
			
			else if (paramName.contentEquals("ave"))
			{
				// The nested <ave> element is handled through its own start and end events
			}
			else
			{
				// Of these names, pageId is the only one that does not wait for text. It sets the
				// article id from the value attribute and the page index to 0 at once. content,
				// imageH and imageV start layout element mode instead of choosing a field.
				if (attributes.getValue("name").contentEquals("anchorName"))
					_parsingParameterName = ParameterNameType.anchorName;
				else if (attributes.getValue("name").contentEquals("name"))
					_parsingParameterName = ParameterNameType.name;
				else if (attributes.getValue("name").contentEquals("payload"))
					_parsingParameterName = ParameterNameType.payload;
				else if (paramName.contentEquals("contentId"))
					_parsingParameterName = ParameterNameType.ContentID;
				else if (paramName.contentEquals("statsInfo"))
					_parsingParameterName = ParameterNameType.StatsInfo;
				else if (paramName.contentEquals("channel"))
					_parsingParameterName = ParameterNameType.Channel;
				else if (paramName.contentEquals("start"))
					_parsingParameterName = ParameterNameType.start;
				else if (paramName.contentEquals("mode"))
					_parsingParameterName = ParameterNameType.mode;
				else if (paramName.contentEquals("articleId"))
					_parsingParameterName = ParameterNameType.ArticleID;
				else if (paramName.contentEquals("pageIndex"))
					_parsingParameterName = ParameterNameType.PageIndex;
				else if (paramName.contentEquals("sceneId"))
					_parsingParameterName = ParameterNameType.SceneID;
				else if (paramName.contentEquals("singlePageId"))
					_parsingParameterName = ParameterNameType.SinglePageID;											
				else if (paramName.contentEquals("pageId"))
				{
					((AveActionGoToArticle)_currentAction).setArticleId(attributes.getValue("value"));
					((AveActionGoToArticle)_currentAction).setPageIndex(0);
				}
				else if (paramName.contentEquals("url"))
					_parsingParameterName = ParameterNameType.Url;
				else if (paramName.contentEquals("externMode"))
					_parsingParameterName = ParameterNameType.ExterneMode;
				else if (paramName.contentEquals("isLocal"))
					_parsingParameterName = ParameterNameType.IsLocal;
				else if (paramName.contentEquals("warningTitle"))
					_parsingParameterName = ParameterNameType.WarningTitle;
				else if (paramName.contentEquals("warningMessage"))
					_parsingParameterName = ParameterNameType.WarningMessage;
				else if (paramName.contentEquals("cancelLabel"))
					_parsingParameterName = ParameterNameType.CancelLabel;
				else if (paramName.contentEquals("validLabel"))
					_parsingParameterName = ParameterNameType.ValidLabel;
				else if (paramName.contentEquals("index"))
					_parsingParameterName = ParameterNameType.Index;
	
				else if (paramName.contentEquals("direction"))
					_parsingParameterName = ParameterNameType.Direction;
				else if (paramName.contentEquals("hidden"))
					_parsingParameterName = ParameterNameType.Hidden;
				else if (paramName.contentEquals("persistent"))
					_parsingParameterName = ParameterNameType.Persistent;
				else if (paramName.contentEquals("fadeDuration"))
					_parsingParameterName = ParameterNameType.FadeDuration;
				else if (paramName.contentEquals("content") || paramName.contentEquals("imageH")
						|| paramName.contentEquals("imageV"))
				{
					// No field is chosen, so after the layout element parser finishes, the
					// parameter end falls into the reset with Unknow.
					_parsingLEcontent = true;
				}
				else if (paramName.contentEquals("popupType"))
					_parsingParameterName = ParameterNameType.PopupType;
				else if (paramName.contentEquals("popupSide"))
					_parsingParameterName = ParameterNameType.PopupSide;
				else if (paramName.contentEquals("duration"))
					_parsingParameterName = ParameterNameType.Timeleft;
				else if (paramName.contentEquals("text"))
					_parsingParameterName = ParameterNameType.Score;
				else if (paramName.contentEquals("groupId"))
					_parsingParameterName = ParameterNameType.GroupID;
				else if(paramName.contentEquals("location"))
					_parsingParameterName = ParameterNameType.location;
				else if(paramName.contentEquals("locationType"))
					_parsingParameterName = ParameterNameType.locationType;
				else
				{
					// Unknown names are set explicitly to Unknow so that text from this parameter
					// cannot reach a field chosen by an earlier one.
					_parsingParameterName = ParameterNameType.Unknow;
					if (ReaderEngineConstants.DEBUG_MODE)
						Log.e("AVEActionParser", "Unknown parameter name: " + paramName + ", ignoring.");
				}
			}
		}
		
		else if (localName.contentEquals("actionData") && !_unknowType)
		{
			// actionData can also carry a duration for type 812, giving the same time-left and
			// zero-score setup as the root attribute.
			if (_currentAction.getType() == 812 &&
					attributes.getValue("duration") != null)
			{
				((AveActionStartGame)_currentAction).setTimeLeft(Integer.valueOf(attributes.getValue("duration")));
				((AveActionStartGame)_currentAction).setScore(0);
			}
			
			// The same object as at the root. Assigning it again keeps getAction in step with
			// _currentAction.
			_action = _currentAction;
		}
		else if(localName.contentEquals("recipient") && !_unknowType)
		{
			// Each recipient's address is only its own text, which is collected from this point
			// on.
			_parameterStringBuilder.setLength(0);
		}
		else if (localName.equals("ave"))
		{
			_inAve = true;
		}
		else if(localName.equals("fileSource") && _inAve && !_ignoreFileSource)
		{
			// An empty or missing path is ignored. A non-empty one gives the modal action a folder
			// file source with that relative path.
			String path = attributes.getValue("path");
			
			if (!TextUtils.isEmpty(path))
			{
				AveActionReadModalAVE action = (AveActionReadModalAVE) _currentAction;
				action.setFileSource(new FileSource());
				action.getFileSource().setType(Constants.FileSourceType.Folder);
				action.getFileSource().setRelativePath(attributes.getValue("path"));
			}
		}
		else if(localName.equals("loadingView") && _inAve)
		{
			// Setting this stops the fileSource branch above from taking the loading view's file
			// as the action's source.
			_ignoreFileSource = true;
		}
		else if(localName.equals("start") && _inAve)
		{
			// Both location and locationType must be non-empty. If either is missing, neither is
			// set.
			String location = attributes.getValue("location");
			String locationType = attributes.getValue("locationType");
			
			if (!TextUtils.isEmpty(location) && !TextUtils.isEmpty(locationType))
			{
				AveActionReadModalAVE action = (AveActionReadModalAVE) _currentAction;
				action.setReaderLocation(attributes.getValue("location"));
				action.setReaderLocationType(attributes.getValue("locationType"));
			}
		}
		else if (localName.equals("simpleDraw"))
		{
			// Inside simpleDraw, overlayPath and modelPath route their fileSource children to the
			// draw action.
			_inSimpleDraw = true;
		}
		else if (localName.equals("overlayPath") && _inSimpleDraw)
		{
			_inOverlayPath = true;
		}
		else if (localName.equals("modelPath") && _inSimpleDraw)
		{
			_inModelPath = true;
		}
		else if (localName.equals("fileSource") && _inOverlayPath)
		{
			// The absolute path is the document path, a slash, then the relative path. For
			// example, "/docs/x" and "img/a.png" give "/docs/x/img/a.png". A fileSource inside an
			// open ave is taken by the earlier branch instead.
			AveActionSimpleDraw action = (AveActionSimpleDraw) _currentAction;
			action.setOverlay(new FileSource());
			action.getOverlay().setType(Constants.FileSourceType.File);
			action.getOverlay().setRelativePath(attributes.getValue("path"));
			action.getOverlay().setAbsoluteFilePath(_aveDocument.getDocumentPath() + "/" + attributes.getValue("path"));
		}
		else if (localName.equals("fileSource") && _inModelPath)
		{
			// Built the same way as the overlay, but stored as the draw action's model.
			AveActionSimpleDraw action = (AveActionSimpleDraw) _currentAction;
			action.setModel(new FileSource());
			action.getModel().setType(Constants.FileSourceType.File);
			action.getModel().setRelativePath(attributes.getValue("path"));
			action.getModel().setAbsoluteFilePath(_aveDocument.getDocumentPath() + "/" + attributes.getValue("path"));
		}
		else if (localName.equals("item") && _inSimpleDraw)
		{
			// The item's text is read as an RGBA color string when item closes.
			// Constants.RGBAtoARGB reorders it, and Color.parseColor then converts it, throwing
			// IllegalArgumentException if it cannot parse it.
			_parameterStringBuilder.setLength(0);
		}
		
		// _unknowType is set while the root's own start is being handled, so the root tag is
		// written too. Elements routed to a layout element parser returned earlier and are not
		// written.
		if (_unknowType)
		{
			buildStartElementString(localName, qName, attributes);
		}
	}
}
