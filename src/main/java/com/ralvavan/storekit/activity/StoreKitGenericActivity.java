/*
 * Base activity that sets the kiosk theme, status bar color, an optional search menu,
 * expired-session logout and a network receiver. If the application's service factory was never
 * set, any of onCreate, onStart, onRestart or onResume schedules a relaunch and kills the process.
 * Otherwise onCreate gets the generic controller and theme from the application and builds the
 * expired-session receiver. onResume registers it for the local "ExpiredSessionAction" broadcast,
 * and onPause unregisters it, so it only acts while the activity is in the foreground. The
 * subclass creates the network receiver in onCreate, and it is registered and unregistered in the
 * same two callbacks. onDestroy releases the WebViews and transition entries kept for this
 * activity.
 */
package com.ralvavan.storekit.activity;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;

import com.ralvavan.dp.connection.error.ConnectionError;
import com.ralvavan.dp.kiosksearch.activity.SearchKioskActivity;
import com.ralvavan.dp.kioskwidgets.cache.WebViewManager;
import com.ralvavan.framework.utils.graphics.drawable.DrawableUtils;
import com.ralvavan.kiosk.R;
import com.ralvavan.storekit.StoreKitApplication;
import com.ralvavan.storekit.broadcast.SKNetworkBroadcastReceiver;
import com.ralvavan.storekit.controller.interfaces.StoreKitGenericControllerInterface;
import com.ralvavan.storekit.theme.KioskThemeInterface;
import com.ralvavan.storekit.util.StoreKitParams;
import com.ralvavan.storekit.util.StoreKitViewUtil;
import com.ralvavan.storekit.view.SKSnackbar;

/**
 * Generic activity for inherit some basic feature like authentication in preference.
 * 
 */
public abstract class StoreKitGenericActivity extends AppCompatActivity {

	/**
	 * Created by the subclass and allowed to be null; both the register and unregister calls check
	 * for null.
	 */
	protected SKNetworkBroadcastReceiver _broadcastReceiver;
	
	/**
	 * Taken from the application in onCreate, so getKioskTheme returns null before that.
	 */
	private KioskThemeInterface _kioskTheme;
	private StoreKitGenericControllerInterface _controller;
	private BroadcastReceiver _expiredSessionReceiver;

	protected abstract SKNetworkBroadcastReceiver createBroadcastReceiver();

	public KioskThemeInterface getKioskTheme() {
		return _kioskTheme;
	}

	/**
	 * setStatusBarColor only takes effect when translucent status is cleared and the window draws
	 * the system bar backgrounds.
	 */
	private Window getWindowFlagForStatusBar(){
		Window window = this.getWindow();
		window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

		return window;
	}

	/**
	 * Subclasses return true to have onCreateOptionsMenu inflate and tint the search action.
	 */
	protected boolean hasSearchMenu() {
		return false;
	}
	
