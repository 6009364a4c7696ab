/*
 * Connects DebugView's widgets to DebugViewModel. The constructor registers itself as the model's
 * listener. onResume attaches the click and check listeners and copies the model state into the
 * view. Toggling the checkbox calls setMonitor on the model, which calls back onMonitoringChanged
 * only on a real change, and that saves the flag to the default shared preferences. The buttons
 * open the reporting activity, share the device id by email, or throw an exception. Every action
 * that needs the activity returns quietly once the weakly held activity is gone.
 */
package com.ralvavan.dp.kioskwidgets.debug;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;

import com.ralvavan.utils.DeviceUtils;
import com.ralvavan.utils.share.DefaultShare;
import com.ralvavan.utils.share.ShareServiceFactory;

import java.lang.ref.WeakReference;

/**
 * Controller used with DebugView and DebugViewModel
 */
public class DebugController implements DebugViewModelListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private static final String DEBUG_GENERATED_CRASH_MESSAGE = "Crash generated from debug activity";

    /**
     * Held weakly so the controller does not keep the activity alive. Each user of it checks for
     * null first.
     */
    WeakReference<Activity> _activity;
    DebugViewModel _debugPopupViewModel;
    DebugView _debugPopupView;
    DebugControllerHelper _debugControllerHelper;

    /**
     * Public constructor
     * 
     * @param debugPopupViewModel
     * @param debugPopupView
     * @param activity
     * @param debugControllerHelper
     */
    public DebugController(final DebugViewModel debugPopupViewModel, final DebugView debugPopupView, final Activity activity, final DebugControllerHelper debugControllerHelper) {

        _debugPopupViewModel = debugPopupViewModel;
        _debugPopupView = debugPopupView;
        _activity = new WeakReference<Activity>(activity);

        // Binds our ViewModel events
        _debugPopupViewModel.setModelListener(this);
        
        _debugControllerHelper = debugControllerHelper;
    }

    /**
     * Binds all our widget events
     */
    private void bindListener() {

        // Setting a listener replaces the previous one, so calling this on every onResume does not
        // add duplicates.
        _debugPopupView.getShowRepportButton().setOnClickListener(this);
        _debugPopupView.getSendDeviceIdButton().setOnClickListener(this);
        _debugPopupView.getMonitoringCheckBox().setOnCheckedChangeListener(this);
        _debugPopupView.getCrashApplicationButton().setOnClickListener(this);
    }

    /**
     * Simulate a crash
     */
    private void crashApplication() {
        // Thrown on the UI thread from onClick and not caught here, so it ends the app with this
        // message.
        throw new RuntimeException(DEBUG_GENERATED_CRASH_MESSAGE);
    }

    /**
     * @return our view
     */
    public DebugView getView() {

        return _debugPopupView;
    }

    @Override
    public void onCanSendDeviceId(DebugViewModel debugPopupViewModel) {
    }

    @Override
    public void onCanViewReportChanged(DebugViewModel debugPopupViewModel) {
    }

    /**
     * Implementation of OnCheckedChangeListener which is the listener of the toggle monitor check box
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        // Widgets are told apart by view id. Only the monitoring checkbox has this controller as
        // its check listener.
        if (buttonView.getId() == _debugPopupView.getMonitoringCheckBox().getId()) {
            toggleMonitoring(isChecked);
        }
    }

    /**
     * Implementation of OnClickListener which is the listener of our widgets
     */
    @Override
    public void onClick(View v) {

        if (v.getId() == _debugPopupView.getShowRepportButton().getId()) {
            showReport();
        } else if (v.getId() == _debugPopupView.getSendDeviceIdButton().getId()) {
            sendDeviceId();
        } else if (v.getId() == _debugPopupView.getCrashApplicationButton().getId()) {
            crashApplication();
        }
    }

    @Override
    public void onHasDatabaseChanged(DebugViewModel debugPopupViewModel) {

        // Keeps the wipe button's enabled state in step with the model's hasDatabase flag.
        _debugPopupView.getWipeDataBaseButton().setEnabled(debugPopupViewModel.hasDatabase());
    }

    @Override
    public void onMonitoringChanged(DebugViewModel debugPopupViewModel) {

        final Activity activity = _activity.get();
        if (activity == null) {
            return;
        }
        
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // commit writes synchronously before returning, so the saved flag is up to date when this
        // callback ends.
        editor.putBoolean("pref_request_monitor", debugPopupViewModel.isActivated());
        editor.commit();
    }

    /**
     * Binds the widget listeners and synchronizes the view with the model
     */
    public void onResume() {

        bindListener();
        // Runs after the listeners are bound, so setChecked can call onCheckedChanged. It then
        // passes the model's own value to setMonitor, which sees no change and skips the
        // preference write.
        synchro();

    }
    
    public void sendDeviceId() {
        
        final Activity activity = _activity.get();
        if (activity == null) {
            return;
        }
        
        DefaultShare defaultShare = new DefaultShare(activity);
        
        defaultShare.addShareService(ShareServiceFactory.ShareServiceEnum.GMAIL);
        
        // Kept when the package lookup fails, or when labelRes is 0 because the label is not a
        // string resource.
        String applicationName = "unknow";
        
        try {
            PackageManager lPackageManager = activity.getPackageManager();
            Resources lResources = activity.getResources();
            ApplicationInfo lApplicationInfo = lPackageManager.getApplicationInfo(activity.getPackageName(), 0);
            int stringId = lApplicationInfo.labelRes;
            if (stringId != 0) {
                applicationName =  lResources.getString(stringId);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        // Html.fromHtml turns the markup into a styled Spanned, so "Device id" appears in bold.
        String message = "<strong>Device id</strong> : " + DeviceUtils.getOpenUDID(activity);
        String subject = "Reporting  from " + applicationName;
        
        defaultShare.post(Html.fromHtml(message), subject, null, null, null);
    }
    
    public void showReport() {
        
        final Activity activity = _activity.get();
        if (activity == null) {
            return;
        }
        
        Intent openReportingActivity = new Intent(activity, _debugControllerHelper.getReportingActivityClass());
        // CLEAR_TOP finishes any activities above an existing reporting activity in the task and
        // brings it forward, instead of stacking a second copy.
        openReportingActivity.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(openReportingActivity);
    }
    
    public void synchro() {

        _debugPopupView.getMonitoringCheckBox().setChecked(_debugPopupViewModel.isActivated());
        _debugPopupView.getWipeDataBaseButton().setEnabled(_debugPopupViewModel.hasDatabase());
    }

    public void toggleMonitoring(boolean isChecked) {
        // The model notifies this controller only if the value differs, and that leads to
        // onMonitoringChanged.
        _debugPopupViewModel.setMonitor(isChecked);
    }
    
    public void wipeDataBase() {
    }
}
