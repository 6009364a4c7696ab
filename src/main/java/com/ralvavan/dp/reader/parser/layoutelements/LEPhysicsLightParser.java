/*
 * Builds a physics-world description from its XML subtree through SAX callbacks. The base class
 * reads the root frame and common attributes, and this parser adds world settings, bodies with
 * their shapes, collision filters and collision actions. Bodies, shapes and collision actions are
 * held in temporary fields between start and end events, so the parser relies on document order,
 * such as a body opening before its object references and shapes. While an actions block is open,
 * its events go to a nested actions parser until that parser reports done.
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

public class LEPhysicsLightParser extends LEParser<LEPhysicsLightDescription> {

	// Objects being parsed
	private PhysicsBody _tempBody;
	/**
	 * Shape currently being filled; a compound shape from a shape element joins its body only once
	 * its frame reference arrives.
	 */
	private PhysicsShape _tempShape;
	/**
	 * Collision action most recently opened; the next finished actions block is attached to it and
	 * then it is cleared.
	 */
	private PhysicsCollisionAction _tempCollisionAction;

	private AVEActionsParser<?> _actionsParser;
	/**
	 * Running sum of collisionNumFilter values read inside the current collideWith block, reset to
	 * zero when that block closes.
	 */
	private int _filterList = 0;

	public LEPhysicsLightParser(AVEDocument aveDocument) {
		super(aveDocument);
	}

	@Override
	public boolean isParsingChildLayoutElement() {
		// This parser never holds nested layout elements, so the base class keeps handling root,
		// animation and action events.
		return false;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// The base class runs first so it counts depth and, on the root element, reads the frame,
		// id and other common attributes before the physics-specific ones below.
		super.startElement(uri, localName, qName, attributes);

		// Everything inside an actions block belongs to the nested parser, so the branches below
		// are skipped until it finishes.
		if (_actionsParser != null) {
			_actionsParser.startElement(uri, localName, qName, attributes);
			return;
		}

		// FILL THE DESCRIPTION
		if (localName.contentEquals("physicsLight")) {
			// Debug drawing is on when the element asks for it or when the engine-wide physics
			// debug flag is set.
			_layoutElementDescription.setDebugActivate(Constants.parseBoolean(attributes.getValue("debug"), false) || ReaderEngineConstants.DEBUG_PHYSICS);
			_layoutElementDescription.setGravity(Constants.parseFloat(attributes.getValue("gravity")));
			_layoutElementDescription.setAccelerometer(Constants.parseBoolean(attributes.getValue("accelerometer"), false));
			_layoutElementDescription.setIdWorld(attributes.getValue("id"));
		}
		else if (localName.contentEquals("body")) {
			_tempBody = new PhysicsBody();
			_tempBody.setBodyName(attributes.getValue("name"));
			_tempBody.setEnable(Constants.parseBoolean(attributes.getValue("enable"), true));
			// The current and the initial enable flag both come from the same attribute,
			// defaulting to true when it is absent.
			_tempBody.setWasEnable(Constants.parseBoolean(attributes.getValue("enable"), true));

			_tempBody.setDraggable(Constants.parseBoolean(attributes.getValue("isDragable"), false));
			_tempBody.setDropable(Constants.parseBoolean(attributes.getValue("isDropable"), false));
			_tempBody.setStatic(Constants.parseBoolean(attributes.getValue("isStatic"), false));
			_tempBody.setBullet(Constants.parseBoolean(attributes.getValue("isBullet"), false));
			_tempBody.setFixedRot(Constants.parseBoolean(attributes.getValue("fixedRotation"), false));
			_tempBody.setGravityScale(Constants.parseFloat(attributes.getValue("gravityScale")));
			_tempBody.setLinearDamping(Constants.parseFloat(attributes.getValue("damping")));
			_tempBody.setCollisionType(Constants.parseInt(attributes.getValue("collisionNum")));
		}

		else if (localName.contentEquals("objectReference") && _tempBody.getIdImg() == null) {
			// The first object reference inside a body names its image; later references reach the
			// shape branch below because the image id is then set.
			_tempBody.setIdImg(attributes.getValue("id"));
		}

		else if (localName.contentEquals("shapeDef")) {

			// Only simple shape definitions are handled.
			if (!attributes.getValue("typeId").equals("local.shapeSimpleDef")) {
				// Shape definitions with any other typeId are ignored and add nothing to the body.
				return;
			}

			_tempShape = new PhysicsShape();
			_tempShape.setType(Constants.parseInt(attributes.getValue("typeShape")));
			_tempShape.setDensity(Constants.parseFloat(attributes.getValue("density")));
			_tempShape.setElasticity(Constants.parseFloat(attributes.getValue("elasticity")));
			_tempShape.setFriction(Constants.parseFloat(attributes.getValue("friction")));
			_tempShape.setIsSensor(Constants.parseBoolean(attributes.getValue("isSensor"), false));
			_tempShape.setIsCompound(false);

			// A simple shape is complete from its attributes alone, so it joins the body's shape
			// list right away.
			_tempBody.addToShapeList(_tempShape);

		}

		else if (localName.contentEquals("shape")) {
			_tempShape = new PhysicsShape();
			_tempShape.setType(Constants.parseInt(attributes.getValue("typeShape")));
			_tempShape.setDensity(Constants.parseFloat(attributes.getValue("density")));
			_tempShape.setElasticity(Constants.parseFloat(attributes.getValue("elasticity")));
			_tempShape.setFriction(Constants.parseFloat(attributes.getValue("friction")));
			_tempShape.setIsSensor(Constants.parseBoolean(attributes.getValue("isSensor"), false));
			// A compound shape is not added yet; it waits for its frame reference.
			_tempShape.setIsCompound(true);

		}

		else if (localName.contentEquals("objectReference") && _tempShape.getIdFrame() == null) {
			// Reached only after the body's image id is set and while the current shape has no
			// frame; a further reference after that matches no branch and is ignored.
			_tempShape.setIdFrame(attributes.getValue("id"));
			_tempBody.addToShapeList(_tempShape);
		}
		// Parsing Collision action
		else if (localName.contentEquals("collisionAction")) {
			_tempCollisionAction = new PhysicsCollisionAction();
			_tempCollisionAction.setCollisionActionName(attributes.getValue("collisionActionName"));
			_tempCollisionAction.setCollisionType(attributes.getValue("typeCollision"));
			_tempCollisionAction.setNameBodyA(attributes.getValue("bodyA"));
			_tempCollisionAction.setNameBodyB(attributes.getValue("bodyB"));
			// The collision action is registered now; its actions are attached when the following
			// actions block closes.
			_layoutElementDescription.addToCollisionList(_tempCollisionAction);
		}
		else if (localName.contentEquals("actions") && _actionsParser == null) {
			// The nested parser also receives this opening tag so it tracks the block from its
			// start.
			_actionsParser = new AVEActionsParser(_aveDocument, this);
			_actionsParser.startElement(uri, localName, qName, attributes);
		}

		else if (localName.contains("filter")) {
			// Any element whose name contains filter adds its number to the sum; for example
			// values 2 and 4 inside one collideWith give 6.
			_filterList += Constants.parseInt(attributes.getValue("collisionNumFilter"));
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// The base end handler runs first, lowering the depth count and marking the parser done
		// when the root closes.
		super.endElement(uri, localName, qName);

		if (localName.contentEquals("body")) {
			// The body is stored on its closing tag, after all its shapes and its filter value
			// have been collected.
			_layoutElementDescription.addBody(_tempBody);
		}
		else if (localName.contentEquals("collideWith")) {
			if (_filterList == 0) {
				// With no filter values read, the body gets 1 instead of 0.
				_filterList = 1;
			}
			_tempBody.setFilterList(_filterList);
			_filterList = 0;
		}
		else if (localName.contentEquals("actions") && _actionsParser != null) {
			_actionsParser.endElement(uri, localName, qName);
			// Nested actions elements inside the block also end here; only when the nested parser
			// reports done are the actions attached and the parser dropped.
			if (_actionsParser.isDone()) {
				// If no collision action was opened since the last block, null is passed as the
				// target.
				_layoutElementDescription.addAction(_tempCollisionAction, _actionsParser.getAveActions());
				_actionsParser = null;
				_tempCollisionAction = null;
			}
			// Returns so the closing tag is not forwarded a second time below.
			return;

		}
		else if (_actionsParser != null) {
			_actionsParser.endElement(uri, localName, qName);
		}

	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		super.characters(ch, start, length);
		if (_actionsParser != null) {
			// Text inside an open actions block goes to the nested parser, after the base class
			// has passed it to any single-action parser.
			_actionsParser.characters(ch, start, length);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public LEPhysicsLightDescription getLayoutElementDescription() {
		// Called from the base constructor, so the description exists before the first SAX event;
		// the null check keeps a later call from replacing it.
		if (_layoutElementDescription == null) {
			_layoutElementDescription = new LEPhysicsLightDescription();
			_layoutElementDescription.setUniqueID(_aveDocument.createUniqueId());
		}
		return _layoutElementDescription;
	}

}
