package com.ralvavan.dp.kioskwidgets.utils;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedController;
import com.ralvavan.dp.kioskwidgets.initialize.KioskKitInitializedListener;
import com.ralvavan.dp.kioskwidgets.monitoring.packet.RequestMonitor;
import com.ralvavan.kiosk.R;
import com.ralvavan.utils.DialogUtils;
import com.ralvavan.utils.SafeHandler;

/**
 * The main splashscreen activity.
 * <p/>
 * The Runnable {@link #_checkRunnable} should be called ASAP when the conditions required to start the next activity
 * are reached so you have to call {@link #startCheckImmediately()} in those cases.
 */
abstract public class SplashscreenActivity extends Activity implements KioskKitInitializedListener {

    /**
     * Force start called.
     */
    protected boolean _forceStartCalled;

    /**
     * The time started.
     */
    protected long _timeStarted;
    /**
     * The root layout.
     */
    private FrameLayout _rootLayout;
    /**
     * The kiosk kit initialized controller.
     */
    protected KioskKitInitializedController _kioskKitInitializedController;
    /**
     * A runnable executed whenever all the conditions are checked to launch the main activity.
     *
     * <strong>Warning: always call #startCheckImmediately() (on MainThread) to call it immediately
     * instead of calling #run() directly.</strong>
     */
    private Runnable _checkRunnable = new Runnable() {
        @Override
        public void run() {
            // The boolean result is ignored here; only a forceStart call made inside checkCanStart
            // leads to the next activity.
            checkCanStart();
        }
    };

