package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.util.Log;

import com.ralvavan.dp.reader.engine.ReaderEngineConstants;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;

import java.util.List;

import n6.e_2;

import o6.d_2;

import org.jbox2d.callbacks.b_2;
import org.jbox2d.callbacks.c_2;
import org.jbox2d.collision.Manifold;

/**
 * Collision callback that marks collision actions fulfilled when named bodies touch or separate.
 * The dragged flag, set from outside, decides whether a contact also changes a draggable body.
 */
public class LEPhysicsLightListener implements c_2 {

	private static final String TAG = "LEPhysicsLightListener";

	private final List<PhysicsCollisionAction> _collisionArray;
	private boolean _isInside;
	private boolean _isDragged;

	public LEPhysicsLightListener(List<PhysicsCollisionAction> collisionArray) {
		super();
		_collisionArray = collisionArray;
		_isInside = false;
		_isDragged = false;
	}

	@Override
	public void beginContact(d_2 contact) {
		e_2 fixtureA = contact.d();
		e_2 fixtureB = contact.e();

		PhysicsBody physicsBodyA = (PhysicsBody) fixtureA.f().k();
		PhysicsBody physicsBodyB = (PhysicsBody) fixtureB.f().k();

		// Fixtures whose body carries no PhysicsBody are ignored, since every later step needs
		// both body names.
		if (physicsBodyA == null || physicsBodyB == null)
			return;

		if (ReaderEngineConstants.DEBUG_PHYSICS)
			Log.d("DEBUG", "beginContact with " + physicsBodyA.getBodyName() + "." + fixtureA.l() + " and " + physicsBodyB.getBodyName() + "." + fixtureB.l());

		// Matching ignores pair order, so an action for X and Y fires whether the pair comes as
		// (X, Y) or (Y, X). Every matching action in the list is updated, and "contact" and
		// "TouchUpInside" both become fulfilled on first touch.
		for (PhysicsCollisionAction physicsActor : _collisionArray) {
			if ((physicsBodyA.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyB.getBodyName().equals(physicsActor.getNameBodyB())
					&& (physicsActor.getCollisionType().equals("contact") || physicsActor.getCollisionType().equals("TouchUpInside")))
					|| (physicsBodyB.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyA.getBodyName().equals(physicsActor.getNameBodyB())
							&& (physicsActor.getCollisionType().equals("contact") || physicsActor.getCollisionType().equals("TouchUpInside")))) {
				physicsActor.setFulfiled(true);
			}
		}

		// Only one body changes per contact, and body A wins when both are draggable. Nothing
		// happens unless setDragged(true) was called.
		if (physicsBodyA.isDraggable() && _isDragged == true) {
			physicsBodyA.getBody().u(true);
		} else if (physicsBodyB.isDraggable() && _isDragged == true) {
			physicsBodyB.getBody().u(true);
		}
	}

	@Override
	public void endContact(d_2 contact) {
		e_2 fixtureA = contact.d();
		e_2 fixtureB = contact.e();

		PhysicsBody physicsBodyA = (PhysicsBody) fixtureA.f().k();
		PhysicsBody physicsBodyB = (PhysicsBody) fixtureB.f().k();

		if (physicsBodyA == null || physicsBodyB == null)
			return;

		if (ReaderEngineConstants.DEBUG_PHYSICS)
			Log.d("DEBUG", "endContact with " + physicsBodyA.getBodyName() + "." + fixtureA.l() + " and " + physicsBodyB.getBodyName() + "." + fixtureB.l());

		// On separation "contactEnd" actions become fulfilled and "TouchUpInside" ones become
		// unfulfilled again, so TouchUpInside holds only while the bodies touch. A fulfilled
		// "contact" action is left as it is.
		for (PhysicsCollisionAction physicsActor : _collisionArray) {
			if ((physicsBodyA.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyB.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
					.getCollisionType().equals("contactEnd"))
					|| (physicsBodyB.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyA.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
							.getCollisionType().equals("contactEnd"))) {
				physicsActor.setFulfiled(true);
			} else if ((physicsBodyB.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyA.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
					.getCollisionType().equals("TouchUpInside"))
					|| (physicsBodyA.getBodyName().equals(physicsActor.getNameBodyA()) && physicsBodyB.getBodyName().equals(physicsActor.getNameBodyB()) && physicsActor
							.getCollisionType().equals("TouchUpInside"))) {
				physicsActor.setFulfiled(false);
			}
		}

		// Mirrors beginContact with false and the same body choice. It only undoes the begin call
		// if the dragged flag is unchanged in between.
		if (physicsBodyA.isDraggable() && _isDragged == true) {
			physicsBodyA.getBody().u(false);
		} else if (physicsBodyB.isDraggable() && _isDragged == true) {
			physicsBodyB.getBody().u(false);
		}
	}

	@Override
	public void preSolve(d_2 paramContact, Manifold paramManifold) {

	}

	@Override
	public void postSolve(d_2 paramContact, b_2 paramContactImpulse) {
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

	public void setDragged(boolean isDragged) {
		this._isDragged = isDragged;
	}

}
