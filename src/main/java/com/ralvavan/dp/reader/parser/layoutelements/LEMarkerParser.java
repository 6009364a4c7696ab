/*
 * Builds a marker layout element from SAX start tags: a channel id, a color and an optional name,
 * which also produces an Anchor. The activateActions and deactivateActions tags switch a flag that
 * the addActionToLayoutElement override reads, so actions built by the base class land either in
 * the activation list or the leave list.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Anchor;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEMarkerDescription;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEMarkerParser extends LEParser<LEMarkerDescription> {

	/**
	 * Starts false, so actions that appear before any activateActions tag are stored as leave
	 * actions.
	 */
	private boolean _parsingActivatedAction;
	private Anchor _anchor;

	public LEMarkerParser(AVEDocument aveDocument) {
		super(aveDocument);
		_anchor = null;
		_parsingActivatedAction = false;
	}

	@Override
	protected void addActionToLayoutElement(
			AveActionDescription aveActionDescription) {
		// Actions arriving while the flag is set are stored as activation actions; all others
		// become on-leave actions.
		if (_parsingActivatedAction)
			_layoutElementDescription.addAveAction(aveActionDescription);
		else
			_layoutElementDescription
					.addOnLeaveMarkerActions(aveActionDescription);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

	}

	/**
	 * Null until a marker with a name attribute has been parsed.
	 */
	public Anchor getAnchor() {
		return _anchor;
	}

	@Override
	public LEMarkerDescription getLayoutElementDescription() {
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEMarkerDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		return false;
	}

	/**
	 * Reads the XML attributes to build the layoutElement.
	 * 
	 * @throws SAXException
	 */
	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);

		if (localName.contentEquals("marker")) {

			String channelId = attributes.getValue("channelId");
			// A missing or empty channelId falls back to "ChannelDefault".
			if (TextUtils.isEmpty(channelId)) {
				_layoutElementDescription.setChannelID("ChannelDefault");
			} else {
				_layoutElementDescription.setChannelID(channelId);
			}

			String colorBackgroundKey = "color";
			// The color attribute is preferred; backgroundColor is read only when color is missing
			// or empty. With neither, no color is set.
			if (TextUtils.isEmpty(attributes.getValue("color"))) {
				colorBackgroundKey = "backgroundColor";
			}

			String colorValueBackground = attributes.getValue(colorBackgroundKey);

			if (colorValueBackground != null) {
				_layoutElementDescription.setColor(Color
						.parseColor(Constants.RGBAtoARGB(colorValueBackground)));
			}

			if (attributes.getValue("name") != null) {
				// The anchor gets the relative frame as it stands when this start tag is read.
				_anchor = new Anchor(attributes.getValue("name"));
				_anchor.setAnchorType(Anchor.AnchorType.SublayoutMarker);
				_anchor.setFrameInElement(_layoutElementDescription
						.getRelativeFrame());
				_layoutElementDescription
						.setMarkerName(attributes.getValue("name"));
			}
		} else if(localName.contentEquals("activateActions")) {
			// The flag stays as set until the other tag changes it.
			_parsingActivatedAction = true;
		} else if(localName.contentEquals("deactivateActions")) {
			_parsingActivatedAction = false;
		}
	}
}
