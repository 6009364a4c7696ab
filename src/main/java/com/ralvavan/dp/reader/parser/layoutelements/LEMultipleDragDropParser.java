/*
 * Reads the SAX events of one multiple drag-and-drop element into an
 * LEMultipleDragDropDescription. Each dragItem gives an item title, the objectReference inside its
 * cursor names the dragged object, and each following actionZone builds one ActionZoneDragItemData
 * that is filed under the zone id and drag item id when that zone closes. An actions block is
 * handed whole to an AVEActionsParser, and its result is stored on the zone data still open.
 * Scores are folded per item, and the totals and the two id-to-name maps are pushed into the
 * description when dragItems closes. The cursor must come before its item's actionZones, and a
 * zone's objectReference after the zone opens, because each reads names set by earlier tags.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import android.graphics.Color;
import android.text.TextUtils;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEMultipleDragDropDescription;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEMultipleDragDropParser extends LEParser<LEMultipleDragDropDescription>
{

    /**
     * Non-null only from an actions start to the first closing actions tag; while set, every
     * element event goes to it instead of being handled here.
     */
    private AVEActionsParser<?> _actionsParser = null;
    /**
     * Data for the zone being read; created when a dragItem opens and replaced after each
     * actionZone is filed, so a dragItem must have started before any actionZone reads it.
     */
    private LEMultipleDragDropDescription.ActionZoneDragItemData _tmpData = null;
    /**
     * Id of the dragged object, from the objectReference inside cursor; cleared when the dragItem
     * closes, and the cursor and dragItem end branches only run while it is set.
     */
    private String _tmpDragItemId = null;
    private String _tmpActionZoneId = null;
    /**
     * Zone ids referenced within the current drag item; a new list is made when the item closes.
     */
    private List<String> _tmpActionZonesIdList = new ArrayList<String>();
    private String _currentItemName, _currentZoneName;
    /**
     * Tells objectReference apart: inside cursor it names the drag item, elsewhere the action
     * zone.
     */
    private boolean _parsingCursor = false;
    private boolean _haveAQuestion = false;
    private StringBuilder _questionContent = new StringBuilder();
    /**
     * Running totals across items; the _item fields hold the current item's bounds until the next
     * dragItem start or the closing dragItems adds them in.
     */
    private float _minScore = 0, _maxScore = 0;
    private float _itemMinScore = 0, _itemMaxScore = 0;
    /**
     * Id-to-name maps kept in first-seen order; an id seen again gets the new name appended after
     * a comma.
     */
    private Map<String, String> _targetZones = new LinkedHashMap<String, String>();
    private Map<String, String> _sourceItems = new LinkedHashMap<String, String>();

    public LEMultipleDragDropParser(AVEDocument aveDocument)
    {
        super(aveDocument);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);
        if (_actionsParser != null)
            _actionsParser.characters(ch, start, length);
        // Question text can arrive in several chunks, so it is appended until the question tag
        // closes and then stored once.
        if (_haveAQuestion)
            _questionContent.append(ch, start, length);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        // The first closing actions tag ends delegation. The parsed actions go to _tmpData, which
        // is still the open zone's data because it is filed only at the actionZone end.
        if (_actionsParser != null && localName.contentEquals("actions"))
        {
            _actionsParser.endElement(uri, localName, qName);
            if (this._tmpData != null)
                this._tmpData.setAveActionDescription(_actionsParser.getAveActions());
            _actionsParser = null;
        }
        else if (_actionsParser != null)
        {
            _actionsParser.endElement(uri, localName, qName);
        }
        else if (localName.contentEquals("actionZone"))
        {
            if (this._tmpData != null)
            {
                this._tmpData.setActionZoneId(this._tmpActionZoneId);
                // Filing and then replacing _tmpData gives each zone its own object; the next zone
                // in the same item starts from a new one carrying only the item name.
                _layoutElementDescription.addData(_tmpActionZoneId, _tmpDragItemId, _tmpData);
                _tmpData = _layoutElementDescription.new ActionZoneDragItemData();
                _tmpData.setItemName(_currentItemName);
            }
            _tmpActionZoneId = null;
        }
        else if (_tmpDragItemId != null && localName.contentEquals("cursor"))
        {
            _parsingCursor = false;
        }
        else if (_tmpDragItemId != null && localName.contentEquals("dragItem"))
        {
            _tmpDragItemId = null;
            _tmpActionZonesIdList = new ArrayList<String>();
        }
        else if (localName.contentEquals("question"))
        {
            _layoutElementDescription.setQuestion(_questionContent.toString());
            _questionContent = new StringBuilder();
            _haveAQuestion = false;
        }
        else if (localName.contentEquals("dragItems"))
        {
            // The last item's bounds were not added by a later dragItem start, so they are added
            // here. Example: item A with correct zones 2 and 3 and a wrong one at -1, then item B
            // with correct 1 and wrong 0.5, give max 3+1=4 and min -1+0=-1.
            _minScore += _itemMinScore;
            _maxScore += _itemMaxScore;
            _layoutElementDescription.setMinScore(_minScore);
            _layoutElementDescription.setMaxScore(_maxScore);

            _layoutElementDescription.setTargetZones(_targetZones);
            _layoutElementDescription.setSourceItems(_sourceItems);
        }
    }

    @Override
    public LEMultipleDragDropDescription getLayoutElementDescription()
    {
        // Created once with a new document-wide unique id; later calls return the same object.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEMultipleDragDropDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
    {
        super.startElement(uri, localName, qName, attributes);
        if (_actionsParser != null)
        {
            _actionsParser.startElement(uri, localName, qName, attributes);
        }
        else if (localName.contentEquals("question"))
        {
            _haveAQuestion = true;
        }
        else if (localName.contentEquals("cursor"))
        {
            _parsingCursor = true;
        }
        else if (localName.contentEquals("objectReference"))
        {
            if (_parsingCursor)
            {
                _tmpDragItemId = attributes.getValue("id");
                // The same drag id under several items joins their names, e.g. Cat then Dog gives
                // "Cat, Dog"; a null or empty previous name is simply replaced.
                String existingName = _sourceItems.get(_tmpDragItemId);
                if (!TextUtils.isEmpty(existingName))
                {
                    _sourceItems.put(_tmpDragItemId, existingName + ", " + _currentItemName);
                }
                else
                {
                    _sourceItems.put(_tmpDragItemId, _currentItemName);
                }
            }
            else
            {
                // The zone title was set by the enclosing actionZone start, which must already
                // have run.
                _tmpActionZoneId = attributes.getValue("id");
                _tmpActionZonesIdList.add(_tmpActionZoneId);
                String existingTitle = _targetZones.get(_tmpActionZoneId);
                if (!TextUtils.isEmpty(existingTitle))
                {
                    _targetZones.put(_tmpActionZoneId, existingTitle + ", " + _currentZoneName);
                }
                else
                {
                    _targetZones.put(_tmpActionZoneId, _currentZoneName);
                }
            }
        }
        else if (localName.contentEquals("dragItem"))
        {
            _currentItemName = attributes.getValue("title");
            _tmpData = _layoutElementDescription.new ActionZoneDragItemData();
            _tmpData.setItemName(_currentItemName);
            // Add the previous item's bounds before resetting them; for the first item both are
            // still 0.
            _minScore += _itemMinScore;
            _maxScore += _itemMaxScore;
            _itemMinScore = 0;
            _itemMaxScore = 0;
        }
        else if (localName.contentEquals("actionZone"))
        {
            float score = Constants.parseFloat(attributes.getValue("score"));
            boolean isCorrect = Constants.parseBoolean(attributes.getValue("isCorrect"));
            _currentZoneName = attributes.getValue("title");

            _tmpData.setDragItemId(_tmpDragItemId);
            _tmpData.setZoneType(LEMultipleDragDropDescription.ZoneType.decodeXML(Constants.parseInt(attributes.getValue("mode"))));
            _tmpData.setScore(score);
            _tmpData.setCorrect(isCorrect);
            _tmpData.setZoneName(_currentZoneName);

            // Max is the highest correct-zone score and min the lowest wrong-zone score, both
            // starting at 0. A wrong zone therefore lowers min only when negative: wrong scores -1
            // and 0.5 leave min at -1, while 0.5 alone leaves it at 0.
            if (isCorrect)
            {
                _itemMaxScore = Math.max(_itemMaxScore, score);
            }
            else
            {
                _itemMinScore = Math.min(score, _itemMinScore);
            }

            // The highlight flag is set only when the attribute is non-empty, and highlightColor
            // is read only when that flag parses true.
            String hasHighlight = attributes.getValue("highlight");
            if (!TextUtils.isEmpty(hasHighlight))
            {
                boolean hasHighlightBool = Constants.parseBoolean(hasHighlight);
                _tmpData.setHasHighlight(hasHighlightBool);

                if (hasHighlightBool)
                {
                    int highlightColor = Color.parseColor(attributes.getValue("highlightColor"));
                    _tmpData.setHighlightColor(highlightColor);
                }
            }

        }
        else if (localName.contentEquals("actions"))
        {
            if (_actionsParser == null)
            {
                // The new parser is also given the opening actions tag so it sees the whole block.
                _actionsParser = new AVEActionsParser<>(_aveDocument, this);
                _actionsParser.startElement(uri, localName, qName, attributes);
            }
        }
    }
}
