/*
 * Runs a jbox2d physics scene inside a layout element. onPreload builds the controller and gesture
 * listener. onStart schedules world creation on a shared background executor and, when the
 * description enables it, registers the accelerometer and locks orientation. The background task
 * builds the world, unpauses it only if the view is visible and the task was not cancelled, and
 * can wire CustomDebugDraw so each world tick redraws the view. Pause, detach, unload and destroy
 * undo these steps, while generic actions are passed to the controller, some by way of a parser
 * that calls back executeGenericParserResult.
 */
package com.ralvavan.dp.reader.layoutelements.physicslight;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import com.ralvavan.dp.reader.engine.OrientationLockListener;
import com.ralvavan.dp.reader.layoutelements.GenActionDataParser;
import com.ralvavan.dp.reader.layoutelements.IGenActionExecutor;
import com.ralvavan.dp.reader.layoutelements.LayoutElement;
import com.ralvavan.dp.reader.layoutelements.LayoutElementEventWellListener;
import com.ralvavan.dp.reader.model.Constants;
import com.ralvavan.dp.reader.model.Status;
import com.ralvavan.dp.reader.model.actions.AveGenAction;
import com.ralvavan.dp.reader.model.layoutelements.LEPhysicsLightDescription;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.jbox2d.common.OBBViewportTransform;

public class LEPhysicsLight extends LayoutElement<LEPhysicsLightDescription> implements SensorEventListener, IGenActionExecutor<Map<String, String>> {

    private static final String TAG = "LEPhysicsLight";
    
    /**
     * Static, so the queue and executor are shared by every instance.
     */
    private static BlockingQueue<Runnable> sExecutorQueue = new LinkedBlockingQueue<Runnable>();
    /**
     * With an unbounded LinkedBlockingQueue, a ThreadPoolExecutor adds threads beyond the core
     * size only when the queue is full. So in practice one thread runs creation tasks in
     * submission order, and the 200 ms keep-alive only matters for threads above that core.
     */
    private static ThreadPoolExecutor sExecutor = new ThreadPoolExecutor(1, Runtime.getRuntime().availableProcessors(), 200, TimeUnit.MILLISECONDS, sExecutorQueue);

    private LEPhysicsLightController _physicsController;
    private LEPhysicsLightEventWellListener _gestureDetector;

    /** Sensor */
    private PointF _gravity;
    private SensorManager _sensorManager;
    private Sensor _accelerometer;
    private int _rotation;

    /** Debug */
    private CustomDebugDraw _debugDraw;
    
    /** Threading */
    private Future _worldCreation;
    /**
     * Runs on the executor thread. onStart assigns _worldCreation before submitting the task, so
     * the field already refers to this task's future when run begins.
     */
    private Runnable _worldCreationRunnable = new Runnable() {
        @Override
        public void run() {
            _physicsController.createWorld();

            // onPause may cancel the task while createWorld is running. Because the check comes
            // after that call, a cancelled page can still end up with a world, but it stays paused
            // and is never marked Loaded.
            if (_worldCreation.isCancelled()) {
                return;
            }
            
            _physicsController.setPageIsStarted(true);
            // If the view is hidden, the world stays paused here, and setVisibility unpauses it
            // later once isWorldCreated is true.
            if (getVisibility() == View.VISIBLE) {
                _physicsController.setPaused(false);
            }
            
            if (_layoutElementDescription.isDebugActivate()) {
                // DEBUG IS ON
                // Generate a instance of DebugDraw
                _debugDraw = new CustomDebugDraw(new OBBViewportTransform());
                _debugDraw.setFlags(0x0001 | 0x0002 | 0x0004 | 0x0008);
                _debugDraw.setScaleFactor((float) getParentScale());

                // The element's origin becomes the page offset, so CustomDebugDraw subtracts it
                // from every scaled coordinate, just as setFactorScale does after a rescale.
                _debugDraw.setPageOffset((float) getBounds().origin.x, (float) getBounds().origin.y);
                // Register the debug drawer on the world
                _physicsController.getWorld().setDebugDraw(_debugDraw);

                // Redraw after every world tick
                _physicsController.setTickListener(new LEPhysicsLightController.ITickListener() {

                    @Override
                    public void onWorldTick() {
                        // postInvalidate may be called from any thread, so the redraw request
                        // works whichever thread runs the tick.
                        postInvalidate();
                    }
                });
            }
            
            // Reached only when the task was not cancelled; onPreload set the state to Loading.
            setLoadContentState(Status.LoadState.Loaded);
        }
    };

    public LEPhysicsLight(Context context) {
        super(context);
    }

    /**
     * Drops queued tasks that have not started and purges cancelled ones; a task that is already
     * running is not stopped.
     */
    public static void clearStatics() {
        sExecutorQueue.clear();
        sExecutor.purge();
    }
    
    @Override
    public void executeGenAction(View v, AveGenAction genericAction) {
        executeGenAction(genericAction);
    }
    
