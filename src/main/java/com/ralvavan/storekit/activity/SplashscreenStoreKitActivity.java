/*
 * Abstract splash screen that prepares the whole application and then opens the main screen,
 * depending on how the connection setup ends. In onCreate, buildUI runs first, then intialized
 * checks the application type, takes the controller and view initializer from the subclass,
 * installs the factories and theme, and then sets up push and deep links. Each time the window
 * gains focus, the controller's initializeConnection runs. Its callbacks then decide what happens
 * next: start the main activity, show a network error dialog, or show a no-connection dialog, or a
 * toast before the main activity.
 */
package com.ralvavan.storekit.activity;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.connection.model.SourceInfo;
import com.ralvavan.dp.kioskwidgets.push.PushReceiver;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.controller.implement.SplashscreenStoreKitController;
import com.ralvavan.storekit.util.deeplink.StoreKitDeepLinkHandler;
import com.ralvavan.utils.DialogUtils;

/**
 * Activity used as Splashscreen when launching the application.
 *
 */
public abstract class SplashscreenStoreKitActivity extends AbstractSplaschscreenActivity {

    /** Intent extras keys used by notifications. */
    public static final String PUSH_INTENT_KEY = "PUSH_INTENT_KEY";
    public static final String PUSH_INTENT_ISSUE_ID_KEY = "PUSH_INTENT_ISSUE_ID_KEY";

    /**
     * A common controller between all StoreKit features.
     */
    protected SplashscreenStoreKitController _splashscreenStoreKitController;
    /**
     * Handle all initialization for the different factories used by the application.
     */
    protected StoreKitViewInitializer _storeKitViewInitializer;

    /**
     * Registers the deep link handler on the application.
     */
    private void initializeDeepLinkHandler() {
        // A new handler instance replaces the application's current one each time this splash is
        // created.
        StoreKitApplication.getInstance().setDeepLinkHandler(new StoreKitDeepLinkHandler());
    }

