package com.ralvavan.utils.exception;

import android.app.Activity;

/**
 * Base activity of the framework's full screen activities; crashes in them reach the
 * application's crash reporter like those of any activity.
 */
public class AQReportableActivity extends Activity {
}
