package com.ralvavan.dp.kioskwidgets.debug;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.ralvavan.kiosk.R;

/**
 * Debug panel that inflates its layout into itself and exposes its widgets to DebugController.
 */
public class DebugView extends LinearLayout {

    private CheckBox _toggleMonitoring = null;
    private Button _wipeDatabase = null;
    private Button _showRepport = null;
    private Button _sendDeviceId = null;
    private Button _crashApplication = null;
    private FrameLayout _monitoringLayout = null;

    /**
     * Public constructor
     * 
     * @param context
     */
    public DebugView(final Context context) {

        super(context);
        
        init();
    }
    
    private void adjust() {
        
    }

    /**
     * Binds all UI resources in our fields
     */
    private void bindWidgets() {
        
        // The layout is inflated with attachToRoot true, so every widget is a descendant of this
        // view.
        ViewGroup mainLayout = this;

        // findViewById returns null when the layout lacks an id, and the matching getter then
        // returns null.
        _toggleMonitoring = (CheckBox) mainLayout.findViewById(R.id.debug_popup_toggle_monitoring);
        _wipeDatabase = (Button) mainLayout.findViewById(R.id.debug_popup_wide_database);
        _showRepport = (Button) mainLayout.findViewById(R.id.debug_popup_show_report);
        _sendDeviceId = (Button) mainLayout.findViewById(R.id.debug_popup_send_device_id);
        _crashApplication = (Button) mainLayout.findViewById(R.id.debug_generate_crash);
        _monitoringLayout = (FrameLayout) mainLayout.findViewById(R.id.debug_monitoring_layout);
    }

    /**
     * Inflates the view
     */
    private void inflateView() {

        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // attachToRoot true adds the inflated layout under this LinearLayout instead of returning
        // a detached tree.
        inflater.inflate(R.layout.afdpkw_debug_layout, this, true);
    }
    
    private void init() {
        
        // Must run before bindWidgets, otherwise no child exists to be found.
        inflateView();
        bindWidgets();
        adjust();
    }

    /**
     * @return _crashApplication Button
     */
    public Button getCrashApplicationButton() {
        return _crashApplication;
    }

    /**
     * @return the CheckBox of our monitoring layout
     */
    public CheckBox getMonitoringCheckBox() {
        return _toggleMonitoring;
    }

    /**
     * @return the Button of our send device id layout
     */
    public Button getSendDeviceIdButton() {
        return _sendDeviceId;
    }

    /**
     * @return the Button of our show report layout
     */
    public Button getShowRepportButton() {
        return _showRepport;
    }

    /**
     * @return the Button of our wipe database layout
     */
    public Button getWipeDataBaseButton() {
        return _wipeDatabase;
    }
}