    @Override
    public void executeGenAction(final AveGenAction genericAction) {
        if (genericAction.getActionName().equals("reset")) {
            _physicsController.reset();
        } else if (genericAction.getActionName().equals("toggleBodyEnable")) {
            // Parsing is posted to the handler. The parser then calls executeGenericParserResult
            // with this action, where the two toggle actions are told apart.
            _handler.post(new Runnable() {
                
                @Override
                public void run() {
                    GenActionDataParser parser = new GenActionDataParser(genericAction);
                    parser.setIGenActionExecutor(LEPhysicsLight.this);
                    parser.execute();
                }
            });
        } else if (genericAction.getActionName().equals("toggleBodyEnableMaze")) {
            _handler.post(new Runnable() {
                
                @Override
                public void run() {
                    GenActionDataParser parser = new GenActionDataParser(genericAction);
                    parser.setIGenActionExecutor(LEPhysicsLight.this);
                    parser.execute();
                }
            });
        }
    }

    @Override
    public void executeGenericParserResult(AveGenAction genericAction, List<Map<String, String>> result) {
        // Only the first map of the result is used. A missing "bodyName" passes null as the body
        // name, and a missing "enable" passes false; for example {bodyName=door} disables the body
        // named door.
        if (genericAction.getActionName().equals("toggleBodyEnable")) {
            if (result != null && result.size() > 0) {
                Map<String, String> resultMap = result.get(0);
               
                if (resultMap != null && resultMap.size() > 0) {
                    String bodyToEnable = null;
                    boolean val = false;
                    if (resultMap.get("bodyName") != null) {
                        bodyToEnable = resultMap.get("bodyName");
                    }
                    if (resultMap.get("enable") != null) {
                        val = Constants.parseBoolean(resultMap.get("enable"));
                    }
                    
                    _physicsController.setToggleBodyEnable(bodyToEnable, val);
                }
            }
        } else if (genericAction.getActionName().equals("toggleBodyEnableMaze")) {
            if (result != null && result.size() > 0) {
                Map<String, String> resultMap = result.get(0);
               
                if (resultMap != null && resultMap.size() > 0) {
                    boolean val = false;
                    
                    if (resultMap.get("enable") != null) {
                        val = Constants.parseBoolean(resultMap.get("enable"));
                    }
                    
                    // The maze variant always targets the body named "cursor" and ignores any
                    // "bodyName" entry.
                    _physicsController.setToggleBodyEnable("cursor", val);
                }
            }
        }
    }

    @Override
    public LayoutElementEventWellListener<?> getEventWellListener() {
        return _gestureDetector;
    }

    // SENSORS LISTENER FUNCTIONS
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onActivityPause() {
        onPause();
    }

    @Override
    public void onActivityResume() {
        // Resuming runs onStart again, which submits a new world-creation task and registers the
        // sensor again.
        onStart();
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The rotation is read again so onSensorChanged maps the accelerometer axes to the new
        // screen orientation.
        updateRotation();
    }

    @Override
    public void onDestroy() {
        // The tick is stopped before the world is destroyed, the same order used on detach and
        // unload.
        _physicsController.destroyTick();
        _physicsController.destroyWorld();
    }
    
    @Override
    protected void onDetachedFromWindow() {
        // The activity is detached, the window is closed
        super.onDetachedFromWindow();
        // onPause first cancels any pending creation, releases the accelerometer and pauses, and
        // only then is the world torn down.
        onPause();
        _physicsController.destroyTick();
        _physicsController.destroyWorld();
    }

