/*
 * Turns a drag-and-drop maze element into a physics description. World settings come from
 * simpleMaze2; a draggable cursor body and one static sensor body per actionZone are built at
 * their start tags and added when each closes. Each zone also gets a collision action pairing it
 * with the cursor, registered at once. An actions child parser collects actions that are later
 * bound to that collision action, and while it is active it receives every start and text event.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Parser for the drag and drop layout element.
 */
public class LEDragNDropParser extends LEParser<LEPhysicsLightDescription> {

    /**
     * Temporary object where we stock our data.
     */
    private PhysicsBody _tempBody;
    /**
     * Temporary object where we stock our data.
     */
    private PhysicsShape _tempShape;
    /**
     * Temporary object where we stock our data.
     */
    private PhysicsCollisionAction _tempCollisionAction;
    /**
     * Parser for the contents of the action list
     */
    private AVEActionsParser<?> _actionsParser;
    /**
     * Number of action zones read so far, used to give each zone its own body name.
     */
    private int _zoneCount;

    /**
     * Create an instance of a drag and drop parser.
     */
    public LEDragNDropParser(AVEDocument aveDocument) {
        super(aveDocument);
    }

    /**
     * @see LEParser#characters(char[], int, int)
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        super.characters(ch, start, length);
        // Text only matters inside actions, so it is forwarded only while the child exists.
        if (_actionsParser != null) {
            _actionsParser.characters(ch, start, length);
        }
    }

    /**
     * @see LEParser#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);
        // The closing cursor or actionZone tag commits the body built at its start; this check
        // comes before the child, so such an end is not forwarded even while actions are being
        // read.
        if (localName.contentEquals("cursor") || localName.contentEquals("actionZone")) {
            _layoutElementDescription.addBody(_tempBody);
        } else if (localName.contentEquals("actions") && _actionsParser != null) {
            _actionsParser.endElement(uri, localName, name);
            // An actions end may belong to a nested element; only once the child reports done are
            // the actions bound to the current zone's collision action, after which both are
            // cleared so the next zone starts fresh.
            if (_actionsParser.isDone()) {
                _layoutElementDescription.addAction(_tempCollisionAction, _actionsParser.getAveActions());
                _actionsParser = null;
                _tempCollisionAction = null;
            }
        } else if (_actionsParser != null) {
            _actionsParser.endElement(uri, localName, name);
        }

    }

    /**
     * @see LEParser#getLayoutElementDescription()
     */
    @Override
    public LEPhysicsLightDescription getLayoutElementDescription() {
        // Created once with a document unique id; later calls reuse it.
        if (_layoutElementDescription == null) {
            _layoutElementDescription = new LEPhysicsLightDescription();
            _layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement() {
        return false;
    }

    /**
     * @see LEParser#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri, String localName, String name, Attributes attributes) throws SAXException {

        super.startElement(uri, localName, name, attributes);
        // Every start inside actions belongs to the child, even one named cursor or actionZone.
        if (_actionsParser != null) {
            _actionsParser.startElement(uri, localName, name, attributes);

        } else if (localName.contentEquals("simpleMaze2")) {
            // A maze here is always drag-and-drop with zero gravity and the accelerometer off.
            _layoutElementDescription.setIsMaze(true);
            _layoutElementDescription.setIsDragNDrop(true);
            _layoutElementDescription.setGravity(0);
            _layoutElementDescription.setAccelerometer(false);
            _layoutElementDescription.setIdWorld(attributes.getValue("id"));
            _layoutElementDescription.setBGroundColor(attributes.getValue("backgroundColor"));
            // The attribute is optional and parsed only when present; a non-numeric value makes
            // Float.parseFloat throw.
            if (attributes.getValue("startBounceSize") != null) {
                String startBounceSize = attributes.getValue("startBounceSize");
                _layoutElementDescription.setStartBounceSize(Float.parseFloat(startBounceSize));
            }
        } else if (localName.contentEquals("cursor")) {
            // The cursor is the only draggable, non-static body; its single shape is not a sensor
            // and has zero density, elasticity and friction.
            _tempBody = new PhysicsBody();
            _tempBody.setBodyName("cursor");
            _tempBody.setEnable(true);
            _tempBody.setWasEnable(true);
            _tempBody.setDraggable(true);
            _tempBody.setDropable(false);
            _tempBody.setStatic(false);
            _tempBody.setBullet(Constants.parseBoolean(attributes.getValue("isBullet"), false));
            _tempBody.setFixedRot(false);
            _tempBody.setGravityScale(1.0f);

            // Setting shape
            _tempShape = new PhysicsShape();
            _tempShape.setType(2);
            _tempShape.setDensity(0);
            _tempShape.setElasticity(0);
            _tempShape.setFriction(0);
            _tempShape.setIsSensor(false);
            _tempShape.setIsCompound(false);
            _tempBody.addToShapeList(_tempShape);

        } else if (localName.contentEquals("actionZone")) {
            _tempBody = new PhysicsBody();
            // Post-increment numbers zones from zero in document order: the first zone is zone0,
            // the second zone1.
            _tempBody.setBodyName("zone" + (_zoneCount++));
            _tempBody.setEnable(true);
            _tempBody.setWasEnable(true);
            _tempBody.setDraggable(false);
            _tempBody.setDropable(false);
            _tempBody.setStatic(true);
            _tempBody.setBullet(false);

            // Setting shape
            _tempShape = new PhysicsShape();
            _tempShape.setType(2);
            _tempShape.setDensity(0);
            _tempShape.setElasticity(0);
            _tempShape.setFriction(0);
            // Unlike the cursor's shape, a zone's shape is a sensor.
            _tempShape.setIsSensor(true);
            _tempShape.setIsCompound(false);
            _tempBody.addToShapeList(_tempShape);

            _tempCollisionAction = new PhysicsCollisionAction();
            // The body name is unique per zone, so each zone's action has its own name.
            _tempCollisionAction.setCollisionActionName("Action n°" + _tempBody.getBodyName());
            // A mode of exactly 0 selects contact; any other value, such as 1 or 0.5, selects
            // TouchUpInside.
            float mode = Constants.parseFloat(attributes.getValue("mode"));
            if (mode == 0) {
                _tempCollisionAction.setCollisionType("contact");
            } else {
                _tempCollisionAction.setCollisionType("TouchUpInside");
            }
            _tempCollisionAction.setNameBodyA("cursor");
            // Body A is always the cursor and body B this zone, so the second zone pairs cursor
            // with zone1 under the name Action n°zone1.
            _tempCollisionAction.setNameBodyB(_tempBody.getBodyName());

            // The collision is listed at the zone's start, while its body is only added at the
            // zone's end.
            _layoutElementDescription.addToCollisionList(_tempCollisionAction);
        } else if (localName.contentEquals("objectReference")) {
            // Only the first objectReference inside a body sets its image id; later ones are
            // ignored. A reference before any cursor or actionZone start would find the body null.
            if (_tempBody.getIdImg() == null) {
                _tempBody.setIdImg(attributes.getValue("id"));
            }
        } else if (localName.contentEquals("actions") && _actionsParser == null) {
            // The child gets this parser as parent and is fed the opening actions tag itself.
            _actionsParser = new AVEActionsParser<>(_aveDocument, this);
            _actionsParser.startElement(uri, localName, name, attributes);
        }

    }
}
