package com.ralvavan.dp.kioskwidgets.debug;

/**
 * Gives the debug controller the application's reporting screen.
 */
public interface DebugControllerHelper {

    Class<?> getReportingActivityClass();
}