    /**
     * Show a Dialog to the user to set the Internet WiFi configuration.
     *
     * @param ctx                        the current context {@link android.content.Context}.
     */
    private void showNoConnectionDialog(final Context ctx) {
        // The dialog cannot be cancelled, so the user must pick one of the two buttons. Either
        // button closes it, which gives focus back to this window unless the activity has gone.
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        builder.setCancelable(false);

        builder.setTitle(R.string.offline_no_internet_dialog_title);
        builder.setMessage(R.string.offline_no_internet_dialog_message);

        builder.setPositiveButton(R.string.offline_no_internet_dialog_continue_button, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                startMainActivity();
            }
        });

        builder.setNegativeButton(R.string.offline_no_internet_dialog_settings_button, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // This opens system settings while the splash stays in the back stack. Coming back
                // gives the window focus again, so onWindowFocusChanged calls initializeConnection
                // again. The only caller passes this activity, so no new-task flag is needed.
                ctx.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
            }
        });

        // /!\ be careful, if activity is destroying, the call of "show()" will leak a window
        builder.show();
    }

    /**
     * Called once in intialized, and the result is kept in _splashscreenStoreKitController;
     * onWindowFocusChanged dereferences it.
     */
    protected abstract SplashscreenStoreKitController getSplashscreenStoreKitController();

    protected abstract StoreKitViewInitializer getStoreKitViewInitializer();

    /**
     * The View returned by createView is not used here. Subclasses decide what to do with it
     * inside createView.
     */
    protected void buildUI() {
        createView();
    }

    protected abstract View createView();

    // C'est la qu'on va vraiment s'initaliser notre splashscreen
    protected void intialized() {
        /* Recuperation de l'application */
        Application application = (Application) getApplicationContext();

        // check que l'application est bien une StoreKitApplication.
        if (!(application instanceof StoreKitApplication))
            throw new RuntimeException("Your Application class should inherit from StoreKitApplication");

        // Recuperation du controller.
        this._splashscreenStoreKitController = getSplashscreenStoreKitController();
        // Must not be null, because the next line dereferences it straight away.
        this._storeKitViewInitializer = getStoreKitViewInitializer();

        // Puts the intent, fragment, push task info and store element factories and the theme on
        // the application. It must run before initializePush, which reads the push task info
        // factory back from the application.
        this._storeKitViewInitializer.initApplication((StoreKitApplication) application);

        initializePush();
        initializeDeepLinkHandler();

    }

    protected void initializePush() {
        // These are static fields on PushReceiver, so the values are shared across the process and
        // the latest splash creation overwrites them.
        PushReceiver.NOTIFICATION_APP_NAME = getNotificationAppName();
        PushReceiver.NOTIFICATION_ICON = getNotificationDrawableResourceId();
        PushReceiver.NOTIFICATION_ICON_SMALL = getSmallNotificationDrawableResourceId();
        defineNoticationActivityLauncher();

        // The same push task info factory goes both to PushReceiver and to the issue manager, so
        // notifications and issue handling build tasks the same way.
        PushReceiver.sTaskInfoFactory = StoreKitApplication.getInstance().getTaskInfoPushFactory();
        PushReceiver.sDownloadParams = getPushReceiverDownloadParams();

        StoreKitApplication.getInstance().getKioskKitManagerFactory().getIssueManager()
                .setTaskInfoFactory(StoreKitApplication.getInstance().getTaskInfoPushFactory());
    }

    protected PushReceiver.PushReceiverDownloadParams getPushReceiverDownloadParams() {
        // Default download parameters (CONTENT source, AVEPDF format); subclasses override this to
        // download push content differently.
        return new PushReceiver.PushReceiverDownloadParams(SourceInfo.SourceType.CONTENT, SourceInfo.SourceFormatType.AVEPDF);
    }

    protected abstract void defineNoticationActivityLauncher();

    protected int getNotificationDrawableResourceId() {
        return R.drawable.ic_notification;
    }

    protected String getNotificationAppName() {
        return getResources().getString(R.string.afsmt_app_name);
    }

    protected int getSmallNotificationDrawableResourceId() {
        return R.drawable.ic_notification_small;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildUI();
        // This must finish before the window first gains focus, because onWindowFocusChanged uses
        // the controller set here.
        intialized();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // This fires on every focus gain, not only the first. For example, after leaving the
        // settings screen, the connection is initialized again.
        if (hasFocus) {
            this._splashscreenStoreKitController.initializeConnection();
        }
    }

    /**
     * Start the main {@link android.app.Activity Activity}
     */
    protected abstract void startMainActivity();

    @Override
    public void storeKitControllerInitialized(@NonNull ConnectionError error) {
        // The error argument is ignored; a successful initialization always leads to the main
        // activity.
        startMainActivity();
    }

    @Override
    public void storeKitControllerNetworkErrorOnInitialization() {
        // Skipped while finishing, so a dialog is not attached to a window that is going away.
        if (!isFinishing()) {
            DialogUtils.showSimpleDialog(this, -1, getResources().getString(R.string.network_error_initialization_dialog_title),
                    getResources().getString(R.string.network_error_initialization_dialog_message),
                    null);
        }
    }

    @Override
    public void storeKitControllerNotInitialized(@NonNull ConnectionError error) {
        // Only NoConnectionError offers the continue/settings choice. Any other error type is
        // logged, shown as a long toast, and the app goes on to the main activity anyway.
        if (error.getType() == ConnectionError.ConnectionErrorType.NoConnectionError) {
            if (!isFinishing()) {
                showNoConnectionDialog(this);
            }
        } else {
            Log.d("StoreKit", "storeKitControllerNotInitialized: " + error);
            Toast.makeText(this, R.string.offline_error_connection, Toast.LENGTH_LONG).show();
            startMainActivity();
        }
    }
}
