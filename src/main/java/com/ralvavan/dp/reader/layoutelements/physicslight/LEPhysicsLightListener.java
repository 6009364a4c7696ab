/*
 * Turns JBox2D contact events into fulfilled flags on a shared list of collision actions, matching
 * the two touching bodies by name in either order. beginContact marks "contact" and
 * "TouchUpInside" actions fulfilled. endContact marks "contactEnd" actions fulfilled and clears
 * "TouchUpInside" ones, so a "TouchUpInside" action reads true only while its pair is touching.
 * The dragged flag, set from outside through setDragged, decides whether a draggable body in a
 * contact is woken when the contact begins and put to sleep when it ends.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.util.List;

import org.jbox2d.dynamics.Fixture;

import org.jbox2d.dynamics.contacts.Contact;

import org.jbox2d.callbacks.ContactImpulse;
import org.jbox2d.callbacks.ContactListener;
import org.jbox2d.collision.Manifold;

public class LEPhysicsLightListener implements ContactListener {

	private static final String TAG = "LEPhysicsLightListener";

	/**
	 * Held by reference as passed in, so the fulfilled flags set by the callbacks are visible to
	 * whoever owns the list.
	 */
	private final List<PhysicsCollisionAction> _collisionArray;
	private boolean _isInside;
	/**
	 * False until setDragged(true); while true, contacts wake and then sleep a draggable body.
	 */
	private boolean _isDragged;

	public LEPhysicsLightListener(List<PhysicsCollisionAction> collisionArray) {
		super();
		_collisionArray = collisionArray;
		_isInside = false;
		_isDragged = false;
	}

	@Override
	public void beginContact(Contact contact) {
		Fixture fixtureA = contact.getFixtureA();
		Fixture fixtureB = contact.getFixtureB();

		PhysicsBody physicsBodyA = (PhysicsBody) fixtureA.getBody().getUserData();
		PhysicsBody physicsBodyB = (PhysicsBody) fixtureB.getBody().getUserData();

		// Contacts where either body has no PhysicsBody user data are skipped entirely, so no
		// action changes and no body is woken or put to sleep.
		if (physicsBodyA == null || physicsBodyB == null)
			return;

		if (ReaderEngineConstants.DEBUG_PHYSICS)
			Log.d("DEBUG", "beginContact with " + physicsBodyA.getBodyName() + "." + fixtureA.getUserData() + " and " + physicsBodyB.getBodyName() + "." + fixtureB.getUserData());

		for (PhysicsCollisionAction physicsActor : _collisionArray) {
			// An action matches when its two names equal the two body names in either order. For
			// example, an action with A="ball" and B="cup" also matches a contact reported as
			// (cup, ball).
			if ((physicsBodyA.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyB.getBodyName().equals(physicsActor.getNameBodyB())
					&& (physicsActor.getCollisionType().equals("contact") || physicsActor.getCollisionType().equals("TouchUpInside")))
					|| (physicsBodyB.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyA.getBodyName().equals(physicsActor.getNameBodyB())
							&& (physicsActor.getCollisionType().equals("contact") || physicsActor.getCollisionType().equals("TouchUpInside")))) {
				// beginContact only ever sets flags to true and never clears an action that is
				// already fulfilled.
				physicsActor.setFulfiled(true);
			}
		}

		// Body A is checked first, so if both bodies are draggable only A is woken.
		if (physicsBodyA.isDraggable() && _isDragged == true) {
			physicsBodyA.getBody().setAwake(true);
		} else if (physicsBodyB.isDraggable() && _isDragged == true) {
			physicsBodyB.getBody().setAwake(true);
		}
	}

	@Override
	public void endContact(Contact contact) {
		Fixture fixtureA = contact.getFixtureA();
		Fixture fixtureB = contact.getFixtureB();

		PhysicsBody physicsBodyA = (PhysicsBody) fixtureA.getBody().getUserData();
		PhysicsBody physicsBodyB = (PhysicsBody) fixtureB.getBody().getUserData();

		if (physicsBodyA == null || physicsBodyB == null)
			return;

		if (ReaderEngineConstants.DEBUG_PHYSICS)
			Log.d("DEBUG", "endContact with " + physicsBodyA.getBodyName() + "." + fixtureA.getUserData() + " and " + physicsBodyB.getBodyName() + "." + fixtureB.getUserData());

		for (PhysicsCollisionAction physicsActor : _collisionArray) {
			if ((physicsBodyA.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyB.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
					.getCollisionType().equals("contactEnd"))
					|| (physicsBodyB.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyA.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
							.getCollisionType().equals("contactEnd"))) {
				// "contactEnd" actions become fulfilled only when their named pair separates.
				physicsActor.setFulfiled(true);
			} else if ((physicsBodyB.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyA.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
					.getCollisionType().equals("TouchUpInside"))
					|| (physicsBodyA.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyB.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
							.getCollisionType().equals("TouchUpInside"))) {
				// Clearing "TouchUpInside" on separation is what limits it to the span between a
				// begin and an end of contact.
				physicsActor.setFulfiled(false);
			}
		}

		// Mirrors beginContact: while dragging, the draggable body (A before B) is put to sleep
		// once the contact ends.
		if (physicsBodyA.isDraggable() && _isDragged == true) {
			physicsBodyA.getBody().setAwake(false);
		} else if (physicsBodyB.isDraggable() && _isDragged == true) {
			physicsBodyB.getBody().setAwake(false);
		}
	}

	@Override
	public void preSolve(Contact contact, Manifold oldManifold) {

	}

	@Override
	public void postSolve(Contact contact, ContactImpulse impulse) {
	}

	public void setTouchUpInside(boolean isInside) {
		_isInside = isInside;
	}

	public boolean getTouchUpInside() {
		return _isInside;
	}

	public boolean isDragged() {
		return _isDragged;
	}

	/**
	 * Has to be set before contacts occur for the wake and sleep handling to apply to them.
	 */
	public void setDragged(boolean isDragged) {
		this._isDragged = isDragged;
	}

}