    /**
     * Called to draw on physics debug.
     * 
     * {@inheritDoc}
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // _debugDraw exists only after the creation task finished with debug on. drawDebugData
        // calls back into its draw methods, which paint on the target set just before.
        if (_layoutElementDescription.isDebugActivate() && _debugDraw != null) {
            _debugDraw.setTarget(canvas);
            _physicsController.getWorld().drawDebugData();
        }
    }

    @Override
    public void onLoad() {
        // Stays paused until the creation task decides to run it. The description's color is RGBA
        // and is converted to ARGB because Color.parseColor reads hex colors as ARGB.
        _physicsController.setPaused(true);
        
        if (_layoutElementDescription.getBGroundColor() != null) {
            final String colorString = Constants.RGBAtoARGB(_layoutElementDescription.getBGroundColor());
            setBackgroundColor(Color.parseColor(colorString));
        }
    }

    @Override
    public void onPause() {
        if (_worldCreation != null && !_worldCreation.isCancelled()) {
            // cancel(true) may interrupt the executor thread if creation is running.
            _worldCreation.cancel(true);
        }
        
        releaseAccelerometer();
        
        _physicsController.setPaused(true);
    }

    @Override
    public void onPreload() {
        // Stays Loading until the creation task sets Loaded. The controller gets the parent
        // container's children, and the page is not started and paused until the world exists.
        setLoadContentState(Status.LoadState.Loading);
        
        // LAYOUT DESCRIPTION
        _physicsController = new LEPhysicsLightController(_layoutElementDescription, _parentLayoutContainer.getChildrenCollection(), this);
        _gestureDetector = new LEPhysicsLightEventWellListener(this, _physicsController);

        _physicsController.setPageIsStarted(false);
        _physicsController.setPaused(true);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are truncated to int, so gravity moves in whole steps: 9.6 becomes 9. For each
        // display rotation, the device axes are swapped and negated to follow the screen axes. For
        // example, at ROTATION_0 with the device upright, values[1] is near 9.8 and gives
        // gravity.y = -9. An unknown rotation leaves the previous gravity unchanged.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            switch (_rotation) {
                case Surface.ROTATION_0:
                    _gravity.x = -(int) event.values[0];
                    _gravity.y = -(int) event.values[1];
                    break;

                case Surface.ROTATION_90:
                    _gravity.x = (int) event.values[1];
                    _gravity.y = -(int) event.values[0];
                    break;

                case Surface.ROTATION_180:
                    _gravity.x = (int) event.values[0];
                    _gravity.y = (int) event.values[1];
                    break;

                case Surface.ROTATION_270:
                    _gravity.x = -(int) event.values[1];
                    _gravity.y = (int) event.values[0];
                    break;

                default:
                    break;
            }
            _physicsController.setGravityAcc(_gravity);
        }
    }

    @Override
    public void onStart() {
        // A new FutureTask is made on every start. It is stored before execute so the runnable and
        // onPause see the current task.
        FutureTask<Void> worldCreation = new FutureTask<Void>(_worldCreationRunnable, null);
        _worldCreation = worldCreation;
        sExecutor.execute(worldCreation);
        
        updateRotation();

        // Created fresh on each start, before any sensor event can arrive from the registration
        // below.
        _gravity = new PointF();
        if (_layoutElementDescription.getAccelerometer()) {
            // Interact with sensors
            _sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
            _accelerometer = _sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

            if (_accelerometer != null) {
                // Orientation is locked only when a sensor was found and registered;
                // releaseAccelerometer unlocks under the same condition.
                _sensorManager.registerListener(this, _accelerometer, SensorManager.SENSOR_DELAY_NORMAL);
                DispatchListenersManager.getInstance().perform(new DispatchEvent<OrientationLockListener>(OrientationLockListener.class) {

                    @Override
                    public void dispatch(OrientationLockListener listener) {
                        listener.onOrientationLocked();
                    }
                });
            }
        }

        // setWillNotDraw(false) makes the view call onDraw, which is where the debug shapes are
        // painted.
        if (_layoutElementDescription.isDebugActivate()) {
            // DEBUG IS ON
            // setWillNotDraw to trigger draw call on the layout element
            setWillNotDraw(false);
            // Bring the debug drawing to the front
            this.bringToFront();
        }
    }

    @Override
    public void onUnload() {
        // Resets and tears down the world, marks the page not started and releases the sensor, so
        // a later onPreload and onStart rebuild everything.
        _physicsController.reset();
        _physicsController.destroyTick();
        _physicsController.destroyWorld();
        _physicsController.setPageIsStarted(false);
        releaseAccelerometer();
    }

    /**
     * Same condition as registration in onStart, so unregistering and unlocking happen only if
     * they were done. The sensor is forgotten, so a second call does nothing until onStart.
     */
    private void releaseAccelerometer() {
        if (_layoutElementDescription.getAccelerometer() && _accelerometer != null) {
            _sensorManager.unregisterListener(this);
            DispatchListenersManager.getInstance().perform(new DispatchEvent<OrientationLockListener>(OrientationLockListener.class) {

                @Override
                public void dispatch(OrientationLockListener listener) {
                    listener.onOrientationUnlocked();
                }
            });
            _accelerometer = null;
        }
    }

    @Override
    public void setFactorScale(double factorScale) {
        super.setFactorScale(factorScale);
        
        // The controller always takes the new scale. The debug drawer is updated only once the
        // creation task has made it.
        _physicsController.setScale(getParentScale());
        
        if (_layoutElementDescription.isDebugActivate() && _debugDraw != null) {
            _debugDraw.setScaleFactor((float) getParentScale());
            _debugDraw.setPageOffset((float) getBounds().origin.x, (float) getBounds().origin.y);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        
        // setVisibility can run before onPreload creates the controller, hence the null check.
        // Unpausing waits for a created world; otherwise the creation task unpauses when it
        // finishes.
        if (_physicsController != null) {
            if (getVisibility() != View.VISIBLE) {
                _physicsController.setPaused(true);
            } else if (_physicsController.isWorldCreated()) {
                _physicsController.setPaused(false);
            }
        }
    }
    
    void updateRotation() {
        WindowManager winManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        // Holds one of the Surface.ROTATION_* values that onSensorChanged switches on.
        _rotation = winManager.getDefaultDisplay().getRotation();
    }
}