    /**
     * Build ui.
     */
    protected void buildUI() {
        _rootLayout = new FrameLayout(this);
        _rootLayout.setLayoutParams(new LinearLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        // Inflate your view here.
        View loadingView = onCreateView();

        _rootLayout.addView(loadingView);
        setContentView(_rootLayout);
    }

    /**
     * Override this method to let the user check before starting
     * a new activity or not.
     *
     * @return True if should start, false otherwise.
     */
    protected boolean checkCanStart() {
        forceStart();
        return true;
    }

    /**
     * Force start.
     */
    protected void forceStart() {
        // Set first so that every callback guarded by this flag stops scheduling further starts.
        _forceStartCalled = true;
        // Clearing the controller listener here keeps later initialization events from reaching
        // this activity once a start is under way.
        _kioskKitInitializedController.setKioskKitInitializedListener(null);

        // Remove the current start check as we will manually start the next activity.
        removeStartCheck();

        // Start delaying the start of main activity if too quick.
        int minDelay = getResources().getInteger(R.integer.splashscreen_minimum_delay);
        // Pads the splash to the configured minimum: with a 2000 ms minimum and 700 ms elapsed,
        // the main activity starts after 1300 ms. Once the minimum has passed, the delay is 0 and
        // the start is still posted rather than run inline.
        int delay = getTimeElapsed() < minDelay ? (int) (minDelay - getTimeElapsed()) : 0;
        SafeHandler.getInstance().createHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startMainActivity();
            }
        }, delay);
    }

    /**
     * Get the elapsed time since we created the view.
     *
     * @return the time elapsed in ms.
     */
    public long getTimeElapsed() {
        // uptimeMillis is monotonic and ignores wall-clock changes, so this difference cannot jump
        // backwards.
        return SystemClock.uptimeMillis() - _timeStarted;
    }

    /**
     * Sets up the kiosk kit initialized controller and its listener,
     * then the request monitoring.
     */
    protected void intialized() {
        _kioskKitInitializedController = KioskKitInitializedController.getInstance(this);
        _kioskKitInitializedController.setKioskKitInitializedListener(new KioskKitInitializedListener() {
            @Override
            public void onUpdateSucceed() {

                if (!_forceStartCalled) {
                    forceStart();
                }
            }

            @Override
            public void onKioskKitInitialized(boolean success) {

                if (_kioskKitInitializedController.isReady()) {
                    // Even when the controller is ready, the start waits 5000 ms. The flag is
                    // checked again when the delay ends, so an earlier start from another callback
                    // is not repeated.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!_forceStartCalled) {
                                forceStart();
                            }
                        }
                    }, 5000);
                }
            }

            @Override
            public void onErrorKioskKitInitializedHappened(ConnectionError e) {

                if (e.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
                    showDialogError(e.getMessage(), null);

                    if (!_forceStartCalled) {
                        // Marked as started right away, so no other callback can start the main
                        // activity while the demo dialog is shown during the 4000 ms wait.
                        _forceStartCalled = true;

                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                forceStart();
                            }
                        }, 4000);
                    }
                }
                else {
                    if (!_forceStartCalled) {
                        forceStart();
                    }
                }
            }
        });
        _kioskKitInitializedController.setKioskKitInitializedListener(this);
        // Setup the monitoring when kiosk kit is ready.
        RequestMonitor.initWhenKioskControllerIsReady(_kioskKitInitializedController.getKioskKitController());
    }

    /**
     * Check if the force start method has already been called.
     *
     * @return True if the method {@link #forceStart()} has already been called.
     */
    public boolean isForceStartCalled() {
        return _forceStartCalled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Save the time created.
        _timeStarted = SystemClock.uptimeMillis();
        // Reset on every creation because this flag gates every path to startMainActivity.
        _forceStartCalled = false;

        // The UI must be built before initialization, because the start checks post through
        // _rootLayout and an initialization callback may end up calling forceStart.
        buildUI();
        intialized();
    }

    /**
     * On create view.
     *
     * @return the view
     */
    abstract protected View onCreateView();

    @Override
    public void onErrorKioskKitInitializedHappened(ConnectionError e) {

        if (e.getType() == ConnectionError.ConnectionErrorType.DemoEnable) {
            showDialogError(e.getMessage(), null);

            if (!_forceStartCalled) {
                // Same as in the anonymous listener: the flag blocks other start paths until the
                // delayed forceStart runs.
                _forceStartCalled = true;

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        forceStart();
                    }
                }, 4000);
            }
        }
        else {
            if (!_forceStartCalled) {
                forceStart();
            }
        }
    }

    @Override
    public void onKioskKitInitialized(boolean success) {

        if (_kioskKitInitializedController.isReady()) {
            // The flag is checked again after the 5000 ms wait in case another callback has
            // already started the main activity.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (!_forceStartCalled) {
                        forceStart();
                    }
                }
            }, 5000);
        }
    }

    @Override
    protected void onPause() {

        _kioskKitInitializedController.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {

        _kioskKitInitializedController.onResume();
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        _kioskKitInitializedController.onStart();
    }

    @Override
    public void onUpdateSucceed() {

        if (!_forceStartCalled) {
            forceStart();
        }
    }

    /**
     * Remove from the handler the task to check the current state to start.
     */
    public void removeStartCheck() {
        // Only cancels a pending post; a check that is already running is not affected.
        _rootLayout.removeCallbacks(_checkRunnable);
    }

    /**
     * Show dialog error.
     *
     * @param errorMessage the error message
     * @param runnable     the runnable
     */
    protected void showDialogError(String errorMessage, Runnable runnable) {
        DialogUtils.showSimpleDialog(this, 0, "", errorMessage, runnable);
    }

    /**
     * Post delayed in order to check when we should start the next activity.
     *
     * @param delayMill The delay before calling {@link #checkCanStart()}
     */
    public void startCheckDelayed(long delayMill) {
        // Removing first leaves at most one pending check, so repeated calls restart the delay
        // instead of stacking runs.
        _rootLayout.removeCallbacks(_checkRunnable);
        _rootLayout.postDelayed(_checkRunnable, delayMill);
    }

    /**
     * Immediately check if all condition have been reach to start the next activity.
     */
    public void startCheckImmediately() {
        // Cancels any pending delayed check so that the runnable does not run a second time later.
        _rootLayout.removeCallbacks(_checkRunnable);

        // Directly call the checkRunnable.
        // You should always call this on the MainThread to be sure it is done right.
        _checkRunnable.run();
    }

    /**
     * Start the main activity.
     */
    abstract protected void startMainActivity();
}
