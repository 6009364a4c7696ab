/*
 * Parses a hideAndSeek or spotDifferences element from SAX events into one
 * LEWithHiddenThingsDescription with a single page, its child layouts, the items with their images
 * and spots, a marker file, and finished and reset actions. The _in* flags track where the parser
 * is in the nesting, and the _temp* fields hold an item and its spots until the closing tag
 * registers them. Each tapActions, finishedActions or resetActions block gets its own
 * AVEActionsParser, which receives every forwarded event until the block closes. Tags whose names
 * start with "layout", and anything inside an id-less marker, are kept from the superclass. isDone
 * turns true once the root element closes.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.actions.AveActionDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEHideAndSeekDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutDescription;
import com.ralvavan.dp.reader.model.layoutelements.LESubLayoutPageDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingItem;
import com.ralvavan.dp.reader.model.layoutelements.LEWithHiddenThingsDescription.HiddenThingSpot;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEWithHiddenThingsParser extends LESubLayoutParser {

    // etat du parser
    private boolean _isDone = false;
    /**
     * Set only by a marker tag with no id attribute; while set, start and end events skip the
     * superclass and the actions parser.
     */
    public boolean _inMarker = false;
    public boolean _inItems = false;
    public boolean _inItem = false;
    public boolean _inImage = false;
    public boolean _inSpot = false;
    /**
     * Marks a spot nested inside another spot; such an inner spot only supplies an objectReference
     * for the outer one.
     */
    public boolean _inSpotSpot = false;
    // orientation de défilement
    boolean isVertical;
    // Données temporaires
    private HiddenThingItem _tempItem;
    /**
     * Opened by a spots tag and handed over, then reset to null, when the enclosing item or
     * subLayout closes.
     */
    private ArrayList<HiddenThingSpot> _tempSpots;
    private HiddenThingSpot _tempSpot;
    private AVEActionsParser<LEHideAndSeekDescription> _aveActionsParser;

    /**
     * Stays -1 unless the root has findInOrder true, which sets it to 0. Each spot list that
     * closes under a subLayout with no item then gets a synthetic item titled "0", "1", and so on.
     */
    private int _itemVirtualIndex = -1;

    public LEWithHiddenThingsParser(AVEDocument aveDoc) {
        super(aveDoc);
    }

    /**
     * Sends an action list to the open spot first, otherwise to the open item; outside both, the
     * list is dropped.
     */
    public void addActions(List<AveActionDescription> actions) {
        if (_inSpot) {
            _tempSpot.addActions(actions);
        } else if (_inItem) {
            _tempItem.addActions(actions);
        }
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // Text goes to the superclass and, while an action block is open, to its parser as well.
        super.characters(ch, start, length);
        if (_aveActionsParser != null)
            _aveActionsParser.characters(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Same filter as in startElement, so the superclass and the actions parser see matching
        // start and end tags.
        if (!localName.startsWith("layout") && !_inMarker) {
            super.endElement(uri, localName, qName);
            if (_aveActionsParser != null)
                _aveActionsParser.endElement(uri, localName, qName);
        }

        // Closing the root finishes parsing, so the one page is added to the description and the
        // field is cleared.
        if (localName.contentEquals("hideAndSeek") || localName.contentEquals("spotDifferences")) {
            _isDone = true;
            _layoutElementDescription.addPage(_currentPage);
            _currentPage = null;
        } else if (localName.contentEquals("subLayout")) {
            if (_tempItem == null && _tempSpots != null) {
                if (_itemVirtualIndex != -1) {
                    HiddenThingItem fakeItem = new HiddenThingItem(String.valueOf(_itemVirtualIndex));
                    ((LEWithHiddenThingsDescription) _layoutElementDescription).addSpots(fakeItem, _tempSpots);
                    ((LEWithHiddenThingsDescription) _layoutElementDescription).addItem(fakeItem);
                    _itemVirtualIndex++;
                } else {
                    ((LEWithHiddenThingsDescription) _layoutElementDescription).addSpots(null, _tempSpots);
                    ((LEWithHiddenThingsDescription) _layoutElementDescription).addItem(null);
                }
                _tempSpots = null;
            }
            // The finished child description is appended to the current page.
            if (_layoutElementParser != null) {
                _currentPage.add(_layoutElementParser.getLayoutElementDescription());
            }
        }
        // Separate from the chain above, so a subLayout or root close also passes through these
        // checks, though none of them match it.
        if (localName.contentEquals("marker") && _inMarker){
            _inMarker = false;
        }
        else if (localName.equals("items") && _inItems){
            _inItems = false;
        }
        else if (localName.equals("item")) {
            // Registers spots and item together and then clears both. The spot list is null when
            // the item had no spots tag.
            _inItem = false;
            ((LEWithHiddenThingsDescription) _layoutElementDescription).addSpots(_tempItem, _tempSpots);
            ((LEWithHiddenThingsDescription) _layoutElementDescription).addItem(_tempItem);
            _tempItem = null;
            _tempSpots = null;
        }
        else if (localName.equals("image")) {
            _inImage = false;
        }
        else if (localName.equals("spot")) {
            // A nested spot only clears its flag; an outer spot is appended to the list opened by
            // spots.
            if (_inSpotSpot){
                _inSpotSpot = false;
            }
            else {
                _inSpot = false;
                _tempSpots.add(_tempSpot);
            }
        }
        else if (localName.equals("tapActions")) {
            // Same routing as addActions. Nulling the parser afterwards stops further forwarding.
            if (_inSpot) {
                _tempSpot.addActions(_aveActionsParser.getAveActions());
            } else if (_inItem) {
                _tempItem.addActions(_aveActionsParser.getAveActions());
            }
            _aveActionsParser = null;
        } else if (localName.equals("finishedActions")) {
            ((LEWithHiddenThingsDescription) _layoutElementDescription).addFinishedActions(_aveActionsParser.getAveActions());
            _aveActionsParser = null;
        } else if (localName.equals("resetActions")) {
            ((LEWithHiddenThingsDescription) _layoutElementDescription).addResetActions(_aveActionsParser.getAveActions());
            _aveActionsParser = null;
        }
    }

    @Override
    public boolean isDone() {
        return _isDone;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        // Set before the forwarding check so that the marker tag itself is kept from the
        // superclass.
        if (localName.contentEquals("marker") && attributes.getValue("id") == null){
            _inMarker = true;
        }

        if (!localName.startsWith("layout") && !_inMarker) {
            super.startElement(uri, localName, qName, attributes);
            // This is rewritten on every forwarded start tag. When the root tag opens, it holds
            // that tag's own splitOrientation, which the scroll direction below uses.
            isVertical = Constants.parseBoolean(attributes.getValue("splitOrientation"));
            if (_aveActionsParser != null)
                _aveActionsParser.startElement(uri, localName, qName, attributes);
        }

        if (localName.contentEquals("hideAndSeek") || localName.contentEquals("spotDifferences")) {
            // Called before the setters below that act on _layoutElementDescription.
            getLayoutElementDescription();

            // With findInOrder true, item-less spot lists get numbered items starting at 0;
            // otherwise they get null items.
            if (attributes.getValue("findInOrder") != null && Constants.parseBoolean(attributes.getValue("findInOrder"))){
                _itemVirtualIndex = 0;
            }


            // set le descriptor parsing
            _alreadyParsed = true;

            // Creation de la page
            _currentPage = new LESubLayoutPageDescription();
            // set les descriptions de layout
            _currentPage.setLayoutDescriptions(this._aveDocument.getLayoutDesc());
            // set le reader setting
            _currentPage.setReaderSettings(this._aveDocument.getReaderSettings());
            _currentPage.setStatTag(attributes.getValue("statsInfo"));
            _currentPage.setSize(new Constants.Size(Constants.parseFloat(attributes.getValue("width")), Constants.parseFloat(attributes.getValue("height"))));
            _currentPage.setFadeSize(5);
            // The value is 1 for vertical splitting and 2 otherwise.
            _currentPage.setScrollDirection(isVertical ? 1 : 2);

            _currentPage.setPageContentMode(0);
            _currentPage.setAlignmentPosition(0);

            _layoutElementDescription.setPageNavigationMode(0);
            _layoutElementDescription.setScrollBarShown(false);
            _layoutElementDescription.setArrowsShown(false);
            _layoutElementDescription.setScrollPropagated(true);
            _layoutElementDescription.setUserInteractionEnable(true);
        } else if (localName.equals("subLayout")) {
            // A child sub-layout parser gets zooming enabled and a frame of (0,0,1,1) given
            // together with the page size.
            if (_layoutElementParser instanceof LESubLayoutParser) {
                LESubLayoutDescription layoutDesc = ((LESubLayoutParser) _layoutElementParser).getLayoutElementDescription();
                layoutDesc.setScaleGestureEnable(true);
                // set de la frame
                layoutDesc.setFrame(new Constants.Rect(0, 0, 1, 1), _currentPage.getSize());
            }
        } else if (localName.equals("items")) {
            _inItems = true;
        } else if (localName.equals("item") && _inItems) {
            _inItem = true;
            _tempItem = new HiddenThingItem(attributes.getValue("title"));
        } else if (localName.equals("image") && _inItem) {
            _inImage = true;
        } else if (localName.equals("fileSource")) {
            // A file source sets the image of the current item, or the marker file inside a
            // marker; anywhere else it is ignored here.
            if (_inImage){
                _tempItem.setImage(parserFileSource(attributes));
            }
            else if (_inMarker){
                ((LEWithHiddenThingsDescription)_layoutElementDescription).setMarkerFile(parserFileSource(attributes));
            }
        } else if (localName.equals("spots")){
            // Starts a new list and drops any list not yet handed over.
            _tempSpots = new ArrayList<HiddenThingSpot>();
        } else if (localName.equals("spot")){
            if (_inSpot){
                _inSpotSpot = true;
            }
            else{
                _inSpot = true;
                _tempSpot = new HiddenThingSpot();
            }
        } else if (localName.equals("objectReference")){
            // Only a nested spot's objectReference is read; its id becomes the outer spot's
            // reference.
            if (_inSpotSpot){
                _tempSpot.setReference(attributes.getValue("id"));
            }
        } else if (localName.equals("tapActions")) {
            // The new parser is created after the forwarding step above, so it has to be given its
            // opening tag directly.
            _aveActionsParser = new AVEActionsParser<LEHideAndSeekDescription>(_aveDocument, this);
            _aveActionsParser.startElement(uri, localName, qName, attributes);
        } else if (localName.equals("finishedActions")) {
            _aveActionsParser = new AVEActionsParser<LEHideAndSeekDescription>(_aveDocument, this);
            _aveActionsParser.startElement(uri, localName, qName, attributes);
        } else if (localName.equals("resetActions")) {
            _aveActionsParser = new AVEActionsParser<LEHideAndSeekDescription>(_aveDocument, this);
            _aveActionsParser.startElement(uri, localName, qName, attributes);
        }
    }


}