	private void initExpiredSessionBroadcastReceiver() {      
    	_expiredSessionReceiver = new BroadcastReceiver() {
			
			@Override
			public void onReceive(final Context context, Intent intent) {
								
				// _controller is set in onCreate, and the receiver is only registered in onResume
				// after the same initialization check, so it is available here.
				_controller.disconnectUser(new StoreKitGenericControllerInterface.DisconnectUserListener() {
					
					@Override
					public void onUserDisconnected(ConnectionError connectionError) {
						
						// The logout confirmation is shown in the activity's content view before
						// any redirect.
						SKSnackbar.make(findViewById(android.R.id.content), getResources().getString(R.string.expired_session_logout_successfully), 0).show();
						
						// si l'application a besoin que l'utilisateur soit authentifier dans la préférence, redirigé vers le login
						if (StoreKitParams.isLoginForced(context) && !StoreKitParams.canSkipLogin(context)) {

							// NEW_TASK together with CLEAR_TASK clears the whole back stack, so
							// the user cannot go back to screens of the expired session. The extra
							// marks this as a launch caused by session expiry.
							Intent splashscreenActivityIntent = StoreKitApplication.getInstance()
									.getIntentFactory().getSplashscreenActivityIntent(context);
							splashscreenActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TASK);
							splashscreenActivityIntent.putExtra(
									"ExpiredSessionActivityExtra", true);
							startActivity(splashscreenActivityIntent);
						}
					}
				});									
			}
		};
    }       
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        // isAppInitialized either returns true or ends the process, so super.onCreate and the
        // field setup only happen in an initialized application.
        if(isAppInitialized()){
		    super.onCreate(savedInstanceState);

            _controller = StoreKitApplication.getInstance().getStoreKitControllerFactory().getStoreKitGenericController();
            _kioskTheme = StoreKitApplication.getInstance().getKioskTheme();

            // Initialize the expired session broadcast receiver
            initExpiredSessionBroadcastReceiver();
        }

		setStatusBarColorFromPrimaryColor();
		_broadcastReceiver = createBroadcastReceiver();
	}

    // Restarts the app through an alarm when the application was not initialized.
    private boolean isAppInitialized(){
        // Restarts only when the application instance exists but its service factory was never
        // set. A null instance counts as initialized.
        if(StoreKitApplication.getInstance() != null && StoreKitApplication.getInstance().getKioskKitServiceFactory() == null){
            Intent intent = this.getPackageManager().getLaunchIntentForPackage(this.getPackageName());
            Log.e("SKGactivity", "App not initialized, the app is going to reboot; target intent : " + intent);
            // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching pending intent and
            // updates its extras.
            PendingIntent restartedAppIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            AlarmManager mgr = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            // RTC fires 100 ms later by wall-clock time and does not wake the device.
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, restartedAppIntent);
            // Killing the process makes the alarm start the launcher activity cold, so
            // initialization runs again from the start.
            System.exit(0);
            return false;
        }else{
            return true;
        }
    }

	
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// The search icon is tinted with the theme's primary opposite color so it stands out
    	// against the toolbar.
    	if (hasSearchMenu()) {
			getMenuInflater().inflate(R.menu.sk_search_menu, menu);

			MenuItem searchItem = menu.findItem(R.id.action_search);
			searchItem.setIcon(DrawableUtils
				.changeTint(
					ContextCompat.getDrawable(this, R.drawable.ic_search_white_24dp), StoreKitApplication
					.getInstance().getKioskTheme().getPrimaryOppositeColor()));

		}
        // The result comes from super, whether or not the search menu was added.
        return super.onCreateOptionsMenu(menu);
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// clean all WebViews if present
		WebViewManager.getInstance().clear(this);

		StoreKitViewUtil.removeActivityFromTransitionManager(this);
	}
	
	
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) 
    {
    	// Only the search action is handled here; every other item goes to super.
    	if (menuItem.getItemId() == R.id.action_search){
    		startActivity(new Intent(this, SearchKioskActivity.class));
    		return true;
    	}
    		
    	return super.onOptionsItemSelected(menuItem);
    }

	@Override
	protected void onPause() {
		super.onPause();

		// Pairs with the registration in onResume, so the session receiver stays inactive while
		// the activity is paused.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(_expiredSessionReceiver);

		if (_broadcastReceiver != null) {
			_broadcastReceiver.unregister();
		}
	}

	@Override
	protected void onRestart() {
		// onStart, onRestart and onResume all run the initialization check first, so an
		// uninitialized process restarts at whichever callback it reaches.
		if(isAppInitialized())
			super.onRestart();
	}

	@Override
	protected void onResume() {
        if(isAppInitialized()) {
            super.onResume();

            resetTransitionOverlay();

            LocalBroadcastManager.getInstance(this).registerReceiver(_expiredSessionReceiver,
                    new IntentFilter("ExpiredSessionAction"));
        }
		// The network receiver's register here is balanced by unregister in onPause.
		if (_broadcastReceiver != null) {
			_broadcastReceiver.register();
		}

	}

	private void resetTransitionOverlay() {
	}

	@Override
	protected void onStart() {
        if(isAppInitialized())
		    super.onStart();
	}

	/**
	 * Set the statusBar color from primary color
	 */
	protected void setStatusBarColorFromPrimaryColor() {
		// Passes 0 as darkerColor to the theme's getStatusBarColor.
		setStatusBarColorFromPrimaryColor(0);
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setStatusBarColorFromPrimaryColor(int darkerColor) {
		Window window = getWindowFlagForStatusBar();
		window.setStatusBarColor(getKioskTheme().getStatusBarColor(darkerColor));
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	protected void setStatusBarFromPaletteColor(int colorFromPalette) {
		Window window = getWindowFlagForStatusBar();
		window.setStatusBarColor(colorFromPalette);
	}

}
