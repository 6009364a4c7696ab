/*
 * Builds a maze-style physics description from the SAX events of a mazePhysics element: the world
 * settings, one cursor body, and one static body for each wall and each zone. startElement creates
 * the current body and its shapes, and endElement completes and registers that body, so _tempBody
 * and _tempShape carry state between the two callbacks. Density, elasticity and friction read from
 * a cursor or wall are held in fields and copied into each shape defined inside it.
 * Collision-triggered actions are built as a PhysicsCollisionAction between the cursor and the
 * current body. Their action lists are read by a nested AVEActionsParser, which receives every
 * event until it reports done.
 */
package com.ralvavan.dp.reader.parser.layoutelements;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.AVEDocument;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.dp.reader.parser.AVEActionsParser;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class LEMazePhysicsParser extends LEParser<LEPhysicsLightDescription>
{
    /**
     * Shape being assembled; set when a shape, zoneShape or shapeDef starts, and by the wall and
     * zone end handlers.
     */
    private PhysicsShape _tempShape;
    /**
     * Body of the cursor, wall or zone currently open; its body name becomes the second party of
     * any collision action declared inside it.
     */
    private PhysicsBody _tempBody;
    /**
     * Collision action waiting for its action list; cleared once the nested actions parser
     * finishes.
     */
    private PhysicsCollisionAction _tempCollisionAction;
    /**
     * Material values of the open cursor or wall, copied into each shape parsed under it and reset
     * to zero when the body ends.
     */
    private float _lastDensity;
    private float _lastElasticity;
    private float _lastFriction;
    /**
     * Non-null while a contactActions or actions block is open; startElement then forwards every
     * element to it instead of matching names here.
     */
    private AVEActionsParser<?> _actionsParser;
    /**
     * True until the first zoneShape of the current zone has recorded its type; set back to true
     * when the zone ends.
     */
    private boolean _first = true;
    /**
     * Shape type of the first zoneShape in the current zone, reused for the extra sensor shape
     * added when the zone ends.
     */
    private LEPhysicsLightDescription.ShapeType _lastTypeShape;
    /**
     * Counter shared by walls and zones, so body names run 0, 1, 2 across both kinds in document
     * order.
     */
    private int _zoneId = 0;

    public LEMazePhysicsParser(AVEDocument aveDocument)
    {
        super(aveDocument);
    }

    @Override
    public void characters(char[] ch, int start, int length) throws SAXException
    {
        super.characters(ch, start, length);

        // Text is passed on only while an actions block is open; elsewhere this parser reads
        // attributes only.
        if (_actionsParser != null)
        {
            _actionsParser.characters(ch, start, length);
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String name) throws SAXException
    {
        super.endElement(namespaceURI, localName, name);

        if (localName.contentEquals("cursor"))
        {
            // The cursor's shapes come only from its children, so the body is registered as it is
            // and the material values are cleared for the next body.
            _layoutElementDescription.addBody(_tempBody);
            _lastDensity = 0.0f;
            _lastElasticity = 0.0f;
            _lastFriction = 0.0f;
        }
        else if (localName.contentEquals("wall"))
        {
            // Besides any child shapes, each wall gets one more compound shape with type code 2
            // whose frame is the body's own image; idImg comes from the first objectReference
            // inside the wall, or stays null if none was read.
            _tempShape = new PhysicsShape();
            _tempShape.setType(2);
            _tempShape.setIdFrame(_tempBody.getIdImg());
            _tempShape.setIsCompound(true);
            _tempBody.addToShapeList(_tempShape);
            _layoutElementDescription.addBody(_tempBody);
            _lastDensity = 0.0f;
            _lastElasticity = 0.0f;
            _lastFriction = 0.0f;
        }
        else if (localName.contentEquals("zone"))
        {
            // Each zone gets an extra compound sensor shape of the type recorded from its first
            // zoneShape; if the zone had no zoneShape, _lastTypeShape still holds the value from
            // an earlier zone, or null.
            _tempShape = new PhysicsShape();
            _tempShape.setType(_lastTypeShape);
            _tempShape.setIsSensor(true);
            _tempShape.setIdFrame(_tempBody.getIdImg());
            _tempShape.setIsCompound(true);
            _tempBody.addToShapeList(_tempShape);
            _layoutElementDescription.addBody(_tempBody);
            _lastDensity = 0.0f;
            _lastElasticity = 0.0f;
            _lastFriction = 0.0f;
            // Re-arms type capture so the next zone records the type of its own first zoneShape.
            _first = true;
        }
        else if (localName.contentEquals("contactActions") && _actionsParser != null)
        {
            // The closing tag is forwarded first so the nested parser can see its own end and
            // report done.
            _actionsParser.endElement(namespaceURI, localName, name);

            if (_actionsParser.isDone())
            {
                // The action list is bound to the collision action created just before the block,
                // and both references are cleared so the next block starts fresh.
                _layoutElementDescription.addAction(_tempCollisionAction, _actionsParser.getAveActions());
                _actionsParser = null;
                _tempCollisionAction = null;
            }
        }
        else if (localName.contentEquals("actions") && _actionsParser != null)
        {
            _actionsParser.endElement(namespaceURI, localName, name);

            if (_actionsParser.isDone())
            {
                _layoutElementDescription.addAction(_tempCollisionAction, _actionsParser.getAveActions());
                _actionsParser = null;
                _tempCollisionAction = null;
            }
        }
        else if (_actionsParser != null)
        {
            // End tags inside an open actions block belong to the nested parser.
            _actionsParser.endElement(namespaceURI, localName, name);
        }
    }

    @Override
    public LEPhysicsLightDescription getLayoutElementDescription()
    {
        // Created lazily on first request and given a document-wide unique id; the handlers use
        // the field without a null check, so it must exist before the first element arrives.
        if (_layoutElementDescription == null)
        {
            _layoutElementDescription = new LEPhysicsLightDescription();
            LEPhysicsLightDescription physicsLayoutElementDescription = _layoutElementDescription;
            physicsLayoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
        }
        return _layoutElementDescription;
    }

    @Override
    public boolean isParsingChildLayoutElement()
    {
        return false;
    }

    @Override
    public void startElement(String uri, String localName, String name, Attributes atts) throws SAXException
    {
        super.startElement(uri, localName, name, atts);

        // While an actions block is open, every start tag goes to the nested parser, including
        // names such as shape or cursor that would otherwise be matched below.
        if (_actionsParser == null)
        {
            if (localName.contentEquals("mazePhysics"))
            {
                _layoutElementDescription.setIsMaze(true);
                // Debug drawing is on if the attribute says so or if the engine-wide physics debug
                // flag is set; gravity is zero whatever the attributes say.
                _layoutElementDescription.setDebugActivate(Constants.parseBoolean(atts.getValue("debug"), false) || ReaderEngineConstants.DEBUG_PHYSICS);
                _layoutElementDescription.setGravity(0f);
                _layoutElementDescription.setAccelerometer(Constants.parseBoolean(atts.getValue("accelerometer"), false));
                _layoutElementDescription.setIdWorld(atts.getValue("id"));
            }
            else if (localName.contentEquals("cursor"))
            {
                // The cursor is the only non-static body: it is draggable unless isDragable is
                // false, with linear damping 0.4 and gravity scale 1.
                _tempBody = new PhysicsBody();
                _tempBody.setBodyName("cursor");
                _tempBody.setEnable(true);
                _tempBody.setWasEnable(true);
                _tempBody.setDraggable(Constants.parseBoolean(atts.getValue("isDragable"), true));
                _lastDensity = Constants.parseFloat(atts.getValue("density"), 0);
                _lastElasticity = Constants.parseFloat(atts.getValue("elasticity"), 0);
                _lastFriction = Constants.parseFloat(atts.getValue("friction"), 0);
                _tempBody.setDropable(Constants.parseBoolean(atts.getValue("isDropable"), false));
                _tempBody.setStatic(false);
                _tempBody.setLinearDamping(0.4f);
                _tempBody.setBullet(Constants.parseBoolean(atts.getValue("isBullet"), false));
                _tempBody.setFixedRot(Constants.parseBoolean(atts.getValue("fixedRotation"), false));
                _tempBody.setGravityScale(1.0f);
            }
            else if (localName.contentEquals("wall"))
            {
                _tempBody = new PhysicsBody();
                // The name is built before _zoneId is incremented. Example: with two walls and
                // then a zone, the names are "0", "1" and "2".
                _tempBody.setBodyName("" + _zoneId++);
                _tempBody.setEnable(true);
                _tempBody.setWasEnable(true);
                _tempBody.setDraggable(false);
                _tempBody.setDropable(false);
                _tempBody.setStatic(true);
                _tempBody.setBullet(false);
                _lastDensity = Constants.parseFloat(atts.getValue("density"), 0);
                _lastElasticity = Constants.parseFloat(atts.getValue("elasticity"), 0);
                _lastFriction = Constants.parseFloat(atts.getValue("friction"), 0);
            }
            else if (localName.contentEquals("zone"))
            {
                // Zones read no density, elasticity or friction, so shapeDef shapes under them
                // take the stored values, which the end handlers reset to zero.
                _tempBody = new PhysicsBody();
                _tempBody.setBodyName("" + _zoneId++);
                _tempBody.setEnable(true);
                _tempBody.setWasEnable(true);
                _tempBody.setDraggable(false);
                _tempBody.setDropable(false);
                _tempBody.setStatic(true);
                _tempBody.setBullet(false);
            }
            else if (localName.contentEquals("objectReference") && _tempBody.getIdImg() == null)
            {
                _tempBody.setIdImg(atts.getValue("id"));
            }
            else if (localName.contentEquals("shapeDef"))
            {
                // typeId selects an inline shape: a simple shape keeps its isSensor attribute, a
                // zone shape is always a sensor, and any other typeId leaves the element ignored.
                String type = atts.getValue("typeId");
                if (type.equals("local.shapeSimpleDef"))
                {
                    _tempShape = new PhysicsShape();
                    _tempShape.setType(LEPhysicsLightDescription.ShapeType.decodeShape(Constants.parseInt(atts.getValue("typeShape"))));
                    _tempShape.setDensity(_lastDensity);
                    _tempShape.setElasticity(_lastElasticity);
                    _tempShape.setFriction(_lastFriction);
                    _tempShape.setIsSensor(Constants.parseBoolean(atts.getValue("isSensor"), false));
                }
                else if (type.equals("local.zoneSimpleDef"))
                {
                    _tempShape = new PhysicsShape();
                    _tempShape.setType(LEPhysicsLightDescription.ShapeType.decodeShape(Constants.parseInt(atts.getValue("typeShape"))));
                    _tempShape.setDensity(_lastDensity);
                    _tempShape.setElasticity(_lastElasticity);
                    _tempShape.setFriction(_lastFriction);
                    _tempShape.setIsSensor(true);
                }
                else
                {
                    return;
                }
                // Inline shapes are non-compound and join the body at once, unlike shape and
                // zoneShape, which wait for an objectReference.
                _tempShape.setIsCompound(false);
                _tempBody.addToShapeList(_tempShape);
            }
            else if (localName.contentEquals("shape"))
            {
                // Added to the body once its objectReference is read
                _tempShape = new PhysicsShape();
                // typeShape defaults to code 2 when the attribute is absent.
                _tempShape.setType(LEPhysicsLightDescription.ShapeType.decodeShape(Constants.parseInt(atts.getValue("typeShape"), 2)));
                _tempShape.setDensity(_lastDensity);
                _tempShape.setElasticity(_lastElasticity);
                _tempShape.setFriction(_lastFriction);
                _tempShape.setIsSensor(Constants.parseBoolean(atts.getValue("isSensor"), false));
                _tempShape.setIsCompound(true);
            }
            else if (localName.contentEquals("zoneShape"))
            {
                _tempShape = new PhysicsShape();
                _tempShape.setType(LEPhysicsLightDescription.ShapeType.decodeShape(Constants.parseInt(atts.getValue("typeShape"), 2)));
                // Only the first zoneShape of a zone fixes the type used for the zone's closing
                // sensor shape.
                if (_first)
                {
                    _first = false;
                    _lastTypeShape = _tempShape.getType();
                }
                // A zoneShape is a sensor unless isSensor says false, and it takes no material
                // values.
                _tempShape.setIsSensor(Constants.parseBoolean(atts.getValue("isSensor"), true));
                _tempShape.setIsCompound(true);
            }
            else if (localName.contentEquals("objectReference") && _tempShape.getIdFrame() == null)
            {
                // Sets the frame id and adds the shape to the body; the idFrame check stops a
                // second objectReference from adding the same shape twice.
                _tempShape.setIdFrame(atts.getValue("id"));
                _tempBody.addToShapeList(_tempShape);
            }
            else if (localName.contentEquals("collisionContactAction") || localName.contentEquals("collisionActionList"))
            {
                // Example: under the wall named "1", this yields action "Action n°1" of type
                // contact between bodies cursor and 1. The action is registered at once, and its
                // action list arrives later through the actions parser.
                _tempCollisionAction = new PhysicsCollisionAction();
                _tempCollisionAction.setCollisionActionName("Action n°" + _tempBody.getBodyName());
                _tempCollisionAction.setCollisionType("contact");
                _tempCollisionAction.setNameBodyA("cursor");
                _tempCollisionAction.setNameBodyB(_tempBody.getBodyName());
                _layoutElementDescription.addToCollisionList(_tempCollisionAction);
            }
            else if (localName.contentEquals("collisionEndAction"))
            {
                // Same pairing as the contact case, but with the type for the end of a contact.
                _tempCollisionAction = new PhysicsCollisionAction();
                _tempCollisionAction.setCollisionActionName("Action n°" + _tempBody.getBodyName());
                _tempCollisionAction.setCollisionType("contactEnd");
                _tempCollisionAction.setNameBodyA("cursor");
                _tempCollisionAction.setNameBodyB(_tempBody.getBodyName());
                _layoutElementDescription.addToCollisionList(_tempCollisionAction);
            }
            else if (localName.contentEquals("touchUpInsideAction"))
            {
                _tempCollisionAction = new PhysicsCollisionAction();
                _tempCollisionAction.setCollisionActionName("Action n°" + _tempBody.getBodyName());
                _tempCollisionAction.setCollisionType("TouchUpInside");
                _tempCollisionAction.setNameBodyA("cursor");
                _tempCollisionAction.setNameBodyB(_tempBody.getBodyName());
                _layoutElementDescription.addToCollisionList(_tempCollisionAction);
            }
            else if (localName.contentEquals("contactActions") && _actionsParser == null || localName.contentEquals("actions") && _actionsParser == null)
            {
                // Creates the nested parser; the check below then passes it this opening tag so it
                // also sees its root element.
                _actionsParser = new AVEActionsParser<>(_aveDocument, this);
            }
            else
            {
                // Unrecognised elements outside an actions block are ignored.
                return;
            }

            if (_actionsParser != null)
            {
                _actionsParser.startElement(uri, localName, name, atts);
            }
        }
        else
        {
            _actionsParser.startElement(uri, localName, name, atts);
        }

    }
}
