/*
 * Runs a JBox2D simulation of a page's layout elements and mirrors it back onto their views.
 * createWorld builds four static walls around the background element, then one body per model
 * entry, with fixtures sized from element or frame bounds in pixels scaled by MTP_RATIO. While
 * unpaused, one shared Scheduler thread runs _ticker every _tickPeriod ms. Once the page is
 * started, tick steps the world, copies positions and angles into each PhysicsBody, and posts
 * _updateBoundsRunnable to the handler, which moves and rotates views and fires fulfilled
 * collision actions. World y points up, so every pixel-to-world conversion negates y.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.annotation.SuppressLint;
import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsBody;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsCollisionAction;
import com.ralvavan.dp.reader.model.layoutelements.physics.PhysicsShape;
import com.ralvavan.utils.SafeHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ScheduledFuture;

import org.jbox2d.collision.shapes.CircleShape;
import org.jbox2d.collision.shapes.PolygonShape;

import org.jbox2d.common.Transform;
import org.jbox2d.common.Vec2;

import org.jbox2d.dynamics.Body;
import org.jbox2d.dynamics.BodyDef;
import org.jbox2d.dynamics.Fixture;
import org.jbox2d.dynamics.FixtureDef;
import org.jbox2d.dynamics.World;

import org.jbox2d.dynamics.BodyType;

public class LEPhysicsLightController {
    public static final boolean ENABLE_LOGS = false;
    public static final String LOG_TAG = "PhysicsController";
    /**
     * Pixel-to-world factor; PTM_RATIO is its inverse, so 100 px becomes 2 world units and 2 units
     * become 100 px.
     */
    public static final float MTP_RATIO = 0.02f;
    public static final float PTM_RATIO = 50f;
    /**
     * Static, so every controller's ticker shares the one scheduler thread.
     */
    private static Scheduler sScheduler = new Scheduler();

    /**
     * Single thread running the scheduled jobs of all controllers, ordered by their due time.
     */
    static class Scheduler {
        /**
         * Keys are due times in milliseconds, so the first entry is always the next job to run;
         * internal_schedule keeps keys unique.
         */
        final ConcurrentNavigableMap<Long, Node> _nodes = new ConcurrentSkipListMap<Long, Node>();
        Thread _thread;
        /**
         * Set under the lock together with the poll, so an unschedule that runs during a job can
         * still mark that job cancelled and stop it from being re-queued.
         */
        volatile Node _running;
        Runnable _looper = new Runnable() {
            public void run() {
                try {
                    // Polls every 50 ms while empty, takes the earliest job, sleeps until it is
                    // due, runs it, then re-queues a periodic job at the end-of-run time plus its
                    // period.
                    while (!Thread.interrupted()) {
                        while (_nodes.isEmpty())
                            Thread.sleep(50);
                        Map.Entry<Long, Node> e;
                        synchronized (_nodes) {
                            e = _nodes.pollFirstEntry();
                            _running = e == null ? null : e.getValue();
                        }
                        if (e == null)
                            continue;
                        long now = System.currentTimeMillis();
                        long wait = e.getKey() - now;
                        Node n = e.getValue();
                        // Start-to-start spacing is the run time plus the period: a 5 ms job with
                        // period 16 starts again about 21 ms later.
                        if (wait > 0)
                            Thread.sleep(wait);
                        try {
                            n._job.run();
                            synchronized (_nodes) {
                                // _ticker catches every Throwable itself, so for it this re-queue
                                // step is always reached.
                                if (n._period > 0 && !n._cancelled)
                                    internal_schedule(System.currentTimeMillis() + n._period, n);
                                _running = null;
                            }
                        } catch (Exception e1) {
                        }
                    }
                } catch (InterruptedException interruptedException) {
                    // Interrupting the thread is how unschedule and clearStatics stop it.
                    return;
                }
            }
        };

        /**
         * Two jobs due at 1000 are stored under 1000 and 1001, so a key collision never overwrites
         * a job.
         */
        private void internal_schedule(long time, Node n) {
            synchronized (_nodes) {
                // keys are due times: shift by a millisecond until the key is free
                while (_nodes.containsKey(time))
                    time++;
                _nodes.put(time, n);
            }

        }

        /**
         * Jobs are matched by Runnable identity, and every queued node of that Runnable is
         * removed; removing while iterating is allowed by the skip-list map's weakly consistent
         * iterator.
         */
        private void internal_unschedule(Runnable r) {
            synchronized (_nodes) {
                if (_running != null && _running._job == r)
                    _running._cancelled = true;
                for (Map.Entry<Long, Node> entry : _nodes.entrySet())
                    if (entry.getValue()._job == r)
                        _nodes.remove(entry.getKey());
            }
        }

        /**
         * Starts the thread lazily on first use; offset is relative to now, and a period of zero
         * or less makes the job run only once.
         */
        public void schedule(long offset, final long period, final Runnable scheduled) {
            synchronized (_nodes) {
                if (_thread == null) {
                    _thread = new Thread(_looper);
                    _thread.setName("AF-Physics-Scheduler");
                    _thread.start();
                }
                internal_schedule(System.currentTimeMillis() + offset, new Node() {
                    {
                        _period = period;
                        _job = scheduled;
                    }
                });
            }
        }

        /**
         * When nothing is left queued, the thread is interrupted and dropped, so a later schedule
         * starts a fresh one.
         */
        public void unschedule(Runnable runnable) {
            synchronized (_nodes) {
                internal_unschedule(runnable);
                if (_nodes.isEmpty()) {
                    if (_thread != null) {
                        _thread.interrupt();
                        _thread = null;
                    }
                }
            }
        }

        class Node {
            long _period;
            Runnable _job;
            volatile boolean _cancelled;

            @Override
            public boolean equals(Object o) {
                // Compares period and Runnable identity; the map is keyed by time, so this does
                // not affect lookups there.
                if (o == null || !(o instanceof Node))
                    return false;
                return this._period == ((Node) o)._period && this._job == ((Node) o)._job;
            }
        }
    }

    private ScheduledFuture _scheduledTask = null;
    private LEPhysicsLight _mainLayout;

    private Animation _scaleAnimation;

    /**
     * Starts true; only setPaused(false) puts _ticker on the scheduler.
     */
    private boolean _paused = true;
    private LEPhysicsLightDescription _model;
    private HashMap<String, LayoutElement<?>> _layoutElements;

    private World _world;

    /**
     * View changes computed on the scheduler thread are posted here instead of being made
     * directly.
     */
    private final Handler _handler = SafeHandler.getInstance().createHandler();

    /**
     * Read every tick and copied unchanged into world gravity when the model enables the
     * accelerometer.
     */
    private PointF _gravity;

    private boolean _isStarted = false;

    private LEPhysicsLightListener _contactList;

    /**
     * True until createWorld runs, so destroyWorld before creation never touches a null world.
     */
    private boolean _isDestroyed;

    /**
     * Set by dragBody so the posted cursor animation is not restarted; reset and destroyWorld
     * clear it.
     */
    private boolean _stopAnimCursor = false;

    /**
     * Set by the touch listener of a draggable element, cleared by reset and unselectDragView.
     */
    private PhysicsBody _bodySelected;

    private boolean _gestureIsFinish;

    private boolean _worldCreated = false;

    private ITickListener _tickListener = null;

    /**
     * Applied only when converting body positions back to view pixels.
     */
    private Double _scale;

    /**
     * Milliseconds between ticks; 16 ms is close to the fixed 1/60 s step used in tick.
     */
    private long _tickPeriod;

    /**
     * Runs on the handler. A moving body places its view centered on the body: pos (2, -3), scale
     * 1 and a 40x40 view give origin x = 2*50-20 = 80 and y = 150-20 = 130.
     */
    private Runnable _updateBoundsRunnable = new Runnable() {

	@Override
	public void run() {
	    try {
		List<PhysicsBody> bodyList = _model.getBodyList();
		for (int i = 0; i < bodyList.size(); i++) {
		    PhysicsBody b = bodyList.get(i);
		    LayoutElement<?> v = _layoutElements.get(b.getIdImg());

		    if (v != null && b.getPos() != null && v.getBounds() != null) {
			if (b.isEnable() && !b.isStatic() && (!_model.isDragNDrop() || b.isDraggable())) {
			    Constants.Rect currentBounds = v.getBounds();
			    currentBounds.origin.x = b.getPos().x * PTM_RATIO * _scale - (v.getBounds().size.width / 2);
			    currentBounds.origin.y = -(b.getPos().y * PTM_RATIO * _scale) - (v.getBounds().size.height / 2);
			    v.setBounds(currentBounds);
			    rotateView(v, b, (float) (b.getAngle() * 180.0f / Math.PI));
			} else {
			    // In drag-and-drop mode a non-draggable body follows its view instead: its
			    // position becomes the view center in pixels and the body is moved there.
			    if (_model.isDragNDrop() && !b.isDraggable()) {
				PointF pos = b.getPos();
				pos.set((float) (v.getBounds().origin.x + v.getBounds().size.width / 2), (float) -(v.getBounds().origin.y + v
					.getBounds().size.height / 2));
				b.setPos(pos);
				b.setPosCurrent(pos);
				Point size = b.getSize();
				size.set((int) v.getBounds().size.width, (int) v.getBounds().size.height);
				b.setSize(size);
				if (!b.isEnable()) {
				    float range = 2;
				    float y = (float) Math.random() * range + 1;
				    PointF pos2 = b.getPos();
				    pos.set(y, y);
				    b.setPos(pos2);
				    b.setPosCurrent(pos2);
				}
				// Same lock that tick holds around world.step, so the transform never changes in
				// the middle of a step.
				synchronized (LEPhysicsLightController.this) {
				    Transform transform = b.getBody().getTransform();
				    transform.p.set((b.getPosCurrent().x) * MTP_RATIO, (b.getPosCurrent().y) * MTP_RATIO);
				    b.getBody().setTransform(transform.p, 0);
				}
			    } else {
				// Static or disabled bodies are drawn at posCurrent, which createWorld leaves in
				// world units.
				Constants.Rect currentBounds = v.getBounds();
				currentBounds.origin.x = b.getPosCurrent().x * PTM_RATIO * _scale - (v.getBounds().size.width / 2);
				currentBounds.origin.y = -(b.getPosCurrent().y * PTM_RATIO * _scale) - (v.getBounds().size.height / 2);
				v.setBounds(currentBounds);
				rotateView(v, b, (float) (b.getAngle() * 180.0f / Math.PI));
			    }
			}
		    }
		}

		// Each fulfilled action runs its actions once and is then cleared. Contact actions fire
		// right away, while TouchUpInside actions wait until setGestureIsFinish(true) has reached
		// the listener.
		if (_model.getCollisionList() != null) {
		    List<PhysicsCollisionAction> collisionList = _model.getCollisionList();
		    for (int i = 0; i < collisionList.size(); i++) {
			PhysicsCollisionAction action = collisionList.get(i);
			if (action.isFulfiled()) {
			    if (_mainLayout != null) {
				if (action.getCollisionType().equals("contact") || action.getCollisionType().equals("contactEnd")) {
				    _mainLayout.performOnAveActions(_model.getAction().getAveActionsList(action));
				    action.setFulfiled(false);
				} else if (action.getCollisionType().equals("TouchUpInside")) {
				    if (_contactList.getTouchUpInside()) {
					_mainLayout.performOnAveActions(_model.getAction().getAveActionsList(action));
					action.setFulfiled(false);

				    }
				}
			    }
			}
		    }
		}

	    } catch (Exception e) {
		// Any exception ends this pass; the next tick posts the runnable again.
		e.printStackTrace();
	    }
	}

    };

    public LEPhysicsLightController(LEPhysicsLightDescription model, HashMap<String, LayoutElement<?>> layouts, LEPhysicsLight mainLayout) {
	_mainLayout = mainLayout;
	_layoutElements = layouts;
	_model = model;
	createBounceAnimation();
	_gravity = new PointF();
	// Marked destroyed until createWorld builds a world.
	_isDestroyed = true;
	_scale = 1.0d;
	_gestureIsFinish = false;
	// Built here, but registered on the world only when the collision list is non-null.
	_contactList = new LEPhysicsLightListener(_model.getCollisionList());

	_tickPeriod = 16;
    }

    public static void clearStatics() {
	// Drops the queued jobs of every controller and stops the thread; the next schedule call
	// starts a new one.
	sScheduler._nodes.clear();
	if (sScheduler._thread != null) {
	    sScheduler._thread.interrupt();
	    sScheduler._thread = null;
	}
    }

    private void createBounceAnimation() {
	// Only when the start size differs from 1: scales from that size to 1 about the center over
	// 900 ms, reversing forever. One instance is shared by every draggable element.
	if (_model.getStartBounceSize() != 1) {
	    _scaleAnimation = new ScaleAnimation(_model.getStartBounceSize(), 1, _model.getStartBounceSize(), 1, Animation.RELATIVE_TO_SELF, 0.5f,
		    Animation.RELATIVE_TO_SELF, 0.5f);
	    _scaleAnimation.setDuration(900);
	    _scaleAnimation.setRepeatMode(Animation.REVERSE);
	    _scaleAnimation.setRepeatCount(Animation.INFINITE);
	}
    }

    /**
     * Method call by ticktock to move the image to the right position.
     */
    private void tick() {
	// Runs on the scheduler thread.
	if (_world == null)
	    return;
	synchronized (this) {
	    // Fixed 1/60 s step with 10 velocity and 10 position iterations, whatever _tickPeriod is.
	    _world.step(1 / 60f, 10, 10);
	}

	// Gravity set after the step takes effect on the next step.
	if (_model.getAccelerometer() == true) {
	    Vec2 gravity = _world.getGravity();
	    gravity.set(this._gravity.x, this._gravity.y);
	    _world.setGravity(gravity);
	}

	// elements management
	for (Body bodyIter = _world.getBodyList(); bodyIter != null; bodyIter = bodyIter.getNext()) {
	    if (bodyIter.getUserData() == null)
		continue;
	    PhysicsBody b = (PhysicsBody) bodyIter.getUserData();
	    PointF pos = b.getPos();
	    // Overwrites pos with world units, so after the first tick pos no longer holds pixels.
	    pos.set(bodyIter.getPosition().x, bodyIter.getPosition().y);

	    b.setPos(pos);
	    b.setAngle(bodyIter.getAngle());

	    if (_model.isDragNDrop()) {
		if (b.isDraggable() && _isStarted) {
		    // Posted for each draggable body on every tick; the posted runnable does nothing while
		    // an animation is already set.
		    startCursorAnimation(b.getIdImg());
		}
	    }
	}

	// Placed ahead of other queued messages so views track the newest step.
	_handler.postAtFrontOfQueue(_updateBoundsRunnable);
	// Called on the scheduler thread, after the view update has been posted.
	if (_tickListener != null)
	    _tickListener.onWorldTick();
    }

    // Builds the fixture of a circle sized from its element or, for a compound shape, from its frame
    public FixtureDef createCircle(PhysicsShape shape, LayoutElement<?> element, PhysicsBody pb) {
	FixtureDef d = null;
	// The diameter is the shorter side: an 80x60 element gives 60, so the radius is 30*0.02 = 0.6.
	if (shape.getIsCompound() == false) {
	    if (element.getBounds().size.width <= element.getBounds().size.height) {
		shape.setSizeCircle((float) element.getBounds().size.width);
	    } else if (element.getBounds().size.height <= element.getBounds().size.width) {
		shape.setSizeCircle((float) element.getBounds().size.height);
	    }
	    shape.setOffset(new PointF(0, 0));
	} else {
	    LayoutElement<?> v = _layoutElements.get(shape.getIdFrame());

	    // A missing frame yields null, and createWorld then skips this fixture.
	    if (v == null)
		return null;

	    if (v.getBounds().size.width <= v.getBounds().size.height) {
		shape.setSizeCircle((float) v.getBounds().size.width);
		// Offset is frame center minus body center in pixels, with y negated: frame origin
		// (100,50) size 40x40 and posCurrent (90,-60) give (30, -10).
		shape.setOffset(new PointF((float) (v.getBounds().origin.x + v.getBounds().size.width / 2 - pb.getPosCurrent().x), (float) -(v.getBounds().origin.y + v
			.getBounds().size.height / 2 + pb.getPosCurrent().y)));
	    } else if (v.getBounds().size.height <= v.getBounds().size.width) {
		shape.setSizeCircle((float) v.getBounds().size.height);
		shape.setOffset(new PointF((float) (v.getBounds().origin.x + v.getBounds().size.width / 2 - pb.getPosCurrent().x), (float) -(v.getBounds().origin.y + v
			.getBounds().size.height / 2 + pb.getPosCurrent().y)));
	    }
	}
	CircleShape cs = new CircleShape();
	cs.m_radius = shape.getSizeCircle() / 2 * MTP_RATIO;
	cs.m_p.set(shape.getOffset().x * MTP_RATIO, shape.getOffset().y * MTP_RATIO);
	d = new FixtureDef();

	d.shape = cs;
	d.density = shape.getDensity();
	d.friction = shape.getFriction();
	d.restitution = shape.getElasticity();
	d.isSensor = shape.getIsSensor();

	// In maze mode the default filter is kept instead of the body's category and mask.
	if (_model.isMaze() == false) {
	    d.filter.maskBits = pb.getFilterList();
	    d.filter.categoryBits = pb.getCollisionType();
	}
	return d;
    }

    /**
     * Returns null when element is null or the compound frame is missing; otherwise a box whose
     * half extents are half the pixel size times MTP_RATIO, so 100x60 px gives 1.0 by 0.6.
     */
    public FixtureDef createSquare(PhysicsShape shape, LayoutElement<?> element, PhysicsBody pb) {
	FixtureDef d = null;
	if (element != null) {
	    // A simple shape takes the size of its element, a compound one the size of its frame
	    if (shape.getIsCompound() == false) {
		shape.setSizeSquare(element.getBounds().size);
		shape.setOffset(new PointF(0, 0));
	    } else {
		LayoutElement<?> v = _layoutElements.get(shape.getIdFrame());

		if (v == null)
		    return null;

		shape.setSizeSquare(v.getBounds().size);
		shape.setOffset(new PointF((float) (v.getBounds().origin.x + v.getBounds().size.width / 2 - pb.getPosCurrent().x), (float) -(v.getBounds().origin.y
			+ v.getBounds().size.height / 2 + pb.getPosCurrent().y)));
	    }

	    PolygonShape sd = new PolygonShape();
	    Vec2 offset = new Vec2(shape.getOffset().x * MTP_RATIO, shape.getOffset().y * MTP_RATIO);
	    sd.setAsBox((float) (shape.getSizeSquare().width * MTP_RATIO) / 2, (float) (shape.getSizeSquare().height * MTP_RATIO) / 2, offset, 0);
	    d = new FixtureDef();

	    d.shape = sd;
	    d.isSensor = shape.getIsSensor();
	    d.density = shape.getDensity();
	    d.friction = shape.getFriction();
	    d.restitution = shape.getElasticity();

	    if (_model.isMaze() == false) {
		d.filter.categoryBits = pb.getCollisionType();
		d.filter.maskBits = pb.getFilterList();
	    }
	}
	return d;
    }

    public void createWorld() {
	_isDestroyed = false;
	// Negated because world y points up while the model's gravity pulls down the screen.
	Vec2 gravity = new Vec2(0.0f, -_model.getGravity());
	_world = new World(gravity);

	_world.setContinuousPhysics(true);
	// With sleep off, bodies at rest keep reacting to gravity changes from the accelerometer.
	_world.setAllowSleep(false);
	if (_model.getCollisionList() != null)
	    _world.setContactListener(_contactList);

	// Add a physic box around the world
	createWorldBox();

	for (PhysicsBody pb : _model.getBodyList()) {
	    // Thread.interrupted clears the flag; after the break the partly built world is still
	    // marked created.
	    if (Thread.interrupted()) {
		Log.d("DEBUG", "Interrupting world creation..");
		break;
	    }
	    BodyDef bd = new BodyDef();

	    final LayoutElement<?> elementController = _layoutElements.get(pb.getIdImg());
	    if (elementController != null) {
		if (pb.isDraggable()) {
		    // The touch listener matches the tag with ==, so it relies on this exact String
		    // object.
		    elementController.setTag(pb.getBodyName());
		    elementController.setBlockGesture(true);
		    elementController.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    for (PhysicsBody b : getBodyList()) {
				if (b.getBodyName() == v.getTag()) {
				    _bodySelected = b;
				}
			    }
			    // Returning false leaves the touch event to the element's other handlers.
			    return false;

			}
		    });
		}
		PointF newPos = new PointF();
		// View center in pixels with y negated: origin (100,200) size 40x60 gives (120, -230).
		newPos.set((float) (elementController.getBounds().origin.x + (elementController.getBounds().size.width / 2)),
			(float) -(elementController.getBounds().origin.y + (elementController.getBounds().size.height / 2)));
		pb.setPos(newPos);

		PointF posOrigin = new PointF();
		posOrigin.set(pb.getPos().x, pb.getPos().y);
		pb.setPosOrigin(posOrigin);

		PointF posCurrent = new PointF();
		posCurrent.set(pb.getPos().x, pb.getPos().y);
		pb.setPosCurrent(posCurrent);

		Point pbSize = new Point();
		pbSize.set((int) elementController.getBounds().size.width, (int) elementController.getBounds().size.height);
		pb.setSize(pbSize);

		// If not enabled, put body somewhere in the air
		if (!pb.isEnable()) {
		    float range = 2;
		    float offSet = 1;
		    float y = (float) Math.random() * range + offSet;
		    pb.setPosCurrent(pb.getPos());
		    pb.setPos(new PointF(y, y));
		}

		bd.position.set(pb.getPos().x * MTP_RATIO, pb.getPos().y * MTP_RATIO);
		// The model angle is in degrees; Box2D wants radians.
		bd.angle = (float) (pb.getAngle() * Math.PI / 180);
		bd.type = pb.isStatic() ? BodyType.STATIC : BodyType.DYNAMIC;
		bd.userData = pb;

		final Body body = _world.createBody(bd);
		body.setTransform(new Vec2(pb.getPos().x * MTP_RATIO, pb.getPos().y * MTP_RATIO), bd.angle);
		body.setFixedRotation(pb.isFixedRot());

		if (!pb.isFixedRot()) {
		    // Pivots are set on the handler's thread, where the view is changed.
		    _handler.post(new Runnable() {

			@SuppressLint("NewApi")
			@Override
			public void run() {
			    // If rotated, change pivots in order to get the proper rotation center
			    elementController.setPivotX((float) (elementController.getBounds().size.width / 2));
			    elementController.setPivotY((float) (elementController.getBounds().size.height / 2));
			}
		    });

		}

		float linearDamping = 0.1f;
		float angularDamping = 0.1f;

		// Normal mode takes linear damping from the model and keeps angular at 0.1; maze mode
		// fixes linear at 0.2 and uses the model's linear damping as angular damping.
		if (_model.isMaze() == false) {
		    linearDamping = pb.getLinearDamping();
		} else {
		    linearDamping = 0.2f;
		    angularDamping = pb.getLinearDamping();
		}

		body.setLinearDamping(linearDamping);
		body.setAngularDamping(angularDamping);

		if (pb.isDraggable()) {
		    // Bullet bodies get continuous collision, so a fast drag does not pass through walls.
		    body.setBullet(true);
		}

		pb.setBody(body);

		for (PhysicsShape shape : pb.getShapeList()) {
		    if (Thread.interrupted()) {
			Log.d("DEBUG", "Interrupting shapes creation....");
			break;
		    }
		    Fixture f = null;
		    if (shape.getType() != null) {
			switch (shape.getType()) {
			case CIRCLE:
			    FixtureDef circle = createCircle(shape, elementController, pb);
			    if (circle != null)
				f = body.createFixture(circle);
			    break;
			case SQUARE:
			    FixtureDef square = createSquare(shape, elementController, pb);
			    if (square != null)
				f = body.createFixture(square);
			    break;
			}
			// The frame id lets contact handling tell which shape touched.
			if (f != null)
			    f.setUserData(shape.getIdFrame());
		    }

		}
		// The shapes above need posCurrent in pixels; from here on it is kept in body units.
		pb.setPosCurrent(new PointF(pb.getPosCurrent().x * MTP_RATIO, pb.getPosCurrent().y * MTP_RATIO));
	    }
	}
	_worldCreated = true;
    }

    /**
     * The background element must exist. All four walls share one static PhysicsBody named
     * "world", which destroyWorld removes again.
     */
    public void createWorldBox() {
	// We get the size of the background
	LayoutElement<?> background = _layoutElements.get(_model.getIdWorld());

	PhysicsBody pb = new PhysicsBody();
	pb.setBodyName("world");
	pb.setEnable(true);
	pb.setWasEnable(true);
	pb.setStatic(true);
	pb.setIdBody(_model.getIdWorld());

	// Bottom
	BodyDef bd1 = new BodyDef();
	bd1.type = BodyType.STATIC;
	// For a background at (0,0) sized 1000x800, the floor centers at (10, -16) with half extents
	// 20 by 0.02, so it spans twice the width.
	bd1.position.set((float) (background.getBounds().origin.x * MTP_RATIO + (background.getBounds().size.width / 2 * MTP_RATIO)),
		(float) (-background.getBounds().size.height * MTP_RATIO - background.getBounds().origin.y * MTP_RATIO));
	bd1.userData = pb;
	FixtureDef fd = new FixtureDef();
	PolygonShape sd = new PolygonShape();
	fd.shape = sd;
	// A value of -1 sets every bit, so the walls collide with all categories.
	fd.filter.categoryBits = -1;
	fd.filter.maskBits = -1;
	sd.setAsBox((float) background.getBounds().size.width * MTP_RATIO, MTP_RATIO);
	Body floorBody = _world.createBody(bd1);
	Fixture floorFixure = floorBody.createFixture(fd);
	floorFixure.setUserData("bottom");

	// Left
	BodyDef bd2 = new BodyDef();
	bd2.type = BodyType.STATIC;
	bd2.position.set((float) (background.getBounds().origin.x * MTP_RATIO), (float) (-background.getBounds().size.height / 2 * MTP_RATIO - background.getBounds().origin.y
		* MTP_RATIO));
	bd2.userData = pb;
	fd = new FixtureDef();
	sd = new PolygonShape();
	fd.shape = sd;
	fd.filter.categoryBits = -1;
	fd.filter.maskBits = -1;
	sd.setAsBox(MTP_RATIO, (float) background.getBounds().size.height * MTP_RATIO);
	Body leftWallBody = _world.createBody(bd2);
	Fixture leftWallFixure = leftWallBody.createFixture(fd);
	leftWallFixure.setUserData("left");

	// Right
	BodyDef bd3 = new BodyDef();
	bd3.type = BodyType.STATIC;
	bd3.userData = pb;
	bd3.position.set((float) (background.getBounds().origin.x * MTP_RATIO + background.getBounds().size.width * MTP_RATIO),
		(float) (-background.getBounds().size.height / 2 * MTP_RATIO - background.getBounds().origin.y * MTP_RATIO));
	fd = new FixtureDef();
	sd = new PolygonShape();
	fd.shape = sd;
	fd.filter.categoryBits = -1;
	fd.filter.maskBits = -1;
	sd.setAsBox(MTP_RATIO, (float) background.getBounds().size.height * MTP_RATIO);
	Body rightWallBody = _world.createBody(bd3);
	Fixture rightWallFixure = rightWallBody.createFixture(fd);
	rightWallFixure.setUserData("right");

	// Top
	BodyDef bd4 = new BodyDef();
	bd4.type = BodyType.STATIC;
	bd4.userData = pb;
	bd4.position.set((float) (background.getBounds().origin.x * MTP_RATIO + (background.getBounds().size.width / 2 * MTP_RATIO)),
		(float) (-background.getBounds().origin.y * MTP_RATIO));

	fd = new FixtureDef();
	sd = new PolygonShape();
	fd.shape = sd;
	fd.filter.categoryBits = -1;
	fd.filter.maskBits = -1;
	sd.setAsBox((float) background.getBounds().size.width * MTP_RATIO, MTP_RATIO);
	Body ceilingWallBody = _world.createBody(bd4);
	Fixture ceilingWallFixure = ceilingWallBody.createFixture(fd);
	ceilingWallFixure.setUserData("top");

	// The floor body stands for all four walls; reset skips this entry by its idBody.
	pb.setBody(floorBody);
	_model.getBodyList().add(pb);
    }

    public void destroyTick() {
	// Stops ticking and any queued view update; _paused becomes true so a later setPaused(false)
	// schedules again.
	if (_scaleAnimation != null)
	    _scaleAnimation.cancel();

	if (_scheduledTask != null) {
	    _scheduledTask.cancel(true);
	    _scheduledTask = null;
	}
	sScheduler.unschedule(_ticker);
	_paused = true;
	_handler.removeCallbacks(_updateBoundsRunnable);
    }

    public void destroyWorld() {
	try {
	    // Only a created world is torn down. Removing the "world" entry keeps a later createWorld
	    // from adding a second one.
	    if (!_isDestroyed) {
		_world.clearForces();
		for (Body bodyIter = _world.getBodyList(); bodyIter != null; bodyIter = bodyIter.getNext()) {
		    bodyIter.setUserData(null);
		    _world.destroyBody(bodyIter);
		}
		for (Iterator<PhysicsBody> it = _model.getBodyList().iterator(); it.hasNext();) {
		    PhysicsBody pb = it.next();
		    if (pb.getBodyName() != null) {
			if (pb.getBodyName().equals("world")) {
			    it.remove();
			}
		    }
		}
	    }
	    _isDestroyed = true;
	    _stopAnimCursor = false;
	} catch (Exception e) {
	}
    }

    public void dragBody(PointF point) {
	if (_bodySelected != null) {
	    // Velocity comes straight from point with x negated and is not scaled by MTP_RATIO; it is
	    // skipped once the gesture has finished.
	    if (!_gestureIsFinish) {
		_contactList.setDragged(true);

		Vec2 velocity = new Vec2(-point.x, point.y);
		_bodySelected.getBody().setLinearVelocity(velocity);
	    }
	    if (_model.isDragNDrop() == true) {
		_stopAnimCursor = true;
		// Clears the cursor animation unless an alpha animation is running; _stopAnimCursor keeps
		// it from coming back.
		if (!_layoutElements.get(_bodySelected.getIdImg()).isRunningAlphaAnimation()) {
		    _layoutElements.get(_bodySelected.getIdImg()).setAnimation(null);
		}
	    }
	}
    }

    public List<PhysicsBody> getBodyList() {
	return _model.getBodyList();
    }

    public LEPhysicsLightListener getContactList() {
	return _contactList;
    }

    public LEPhysicsLight getMainLayout() {
	return _mainLayout;
    }

    public LEPhysicsLightDescription getModel() {
	return _model;
    }

    public double getScale() {
	return _scale;
    }

    public PhysicsBody getSelectedBody() {
	return _bodySelected;
    }

    public double getTickPeriod() {
	return _tickPeriod;
    }

    public World getWorld() {
	return _world;
    }

    public boolean isABodySelected() {
	return _bodySelected != null;
    }

    public boolean isPageStarted() {
	return _isStarted;
    }

    public boolean isPaused() {
	return _paused;
    }

    public boolean isWorldCreated() {
	return _worldCreated;
    }

    /*
     * Reset elements to their initial values
     */
    public void reset() {
	// Views return to their initial bounds, and each body goes back to its origin with zero
	// velocity; the wall entry is skipped.
	_stopAnimCursor = false;
	_scale = 1d;
	for (PhysicsBody b : _model.getBodyList()) {
	    LayoutElement<?> element = _layoutElements.get(b.getIdImg());
	    if (element != null) {
		element.initBounds();
	    }

	    if (b.getBody() != null && !_model.getIdWorld().equals(b.getIdBody())) {

		if (b.isWasEnable()) {
		    // posCurrent must be in world units here, because setToggleBodyEnable uses it directly
		    // as a body position.
		    b.setPosCurrent(new PointF(b.getPosOrigin().x * MTP_RATIO, b.getPosOrigin().y * MTP_RATIO));
		    setToggleBodyEnable(b.getBodyName(), true);
		}

		try {
		    b.getBody().setLinearVelocity(new Vec2());
		    b.getBody().setTransform(new Vec2(b.getPosOrigin().x * MTP_RATIO, b.getPosOrigin().y * MTP_RATIO), 0);
		} catch (ArrayIndexOutOfBoundsException e) {
		    Log.w("Physics", "Bug with transform");
		    e.printStackTrace();
		}
	    }
	}

	_bodySelected = null;
    }

    /**
     * Only outside drag-and-drop mode: rotates about the view center, negating the angle because
     * world y points up.
     */
    @SuppressLint("NewApi")
    public void rotateView(final LayoutElement<?> v, final PhysicsBody b, final float angle) {
	if (_model.isDragNDrop() == false) {
	    v.setPivotX((float) (v.getBounds().size.width / 2));
	    v.setPivotY((float) (v.getBounds().size.height / 2));
	    v.setRotation(-angle);
	    b.setPreviousAngle(angle);
	}
    }

    public void setGestureIsFinish(boolean finish) {
	// The listener's flag is what lets TouchUpInside actions fire.
	_gestureIsFinish = finish;
	_contactList.setTouchUpInside(finish);
    }

    public void setGravityAcc(PointF gravity) {
	// Stored by reference and read on every tick.
	_gravity = gravity;
    }

    public void setPageIsStarted(boolean isStarted) {
	_isStarted = isStarted;
    }

    public void setPaused(boolean paused) {
	// Acts only on a change; the ticker starts at once but does nothing until the page is started.
	if (paused != this._paused) {
	    if (paused) {
		sScheduler.unschedule(_ticker);
	    } else {
		sScheduler.schedule(0, _tickPeriod, _ticker);
	    }
	    this._paused = paused;
	}
    }

    public void setScale(double _scale) {
	this._scale = _scale;
    }

    public void setTickListener(ITickListener _tickListener) {
	this._tickListener = _tickListener;
    }

    public void setToggleBodyEnable(String bodyEnableName, boolean activate) {
	// Acts on every body with that name. Enabling moves it to posCurrent in world units, wakes it
	// and zeroes its velocity.
	if (activate) {
	    for (PhysicsBody b : _model.getBodyList()) {
		if (b.getBodyName().equals(bodyEnableName)) {
		    if (b.getBody() != null) {
			Vec2 position = new Vec2(b.getPosCurrent().x, b.getPosCurrent().y);
			b.getBody().setTransform(position, 0);
			b.getBody().setActive(true);
			b.getBody().setAwake(true);
			b.getBody().setLinearVelocity(new Vec2(0, 0));
			b.setEnable(true);
		    }
		}
	    }

	} else {
	    for (PhysicsBody b : _model.getBodyList()) {
		if (b.getBodyName().equals(bodyEnableName)) {
		    if (b.getBody() != null) {
			// Disabling saves pos, which is in world units after a tick, then parks the body at a
			// random x in [0,3) and y in [1,4) and deactivates it.
			b.setPosCurrent(b.getPos());
			Vec2 pos = new Vec2((float) (Math.random() * 3), (float) (Math.random() * 3 + 1));
			b.getBody().setTransform(pos, 0);
			b.getBody().setActive(false);
			b.getBody().setAwake(false);
			b.setEnable(false);
		    }
		}
	    }
	}
    }

    public void startCursorAnimation(String imgBody) {
	final LayoutElement<?> elementController = _layoutElements.get(imgBody);
	// Posted to the handler; starts only when no animation is set, the view is shown and dragging
	// has not stopped the cursor.
	_handler.post(new Runnable() {

	    @Override
	    public void run() {
		if (elementController.getAnimation() == null) {
		    if (_scaleAnimation != null && elementController.isShown() && !_stopAnimCursor)
			elementController.startAnimation(_scaleAnimation);
		}
	    }
	});
    }

    public void stopBody() {
	if (_bodySelected != null) {
	    // Halts the selected body only after the gesture has finished.
	    if (_gestureIsFinish) {
		Vec2 stillSpeed = new Vec2(0, 0);
		_bodySelected.getBody().setLinearVelocity(stillSpeed);
		_bodySelected.getBody().setAwake(true);
	    }
	}
    }

    public void stopBodyIfNotDropable() {
	if (_bodySelected != null) {
	    // Same as stopBody, but a body that can be dropped keeps moving.
	    if (!_bodySelected.isDropable()) {
		if (_gestureIsFinish) {
		    Vec2 stillSpeed = new Vec2(0, 0);
		    _bodySelected.getBody().setLinearVelocity(stillSpeed);
		    _bodySelected.getBody().setAwake(true);
		}
	    }
	}
    }

    public void unselectDragView() {
	_bodySelected = null;
    }

    /**
     * Called after each step on the scheduler thread.
     */
    public static interface ITickListener {
        void onWorldTick();
    }

    Runnable _ticker = new Runnable() {

	@Override
	public void run() {
	    try {
		// Ticks only after the page has started and while unpaused; catching Throwable keeps the
		// scheduler re-queuing this job.
		if (_isStarted && _paused == false) {
		    tick();
		}
	    } catch (Throwable t) {
		t.printStackTrace();
	    }

	}
    };

}
