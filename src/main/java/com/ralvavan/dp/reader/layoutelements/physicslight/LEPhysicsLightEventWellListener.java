/*
 * Turns drag and fling gestures into motion of the body the controller has selected. A scroll
 * start freezes the body by zeroing its gravity scale, restitution and velocities. Each scroll
 * event then goes through computeCorrection, which compares the touch point with the body's pixel
 * position, sets a drag speed that grows with the gap, and re-arms a 100 ms timer that stops the
 * body if no further event comes. endGesture restores gravity and per-shape restitution, releases
 * the drag and unselects the body. A fling sets the speed from the fling velocity and makes the
 * next correction skip its own drag call.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.graphics.PointF;
import android.os.Handler;
import android.view.MotionEvent;

import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureDirection;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureReturn;
import com.ralvavan.dp.reader.engine.ITouchEventWell.GestureType;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants.Point;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;

import org.jbox2d.common.Vec2;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.Fixture;

public class LEPhysicsLightEventWellListener extends LayoutElementEventWellListener<LEPhysicsLight> {

    private LEPhysicsLightController _physicController;

    /**
     * Reused buffer for getLocationOnScreen, so each touch conversion allocates no array.
     */
    private int[] _tmpPos = new int[2];
    
    /**
     * Fires 100 ms after the last scroll event unless rescheduled, so a finger held still stops
     * the dragged body.
     */
    private Runnable _stopMovement = new Runnable() {
        
        @Override
        public void run() {
            if(_physicController.getSelectedBody() != null){
                _physicController.getSelectedBody().getBody().setLinearVelocity(new Vec2(0, 0));
            }
        }
    };
    private PointF _speed = new PointF(0, 0);
    /**
     * _gestureEnd is false between a selected-body beginGesture and its endGesture. _fling is set
     * by fling and cleared by the next computeCorrection.
     */
    private boolean _gestureEnd = true, _fling = false;

    public LEPhysicsLightEventWellListener(LEPhysicsLight LEPhysicsLight, LEPhysicsLightController controller) {
        super(LEPhysicsLight);
        _physicController = controller;
    }
    
    /**
     * The body position in meters becomes element pixels: x times PTM_RATIO times the parent
     * scale, minus the layout's X, plus the parent's left padding; y is negated in the same way.
     * On each axis, a gap above 20 px uses gain 15, and a smaller gap uses gain 2. Example at
     * scale 1 with zero offset: a body at x=2 m is at 100 px, and a touch at 160 px gives a 60 px
     * gap, so 60 * 0.02 * 15 = 18.
     */
    private Vec2 computeCorrection(MotionEvent e) {
        Vec2 speedVector = new Vec2(0, 0);
        PhysicsBody physicsbody = _physicController.getSelectedBody();
        if (physicsbody != null) {
            Body body = physicsbody.getBody();
            LEPhysicsLight mainLayout = _physicController.getMainLayout();
            Point leP = getLEPoint(e.getX(), e.getY());
            float touchPx = (float) leP.x;
            float touchPy = (float) leP.y;
            float physicsPx = body.getPosition().x * CustomDebugDraw.PTM_RATIO * (float) _layoutElement.getParentScale()
                        - mainLayout.getX()
                        + mainLayout.getLayoutContainerParent().getPaddingLeft();
            float physicsPy = body.getPosition().y * CustomDebugDraw.PTM_RATIO * (float) _layoutElement.getParentScale() * (-1)
                        - mainLayout.getY()
                        + mainLayout.getLayoutContainerParent().getPaddingTop();
            // The gap test compares absolute values of the touch and body coordinates. When no
            // body is selected, speedVector stays zero and a zero speed is still passed to
            // dragBody.
            if (Math.abs(Math.abs(leP.x) - Math.abs(physicsPx)) > 20 && Math.abs(Math.abs(leP.y) - Math.abs(physicsPy)) > 20) {
                speedVector.x = (touchPx - physicsPx) * CustomDebugDraw.MTP_RATIO * 15;
                speedVector.y = (touchPy - physicsPy) * CustomDebugDraw.MTP_RATIO * (-15);
            } else if (Math.abs(Math.abs(leP.x) - Math.abs(physicsPx)) > 20) {
                speedVector.x = (touchPx - physicsPx) * CustomDebugDraw.MTP_RATIO * 15;
                speedVector.y = (touchPy - physicsPy) * CustomDebugDraw.MTP_RATIO * (-2);
            } else if (Math.abs(Math.abs(leP.y) - Math.abs(physicsPy)) > 20) {
                speedVector.x = (touchPx - physicsPx) * CustomDebugDraw.MTP_RATIO * 2;
                speedVector.y = (touchPy - physicsPy) * CustomDebugDraw.MTP_RATIO * (-15);
            } else {
                speedVector.x = (touchPx - physicsPx) * CustomDebugDraw.MTP_RATIO * 2;
                speedVector.y = (touchPy - physicsPy) * CustomDebugDraw.MTP_RATIO * (-2);
            }
        }
        // The controller receives x negated and y as computed, while the caller gets speedVector
        // unchanged.
        _speed.x = -speedVector.x;
        _speed.y = speedVector.y;
        // Just after a fling, this drag call is skipped once so the fling speed is not
        // overwritten.
        if(!_fling) _physicController.dragBody(_speed);
        _fling = false;
        resetStopTimeout();
        return speedVector;
    }
    
    private Point getLEPoint(double x, double y) {
        _layoutElement.getLocationOnScreen(_tmpPos);
        // Subtracts the element's on-screen position from the event coordinates, truncating to
        // whole pixels.
        return new Point((int) (x - _tmpPos[0]), (int) (y - _tmpPos[1]));
    }
    
    private void resetStopTimeout() {
        Handler handler = _physicController.getMainLayout().getHandler();
        // The pending stop is removed before posting, so at most one stop is queued and each
        // scroll event pushes it back by 100 ms.
        handler.removeCallbacks(_stopMovement);
        handler.postDelayed(_stopMovement, 100);
    }
    
    @Override
    public boolean beginGesture(GestureType gestureType, GestureDirection gestureDirection, Point firtsPoint) {
        
        // With no body selected, nothing changes and false is returned.
        if (_physicController.isABodySelected()) {
            _physicController.setGestureIsFinish(false);
            _gestureEnd = false;
            if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical) {
                _physicController.setGestureIsFinish(false);
                _speed.x = 0;
                _speed.y = 0;
                _physicController.getSelectedBody().getBody().setGravityScale(0);
                
                // The fixture list is walked once per shape, which relies on each shape having one
                // fixture. Zero restitution keeps the body from bouncing while it is dragged.
                Fixture physicsFixture = _physicController.getSelectedBody().getBody().getFixtureList();
                for (int i = 0; i < _physicController.getSelectedBody().getShapeList().size(); i++) {
                    physicsFixture.setRestitution(0);
                    physicsFixture = physicsFixture.getNext();
                }
                _physicController.getSelectedBody().getBody().setLinearVelocity(new Vec2(0, 0));
                _physicController.getSelectedBody().getBody().setAngularVelocity(0);
                // Only scroll gestures are claimed. TouchUp and Scale fall through to restore
                // gravity, unselect the body and clear dragging, and any other type returns false
                // untouched.
                return true;
            } else if (gestureType == GestureType.TouchUp) {
                _physicController.stopBodyIfNotDropable();

            } else if (gestureType == GestureType.Scale) {
                _physicController.setGestureIsFinish(true);
                _physicController.stopBody();
            } else {
                return false;
            }
            _physicController.getSelectedBody().getBody().setGravityScale(_physicController.getSelectedBody().getGravityScale());
            // Unselect the dragged view
            _physicController.unselectDragView();
            // Pour sortir du draging
            _physicController.getContactList().setDragged(false);
        }
        return false;
    }

    @Override
    public boolean endGesture(GestureType gestureType, GestureDirection gestureDirection) {
        // Only acts when a body is selected; _gestureEnd then becomes true for any gesture type.
        PhysicsBody currentBody = _physicController.getSelectedBody();
        if (currentBody != null) {
            _gestureEnd = true; 
            if (gestureType == GestureType.ScrollHorizontal || gestureType == GestureType.ScrollVertical) {
                _physicController.getMainLayout().getHandler().removeCallbacks(_stopMovement);
                Vec2 mVec = currentBody.getBody().getLinearVelocity();
                // Slow releases are stopped dead: (0.4, -0.3) sums to 0.7 and is zeroed, while
                // faster bodies keep their velocity when the finger lifts.
                if (Math.abs(mVec.x) + Math.abs(mVec.y) < 1) {
                    _physicController.getSelectedBody().getBody().setLinearVelocity(new Vec2(0, 0));
                }
                _physicController.getSelectedBody().getBody().setGravityScale(_physicController.getSelectedBody().getGravityScale());
                Fixture physicsFixture = _physicController.getSelectedBody().getBody().getFixtureList();
                for (int i = _physicController.getSelectedBody().getShapeList().size() - 1; i >= 0; i--) {
                    // Restitution is restored from each shape's elasticity, undoing the zero set
                    // in beginGesture. Each new fixture goes to the head of the body's list, so
                    // the list runs from the last shape to the first.
                    physicsFixture.setRestitution(_physicController.getSelectedBody().getShapeList().get(i).getElasticity());
                    physicsFixture = physicsFixture.getNext();
                }
                _physicController.setGestureIsFinish(true);
                // Pour sortir du draging
                _physicController.getContactList().setDragged(false);
                _physicController.stopBodyIfNotDropable();
                // Unselect the dragged view
                _physicController.unselectDragView();
            }
        }   
        
        // The base class decides the return value, whatever was done above.
        return super.endGesture(gestureType, gestureDirection);
    }
    
    @Override
    public boolean fling(MotionEvent firstEvent, MotionEvent secondEvent, float velocityX, float velocityY) {
        if(_physicController.getSelectedBody() != null){
            // The fling velocity is scaled and negated, so velocityX 2000 gives a speed of -10.
            // The body is stopped before the new speed is applied.
            _speed.x = -velocityX * 0.005f;
            _speed.y = -velocityY * 0.005f;
            _fling = true;
            _physicController.stopBody();
            _physicController.dragBody(_speed);
        }
        
        // Reports the fling as unhandled even when it moved a body.
        return false;
    }
    
    public boolean getEndGesture() {
        // True outside a drag gesture on a selected body.
        return _gestureEnd;
    }

    @Override
    public boolean isHandledScroll(GestureType gestureType, GestureDirection gestureDirection) {
        return false;
    }

    @Override
    public GestureReturn scrollHorizontal(MotionEvent ev, float direction) {
        // The scroll only steers the body and is reported as NotHandled, the same as for vertical
        // scrolls.
        computeCorrection(ev);
        return GestureReturn.NotHandled;
    }

    @Override
    public GestureReturn scrollVertical(MotionEvent ev, float direction) {
        computeCorrection(ev);
        return GestureReturn.NotHandled;
    }
}
