package com.ralvavan.dp.kioskwidgets.debug;

/**
 * Told when a value of the debug view model changes.
 */
public interface DebugViewModelListener {

    void onCanSendDeviceId(DebugViewModel debugViewModel);

    void onCanViewReportChanged(DebugViewModel debugViewModel);

    void onHasDatabaseChanged(DebugViewModel debugViewModel);

    void onMonitoringChanged(DebugViewModel debugViewModel);
}
